package de.galvodor.gesture;

/**
 * Specification of an led pattern that can be executed on a sensor
 */
final class InternalLedPattern {

    /**
     * Repeat pattern indefinite times
     */
    public static final short REPEAT_INDEFINITE = 255;

    /* Feature fields */
    final short mHighIntensity;  //!< Pattern high intensity
    /**
     * All fields are final, so an instance never changes after construction.
     */
    final short mLowIntensity; //!< Pattern low intensity

    final int mRiseTimeMs; //!< time [ms] to go from low to high intensity
    final int mHighTimeMs; //!< time [ms] to stay on high intensity
    final int mFallTimeMs; //!< time [ms] to go from high to low intensity

    final int mPulseDurationMs; //!< Pulse duration

    final int mDelayTimeMs; //!< Delay time
    /**
     * A short rather than a byte, because Java's byte tops out at 127 and cannot hold
     * REPEAT_INDEFINITE (255).
     */
    final short mRepeatCount; //!< Repeat count

    /**
     * Values are stored as given, with no range checks. A repeatCount equal to REPEAT_INDEFINITE
     * (255) means endless repetition, not 255 repeats. Durations are in milliseconds, per the
     * field comments.
     */
    public InternalLedPattern(
            short highIntensity,
            short lowIntensity,
            int riseTimeMs,
            int highTimeMs,
            int fallTimeMs,
            int pulseDurationMs,
            int delayTimeMs,
            short repeatCount
    ) {

        this.mHighIntensity = highIntensity;
        this.mLowIntensity = lowIntensity;
        this.mRiseTimeMs = riseTimeMs;
        this.mHighTimeMs = highTimeMs;
        this.mFallTimeMs = fallTimeMs;
        this.mPulseDurationMs = pulseDurationMs;
        this.mDelayTimeMs = delayTimeMs;
        this.mRepeatCount = repeatCount;
    }

    /**
     * pulse high intensity
     *
     * @return intensity
     */
    public short getHighIntensity() {
        return mHighIntensity;
    }

    /**
     * pulse low intensity
     *
     * @return intensity
     */
    public short getLowIntensity() {
        return mLowIntensity;
    }

    /**
     * rise time time [ms] to go from low to high intensity
     *
     * @return rise time
     */
    public int getRiseTimeMs() {
        return mRiseTimeMs;
    }

    /**
     * high time [ms] to stay on high intensity
     *
     * @return high time
     */
    public int getHighTimeMs() {
        return mHighTimeMs;
    }

    /**
     * fall time time [ms] to go from high to low intensity
     *
     * @return fall time
     */
    public int getFallTimeMs() {
        return mFallTimeMs;
    }

    /**
     * PulseDuration
     *
     * @return pulse duration
     */
    public int getPulseDurationMs() {
        return mPulseDurationMs;
    }

    /**
     * DelayTime
     *
     * @return delay
     */
    public int getDelayTimeMs() {
        return mDelayTimeMs;
    }

    /**
     * RepeatCount how often the pattern should repeat
     *
     * @return repeat count
     */
    public short getRepeatCount() {
        return mRepeatCount;
    }

    @Override
    public String
    toString() {
        // Labels use the field names, not the getter names, and print times without units.
        return "InternalLedPattern{" +
                "mHighIntensity=" + mHighIntensity +
                ",mLowIntensity=" + mLowIntensity +
                ",mRiseTimeMs=" + mRiseTimeMs +
                ",mHighTimeMs=" + mHighTimeMs +
                ",mFallTimeMs=" + mFallTimeMs +
                ",mPulseDurationMs=" + mPulseDurationMs +
                ",mDelayTimeMs=" + mDelayTimeMs +
                ",mRepeatCount=" + mRepeatCount +
                "}";
    }
}
