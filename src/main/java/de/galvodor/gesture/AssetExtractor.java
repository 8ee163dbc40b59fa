/*
 * getAsset asks the AssetManager for the children of a path. An empty listing means the path is a
 * file, which getAssetFile copies. Otherwise getAssetFolder recurses, extracting every file
 * underneath. Each file lands under getFilesDir at the same relative path, next to a copy of its
 * packaged "<asset>.sha1" sidecar. A file is copied again only when either copy is missing or the
 * two checksum texts differ.
 */
package de.galvodor.gesture;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extract and cache resources from assets in the
 * app private storage, as native code needs a file path.
 *
 * Support internal caches via separate checksum file
 * which is copied to private storage if it does not
 * exits or doesn't match.
 * Files are only re-extracted if the checksums don't match.
 *
 */
class AssetExtractor {

    private static final String TAG = AssetExtractor.class.getSimpleName();

    // use this to reduce IO from checking for existing assets
    // only use this when you know it is right...
    private static final boolean SKIP_EXISTING_FOLDERS = false;


    /**
     * Lines are joined with no separator, so "ab\ncd" reads as "abcd". That is enough here,
     * because the text is only compared for equality with another checksum read the same way.
     */
    static String getFileContents(final File file) throws IOException
    {
        InputStream instream = new FileInputStream(file);
        BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
        String line = "";
        String text = "";
        StringBuilder s = new StringBuilder();
        boolean eof = false;
        while (!eof) {
            line = buffreader.readLine();
            eof = line == null;
            if (line != null) s.append(line);
        }
        text = s.toString();
        buffreader.close();
        instream.close();
        return text;
    }

    /**
     * Mirrors getFileContents but reads from packaged assets. A missing asset, such as an absent
     * ".sha1", surfaces as an IOException.
     */
    static String getAssetFileContents(final AssetManager assets, @Nonnull final String file) throws IOException
    {
        InputStream instream = assets.open(file);
        BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
        String line = "";
        String text = "";
        StringBuilder s = new StringBuilder();
        boolean eof = false;
        while (!eof) {
            line = buffreader.readLine();
            eof = line == null;
            if (line != null) s.append(line);
        }
        text = s.toString();
        buffreader.close();
        instream.close();
        return text;
    }

    /**
     * Returns the absolute path of the extracted copy, or null when no copy exists afterwards.
     */
    @Nullable
    static String getAssetFile(final Context context, @Nonnull final String asset) {
        if (asset.endsWith(".sha1")) {
            // we don't want to extract checksums as a file on their own
            return null;
        }


        final AssetManager assetManager = context.getAssets();
        InputStream in = null;
        InputStream in_sha1 = null;
        OutputStream out = null;
        OutputStream out_sha1 = null;
        // The sidecar name is the asset name plus ".sha1", e.g. "models/a.bin" gives
        // "models/a.bin.sha1", stored at the matching path under getFilesDir.
        final String checksum = asset + ".sha1";
        File asset_outfile = null;
        try {
            asset_outfile = new File(context.getFilesDir(), asset);
            final File checksum_outfile = new File(context.getFilesDir(), checksum);

            // Because of short-circuiting, the checksum texts are read only when both extracted
            // files exist as regular files. If the packaged ".sha1" is missing at that point, the
            // IOException skips the copy and the existing file is still returned.
            if (!(asset_outfile.exists() && asset_outfile.isFile() &&
                  checksum_outfile.exists() && checksum_outfile.isFile()) ||
                  !getFileContents(checksum_outfile).equals(getAssetFileContents(assetManager, checksum))) {

                // Old copies are removed before copying, so a refresh never leaves an outdated
                // file paired with a new checksum.
                if (asset_outfile.exists()) asset_outfile.delete();
                if (checksum_outfile.exists()) checksum_outfile.delete();

                // Nested assets need their directories first, e.g. "a/b/c.bin" requires files/a/b.
                asset_outfile.getParentFile().mkdirs();
                in = assetManager.open(asset);
                // A missing checksum asset throws here, before any output stream exists. The old
                // copies were already deleted, so the method then returns null.
                in_sha1 = assetManager.open(checksum);
                out = new FileOutputStream(asset_outfile);
                out_sha1 = new FileOutputStream(checksum_outfile);
                copyFile(in, out);
                copyFile(in_sha1, out_sha1);
            }
        } catch (IOException e) {
            // A copy that failed midway is not returned as the extracted asset.
            if (out != null) asset_outfile.delete();
            // Failures on paths ending in "/." are not logged.
            if(!asset.endsWith("/.")){
                Log.e(TAG, "Failed to copy asset file: " + asset + " -> " + e.toString());
            }
        } finally {
            // Each stream is closed on its own and close errors are swallowed, so one failing
            // close does not keep the others open.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (in_sha1 != null) {
                try {
                    in_sha1.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (out_sha1 != null) {
                try {
                    out_sha1.close();
                } catch (IOException e) {
                }
            }
        }
        
        // A file left over from an earlier run still counts as success if this refresh failed
        // before copying.
        if (asset_outfile.exists()) {
            return asset_outfile.getAbsolutePath();
        }
        return null;
    }

    /**
     * AssetManager.list returns child names for a folder and an empty array for a file; that
     * difference selects the extraction path. An IOException from list yields null.
     */
    @Nullable
    static String getAsset(final Context context, @Nonnull final String asset) {
        try {
            final String[] asset_list = context.getAssets().list(asset);
            if (asset_list == null || asset_list.length == 0) {
                return getAssetFile(context, asset);
            } else {
                return getAssetFolder(context, asset);
            }
        } catch (final IOException e) {
            Log.e(TAG, "Failed to extract asset: " + asset + " -> " + e.toString());
            return null;
        }
    }

    @Nullable
    static String getAssetFolder(final Context context, @Nonnull final String aFolder) {
        final AssetManager assetManager = context.getAssets();
        File folder = null;
        try {
            folder = new File(context.getFilesDir(), aFolder);
            // While SKIP_EXISTING_FOLDERS is false this condition is always true, so the folder
            // walk runs on every call. Individual files still skip copying when their checksums
            // match in getAssetFile.
            if (!(SKIP_EXISTING_FOLDERS && folder.exists())) {
                // might be corrupt, delete and re-extract
                if (folder.exists()) {
                    folder.delete();
                }
                folder.mkdirs();

                String[] asset_list = assetManager.list(aFolder);
                // A null listing is treated as an empty folder.
                if (asset_list == null) {
                    asset_list = new String[0];
                }
                int sz = asset_list.length;
                for (int i = 0; i < sz; ++i) {
                    // Children are addressed by relative asset path, e.g. "models" + "/" +
                    // "hand.bin" gives "models/hand.bin". The same string is their location under
                    // getFilesDir.
                    final String aNewFolder = aFolder + "/" + asset_list[i];
                    // Each child is classified the same way getAsset does it, so subfolders
                    // recurse to any depth.
                    final String[] child_list = assetManager.list(aNewFolder);
                    if (child_list == null || child_list.length == 0) {
                        // as this is already checked in getAssetFile we don't care for the return value
                        getAssetFile(context, aNewFolder);
                    } else {
                        getAssetFolder(context, aNewFolder);
                    }
                }
            }
        } catch (final IOException e) {
            // An IOException ends the walk at that point. The folder path is still returned below
            // if the directory exists, so it may be only partly extracted.
            Log.e(TAG, "Failed to copy asset folder: " + aFolder + " -> " + e.toString());
        }

        if (folder.exists()) {
            return folder.getAbsolutePath();
        }
        return null;
    }



    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here;
     * getAssetFile closes them in its finally block.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }

}
