/*
 * Turns text into a compact string for JSON fields: its UTF-8 bytes are gzipped into memory and
 * returned as Base64.
 */
package com.syviren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

    /**
     * Base64 text of the gzip of the text's UTF-8 bytes.
     */
    public static String gzip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of this block writes its trailer before toByteArray
        // reads the buffer; read any earlier, the output would be cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
