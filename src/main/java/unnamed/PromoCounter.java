package unnamed;

import com.ralnerex.messenger.SettingsFiles;

/**
 * State of the promo tab on the contacts screen. No promo source is rebuilt (the gateway
 * stand-in serves none), so the tab is never shown and never flagged as new.
 */
public final class PromoCounter {

	public PromoCounter(DeviceProfile device, SettingsFiles store) {
	}

	public final boolean isPromoVisible() {
		return false;
	}

	public final boolean hasNewPromo() {
		return false;
	}
}
