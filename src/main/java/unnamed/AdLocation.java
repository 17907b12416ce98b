/*
 * Value object naming an ad slot by a location code and an optional instance id, with shared
 * constants for the instance-less codes 0 and 1. Equality and hashing both use the two fields.
 */
package unnamed;

public final class AdLocation {

	public static final AdLocation PRIMARY = new AdLocation(0);
	public static final AdLocation SECOND = new AdLocation(1);

	private final int locationCode;
	private final int locationInstanceId;

	/**
	 * Lazily computed hash, where -1 means not yet computed; volatile makes a stored value visible
	 * to other threads.
	 */
	private transient volatile int cachedHash = -1;

	private AdLocation(final int locationCode) {
		this(locationCode, -1);
	}

	/**
	 * @param locationCode The location code, at most 2.
	 * @param locationInstanceId -1 if NA
	 */
	public AdLocation(final int locationCode, final int locationInstanceId) {
		// Only an upper bound is enforced; negative codes are accepted.
		if (locationCode > 2) {
			throw new IllegalArgumentException("Illegal location");
		}
		this.locationCode = locationCode;
		this.locationInstanceId = locationInstanceId;
	}

	public int getLocationCode() {
		return locationCode;
	}

	/**
	 * @return {@code true} if it doesn't have an instance id
	 */
	public boolean hasNoInstanceId() {
		return locationInstanceId == -1;
	}

	@Override
	public int hashCode() {
		if (cachedHash == -1) {
			// Example: PRIMARY gives 31 + 0 = 31, then 31 * 31 + (-1) = 960.
			final int result = 31 + locationCode;
			cachedHash = 31 * result + locationInstanceId;
		}

		return cachedHash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AdLocation other = (AdLocation) obj;
		if (locationCode != other.locationCode)
			return false;
		if (locationInstanceId != other.locationInstanceId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdLocation [locationCode=" + locationCode + ", locationInstanceId="
				+ locationInstanceId + "]";
	}

}
