/*
 * Holds one emoticon image from a pack and decodes it only when asked. getImage reopens the pack
 * from stored chunks or the bundled resource, skips to the recorded offset, reads a UTF name and
 * an int length, then reads the image bytes. clear drops the decoded image until the next
 * getImage.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.TextUtils;

public final class EmoticonImage {

    /**
     * Stays null after any read or decode failure, so the next getImage tries again.
     */
    private Image image = null;
    private final String packPath;
    /**
     * Start of this image's block (name, length, data) within the pack.
     */
    private final int offset;
    private final boolean inMemory;

    public EmoticonImage(final String packPath, final boolean inMemory, final int offset) {
        this.packPath = packPath;
        this.offset = offset;
        this.inMemory = inMemory;
    }

    public final void clear() {
        image = null;
    }

    // Load the image bytes from the recorded offset inside the pack file (stored data or the bundled resource) and build the Image lazily.
    public final Image getImage() {

        if (image == null) {

            InputStream is = null;
            DataInputStream dis = null;
            int packLen = -1;

            try {
                if (inMemory) {
                    final byte[] b = Account.loadChunks(packPath);
                    if (b != null) {
                        is = new ByteArrayInputStream(b);
                        packLen = b.length;
                    }
                }
                else {
                    is = AppMIDlet.getInstance().getClass().getResourceAsStream(packPath);
                }

                if (is != null) {
                    dis = new DataInputStream(is);
                    dis.skip(offset);
                    // The name is read only to move past it.
                    dis.readUTF();
                    final int fileLen = dis.readInt();
                    // packLen is -1 for the bundled resource, so only the sign is checked there.
                    // For stored data, a 1000-byte pack at offset 900 allows at most 100 bytes.
                    if (fileLen < 0 || (packLen >= 0 && fileLen > packLen - offset)) {
                        throw new IOException("Invalid image length: " + fileLen);
                    }
                    final byte[] rawByte = new byte[fileLen];

                    dis.readFully(rawByte);
                    image = Image.createImage(rawByte, 0, rawByte.length);
                }
            }
            catch (final IOException e) {
            }
            finally {
                TextUtils.closeQuietly(is);
            }
        }

        return image;
    }
}
