/*
 * Stand-in for a device API: the phone's camera as an MMAPI player ("capture://image" or
 * "capture://video") with its VideoControl, handed out by the Manager stand-in. It shows no video,
 * sends no player events, and snaps a plain generated picture as a JPEG of the width and height the
 * encoding asks for ("encoding=jpeg&width=160&height=120"), else 320x240.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

class CapturePlayer implements Player, VideoControl {
    private final String locator;
    private int state = UNREALIZED;
    private int displayWidth = 320, displayHeight = 240;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    public synchronized void realize() throws MediaException {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Unlike an MMAPI player, which throws IllegalStateException once closed, this stub checks no
     * state, so start() after close() sets STARTED again.
     */
    public synchronized void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public synchronized void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        MIDletBridge.removeMediaPlayer(this);
        state = CLOSED;
    }

    public long setMediaTime(long now) throws MediaException {
        return 0L;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return locator.startsWith("capture://image") ? "image/jpeg" : "video/mpeg";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are ignored, so they get no player events, unlike in MMAPI.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        displayWidth = width;
        displayHeight = height;
    }

    public void setVisible(boolean visible) {
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * Always writes a JPEG whatever format the encoding names, where MMAPI throws MediaException
     * for a format it does not support.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        int width = number(imageType, "width=", 320);
        int height = number(imageType, "height=", 240);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x6080A0));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xE0E0C0));
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    private static int number(String text, String name, int otherwise) {
        int at = text == null ? -1 : text.indexOf(name);
        if (at < 0) {
            return otherwise;
        }
        int end = at += name.length();
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end > at ? Integer.parseInt(text.substring(at, end)) : otherwise;
    }
}
