package de.galvodor.gesture;

/**
 * Single-band counterpart of the multi listener; the band address is dropped before this is
 * called.
 */
public interface OnStreamQualityChangeListener {
    /**
     * Called when the stream quality has changed.
     *
     * @param quality The new stream quality.
     */
    void onStreamQualityChanged(int quality);
}
