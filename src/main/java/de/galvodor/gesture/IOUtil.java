/*
 * Stream helpers: copy moves data in 1024-byte chunks until read returns -1, and toBytes gathers a
 * whole stream into a byte array through copy. Neither closes the input stream, so callers must.
 */
package de.galvodor.gesture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class IOUtil {
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        out.close();
        return out.toByteArray();
    }
}
