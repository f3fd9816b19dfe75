/*
 * Device profile data whose fields the HTTP client binds by name through @Key. It adds a readable
 * dump and value equality. toString, hashCode and equals all cover the same six fields, so two
 * profiles built from identical data compare equal and hash alike. functionKeys takes part only
 * through its own equals, hashCode and toString.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class DeviceProfile {
    @Key public boolean bookingOfflineAllowed;
    @Key public int language;
    @Key public int locationRegistrationMode;
    @Key public int qrCodeScan;
    @Key public String allowedQrCodesPattern;
    
    @Key public FunctionKeys functionKeys;
    
    /**
     * Three groups of int constants, each numbered from 0; nothing in this class checks the int
     * fields against them.
     */
    public static int SCAN_NOT_ALLOWED = 0;
    public static int SCAN_ALLOWED = 1;
    public static int SCAN_REQUIRED = 2;
    
    public static int LOCATION_DISABLED = 0;
    public static int LOCATION_NOT_REQUIRED = 1;
    public static int LOCATION_REQUIRED = 2;
    
    public static int LANGUAGE_EN = 0;
    public static int LANGUAGE_NL = 1;
    public static int LANGUAGE_FR = 2;
    public static int LANGUAGE_DE = 3;
    
    @Override
    public String toString() {
        // Prints every field that equals compares; functionKeys appears through its own toString,
        // or as null.
        return "DeviceProfile [language=" + language
                + ", locationRegistrationMode=" + locationRegistrationMode
                + ", bookingOfflineAllowed=" + bookingOfflineAllowed
                + ", qrCodeScan=" + qrCodeScan
                + ", allowedQrCodesPattern=" + allowedQrCodesPattern
                + ", functionKeys=" + functionKeys + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard fold with multiplier 31: null references add 0, and the boolean adds 1231 or
        // 1237, the same pair Boolean.hashCode uses.
        result = prime
                * result
                + ((allowedQrCodesPattern == null) ? 0 : allowedQrCodesPattern
                        .hashCode());
        result = prime * result + (bookingOfflineAllowed ? 1231 : 1237);
        result = prime * result + ((functionKeys != null) ? functionKeys.hashCode() : 0);
        result = prime * result + language;
        result = prime * result + locationRegistrationMode;
        result = prime * result + qrCodeScan;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // An identity shortcut, then null and exact-class checks, so an instance of a subclass
        // never equals a DeviceProfile.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceProfile other = (DeviceProfile) obj;
        // Reference fields are compared null-safely: two nulls match, and null against a non-null
        // value does not.
        if (allowedQrCodesPattern == null) {
            if (other.allowedQrCodesPattern != null) {
                return false;
            }
        } else if (!allowedQrCodesPattern.equals(other.allowedQrCodesPattern)) {
            return false;
        }
        if (bookingOfflineAllowed != other.bookingOfflineAllowed) {
            return false;
        }
        if (functionKeys == null) {
            if (other.functionKeys != null) {
                return false;
            }
        } else if (!functionKeys.equals(other.functionKeys)) {
            return false;
        }
        if (language != other.language) {
            return false;
        }
        if (locationRegistrationMode != other.locationRegistrationMode) {
            return false;
        }
        if (qrCodeScan != other.qrCodeScan) {
            return false;
        }
        return true;
    }
}
