package unnamed;

public interface AdListener {
	/**
	 * Ad notification - called when an ad has been loaded; the model may be
	 * null
	 * 
	 * @param adModel
	 *            - the ad model
	 */
	public abstract void onAdReceived(final AdModel adModel);

	public abstract void onVisibilityChanged(final boolean isVisible);
}
