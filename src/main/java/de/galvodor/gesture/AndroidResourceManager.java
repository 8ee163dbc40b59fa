/*
 * Resolves asset names to filesystem paths for native code by extracting them from the app's
 * packaged assets into private storage, and reads raw asset bytes through the context's
 * AssetManager. The prefix from setPrefix is applied only when resolving native paths; read and
 * open use the path exactly as given.
 */
package de.galvodor.gesture;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

class AndroidResourceManager extends InternalResourceManager {

    private static final String TAG = AndroidResourceManager.class.getSimpleName();

    @Nonnull
    private final Context mContext;

    @Nonnull
    private String mPrefix = "";

    AndroidResourceManager(@Nonnull final Context context) {
        mContext = context;
    }

    public void setPrefix(@Nonnull final String prefix) {
        mPrefix = prefix;
    }

    @Nonnull
    @Override
    public String getNativePath(@Nonnull String asset) {
        // "." is handed back unchanged, skipping both prefixing and extraction.
        if (asset.equals("."))
            return asset;

        asset = mPrefix + asset;
        // native code always uses the file path
        // so we extract assets to the app's files directory as needed
        final String path = AssetExtractor.getAsset(mContext, asset);

        // A failed extraction is logged and reported as an empty string rather than null.
        if (path == null) {
            Log.w(TAG, "could not find '" + asset + "' in assets");
            return "";
        }

        return path;
    }

    @Nonnull
    @Override
    public byte[] read(@Nonnull String path) {
        // On an IOException the stack trace is printed and an empty array is returned, so callers
        // cannot tell an unreadable asset from an empty one.
        byte[] data = new byte[0];
        try(InputStream in = open(path)) {
            data = IOUtil.toBytes(in);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public InputStream open(@Nonnull final String path) throws IOException {
        return mContext.getAssets().open(path);
    }
}
