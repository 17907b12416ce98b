/*
 * Callbacks for image bytes or failure, identified by cid.
 */
package unnamed;

public interface ImageCallback {

    public void onImageData(final byte[] data, final String cid);

    public void onImageFailure(final String cid);

}
