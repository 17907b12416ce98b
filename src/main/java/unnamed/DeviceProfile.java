/*
 * Classifies the handset from the lowercased microedition.platform string, system properties,
 * optional API classes and MIDlet application properties, and exposes feature switches based on
 * them. The constructor caches the platform string, then a manufacturer code (1 to 4, or -1 when
 * nothing matches) and a series code (1, 2 or -1); most predicates only compare these cached
 * codes. The order of those assignments matters: the detectors read the platform field, and
 * detectNokiaSeries reads the manufacturer field, which would still be 0 if it ran first.
 * Application-property getters fall back to defaults when a property is absent or blank.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class DeviceProfile {
	private final MIDlet midlet;

	/**
	 * Because this is null, the string comparison in isLgDevice is always false and that detection
	 * rests on the class checks.
	 */
	private static final String vendorCode = null;

	/**
	 * These names are lowercased so they can be compared with the lowercased property value in
	 * getKeyboardType.
	 */
	private static final String keyboardNone = "None".toLowerCase();
	private static final String keyboardPhoneKeypad = "PhoneKeypad".toLowerCase();
	private static final String keyboardHalf = "HalfKeyboard".toLowerCase();
	private static final String keyboardFull = "FullKeyboard".toLowerCase();
	private static final String keyboardLimited4x10 = "LimitedKeyboard4x10".toLowerCase();
	private static final String keyboardLimited3x11 = "LimitedKeyboard3x11".toLowerCase();
	private static final String keyboardCustom = "Custom".toLowerCase();
	private static final String keyboardUnknown = "Unknown".toLowerCase();

	private final String platform;
	private final int manufacturer;
	private final int nokiaSeries;

	public static boolean supportsJsr234() {
		String mediaCapabilities = System.getProperty("supports.mediacapabilities");
		// Both capability words must be present and the MediaProcessor class must load, which is
		// the class JpegImageScaler depends on.
		return (mediaCapabilities != null
				&& mediaCapabilities.indexOf("imageencoding") != -1
				&& mediaCapabilities.indexOf("imagepostprocessing") != -1)
				&& Utils.classExists("javax.microedition.amms.MediaProcessor");
	}

	private final int signinTimeout;
	private final String operatorOverride;
	private final boolean showMemoryInfo;

	public DeviceProfile(MIDlet midlet) {
		this.midlet = midlet;
		this.platform = getMicroeditionPlatform();
		this.manufacturer = detectManufacturer();
		this.nokiaSeries = detectNokiaSeries();
		this.operatorOverride = getAppPropertyOrDefault("ralneRex-Operator-Override", "chatapp");
		this.showMemoryInfo = getBooleanAppProperty("ralneRex-Show-Memory-Info", false);
		// The default is passed as an Integer so that it becomes the text "90000"; null comes back
		// only when a configured value fails to parse, and the next line then falls back to 90000
		// again.
		Integer configuredTimeout = getIntegerAppProperty("ralneRex-Signin-Timeout", new Integer(90000));
		this.signinTimeout = configuredTimeout != null ? configuredTimeout.intValue() : 90000;
	}

	public final int getSigninTimeout() {
		return signinTimeout;
	}

	public final boolean isShowMemoryInfo() {
		return showMemoryInfo;
	}

	/**
	 * The first check that matches wins, so a platform containing "nokia" gets code 1 even when
	 * the later class or property probes would also match.
	 */
	private 		final int detectManufacturer()
	{
		if(platformContains("nokia"))
			return 1;
		if(isLgDevice())
			return 3;
		if(isSamsungDevice())
			return 4;
		if(hasSystemProperty("com.sonyericsson.java.platform"))
			return 2;
		else
			return -1;
		
	}

	/**
	 * isS40 is tested first, so a platform matching both a series-40 marker and an s60 marker is
	 * classed as 1. Because isS40 also accepts anything that is not s60, every code-1 device ends
	 * as 1 or 2.
	 */
	private int detectNokiaSeries() {
		if (isNokiaManufacturer()) {
			if (isS40()) {
				return 1;
			} else if (isS60()) {
				return 2;
			}
		}
		return -1;
	}

	/**
	 * All three markers are searched in the platform string, not looked up as system properties.
	 */
	private boolean isS60() {
		return isNokiaManufacturer()
				&& (platformContains("s60")
				|| platformContains("series60")
				|| platformContains("com.nokia.mid.batterylevel"));
	}

	/**
	 * platformContains lowercases its argument, so "S40" and "C3" still match the lowercased
	 * platform text.
	 */
	private boolean isS40() {
		return isNokiaManufacturer()
				&& (platformContains("S40")
				|| platformContains("series40")
				|| platformContains("C3")
				|| !isS60());
	}

	private static boolean isLgDevice() 
	{
		return "lg".equals(vendorCode) || Utils.classExists("mmpp.media.MediaPlayer")
				|| Utils.classExists("mmpp.phone.Phone")
				|| Utils.classExists("mmpp.lang.MathFP")
				|| Utils.classExists("mmpp.media.BackLight");
	}

	public final boolean supportsImageCapture()
	{
		// && binds tighter than ||, so this is true for manufacturer code 1, or for code 3 when
		// AppCanvas.hasPointerEvents2 is true.
		return isNokiaManufacturer() || isLgManufacturer() && AppCanvas.hasPointerEvents2();
	}

	public final boolean isNotNokiaSeriesTwo() {
		return !isNokiaSeriesTwo();
	}

	public final boolean isSmallScreen() {
		// Requires series 1 and both screen dimensions under 200 pixels; a 240x320 series-1 screen
		// is not small.
		return isNokiaSeriesOne()
				&& AppCanvas.getScreenWidth() < 200
				&& AppCanvas.getScreenHeight() < 200;
	}

	public final Integer getSoftkeyLeft() {
		// With a null default, String.valueOf yields "null", Integer.valueOf throws, and
		// getIntegerAppProperty returns null, so an unset softkey reads as null.
		return getIntegerAppProperty("ralneRex-Softkey-Left", null);
	}

	public final Integer getSoftkeyRight() {
		return getIntegerAppProperty("ralneRex-Softkey-Right", null);
	}

	public final Integer getSoftkeyBack() {
		return getIntegerAppProperty("ralneRex-Softkey-Back", null);
	}

	public final String getDownloadedUserAgent() {
		return midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
	}

	public final String getOperatorOverride() {
		return operatorOverride;
	}

	public static int getBuildNumber()
	{
		return 145449;
	}

	public final boolean isLgManufacturer()
	{
		return this.manufacturer == 3;
	}

	public final boolean isNokiaManufacturer()
	{
		return this.manufacturer == 1;
	}

	public final boolean isNokiaSeriesTwo()
	{
		return this.nokiaSeries == 2;
	}

	public final boolean isNokiaSeriesOne()
	{
		return this.nokiaSeries == 1;
	}

	private boolean isNokiaSwPlatformV3()
	{
		return isNokiaSeriesTwo()
				&& platformContains("sw_platform_version=3.");
	}

	public final boolean isLgKp500()
	{
		return isLgKp500Internal();
	}

	public final boolean isLgOrNokiaSeriesTwo()
	{
		return (isNokiaSeriesTwo() || isLgManufacturer());
	}

	public final boolean isKcmDevice()
	{
		return platformContains("kcm");
	}

	public final boolean isNokia()
	{
		return isNokiaManufacturer();
	}

	public final boolean isSonyEricssonK800()
	{
		return isSonyEricsson() && platformContains("se_k800");
	}

	public static boolean supportsFileApi()
	{
		return Utils.classExists("javax.microedition.io.file.FileConnection")
				&& Utils.classExists("javax.microedition.io.file.FileSystemRegistry");
	}

	public static boolean supportsWirelessMessaging()
	{
		return Utils.classExists("javax.wireless.messaging.MessageConnection");
	}

	public final boolean isSonyEricsson()
	{
		return this.manufacturer == 2;
	}

	public final boolean isSamsung()
	{
		return this.manufacturer == 4;
	}

	public final boolean supportsVideoSnapshot()
	{
		// The capture property is lowercased before comparison, so "TRUE" also counts.
		return !isLgManufacturer()
				&& hasSystemProperty("video.snapshot.encodings")
				&& "true".equals(getLowerSystemProperty("supports.video.capture"));
	}

	public final boolean isSeriesTwoOrSony()
	{
		return isNokiaSeriesTwo() || isSonyEricsson();
	}

	public final boolean isNotNokiaSeriesOne()
	{
		return !isNokiaSeriesOne();
	}

	public final boolean hasNokiaSeriesOne()
	{
		return isNokiaSeriesOne();
	}

	public final boolean hasNokiaSwPlatformV3()
	{
		return isNokiaSwPlatformV3();
	}

	public final boolean isNokiaSwPlatformV3Alt()
	{
		return isNokiaSwPlatformV3();
	}

	public final boolean isAvatarFeatureEnabled()
	{
		// When the property is unset, the default is on except on small series-1 screens.
		return getBooleanAppProperty("ralneRex-Feature-Avatar", !isSmallScreen());
	}

	public final int getFontSize()
	{
		// A value that is not numeric makes parseInt throw NumberFormatException to the caller.
		return Integer.parseInt(getAppPropertyOrDefault("ralneRex-Font-Size", String.valueOf(2)));
	}

	public final boolean isLifestreamEnabled()
	{
		return getBooleanAppProperty("ralneRex-Feature-Lifestream", true);
	}

	public final boolean hasLifestreams()
	{
		return isLifestreamEnabled();
	}

	public final boolean hasFileSystem()
	{
		return supportsFileApi();
	}

	public static boolean supportsSms()
	{
		return supportsWirelessMessaging();
	}

	public static boolean hasCamera()
	{
		return "true".equals(getLowerSystemProperty("supports.video.capture"));
	}

	/**
	 * Series-two and Sony Ericsson handsets keep a MIDlet running in the background.
	 */
	public final boolean supportsBackground()
	{
		return isSeriesTwoOrSony();
	}

	/**
	 * Series-one handsets get the smaller avatar cache.
	 */
	public final boolean useDefaultAvatarCache()
	{
		return isNotNokiaSeriesOne();
	}

	public final boolean isBufferedReadEnabled()
	{
		return true;
	}

	public final boolean isRestricted()
	{
		return false;
	}

	public final String getPlatformId()
	{
		return getDeviceProfileName();
	}

	public final int getKeyboardType()
	{
		// A configured value of -1, 0 or 1 is used as is; any other configured number leaves 0 and
		// skips the system-property checks. Without configuration, "none" gives -1, a full or
		// limited keyboard gives 1, and anything else is 0 unless a virtual keypad is detected,
		// which gives -1.
		int keyboardType = 0;
		Integer configuredKeyboard = getIntegerAppProperty("ralneRex-Feature-DTI", null);
		if (configuredKeyboard != null)
		{
			switch (configuredKeyboard.intValue())
			{
				case -1:
				case 0:
				case 1:
					keyboardType = configuredKeyboard.intValue();
					break;
				default:
					break;
			}
		}
		else
		{
			String supportedKeyboardTypes =
				getLowerSystemProperty("com.nokia.keyboard.type");
			if (supportedKeyboardTypes != null && supportedKeyboardTypes.length() > 0)
			{
				supportedKeyboardTypes = supportedKeyboardTypes.toLowerCase();

				if (keyboardNone.equals(supportedKeyboardTypes))
					return -1;
				if (keyboardFull.equals(supportedKeyboardTypes)
						|| keyboardLimited3x11.equals(supportedKeyboardTypes)
						|| keyboardLimited4x10.equals(supportedKeyboardTypes))
					return 1;
			}

			if (hasVirtualKeypad())
				keyboardType = -1;
		}

		return keyboardType;
	}

	private static boolean hasVirtualKeypad()
	{
		return hasSamsungOverlayKeypad() || hasLgVirtualKeypad();
	}

	private static boolean hasLgVirtualKeypad()
	{
		return hasSystemProperty("com.lge.virtualkeypad");
	}

	private static boolean hasSamsungOverlayKeypad()
	{
		return Utils.classExists("com.samsung.util.OverlayKeypad");
	}

	public static String getDeviceProfileName()
	{
		return "generic_cldc11_large";
	}

	private static boolean isSamsungDevice()
	{
		// Absent properties become "", so each containsSubstring check receives text rather than
		// null.
		final String MODEL_PROPERTY = getLowerSystemProperty("model");
		final String DEVICE_MODEL_PROPERTY = getLowerSystemProperty("device.model");
		final String UA_PROPERTY = getLowerSystemProperty("ua");
		final String USER_AGENT_PROPERTY = getLowerSystemProperty("USERAGENT");
		return Utils.containsSubstring(MODEL_PROPERTY, "samsung")
				|| Utils.containsSubstring(DEVICE_MODEL_PROPERTY, "samsung")
				|| Utils.containsSubstring(UA_PROPERTY, "samsung")
				|| Utils.containsSubstring(USER_AGENT_PROPERTY, "samsung")
				|| Utils.classExists("com.samsung.util.Vibration");
	}

	private static String getLowerSystemProperty(String sysPropertyName)
	{
		String property = System.getProperty(sysPropertyName);
		if (property == null)
			return "";
		else
			return property.toLowerCase();
	}

	private static boolean hasSystemProperty(String sysPropertyName)
	{
		return System.getProperty(sysPropertyName) != null;
	}

	private static String getMicroeditionPlatform()
	{
		String platform = System.getProperty("microedition.platform");
		if (platform == null)
			return "";
		else
			return platform.toLowerCase();
	}

	private String getAppPropertyOrDefault(String key, String def)
	{
		String property = midlet.getAppProperty(key);

		// Blank or whitespace-only values count as absent, but a non-blank value is returned
		// untrimmed.
		if (property != null && property.trim().length() != 0)
			return property;
		else
			return def;
	}

	private boolean getBooleanAppProperty(String entryKey, boolean defaultVal)
	{
		String property =
			getAppPropertyOrDefault(entryKey, booleanToString(defaultVal));
		// Matching is exact and case-sensitive, so "TRUE" or "yes" read as false.
		return "true".equals(property) || "1".equals(property);
	}

	private Integer getIntegerAppProperty(String entryKey, Integer defaultVal)
	{
		try {
			String property = getAppPropertyOrDefault(entryKey, String.valueOf(defaultVal));
			// The value is not trimmed, so " 5" throws here and the method returns null rather
			// than the default.
			return Integer.valueOf(property);
		} catch (Exception e) {
			return null;
		}
	}

	private static String booleanToString(boolean b) {
		return b ? "true" : "false";
	}

	private boolean isLgKp500Internal()
	{
		return isLgManufacturer() && platformContains("lg_kp500");
	}

	private boolean platformContains(String substring)
	{
		// The platform field is already lowercase, so lowercasing the argument lets mixed-case
		// markers match.
		return (this.platform.indexOf(substring.toLowerCase()) != -1);
	}

	public final String toString()
	{
		// For manufacturer code -1 this yields "== -;145449;generic_cldc11_large;chatapp;mnftr:
		// -1;nkSeries=-1}", assuming the operator default is used.
		return new StringBuffer()
				.append("== ")
				.append(isLgManufacturer() ? "LG" : isNokiaManufacturer() ? "Nokia" : isSonyEricsson() ? "Sony" : isSamsung() ? "Samsung" : "-").append(';')
				.append(getBuildNumber()).append(';')
				.append(getDeviceProfileName()).append(';')
				.append(getOperatorOverride()).append(';')
				.append("mnftr: ").append(manufacturer).append(';')
				.append("nkSeries=").append(nokiaSeries).append('}').toString();
	}
}
