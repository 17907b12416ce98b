/*
 * Loads a file on its own thread after a garbage collection, passing one sixth of free memory to
 * FileBrowser.readFileFor and one ninth to fitsLimit. Only resources of type 1 whose bytes pass
 * fitsLimit are decoded into an Image. notifyImageLoaded gets the bytes with the image, or a null
 * image if not decoded, or two nulls when reading fails.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadThread2 extends Thread {
    private final FileNode resource;
    private final FileBrowser loader;

    ImageLoadThread2(final FileBrowser loader, final FileNode resource) {
        this.loader = loader;
        this.resource = resource;
    }

    public final void run() {
        System.gc();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        final int n = (int)(freeMemory / 6L);
        final int n2 = (int)(freeMemory / 9L);
        final byte[] readFileFor;
        if ((readFileFor = FileBrowser.readFileFor(this.loader, this.resource, n)) != null) {
            Image fromByteArray = null;
            if (this.resource.getType() == 1 && FileBrowser.fitsLimit(this.loader, readFileFor, n2)) {
                try {
                    fromByteArray = Image.createImage(readFileFor, 0, readFileFor.length);
                }
                catch (IllegalArgumentException ex) {}
            }
            FileBrowser.notifyImageLoaded(this.loader, readFileFor, fromByteArray);
            return;
        }
        FileBrowser.notifyImageLoaded(this.loader, null, null);
    }
}
