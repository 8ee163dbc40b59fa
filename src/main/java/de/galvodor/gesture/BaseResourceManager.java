/*
 * Resolves asset names against a fixed directory on the filesystem, with no extraction step.
 * getNativePath appends the name to the root, open opens that file, and read loads it fully into
 * memory.
 */
package de.galvodor.gesture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

class BaseResourceManager extends InternalResourceManager {

    @Nonnull
    private final String mRoot;

    BaseResourceManager(@Nonnull final String base) {
        // A relative base resolves against the working directory. A separator is appended so names
        // join cleanly, e.g. base "data" under "/w" gives root "/w/data/" and "x" resolves to
        // "/w/data/x".
        String path = new File(base).getAbsolutePath();

        if (path.length() != 0 && !path.endsWith(File.separator))
            path += File.separator;

        mRoot = path;
    }

    @Nonnull
    @Override
    public String getNativePath(@Nonnull String asset) {
        return mRoot + asset;
    }

    @Nonnull
    @Override
    public byte[] read(@Nonnull String path) {
        // Open or read errors print a stack trace and yield an empty array. Close errors are
        // ignored, so a read that already succeeded is kept.
        byte[] data = new byte[0];
        InputStream input = null;
        try {
            input = open(path);
            data = IOUtil.toBytes(input);
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
        }
        return data;
    }

    public InputStream open(@Nonnull final String path) throws FileNotFoundException {
        return new FileInputStream(getNativePath(path));
    }
}
