package de.galvodor.gesture;

public final class R {

    private R() {
    }
}
