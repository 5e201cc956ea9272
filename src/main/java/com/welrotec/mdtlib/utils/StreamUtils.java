package com.welrotec.mdtlib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for reading streams.
 */
public class StreamUtils {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Reads the stream to its end as UTF-8 text, then closes it (also when reading fails).
     */
    public static String readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded once at the end rather than per buffer, so a multi-byte character split
            // across two reads stays whole.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }
}
