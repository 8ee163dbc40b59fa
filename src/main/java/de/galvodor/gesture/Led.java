package de.galvodor.gesture;

/**
 * Colors of the band's LED; each one is a bit of the mask that {@link Engine#setLed} splits into
 * its red, green and blue channels.
 */
public enum Led {
    /**
     * Powers of two, so colors combine; RED|BLUE is 5.
     */
    RED(1),
    GREEN(2),
    BLUE(4);

    final int bitmask;

    Led(int bitmask) {
        this.bitmask = bitmask;
    }
}
