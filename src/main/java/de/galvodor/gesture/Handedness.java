package de.galvodor.gesture;

import javax.annotation.Nonnull;

public enum Handedness {

    /** optimized for users with left hand as primary*/
    LEFT_HANDED("left-handed"),

    /** optimized for users with right hand as primary*/
    RIGHT_HANDED("right-handed");

    /**
     * Returned by toString as the lowercase hyphenated form, e.g. "left-handed".
     */
    private String name;

    Handedness(final String name) {
        this.name = name;
    }

    /**
     * readable name of handedness
     *
     * @return this handedness's name as lowercase
     */
    @Nonnull
    public String toString() {
        return name;
    }
}
