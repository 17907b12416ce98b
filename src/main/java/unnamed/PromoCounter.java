package unnamed;

import com.ralnerex.messenger.SettingsFiles;

/**
 * Counts the program's starts in the record store "promo". The promo tab on the contacts screen
 * is shown on the first five starts, and flagged as new on the first.
 */
public final class PromoCounter {

	private static final String STORE = "promo";
	private static final int SHOWN_STARTS = 5;

	private final int starts;

	public PromoCounter(DeviceProfile device, SettingsFiles store) {
		ConfigTable counts = SettingsFiles.readSettings(STORE);
		starts = counts.getInt("starts", 0) + 1;
		counts.putInt("starts", starts);
		SettingsFiles.writeSettings(counts, STORE);
	}

	public final boolean isPromoVisible() {
		return starts <= SHOWN_STARTS;
	}

	public final boolean hasNewPromo() {
		return starts == 1;
	}
}
