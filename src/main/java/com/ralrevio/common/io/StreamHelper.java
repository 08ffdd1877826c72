/*
 * Turns byte streams into other forms: one method reads a whole text stream into a single String,
 * and the other copies a file's bytes into an OutputStream the caller hands over. Both report
 * failure through their return value (null or false) and log the exception instead of throwing it.
 * writeFile always flushes and closes the destination stream before it returns, so the stream
 * cannot be used after the call.
 */
package com.ralrevio.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamHelper {

    private static final Logger log = new Logger("StreamHelper");

    /**
     * Reads the stream line by line into one string and returns it, or returns null if the
     * argument is null or reading throws an IOException. When closeStream is false the caller
     * still owns the stream and must close it. Bytes are decoded with the platform default
     * charset, because InputStreamReader is built without one.
     */
    public static @Nullable String fromStream(@Nullable InputStream stream, boolean closeStream) {
        if (stream == null) {
            log.e("fromStream argument was null");
            return null;
        }

        String result = null;

        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String buffer;

            // readLine drops each line terminator and nothing is appended in its place, so lines
            // are joined with no separator: the input "a\nb\n" becomes "ab".
            while ((buffer = reader.readLine()) != null) {
                builder.append(buffer);
            }
            result = builder.toString();
        } catch (IOException e) {
            log.e("fromStream IOException", e.getMessage());
            e.printStackTrace();
        } finally {
            // The stream is closed here even when reading failed, but only if the caller asked for
            // it.
            if (closeStream) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    log.e("fromStream IOException (close is)", e1.getMessage());
                    e1.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Copies the file into os in 4096-byte chunks and returns true once the copy finishes. A
     * missing file or a read or write error returns false. The input file stream is always closed,
     * and os is flushed and closed on every path, including failure.
     */
    public static boolean writeFile(@NonNull File file, @NonNull OutputStream os) {
        byte[] buf = new byte[4096];
        int len;
        int totalLen = 0;

        log.i("writeFile", file);

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                totalLen += len;
            }

            log.i("writeFile", totalLen, "bytes written");

            return true;
        } catch (FileNotFoundException e1) {
            log.e("writeFile FileNotFoundException", e1.getMessage());
            e1.printStackTrace();
            return false;
        } catch (IOException e) {
            log.e("writeFile IOException", e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    log.e("writeFile IOException (close is)", e1.getMessage());
                    e1.printStackTrace();
                }
            }
            // Flush and close are each tried on their own, so a failed flush still lets close run.
            // Either failure makes the method return false, even after a copy that succeeded.
            boolean osFailed = false;
            try {
                os.flush();
            } catch (IOException e) {
                log.e("writeFile IOException (flush os)", e.getMessage());
                e.printStackTrace();
                osFailed = true;
            }
            try {
                os.close();
            } catch (IOException e) {
                log.e("writeFile IOException (close os)", e.getMessage());
                e.printStackTrace();
                osFailed = true;
            }
            if (osFailed) {
                return false;
            }
        }
    }

}
