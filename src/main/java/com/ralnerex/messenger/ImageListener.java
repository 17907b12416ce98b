package com.ralnerex.messenger;

import javax.microedition.lcdui.Image;

public interface ImageListener {

    /**
     * Called when the image for a request is ready.
     */

    public abstract void onImageReady(ImageRequest request, Image image, boolean first);
}
