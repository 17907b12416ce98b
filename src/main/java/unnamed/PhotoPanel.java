package unnamed;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ImageRequest;
import com.ralnerex.messenger.IncomingMessageHandler;
import com.ralnerex.messenger.UiToolkit;

/**
 *  An avatar item that loads a photo from the server.
 */

public final class PhotoPanel extends AvatarItem implements ImageCallback
{
	
	/**
	 *  The id of the photo to request.
	 */
	
	private String photoId;
	
	
	/**
	 *  The owner of this panel, told when the photo fails to load.
	 */
	
	private final FileMessageLine owner;
	
	
	/**
	 *  Construct a new panel.
	 * 
	 * @param owner the owner of this panel.
	 * @param name some name to give to the component.
	 * @param title some string to render on component.
	 * @param parent the parent {@link UiEventListener component} to receive
	 *     events triggered by this component.
	 * @param imageSize the size in pixels of the image to show.
	 */
	
	public PhotoPanel(FileMessageLine owner, String name, String title, UiEventListener parent, int imageSize)
	{
		// Constructor.
		
		super(name, title, parent, imageSize);
		
		
		// Join the two together.
		
		this.owner = owner;
	}
	
	/**
	 *  Set the photo to load.
	 * 
	 * @param photoUri the uri of the photo.
	 * @param photoId the id of the photo to request.
	 */
	
	public final void loadPhoto(String photoUri, String photoId)
	{
		// Begin loading.
		
		this.photoId = photoId;
		// The request under "_photos" becomes the contact that requestImage reads back through
		// getContact().
		setContact(new ImageRequest("_photos", photoUri));
	}
	
	
	// Inherited
	
	protected final void requestImage()
	{
		// Request the photo unless it is already loading.
		
		if (! isLoading())
		{
			final AppController controller = AppController.getInstance2();
			final ServerConnection connection = controller.getCommunicator();
			if (photoId != null && connection != null)
			{
				// Flagged before sending so repeated calls while loading send nothing.
				setLoading(true);
				// Send the request (fire and forget).
				
				final IncomingMessageHandler tron = (IncomingMessageHandler) controller.getChatManager();
				// Registered before sending so the reply cannot arrive before the listener is in
				// place.
				tron.addFileListener(this);
				connection.sendRetrieveFile(getContact().getUri(), photoId, imageSize, "jpg");
			}
		}
	}
	
	
	// Inherited
	
	public final void onImageData(byte[] photoData, String type)
	{
		// Check the notification and return.
		
		if (! matchesType(type))
		{
			// Notifications for another type are ignored, and this panel stays registered.
			return;
		}
		
		
		// Show the image.
		
		try
		{
			// Data of 10 bytes or fewer sets no image, but loading still finishes below.
			if (photoData != null && photoData.length > 10)
			{
				// The photo is scaled to an imageSize by imageSize square.
				onImageLoaded(UiToolkit.scaleImage(Image.createImage(photoData, 0, photoData.length), imageSize, imageSize), getContact());
			}
		}
		catch (IllegalArgumentException ioException)
		{
			// Invalid image data, reset the image.
			
			reset();
		}
		
		
		// Reset.
		
		finally
		{
			// Every notification that matches the type ends loading and unregisters this panel,
			// whether or not decoding succeeded.
			finishLoading();
			final AppController controller = AppController.getInstance2();
			final IncomingMessageHandler tron = (IncomingMessageHandler) controller.getChatManager();
			tron.removeFileListener(this);
		}
	}
	
	
	// Inherited
	
	public final void onImageFailure(String type)
	{
		// Check the notification and return.
		
		if (! matchesType(type))
		{
			return;
		}
		
		
		// Reset.
		
		try
		{
			reset();
		}
		finally
		{
			finishLoading();
			final AppController controller = AppController.getInstance2();
			final IncomingMessageHandler tron = (IncomingMessageHandler) controller.getChatManager();
			tron.removeFileListener(this);
			// The owner is told to discard the image only on failure.
			owner.discardImage();
		}
	}
	
}
