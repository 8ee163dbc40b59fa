package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * Thread wrapper for platform thread handling
 */
class JavaPlatformThreads extends InternalPlatformThreads {
    /**
     * Configure thread before it is started. Currently does nothing.
     *
     * @param thread thread
     */
    @SuppressWarnings("EmptyMethod")
    private void configureThread(final Thread thread) {
    }

    @Override
    public void createThread(@Nonnull final String name, @Nonnull final InternalThreadFunc func) {
        // A null func throws NullPointerException here, before any thread exists.
        final Thread t = new Thread(func::run, name);
        // A daemon thread never keeps the JVM alive. setDaemon must come before start, or it
        // throws.
        t.setDaemon(true);
        configureThread(t);
        t.start();

    }
}
