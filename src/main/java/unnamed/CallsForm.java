/*
 * Camera view that shows a live viewfinder, takes one JPEG snapshot and displays a scaled copy.
 * init picks the snapshot encoding from the video.snapshot.encodings system property and from
 * device flags. startCapture creates and starts the capture player over the view. requestSnapshot
 * starts a SnapshotThread, which calls takeSnapshot, stops capture and posts an event. Snapshot
 * bytes and image are guarded by the object's monitor, and the volatile capturing flag keeps a
 * second snapshot from starting while one runs. A deviceUnavailable event stops capture and
 * returns to the previous view.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerController2;
import com.ralnerex.messenger.UiTheme;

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

public final class CallsForm extends BaseAdView implements PlayerListener {

    /**
     * Target snapshot size, 96x96 by default. init raises it to 256x192 on devices reporting large
     * snapshot support.
     */
    private int snapshotWidth = 96;
    private int snapshotHeight = 96;
    private Player player;
    private VideoControl videoControl;
    /**
     * Encoding string passed to getSnapshot; while it is null the platform's default encoding is
     * used.
     */
    private String encoding;
    /**
     * Size of the encoding chosen by the smallest-covering search, or 0 when none was chosen.
     * startCapture uses it to match the viewfinder's aspect ratio.
     */
    private int encodedWidth;
    private int encodedHeight;
    private Image snapshotImage;
    /**
     * Non-null means a snapshot is held, which blocks further snapshot requests.
     */
    private byte[] snapshotData;
    private Object tag;
    /**
     * Volatile, so the unsynchronized pre-check in requestSnapshot sees the reset made by the
     * snapshot thread.
     */
    private volatile boolean capturing;

    public CallsForm(final String lbl, final UiEventListener cntrlr) {
        super(lbl, cntrlr);
        this.init();
    }

    public final void setSnapshotSize(final int width, final int height) {
        this.snapshotWidth = width;
        this.snapshotHeight = height;
        this.encoding = null;
        this.encodedWidth = 0;
        this.encodedHeight = 0;
        this.init();
    }

    private void init() {
        final String encodings = System
                .getProperty("video.snapshot.encodings");
        if (MessengerController2.getCore().hasLargeSnapshot()) {
            this.snapshotWidth = 256;
            this.snapshotHeight = 192;
        }
        // The property must be longer than 3 characters to be parsed at all.
        if (encodings != null && encodings.length() > 3) {
            // The property lists the supported encodings separated by spaces
            final Vector tokens = new Vector();
            // Each space ends a token, and the piece after the last space is added after the loop.
            // Example: "encoding=jpeg&width=640&height=480 encoding=png" gives two tokens.
            // Repeated spaces give empty tokens, which match nothing below.
            int ix = 0;
            int start = encodings.indexOf(" ");
            while (start != -1) {
                tokens.addElement(encodings.substring(ix, start).trim());
                ix = start + 1;
                if (ix < encodings.length()) {
                    start = encodings.indexOf(" ", ix);
                } else {
                    start = -1;
                }
            }
            tokens.addElement(encodings.substring(ix));
            final boolean secondPhone = MessengerController2.getCore().supportsSnapshotSize();
            for (final Enumeration i = tokens.elements(); i
                    .hasMoreElements();) {
                final String token = (String) i.nextElement();
                // First pass: only a bare JPEG token qualifies. The loop stops at the first one,
                // but the size is appended, e.g. "encoding=jpeg&width=96&height=96", only when the
                // device supports setting the snapshot size.
                if (token.equals("encoding=jpeg")
                        || token.equals("encoding=jpg")
                        || token.equals("encoding=image/jpeg")
                        || token.equals("encoding=image/jpg")) {
                    if (secondPhone) {
                        this.encoding = token + "&width=" + this.snapshotWidth
                                + "&height=" + this.snapshotHeight;
                    }
                    break;
                }
            }
            if (this.encoding == null) {
                // Pick the smallest JPEG size that still covers the snapshot size
                int width = 100000;
                int height = 100000;
                for (final Enumeration i = tokens.elements(); i
                        .hasMoreElements();) {
                    final String token = (String) i.nextElement();
                    if (token.startsWith("encoding=jpeg")
                            || token.startsWith("encoding=jpg")
                            || token.startsWith("encoding=image/jpeg")
                            || token.startsWith("encoding=image/jpg")) {
                        final int _width = parseDimension(token, "width=");
                        final int _height = parseDimension(token, "height=");
                        // Both dimensions must be strictly smaller than the current best and at
                        // least the target size. Example: with a 96x96 target, the tokens 640x480
                        // and 160x120 lead to 160x120. A candidate that is narrower but taller
                        // than the best is skipped.
                        if (_width != -1 && _height != -1 && _width < width
                                && _height < height
                                && _width >= this.snapshotWidth
                                && _height >= this.snapshotHeight) {
                            this.encoding = token;
                            width = _width;
                            height = _height;
                            this.encodedWidth = width;
                            this.encodedHeight = height;
                        }
                    }
                }
            }
        }
        // Large-snapshot devices with no usable match still get a plain JPEG request.
        if (this.encoding == null && MessengerController2.getCore().hasLargeSnapshot()) {
            this.encoding = "encoding=jpeg";
        }
    }

    /**
     * Reads the digits right after prop. Example: "encoding=jpeg&width=320&height=240" with
     * "width=" gives 320. Returns -1 when prop is missing or no digit follows it.
     */
    private static int parseDimension(final String s, final String prop) {
        final int index = s.indexOf(prop);
        if (index != -1) {
            String value = "";
            int ix = 0;
            while (index + prop.length() + ix < s.length()) {
                final char ch = s.charAt(index + prop.length() + ix);
                ix++;
                if (Character.isDigit(ch)) {
                    value += ch;
                } else
                    break;
            }
            if (value.length() > 0) {
                return Integer.parseInt(value);
            }
        }
        return -1;
    }

    /**
     * Returns true when there is no player or capture could be stopped. Returns false while a
     * snapshot thread is running, so the caller must try again later.
     */
    public final synchronized boolean tryRelease() {
        if (player == null) {
            return true;
        }
        if (!capturing) {
            stopCapture();
            return true;
        }
        return false;
    }

    /**
     * The unsynchronized check is a cheap early exit. The lock then rechecks everything, together
     * with a started player, before marking capture and starting the thread. The result is true in
     * every case.
     */
    public final boolean requestSnapshot(final String v) {
        if (this.snapshotData == null && !capturing) {
            synchronized (this) {
                if (player != null
                        && player.getState() == Player.STARTED
                        && !capturing
                        && snapshotData == null) {
                    this.capturing = true;
                    new SnapshotThread(this, v).start();
                }
            }
        }
        return true;
    }

    public final Image getParent() {
        return UiTheme.scaleImage(snapshotImage);
    }

    /**
     * The image is centred in the content area below top plus innerTop. It is drawn under the
     * lock, so a new snapshot cannot replace it halfway through drawing.
     */
    public final void paint(final Graphics g) {
        super.paint(g);
        synchronized (this) {
            if (snapshotImage != null) {
                final int top = this.top + this.innerTop;
                g.drawImage(snapshotImage,
                        (getWidth() - snapshotImage.getWidth()) / 2,
                        top + (getHeight() - snapshotImage.getHeight()) / 2,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final synchronized void startCapture() {
        // Clearing the old snapshot first lets the next requestSnapshot proceed.
        this.setSnapshot(null, null);
        this.stopCapture();
        try {
            this.player = Manager
                    .createPlayer(MessengerController2.getCore().usesImageCapture() ? "capture://image"
                            : "capture://video");
            this.player.addPlayerListener(this);
            // The player is realized before getControl, since MMAPI rejects getControl on an
            // unrealized player.
            this.player.realize();
            final boolean modeBuggy = MessengerController2.getCore().hasRotatedViewfinder();
            final AppCanvas canvas = MessengerController2.getInstance2().getCanvas();
            this.videoControl = (VideoControl) ((Controllable) this.player)
                    .getControl("VideoControl");
            if (this.videoControl != null) {
                int width = this.width;
                int height = this.height;
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                        canvas);
                // The requested size is the snapshot size, capped at the view minus 10 px across
                // and 20 px down. Example: a 240x280 view with a 256x192 snapshot gives 230x192.
                // With a 320x240 encoding that becomes width 320 and height max(192,240) = 240,
                // then 320*240/320 = 240, so 320x240 is requested. A square encoding changes
                // nothing.
                if (!MessengerController2.getCore().ignoresDisplaySize()) {
                    if (this.snapshotWidth > width - 10) {
                        width -= 10;
                    } else {
                        width = this.snapshotWidth;
                    }
                    if (this.snapshotHeight > height - 20) {
                        height -= 20;
                    } else {
                        height = this.snapshotHeight;
                    }
                    // Keep the aspect ratio of the chosen snapshot encoding
                    if (this.encodedWidth != 0 && this.encodedHeight != 0) {
                        if (this.encodedWidth > this.encodedHeight) {
                            width = this.encodedWidth > width ? this.encodedWidth
                                    : width;
                            height = height > this.encodedHeight ? height
                                    : this.encodedHeight;
                            height = width * this.encodedHeight
                                    / this.encodedWidth;
                        } else if (this.encodedHeight > this.encodedWidth) {
                            height = this.encodedHeight > height ? this.encodedHeight
                                    : height;
                            width = height * this.encodedWidth
                                    / this.encodedHeight;
                        }
                    }
                    videoControl.setDisplaySize(width, height);
                }
                // Placement uses the size the control reports, not the size that was requested.
                final int displayWidth = videoControl.getDisplayWidth();
                final int displayHeight = videoControl.getDisplayHeight();
                int areaWidth = this.width;
                int areaHeight = this.height;
                boolean tall = false;
                // On devices flagged with a rotated viewfinder and a portrait view, the area's
                // width and height are swapped and the video is top-aligned. x is also pushed
                // right by 19% of itself, e.g. a 320 px area with a 240 px display gives x=40,
                // plus 7, so 47.
                if (modeBuggy && this.height > this.width) {
                    areaWidth = this.height;
                    areaHeight = this.width;
                    tall = true;
                }
                final int top = this.top + this.innerTop;
                final int x = (areaWidth - displayWidth) / 2;
                final int y = modeBuggy ? 0 : (areaHeight - displayHeight) / 2;
                videoControl.setDisplayLocation(x + (tall ? ((x * 19) / 100)
                        : 0), top + y);
                videoControl.setVisible(true);
            }
            this.player.start();
            // The app canvas is suspended while capture runs; stopCapture resumes it.
            canvas.suspend();
            if (MessengerController2.getCore().needsDisplayReset()) {
                final Display d = Display.getDisplay(AppMIDlet.getInstance());
                // On devices that need it, a blank canvas is shown and the app canvas is set
                // current again right away.
                d.setCurrent(new BlankCanvas(this));
                d.setCurrent(canvas);
            }
        } catch (final IOException e) {
            this.closeFailedPlayer();
        } catch (final MediaException e) {
            this.closeFailedPlayer();
        }
    }

    private void closeFailedPlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.videoControl = null;
    }

    /**
     * The listener is removed first, so no events arrive during shutdown. stop is called only on a
     * started player, and deallocate and close are skipped when it is already closed.
     */
    private synchronized void stopCapture() {
        if (player == null) {
            return;
        }
        this.player.removePlayerListener(this);
        if (this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (final MediaException e) {
            }
        }
        if (this.player.getState() != Player.CLOSED) {
            this.player.deallocate();
            this.player.close();
        }
        this.player = null;
        MessengerController2.getInstance2().getCanvas().resume();
    }

    private void setSnapshot(final byte[] data, final Image image) {
        // Both fields change under one lock, so readers always see bytes and image from the same
        // snapshot.
        synchronized (this) {
            this.snapshotData = data;
            this.snapshotImage = image;
        }
    }

    public final synchronized void clearSnapshot() {
        snapshotImage = null;
        snapshotData = null;
    }

    public final synchronized byte[] getSnapshotData() {
        return this.snapshotData;
    }

    private synchronized Image getImage() {
        return this.snapshotImage;
    }

    public final synchronized int getSnapshotLength() {
        return this.snapshotData.length;
    }

    public final Object getPayload() {
        return this.tag;
    }

    public final void setAttribute(final Object o) {
        this.tag = o;
    }

    public final void playerUpdate(final Player player, final String event,
            final Object eventData) {
        // Only events from the current player count. The view switch is done under the controller
        // lock, the same lock SnapshotThread holds when it posts its event.
        if (this.player == player) {
            if ("deviceUnavailable".equals(event)) {
                this.stopCapture();
                final MainScreen cntl = MessengerController2.getInstance2()
                        .getUiController();
                synchronized (MessengerController2.getLock()) {
                    cntl.showView(cntl.getPreviousView(), true);
                }
            }
        }
    }

    /**
     * These static helpers let SnapshotThread reach the private state. playerOf and snapshotDataOf
     * read it without the lock.
     */
    static Player playerOf(final CallsForm view) {
        return view.player;
    }

    static byte[] snapshotDataOf(final CallsForm view) {
        return view.snapshotData;
    }

    /**
     * Decodes the bytes and downscales the image when it is larger than the target, keeping its
     * shape. With a 96x96 target, 640x480 becomes 96x72, 480x640 becomes 72x96, and 200x200
     * becomes 96x96. Media or security failures clear both fields, so the thread finds no image.
     */
    static void takeSnapshot(final CallsForm view) {
        try {
            final byte[] bytes = view.videoControl != null ? view.videoControl.getSnapshot(view.encoding) : null;
            Image img = null;
            if (bytes != null) {
                img = Image.createImage(bytes, 0, bytes.length);
            }
            if (img != null
                    && (img.getWidth() > view.snapshotWidth || img.getHeight() > view.snapshotHeight)) {
                img = UiTheme
                        .scaleImage(
                                img,
                                img.getWidth() >= img.getHeight() ? view.snapshotWidth
                                        : view.snapshotHeight * img.getWidth()
                                        / img.getHeight(),
                                img.getHeight() > img.getWidth() ? view.snapshotHeight
                                        : view.snapshotWidth
                                        * img.getHeight()
                                        / img.getWidth());
            }
            view.setSnapshot(bytes, img);
        } catch (final MediaException e) {
            synchronized (view) {
                view.snapshotData = null;
                view.snapshotImage = null;
            }
        } catch (final SecurityException e) {
            synchronized (view) {
                view.snapshotData = null;
                view.snapshotImage = null;
            }
        }
    }

    static Image imageOf(final CallsForm view) {
        return view.getImage();
    }

    static void stopCaptureFor(final CallsForm view) {
        view.stopCapture();
    }

    static boolean setCapturing(final CallsForm view, final boolean value) {
        view.capturing = false;
        return false;
    }

}
