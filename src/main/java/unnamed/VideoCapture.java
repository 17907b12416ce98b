/*
 * A panel that runs the device camera through the media API as direct video on the application
 * canvas, then grabs one JPEG snapshot and keeps its bytes together with a scaled preview image.
 * init picks a snapshot encoding from the device's video.snapshot.encodings property. startCapture
 * creates, positions and starts the player. captureAsync hands the grab to a SnapshotTask thread,
 * with the busy flag and the object lock stopping overlapping grabs. closePlayer, tryRelease and
 * device-unavailable events tear the player down. The stored bytes, preview and snapshot id always
 * change together in setSnapshot.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiToolkit;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * UI component that allows capturing photo and displays it as a preview
 */
public final class VideoCapture extends StyledPanel implements PlayerListener
{
    /**
     * Package-private so SnapshotTask can read the player, snapshotBytes and busy directly.
     */
    Player player;
    private VideoControl videoControl;
    private String encoding;
    private int previewWidth, previewHeight;
    private Image preview;
    private int snapshotWidth, snapshotHeight;
    byte[] snapshotBytes;
    private Object tag;
    /**
     * Set by captureAsync before the task starts and cleared by SnapshotTask. It is volatile
     * because captureAsync reads it outside the lock.
     */
    volatile boolean busy;
    private String snapshotId;
    
    {
        // Default wanted snapshot size, used until setSnapshotSize or init changes it.
        snapshotHeight = snapshotWidth = 96; // preferred size
    }

    public VideoCapture(String uid, UiEventListener owner) 
    {
        super(uid, owner, UiToolkit.getInstance());
        init();
    }

    public final void setSnapshotSize(int snapshotWidth, int snapshotHeight) 
    {
        this.snapshotWidth = snapshotWidth;
        this.snapshotHeight = snapshotHeight;
        // The encoding and preview size are reset so that init chooses them again for the new
        // size.
        encoding = null;
        previewWidth = previewHeight = 0;
        init();
    }
    
    private void init() 
    {
        // The property holds a space-separated list of encoding strings.
        String encodings = System.getProperty("video.snapshot.encodings");
        // On devices where isNotNokiaSeriesOne holds, the wanted size is set to 256x192 before any
        // matching.
        if (AppController.getDeviceInfo().isNotNokiaSeriesOne())
        {
            snapshotWidth = 256;
            snapshotHeight = 192;
        }
        if (encodings != null && encodings.length() > 3) 
        { // first look at "encoding=jpeg&width=..&height=.." type
            Vector elements = new Vector();
            int start = 0, stop = encodings.indexOf(" ");
            while (stop != -1) 
            {
                String segment = encodings.substring(start, stop);
                elements.addElement(segment.trim());
                start = stop + 1;
                // The bound on start avoids searching past the end. A trailing space ends the loop
                // and leaves an empty last segment.
                stop = start < encodings.length() ? encodings.indexOf(" ", start) : -1;
            }
            String segment = encodings.substring(start);
            elements.addElement(segment);
            boolean supportsSize = AppController.getDeviceInfo().isNotNokiaSeriesTwo();
            
            // pass 1: check if fixed size encodings available
            Enumeration element = elements.elements();
            while (element.hasMoreElements()) 
            {
                String enc = (String)element.nextElement();
                // A bare JPEG encoding gets the wanted size appended only when isNotNokiaSeriesTwo
                // holds. Otherwise encoding stays null and the second pass runs.
                if (enc.equals("encoding=jpeg") || enc.equals("encoding=jpg") || enc.equals("encoding=image/jpeg") || enc.equals("encoding=image/jpg")) 
                {
                    if (supportsSize)
                    {
                        encoding = enc + "&width=" + snapshotWidth + "&height=" + snapshotHeight;
                    }
                    break;
                }                       
            }

            if (encoding == null) 
            { // look for closest match
                int minw = 100000, minh = 100000;
                element = elements.elements();
                while (element.hasMoreElements()) 
                {
                    String enc = (String)element.nextElement();
        
                    if (enc.startsWith("encoding=jpeg") || enc.startsWith("encoding=jpg") || enc.startsWith("encoding=image/jpeg") || enc.startsWith("encoding=image/jpg")) 
                    { // check resolution
                        int w = numberAfter(enc, "width=");
                        int h = numberAfter(enc, "height=");
                        // Keeps the smallest listed JPEG size that is at least the wanted size in
                        // both dimensions. With a wanted size of 256x192, 640x480 is taken first
                        // and then replaced by 320x240, which also becomes the preview size.
                        boolean isSmaller = w != -1 && h != -1 && w < minw && h < minh;
            
                        if (isSmaller &&  w >= snapshotWidth &&  h >= snapshotHeight) 
                        {
                            minw= w;
                            minh= h;
                            encoding = enc;
                            previewHeight = minh;
                            previewWidth = minw;
                        }
                    } // else keep looking
                }
            }
        }
        // Fallback without a size when nothing matched, only on devices where isNotNokiaSeriesOne
        // holds.
        if (encoding == null && AppController.getDeviceInfo().isNotNokiaSeriesOne()) encoding = "encoding=jpeg"; 
    }
    
    /**
     * Reads the digits that follow the key: for width= in encoding=jpeg&width=320&height=240 it
     * returns 320. Returns -1 when the key is missing or no digit follows it.
     */
    private static int numberAfter(String string, String text) 
    {
        int index = string.indexOf(text);
        if (index != -1) 
        {
            String number = "";
            char item;
            int i = 0;
            while (index + text.length() + i < string.length() && Character.isDigit(item
                            = string.charAt(index + text.length() + i++))) number += item;
            if (number.length() > 0) 
            {
                return Integer.parseInt(number);
            }
        }
        return -1;
    }

    /**
     * Returns false while a snapshot thread is running, so the caller can retry later. Otherwise
     * the player is gone when this returns true.
     */
    public final synchronized boolean tryRelease() 
    {
        if (player == null) 
        {
            return true;
        }
        if (!busy) 
        {
            closePlayer();
            return true;
        }
        return false;
    }
    
    /**
     * A cheap unlocked check comes first, then a recheck under the lock. busy is set before the
     * thread starts, so a second call can't start a second task. The result is always true.
     */
    public final boolean captureAsync(final String contentId) 
    {
        if (snapshotBytes == null && !busy) 
        {
            synchronized (this) 
            {
                if (player != null && player.getState() == Player.STARTED && !busy && snapshotBytes == null) 
                {
                    busy = true;
                    new SnapshotTask(this, contentId).start();
                }
            }
        }
        return true;
    }
    
    public final Image getPreview()
    {
        return UiToolkit.halveIfWide(preview);
    }
    
    public final void paint(Graphics g) 
    {
        super.paint(g);
        // The lock stops setSnapshot from swapping the preview in the middle of a draw.
        synchronized (this) 
        {
            
            if (preview != null) 
            {
                // The preview is centred within the component, offset by its y position and scroll
                // offset.
                int yOff= y + offsetY;
                g.drawImage(preview, (getWidth() - preview.getWidth()) / 2, yOff + (getHeight() - preview.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Clears any earlier snapshot and closes an open player before creating a new one. Returns
     * false after closing the player if creation or start fails.
     */
    public final synchronized boolean startCapture()
    {
        clearSnapshot();
        if (player != null && player.getState() != Player.CLOSED) closePlayer();
        try 
        {
            createPlayer();
            boolean isReversedDisplay = AppController.getDeviceInfo().isSonyEricssonK800();
            AppCanvas plot = AppController.getInstance2().getCanvas();
            videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
            
            if (videoControl != null) 
            { // some platforms do not support
                // Component size, swapped below when isSonyEricssonK800 holds and the area is
                // taller than wide.
                int widthSwitch = width;
                int heightSwitch = height;
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, plot);
                fitDisplay(widthSwitch, heightSwitch);
                int playerWidth = videoControl.getDisplayWidth();
                int playerHeight = videoControl.getDisplayHeight();
                
                int swap = 0;
                if (isReversedDisplay && height > width) 
                {
                    widthSwitch = height;
                    heightSwitch = width;
                    swap = 1;
                }

                int xOff = (widthSwitch - playerWidth) / 2;

                if (swap !=0 )
                {
                    // On a swapped display the offset grows by 19 percent: widthSwitch 320 and
                    // player width 240 give 40, then 40 + 7 = 47.
                    xOff += 19*xOff/100;
                }

                int yOff = y + offsetY;
                // Vertical centring applies only when the display is not reversed.
                yOff += isReversedDisplay ? 0 : (heightSwitch - playerHeight) / 2;
                videoControl.setDisplayLocation(xOff, yOff);
                videoControl.setVisible(true);
            }
            // Paired with resumeGame in closePlayer.
            plot.pauseForFrames();
            showCanvas(plot);
            player.start();
            return true;
        } 
        catch (IOException ioe) { closePlayer(); } 
        catch (MediaException me) 
        {
            closePlayer();
        }
        return false;
    }

    private void clearSnapshot() 
    {
        setSnapshot(null, null);
    }

    /**
     * The player is realized and prefetched here so startCapture can fetch its VideoControl.
     */
    private void createPlayer() throws IOException, MediaException
    {
        String locator = AppController.getDeviceInfo().supportsImageCapture() ? "capture://image" : "capture://video"; 
        player = Manager.createPlayer(locator);
        player.addPlayerListener(this);
        player.realize();
        player.prefetch();
    }

    private void fitDisplay(int width, int height) throws MediaException
    {
        // Skipped entirely when hasNokiaSwPlatformV3 holds, which leaves the control's own display
        // size.
        if (!AppController.getDeviceInfo().hasNokiaSwPlatformV3()) 
        {
            // The wanted size is clamped to the component minus margins of 10 px and 20 px. A
            // 176x200 component with a 256x192 snapshot gives 166x180.
            int w = (snapshotWidth > width - 10) ? width - 10 : snapshotWidth;
            int h = (snapshotHeight > height - 20) ? height - 20 : snapshotHeight;
            if (previewWidth != 0 && previewHeight != 0) 
            {
                // For a landscape preview of 160x120: w becomes 160 and h becomes
                // 160 * 120 / 160 = 120.
                if (previewWidth > previewHeight) 
                {
                    w = previewWidth > w ? previewWidth : w;
                    h = w * previewHeight / previewWidth;
                } 
                else if (previewHeight > previewWidth) 
                {
                    // For a portrait preview, h is at least previewHeight and w follows the aspect
                    // ratio: preview 120x160 with h 180 gives 135x180.
                    h = previewHeight > h ? previewHeight : h;
                    int wp = previewHeight > h ? previewHeight : h; 
                    w = wp * previewWidth / previewHeight;
                }
            }
            videoControl.setDisplaySize(w, h);
        }
    }
    
    synchronized void closePlayer() 
    {
        if (player == null) return;
        // The listener is removed first, so teardown can't trigger onDeviceUnavailable again.
        player.removePlayerListener(this);
        if (player.getState() == Player.STARTED) 
        {
            // A failure to stop is ignored, so deallocate and close still run.
            try { player.stop(); } catch (MediaException me) { }
        }
        if (player.getState() != Player.CLOSED) 
        {
            player.deallocate();
            player.close();
        }
        player = null;
        AppController.getInstance2().getCanvas().resumeGame();
    }
    
    /**
     * Called from SnapshotTask without the object lock. The raw bytes are stored unscaled, and
     * only the preview image is scaled down.
     */
    void takeSnapshot() 
    {
        try 
        {
            byte[] snapshotBuf = videoControl != null ? videoControl.getSnapshot(encoding) : null;
    
            Image tmpImage = null;
            if (snapshotBuf != null) 
            {
                tmpImage = Image.createImage(snapshotBuf, 0, snapshotBuf.length);
            }
            if (tmpImage != null && (tmpImage.getWidth() > snapshotWidth || tmpImage.getHeight() > snapshotHeight)) 
            { // resize
                // Scaling keeps the aspect ratio. With a 256x192 snapshot, 640x480 becomes
                // 256x192. With a 96x96 snapshot, 480x640 becomes 72x96.
                tmpImage = UiToolkit.scaleImage(tmpImage, 
                            tmpImage.getWidth() >= tmpImage.getHeight() ? (snapshotWidth)
                                    : snapshotHeight * tmpImage.getWidth() / tmpImage.getHeight(),
                            tmpImage.getHeight() > tmpImage.getWidth() ? (snapshotHeight)
                                    : snapshotWidth * tmpImage.getHeight() / tmpImage.getWidth());
            }
            setSnapshot(snapshotBuf, tmpImage);
        } catch (MediaException me) { setSnapshot(null, null); } 
        catch (SecurityException me) { setSnapshot(null, null); }
    }

    private void setSnapshot(byte[] bytes, Image theImage) 
    {
        synchronized (this) 
        {
            // The fixed id marker is set only when a preview exists and is null otherwise. Bytes,
            // preview and id change together under the lock.
            snapshotId = theImage == null ? null : "##new_picture_cid###";
            snapshotBytes = bytes;
            preview = theImage;
        }
    }

    public final synchronized void reset() 
    {
        setSnapshot(null, null);
    }
    
    public final synchronized byte[] getSnapshotBytes() { return snapshotBytes; }
    
    private void showCanvas(AppCanvas plot)
    {
        if (AppController.getDeviceInfo().isNokiaSwPlatformV3Alt()) 
        {
            // When isNokiaSwPlatformV3Alt holds, the placeholder canvas is made current and then
            // the application canvas is made current again.
            Display current = Display.getDisplay(AppMIDlet.getInstance());
            current.setCurrent(new VideoPlaceholderCanvas(this));
            current.setCurrent(plot);
        }
    }

    synchronized Image getImage() { return preview; }

    /**
     * Precondition: a snapshot must be stored, or this throws NullPointerException.
     */
    public final synchronized int getSnapshotLength() { return snapshotBytes.length; }

    public final Object getPayload() { return tag; }
    public final void setDefaultAttribute(Object data) { this.tag = data; }
    
    public final void playerUpdate(Player whichPlayer, String event, Object eventData) 
    {
        // Events from any player other than the current one are ignored.
        if (player == whichPlayer) 
        {
            
            if (PlayerListener.DEVICE_UNAVAILABLE.equals(event)) 
            {
                onDeviceUnavailable();
            }
        }
    }

    private void onDeviceUnavailable()
    {
        closePlayer();
        // After closing the player, returns to the previous screen while holding the application
        // lock.
        MainScreen controller = AppController.getInstance2().getViewManager();
        synchronized (AppController.getLock())
        {
            controller.showScreen(controller.getPreviousScreen(), true);
        }
    }
    
    public final void setSnapshotId(String value)
    {
        this.snapshotId = value;
    }
    
    public final String getSnapshotId()
    {
        return snapshotId;
    }
}
