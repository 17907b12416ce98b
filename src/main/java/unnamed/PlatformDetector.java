/*
 * Classifies the handset once at construction from the lowercased microedition.platform string,
 * system properties and whether vendor classes load, and reads tuning values from JAD application
 * properties. The constructor first picks a manufacturer code (1, 2, 3, 4 or -1), then a Nokia
 * series code that depends on it, then caches three app properties. Later queries compare those
 * cached codes or re-read properties on demand. Static helpers probe optional APIs without needing
 * an instance.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PlatformDetector {
    
    /**
     * Lowercased once so that getDtiType can compare against a lowercased com.nokia.keyboard.type
     * value.
     */
    private static final String keyboardNone = "None".toLowerCase();
    
    private static final String keyboardFull = "FullKeyboard".toLowerCase();
    private static final String keyboardLimited4x10 = "LimitedKeyboard4x10".toLowerCase();
    private static final String keyboardLimited3x11 = "LimitedKeyboard3x11".toLowerCase();
    
    private final MIDlet midlet;
    private final String platform;
    private final int deviceType;
    private final int nokiaSeries;
    private final String operatorOverride;
    private final boolean showMemoryInfo;
    private final int signinTimeout;
    
    public PlatformDetector(MIDlet midlet) {
        this.midlet = midlet;
        String property;
        // A missing property becomes an empty string so that platformContains can call indexOf
        // without a null check; lowercasing here pairs with platformContains lowercasing its
        // argument.
        this.platform = (property = System.getProperty("microedition.platform")) == null ? "" : property.toLowerCase();

        int deviceType;
        // The first match wins: a platform string containing nokia is tested before the class and
        // property probes, and Samsung is tested before Sony Ericsson.
        if (this.platformContains("nokia")) {
            deviceType = 1;
        } else if ("lg".equals("nokia") || isClassAvailable("mmpp.media.MediaPlayer") || isClassAvailable("mmpp.phone.Phone") 
            || isClassAvailable("mmpp.lang.MathFP") || isClassAvailable("mmpp.media.BackLight")) {
            // Code 3, read by isLg, is chosen when any of the mmpp vendor classes can be loaded.
            deviceType = 3;
        } else {
            String model = getSystemProperty("model");
            String deviceModel = getSystemProperty("device.model");
            String ua = getSystemProperty("ua");
            String userAgent = getSystemProperty("USERAGENT");
            // getSystemProperty turns missing values into empty strings, so these contains checks
            // see "" rather than null.
            boolean hasSamsungProperty = TextUtils.contains(model, "samsung")
                || TextUtils.contains(deviceModel, "samsung")
                || TextUtils.contains(ua, "samsung")
                || TextUtils.contains(userAgent, "samsung")
                || isClassAvailable("com.samsung.util.Vibration");
            
            if (hasSamsungProperty) {
                deviceType = 4;
            } else {
                // Code 2 (isSonyEricsson) needs only the presence of the property; -1 marks an
                // unrecognised maker.
                deviceType = hasSystemProperty("com.sonyericsson.java.platform") ? 2 : -1;
            }
        }

        this.deviceType = deviceType;
        
        if (this.isNokia()) {
            int series;
            // For a Nokia, series 1 is chosen unless the platform looks like S60 (s60, series60 or
            // the batterylevel marker) and lacks the s40, series40 and c3 markers; in that case
            // series is 2. isNokiaS60 reports code 1 and isNokiaS40 reports code 2.
            if ((this.isNokia() && (this.platformContains("S40") || this.platformContains("series40") || this.platformContains("C3") || !this.isNokiaS60Device())) ? true : false) {
                series = 1;
            } else if (this.isNokiaS60Device()) {
                series = 2;
            } else {
                series = -1;
            }
            nokiaSeries = series;
        } else {
            nokiaSeries = -1;
        }
        
        // These three properties are read once here; the other feature properties below are
        // re-read on every call.
        operatorOverride = getProperty("ralneRex-Operator-Override", "getjar");
        showMemoryInfo = getBooleanProperty("ralneRex-Show-Memory-Info", false);
        // A missing or non-numeric value falls back to 90000.
        signinTimeout = getIntegerProperty("ralneRex-Signin-Timeout", new Integer(90000)).intValue();
    }
    
    public final int getSigninTimeout() {
        return this.signinTimeout;
    }
    
    public final boolean isShowMemoryInfo() {
        return this.showMemoryInfo;
    }
    
    private boolean isNokiaS60Device() {
        return this.isNokia() && (this.platformContains("s60") || this.platformContains("series60") || this.platformContains("com.nokia.mid.batterylevel"));
    }
    
    public final boolean isSupportedDevice() {
        // LG counts only when AppCanvas.hasPointerEvents2 returns true.
        return this.isNokia() || (this.isLg() && AppCanvas.hasPointerEvents2());
    }
    
    public final boolean isNotNokia() {
        return !this.isNokiaS40();
    }
    
    public final boolean isSmallScreen() {
        // Both screen dimensions must be under 200, and only nokiaSeries 1 qualifies; this result
        // also sets the default for isAvatarEnabled.
        return this.isNokiaS60() && AppCanvas.getScreenWidth() < 200 && AppCanvas.getScreenHeight() < 200;
    }   
    
    public final Integer getSoftkeyLeft() {
        // Returns null when the property is missing, blank or not an integer, because
        // getIntegerProperty falls back to its null default.
        return getIntegerProperty("ralneRex-Softkey-Left", null);
    }
    
    public final Integer getSoftkeyRight() {
        return getIntegerProperty("ralneRex-Softkey-Right", null);
    }
    
    public final String getDownloadUserAgent() {
        return this.midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
    }
    
    public final String getOperatorOverride() {
        return this.operatorOverride;
    }
    
    public static int getBuildId() {
        return 128187;
    }

    public final boolean isLg() {
        return this.deviceType == 3;
    }

    public final boolean isNokia() {
        return this.deviceType == 1;
    }
    
    public final boolean isNokiaS40() {
        return this.nokiaSeries == 2;
    }
    
    public final boolean isNokiaS60() {
        return this.nokiaSeries == 1;
    }
    
    
    private boolean isSonyFirmware3() {
        // True only for nokiaSeries 2 with a platform string containing sw_platform_version=3.;
        // both public firmware accessors below return this.
        return this.isNokiaS40() && this.platformContains("sw_platform_version=3.");
    }
    
    public final boolean isLgKp500() {
        return this.isLg() && this.platformContains("lg_kp500");
    }

    public final boolean isNokiaOrS40() {
        return this.isNokiaS40() || this.isLg();
    }
    
    public final boolean isKcmDevice() {
        return this.platformContains("kcm");
    }

    public final boolean isNokiaDevice() {
        return this.isNokia();
    }
    
    public final boolean isSonyEricssonK800() {
        return this.isSonyEricsson() && this.platformContains("se_k800");
    }

    public static boolean supportsFileConnection() {
        return isClassAvailable("javax.microedition.io.file.FileConnection") && isClassAvailable("javax.microedition.io.file.FileSystemRegistry");
    }

    public static boolean supportsSms() {
        return isClassAvailable("javax.wireless.messaging.MessageConnection");
    }
    
    public final boolean isSonyEricsson() {
        return this.deviceType == 2;
    }
    
    public final boolean isSamsung() {
        return this.deviceType == 4;
    }
    
    public final boolean supportsVideoCapture() {
        boolean supported = false;
        // getSystemProperty lowercases, so "TRUE" also counts; LG devices are excluded whatever
        // their properties.
        if (!this.isLg() && hasSystemProperty("video.snapshot.encodings") 
                && "true".equals(getSystemProperty("supports.video.capture"))) {
            supported = true;
        }
        return supported;
    }
    
    public final boolean isSonyOrS40() {
        return this.isNokiaS40() || this.isSonyEricsson();
    }
    
    public final boolean isNotNokiaS60() {
        return !this.isNokiaS60();
    }
    
    public final boolean isS60() {
        return this.isNokiaS60();
    }
        
    public final boolean isSonyFirmwareV3() {
        return this.isSonyFirmware3();
    }
    
    public final boolean isSonyFirmwareV3Alt() {
        return this.isSonyFirmware3();
    }
    
    public final boolean isAvatarEnabled() {
        // The default is the opposite of isSmallScreen; a property of true or 1 forces the feature
        // on, and any other non-blank value turns it off.
        return this.getBooleanProperty("ralneRex-Feature-Avatar", !this.isSmallScreen());
    }
    
    public final int getFontSize() {
        String fontSize;
        // A missing or blank property gives 2, but a non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(fontSize = this.getProperty("ralneRex-Font-Size", String.valueOf(2)));
    }
    
    public final boolean isLifestreamEnabled() {
        return this.getBooleanProperty("ralneRex-Feature-Lifestream", true);
    }
    
    public final int getDtiType() {
        Integer dtiType;
        // An explicit property of -1, 0 or 1 is returned as is; any other integer skips keyboard
        // detection and yields 0.
        if ((dtiType = this.getIntegerProperty("ralneRex-Feature-DTI", null)) != null) {
            switch(dtiType.intValue()) {
                case -1:
                case 0:
                case 1:
                    return dtiType.intValue();
            }
        } else {
            String keyboardType;
            // For the Nokia keyboard type, none gives -1, and full or either limited layout gives
            // 1; other values fall through to the virtual keypad probes.
            if ((keyboardType = getSystemProperty("com.nokia.keyboard.type")) != null && keyboardType.length() > 0) {
                String lowerType = keyboardType.toLowerCase();
                if (keyboardNone.equals(lowerType)) {
                    return -1;
                }

                if (keyboardFull.equals(lowerType) || keyboardLimited3x11.equals(lowerType) 
                        || keyboardLimited4x10.equals(lowerType)) {
                    return 1;
                }
            }
            
            // A Samsung overlay keypad class or an LG virtual keypad property yields -1; otherwise
            // the result is 0.
            if ((isClassAvailable("com.samsung.util.OverlayKeypad") || hasSystemProperty("com.lge.virtualkeypad"))) {
                return -1;
            }
        }
        
        return 0;
    }    
    
    public static String getScreenProfile() {
        return "nokia_small";
    }
    
    public final String toString() {
        // Debug summary with the fixed build id and screen profile; the getFontSize call here can
        // throw when that property is not numeric.
        return (new StringBuffer("== ")).append(this.isLg() ? "LG" : (this.isNokia() ? "Nokia" : 
            (this.isSonyEricsson() ? "Sony" : (this.isSamsung() ? "Samsung" : "-")))).append(";128187").append(";nokia_small").append(";").append(this.operatorOverride).append(";font: ").append(this.getFontSize()).append(";DTI: ").append(this.getDtiType()).append(";mnftr: ").append(this.deviceType).append(";nkSeries=").append(this.nokiaSeries).append('}').toString();
    }
    
    public static boolean supportsImageProcessing() {
        String property;
        int supported;
        // Needs both imageencoding and imagepostprocessing listed in supports.mediacapabilities,
        // plus a loadable MediaProcessor class, which is the API JpegImageResizer uses.
        if ((supported = (property = System.getProperty("supports.mediacapabilities")) != null && property.indexOf("imageencoding") != -1 && property.indexOf("imagepostprocessing") != -1 ? 1 : 0) != 0 && isClassAvailable("javax.microedition.amms.MediaProcessor")) {
            return true;
        }
        return false;
    }
    
    private static String getSystemProperty(String name) {
        String property;
        return (property = System.getProperty(name)) == null ? "" : property.toLowerCase();
    }
    
    private static boolean hasSystemProperty(String name) {
        return System.getProperty(name) != null;
    }
    
    private static boolean isClassAvailable(String className) {
        try {
            // Class.forName succeeds only if the class exists on this device, so this probes
            // optional APIs at runtime.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    private String getProperty(String key, String defaultValue) {
        String appProperty;
        // Null and whitespace-only values both fall back to the default; non-blank values are
        // returned untrimmed.
        if ((appProperty = this.midlet.getAppProperty(key)) == null || appProperty.trim().length() == 0) {
            appProperty = defaultValue;
        }

        return appProperty;
    }
    
    private boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = this.getProperty(key, defaultValue ? "true" : "false");
        // Case-sensitive: only exact "true" or "1" are true, so "TRUE" or "yes" read as false.
        return "true".equals(value) || "1".equals(value);
    }
    
    private Integer getIntegerProperty(String key, Integer defaultValue) {
        Integer result;
        try {
            String value;
            // A null default becomes the text "null" via String.valueOf(Object); when the property
            // is missing, Integer.valueOf("null") throws and the catch returns null. With a
            // default of 90000, the fallback text "90000" parses normally.
            result = Integer.valueOf(value = this.getProperty(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            result = defaultValue;
        }

        return result;
    }
    
    private boolean platformContains(String text) {
        // Both sides are lowercase, so callers may pass mixed case such as "S40".
        return this.platform.indexOf(text.toLowerCase()) != -1;
    }
}
