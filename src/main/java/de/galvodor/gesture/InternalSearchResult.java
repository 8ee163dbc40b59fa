package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * A single search entry with signal strength and sensor address.
 */
final class InternalSearchResult {

    /**
     * Detected sensor
     */
    final String mMacaddress;

    /**
     * Signal strength
     */
    final short mRssi;

    /**
     * Values are stored as given, with no checks, and the instance never changes afterwards.
     */
    public InternalSearchResult(
            @Nonnull String macaddress,
            short rssi
    ) {

        this.mMacaddress = macaddress;
        this.mRssi = rssi;
    }

    /**
     * Sensor to connect to specified via mac address.
     *
     * @return sensors mac address
     */
    @Nonnull
    public String getMacaddress() {
        return mMacaddress;
    }

    /**
     * Signal strength that can be used to sort a set of search results.
     *
     * @return signal strength
     */
    public short getRssi() {
        // Stored as a short, so compare values numerically when sorting results.
        return mRssi;
    }

    @Override
    public String
    toString() {
        return "InternalSearchResult{" +
                "mMacaddress=" + mMacaddress +
                ",mRssi=" + mRssi +
                "}";
    }

}
