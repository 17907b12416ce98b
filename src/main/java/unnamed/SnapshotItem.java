/*
 * Shows a caption and an image area that holds a snapshot, a loading spinner or a preview. A fire
 * press is reported as a capture request when capture is enabled. requestSnapshot marks a load as
 * pending, setImageData decodes the received bytes into the snapshot and ends the pending state,
 * and clearImage resets everything for a given source. These three methods change the image state
 * under the item's own lock and release it before taking the controller's paint lock to request a
 * repaint.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.UiResources;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnapshotItem extends ItemContainer {
	
	private final int thumbnailSize;
	
	private boolean captureEnabled;

	// Caption text, without the capture hint
	private String baseCaption;

	private TextItem captionItem;

	private boolean captionAdded = false;


	private String imageSource;
		
	private boolean loadPending = false;
		
	private Image snapshotImage;

	private ChatItem owner;

	private final Sprite spinner;
	
	private Image previewImage;
	
	public SnapshotItem(String icon, String caption, Style navigator, int thumbnailSize) 
	{
		super(icon, navigator);
		this.thumbnailSize = thumbnailSize;
		
		baseCaption = caption;
		setAlignment(0);
		setFocusable(true);
		paddingLeft = 0;
		paddingTop = 2;

		UiResources resources = UiResources.getInstance();
		String videoEncodings = System.getProperty("video.snapshot.encodings");
		captionItem = new TextItem("", caption, null);
		captionItem.setFocusable(false);
		captionItem.paddingLeft = 4;
		
		addItem(captionItem);
		
		// Capture is enabled only when the platform reports video capture support, lists snapshot
		// encodings, and the pictaking setting is 1.
		boolean captureEnabled = "true".equals(System.getProperty("supports.video.capture"));
		setCaptureEnabled(captureEnabled && videoEncodings != null && "1".equals(resources.getSetting("pictaking")) );
		
		spinner = new AnimatedSprite("spinner", 7);
	}
	
	public final void setCaptureEnabled(boolean enabled) {
		captureEnabled = enabled;
		// The caption is rebuilt from baseCaption each time, so toggling capture never stacks the
		// hint twice.
		String caption = baseCaption;
		if(enabled) {
			// Append the capture hint to the caption
			UiResources resources = UiResources.getInstance();
			caption += " (" + resources.getString("%TXT_CTC%") + ")";

		}
		captionItem.setText(caption);
	}
		
	public final boolean isCaptureEnabled() {
		return captureEnabled;
	}
		
	public final void appendCaption() {
		// Removes the caption from the container. captionAdded then stops height and paint from
		// reserving room for it.
		removeItem(captionItem);
		captionAdded = true;
	}
	
	public final void updateHeight( int viewWidth )
	{
		super.updateHeight(viewWidth);
		layoutItems();
		synchronized (this) {
			// Height comes from the snapshot, else the preview, else the spinner, and without an
			// image it is at least thumbnailSize. With the caption ending at 16 and a 48-pixel
			// thumbnail, contentHeight is 69 and height is 73.
			int y = (snapshotImage != null) ? snapshotImage.getHeight() :
				(previewImage != null) ? previewImage.getHeight() : 
				    spinner.getHeight();
			if(snapshotImage == null && previewImage == null && y < thumbnailSize) {
				y = thumbnailSize;
			}
			contentHeight = (captionAdded ? 0 : captionItem.top + captionItem.height) + y + 5;
			height = contentHeight + 4;
		}
	}
	
	
	
	public final void requestSnapshot() {
		synchronized (this) {
			// loadPending makes paint draw the spinner box until setImageData or clearImage resets
			// it. The old preview is dropped as well.
			loadPending = true;
			previewImage = null;
		}
		synchronized (AppController.getInstance().getPaintLock()) {
			if(getScreen() != null) {
				getScreen().requestRepaint();
			}
		}
	}
	
	public final synchronized String getImageSource() {
		return null;
	}

	public final void setOwner(ChatItem owner) {
		this.owner = owner;
	}
	
	public final void clearImage(String src) {
		boolean requestUpdate = false;
		synchronized (this) {
			// A null source clears unconditionally. Otherwise only the image loaded from that
			// source is cleared, so a clear for any other source is ignored.
			if (src == null || src.equals(imageSource)) {
				imageSource = null;
				snapshotImage = null;
				previewImage = null;
				loadPending = false;
				requestUpdate = true;
			}
		}
		if (requestUpdate) {
			synchronized (AppController.getInstance().getPaintLock()) {
				if(getScreen() != null)
					getScreen().requestRepaint();
			}
		}
	}

	protected final boolean handleKeyPress(int keyCode, int keyAction)
	{
		// Fire reports action code 1 with this item as the source, but only when capture is
		// enabled and a navigator exists. Other keys are left unhandled.
		if (keyAction == Canvas.FIRE && captureEnabled && navigator != null) {
			navigator.handleAction(new ActionCommand(this, 1, null));
			return false;
		}
		return true;
	}
	
	protected final void paint(Graphics g) {
		// On every paint the caption is limited to one line and laid out again with a color and
		// highlight that depend on focus.
		captionItem.setMaxLines(1);
		if (hasFocus()) {
			captionItem.setTextColor(0xffffff);
			captionItem.setHighlighted(true);
			captionItem.relayout();
		} else {
			captionItem.setTextColor(0x666666);
			captionItem.setHighlighted(false);
			captionItem.relayout();
		}

		super.paint(g);
		
		int centerX = width / 2;
		// The image area starts below the caption plus a 2-pixel gap, or right at the top padding
		// once the caption has been removed.
		int y = top + paddingTop + (captionAdded ? 0 : captionItem.height + 2);
		
		synchronized (this) {
			int thumbCol = 0x666666;
			int backCol = 0xffffff;
		
			if (snapshotImage != null) {
				int x = centerX - (snapshotImage.getWidth() / 2);
				// Anchor 20 is TOP | LEFT, and the image sits one pixel inside its frame.
				g.drawImage(snapshotImage, x + 1, y + 1, 20);
				g.setColor(thumbCol);
				g.drawRect(x, y, snapshotImage.getWidth() + 1,
						snapshotImage.getHeight() + 1);
				
			} else if (loadPending) {
				
				// The pending box is a centered square of thumbnailSize, with the spinner centered
				// inside it.
				int x = centerX - thumbnailSize / 2;
				
				// Draw thumbnail background
				g.setColor(backCol);
				g.fillRect(x + 1, y + 1, thumbnailSize - 1, thumbnailSize - 1);
				g.setColor(thumbCol);
				g.drawRect(x, y, thumbnailSize, thumbnailSize);
				// Draw spinner in the center
				spinner.paint(g, x + 
						(thumbnailSize - spinner.getWidth()) / 2,
						y + 
						(thumbnailSize - spinner.getHeight()) / 2, 
						20);
				
			} else {
				
				// With no snapshot, no pending load and no preview, each paint starts an
				// ImageLoadThread for this item.
				if(previewImage == null) {
					new ImageLoadThread(this).start();
				} else {
					int x = centerX - previewImage.getWidth() / 2;
					g.drawImage(previewImage, x, y, 20);
					g.setColor(thumbCol);
					g.drawRect(x, y, previewImage.getWidth() + 1,
							previewImage.getHeight() + 1);
				}
			}
		}
	}

	/**
	 * Stores the preview on the given item and returns the same image.
	 */
	static Image storePreview(SnapshotItem snapshotItem, Image previewImage) {
		snapshotItem.previewImage = previewImage;

		return previewImage;
	}

	public final void setImageData(byte[] image, String src) {
		boolean requestUpdate = false;
		try {
			synchronized (this) {
				// Data of 10 bytes or fewer is ignored, and the current state is left unchanged.
				if (src != null && image != null
						&& image.length > 10) {
					imageSource = src;
					// imageSource is set before decoding. So when createImage throws
					// IllegalArgumentException for undecodable data, clearImage(src) matches it
					// and resets all image state.
					snapshotImage = UiResources.asImage(Image.createImage(image,
							0, image.length));
						requestUpdate = true;
				}
			}
		} catch (IllegalArgumentException e) {
			clearImage(src);
		}

		if (requestUpdate) {
			synchronized (this) {
				// loadPending is cleared only after a successful decode.
				loadPending = false;
			}
			synchronized (AppController.getInstance().getPaintLock()) {
				if(getScreen() != null)
					getScreen().requestRepaint();
			}
		}
	}
}
