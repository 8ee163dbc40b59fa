package de.galvodor.gesture;

import javax.annotation.Nonnull;

/**
 * SDK resource manager for sdk internal use only
 */
abstract class InternalResourceManager {
    /**
     * Read a resource file
     *
     * @param filename Resource filename
     * @return raw bytes
     */
    @Nonnull
    public abstract byte[] read(@Nonnull String filename);

    /**
     * Get a native path for resource.
     *
     * @param filename Resource filename
     * @return path
     */
    @Nonnull
    public abstract String getNativePath(@Nonnull String filename);
}
