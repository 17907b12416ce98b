/*
 * Loads a photo for an ImageMessage. requestPhoto records the photo name and request key, and
 * startDownload asks the session handler for a JPEG and registers for download callbacks. onData
 * or onText then ends the load and unregisters. A text reply counts as failure and also notifies
 * the owner through onPhotoFailed.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PhotoLoader extends ChangeableItem implements DownloadCallback
{
    private String photoName;
    private final ImageMessage owner;

    public PhotoLoader(final ImageMessage owner, final String s, final String s2, final UiEventListener uiEventListener, final int n)
    {
        super(s, s2, null, n);
        this.owner = owner;
    }

    public final void requestPhoto(final String s, final String photoName)
    {
        this.photoName = photoName;
        this.setImageRequest(new com.ralnerex.messenger.ImageRequest("_photos", s));
    }

    @Override
    protected final void startDownload()
    {
        // Skips a second request while one is in flight. Without a photo name or session handler
        // it does nothing, and the item stays not loading.
        if (!this.isLoading())
        {
            final com.ralnerex.messenger.MessengerController2 instance2;
            final ServerMessageHandler serverMessageHandler = (instance2 = com.ralnerex.messenger.MessengerController2.getInstance2()).getSessionHandler();
            if (this.photoName != null && serverMessageHandler != null)
            {
                // Loading is flagged and the listener registered before the request is sent, so a
                // reply cannot arrive before this loader is listening.
                this.setLoading(true);
                ((com.ralnerex.messenger.MessengerScreenManager)instance2.getScreenManager()).addDownloadListener(this);
                serverMessageHandler.requestImage(this.getImageRequest().getKey(), this.photoName, this.imageSize, "jpg");
            }
        }
    }

    @Override
    public final void onData(final byte[] array, final String s)
    {
        // Replies for other request keys are ignored and leave the loading state and registration
        // as they are.
        if (!this.isCurrentRequest(s))
        {
            return;
        }
        try
        {
            // Null data, or 10 bytes or fewer, sets no image and shows no failure; the load just
            // ends.
            if (array != null && array.length > 10)
            {
                this.setLoadedImage(com.ralnerex.messenger.UiTheme.scaleImage(Image.createImage(array, 0, array.length), this.imageSize, this.imageSize), this.getImageRequest());
            }
        }
        catch (IllegalArgumentException ex)
        {
            // Image.createImage throws this for bytes it cannot decode.
            this.showLoadFailure();
        }
        finally
        {
            this.finishLoading();
            ((com.ralnerex.messenger.MessengerScreenManager)com.ralnerex.messenger.MessengerController2.getInstance2().getScreenManager()).removeDownloadListener(this);
        }
    }

    @Override
    public final void onText(final String s)
    {
        if (!this.isCurrentRequest(s))
        {
            return;
        }
        try
        {
            this.showLoadFailure();
        }
        finally
        {
            this.finishLoading();
            ((com.ralnerex.messenger.MessengerScreenManager)com.ralnerex.messenger.MessengerController2.getInstance2().getScreenManager()).removeDownloadListener(this);
            this.owner.onPhotoFailed();
        }
    }
}
