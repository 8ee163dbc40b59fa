package de.galvodor.gesture;

/**
 * Immutable snapshot of one discovered band.
 */
public class SearchResult {

    /**
     * Initial values are always replaced by the constructor.
     */
    private short rssi = 0;
    private String address = null;

    public SearchResult(String address, short rssi) {
        this.address = address;
        this.rssi = rssi;
    }

    static SearchResult from(InternalSearchResult result) {
        return new SearchResult(result.getMacaddress(), result.getRssi());
    }

    /**
     * @return the RSSI of this SearchResult object
     */
    public short getRssi() {
        return this.rssi;
    }

    /**
     * @return the MAC address of this SearchResult object
     */
    public String getMacaddress() {
        return this.address;
    }
}
