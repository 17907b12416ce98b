package unnamed;

import com.ralnerex.messenger.SettingsFiles;

/**
 * Counts the program's starts in the record store "promo", each when its contacts screen is built.
 * The promo tab on the contacts screen is shown on the first five starts, and flagged as new on
 * the first.
 */
public final class PromoCounter {

	private static final String STORE = "promo";
	private static final int SHOWN_STARTS = 5;

	private int starts;

	public PromoCounter(DeviceProfile device, SettingsFiles store) {
	}

	/**
	 * The start is counted when the contacts screen first asks, since a first run wipes every
	 * record store after this counter was made.
	 */
	private int starts() {
		if (starts == 0) {
			ConfigTable counts = SettingsFiles.readSettings(STORE);
			starts = counts.getInt("starts", 0) + 1;
			counts.putInt("starts", starts);
			SettingsFiles.writeSettings(counts, STORE);
		}
		return starts;
	}

	public final boolean isPromoVisible() {
		return starts() <= SHOWN_STARTS;
	}

	public final boolean hasNewPromo() {
		return starts() == 1;
	}
}
