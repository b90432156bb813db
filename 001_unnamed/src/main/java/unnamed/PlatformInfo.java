package unnamed;

/**
 * A singleton providing system and platform information.
 */
public final class PlatformInfo {

    /**
     * The single instance of this class.
     */
    private static PlatformInfo instance = new PlatformInfo();
    /**
     * Whether File Connection support was determined.
     */
    private boolean fileConnection = false;
    /**
     * Whether video recording is supported.
     */
    private boolean videoCapture = false;
    /**
     * The model name, cached after the first lookup.
     */
    private String model;
    /**
     * The lower-cased platform string from which the vendor, model and version
     * are extracted.
     */
    private final String platform;

    /**
     * Private constructor for the singleton instance.
     */
    private PlatformInfo() {
        // A missing platform property is treated as an empty string. The lower-casing is why every
        // search below uses lower-case names.
        String p = System.getProperty("microedition.platform");
        platform = (p == null ? "" : p.toLowerCase());
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            fileConnection = true;
        }
        String vc = System.getProperty("supports.video.capture");
        if (vc != null && vc.toLowerCase().equals("true")) {
            videoCapture = true;
        }
    }

    /**
     * Return the static singleton instance.
     * @return the platform info class
     */
    public static PlatformInfo getInstance() {
        return instance;
    }

    /**
     * Return whether this platform has file connection support.
     * @return true if this platform has file connection support
     */
    public boolean hasFileConnection() {
        return fileConnection;
    }

    /**
     * Return whether the capture API is supported.
     * @return true if the capture API is supported.
     */
    public boolean hasVideoCapture() {
        return videoCapture;
    }

    /**
     * Return the vendor of this platform.
     * @return the vendor or manufacturer
     */
    public String getVendor() {
        String vendor;
        try {
            // Vendors are matched in this order by substring, so "lg" matches any platform string
            // that contains those two letters.
            if (platform.indexOf("nokia") != -1) {
                vendor = "nokia";
            } else if (platform.indexOf("sonyericsson") != -1) {
                vendor = "SE";
            } else if (platform.indexOf("samsung") != -1) {
                vendor = "samsung";
            } else if (platform.indexOf("motorola") != -1) {
                vendor = "motorola";
            } else if (platform.indexOf("lg") != -1) {
                vendor = "lg";
            } else if (platform.indexOf("alcatel") != -1) {
                vendor = "alcatel";
            } else if (platform == null) {
                vendor = "null";
            } else {
                vendor = "Unknown";
            }
        } catch (Throwable t) {
            vendor = "Unknown";
        }
        return vendor;
    }

    /**
     * Check whether the given model equals the model of this platform.
     * @param model the model to test
     * @return true if the models equals
     */
    public boolean isModel(String model) {
        return getModel().equals(model);
    }

    /**
     * Return the model string of the platform device.
     * @return the model string, "Unknown" if it can't be determined
     */
    public String getModel() {
        if (model != null) {
            return model;
        }
        int x = platform.indexOf("/");
        int y = platform.indexOf("-");
        // Cuts the model at whichever of '/' and '-' comes first and is present. When neither is
        // present pos is -1, substring throws, and the model becomes "none".
        int pos = (x != -1 && x <= y || y == -1 ? x : y);

        String vendor = getVendor();
        if (vendor.equals("Unknown")) {
            model = "Unknown";
            return model;
        }

        String start_str = "";
        if (vendor.equals("nokia")) {
            start_str = "nokia";
        } else if (vendor.equals("SE")) {
            // These models are matched directly, since no prefix is cut for them.
            if (platform.indexOf("w580") != -1) {
                model = "w580";
                return model;
            } else if (platform.indexOf("s500i") != -1) {
                model = "s500i";
                return model;
            } else if (platform.indexOf("t818") != -1) {
                model = "t818";
                return model;
            } else if (platform.indexOf("t715") != -1) {
                model = "t715";
                return model;
            } else if (platform.indexOf("c510") != -1) {
                model = "c510";
                return model;
            } else if (platform.indexOf("k550i") != -1) {
                model = "k550i";
                return model;
            } else if (platform.indexOf("k310a") != -1) {
                model = "k310a";
                return model;
            } else if (platform.indexOf("w380") != -1) {
                model = "w380";
                return model;
            } else if (platform.indexOf("u10a") != -1) {
                model = "u10a";
                return model;
            } else {
                start_str = "sonyericsson";
            }
        } else if (vendor.equals("alcatel")) {
        } else if (vendor.equals("lg")) {
        } else if (vendor.equals("samsung")) {
        } else if (vendor.equals("motorola")) {
        }

        try {
            // Any vendor other than nokia and sonyericsson has no prefix removed. The result is
            // cached in model.
            model = platform.substring(start_str.length(), pos).trim();
        } catch (Exception e) {
            model = "none";
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Return the version string.
     * @return the version string.
     */
    public String getVersion() {
        int pos = platform.indexOf("/");
        // With no '/', pos + 1 is 0 and the whole platform string is returned.
        return platform.substring(pos + 1, platform.length());
    }

    /**
     * Return the IMEI of the device on Nokia and SonyEricsson platforms, "0"
     * if it is not available or on other platforms.
     * @return the platform IMEI
     */
    public String getImei() {
        String ret;
        String platformType = getVendor();
        try {
            if (platformType.equals("nokia")) {
                ret = System.getProperty("com.nokia.mid.imei");
                if (ret == null) {
                    ret = "0";
                } else if (ret.toLowerCase().indexOf("imei") != -1) {
                    // Drops the first five characters whenever "imei" appears anywhere in the
                    // value, which assumes it is a prefix of that length.
                    ret = ret.substring(5, ret.length());
                }
            } else if (platformType.equals("SE")) {
                ret = System.getProperty("com.sonyericsson.imei");
                if (ret == null) {
                    ret = "0";
                } else if (ret.toLowerCase().indexOf("imei") != -1) {
                    ret = ret.substring(5, ret.length());
                }
            } else {
                ret = "0";
            }
        } catch (Throwable t) {
            // Any failure returns "Exc 0", unlike the "0" used for a missing value.
            ret = "Exc 0";
        }
        return ret;
    }
}
