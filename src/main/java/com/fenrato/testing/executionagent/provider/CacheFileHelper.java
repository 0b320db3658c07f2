/*
 * Maps each cache id to a content URI under the agent's provider and moves whole UTF-8 strings
 * through it: write replaces a file's text and read returns all of it.
 */
package com.fenrato.testing.executionagent.provider;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the cache files that the execution agent shares through its content provider.
 * Messages carry only a cache id; the JSON travels in the file.
 */
public class CacheFileHelper {
    public static final String AUTHORITY = "com.fenrato.testing.executionagent.provider";

    public enum CacheId {
        Command,
        Response,
        Recording;

        /**
         * The ordinal is the id used on the wire (Command 0, Response 1, Recording 2), so
         * reordering the constants changes both the URIs and the ids sent in messages.
         */
        public static int toInt(CacheId cacheId) {
            return cacheId.ordinal();
        }

        /**
         * A value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
         */
        public static CacheId fromInt(int value) {
            return values()[value];
        }
    }

    private CacheFileHelper() {
    }

    private static Uri uriFor(CacheId cacheId) {
        return Uri.parse("content://" + AUTHORITY + "/" + CacheId.toInt(cacheId));
    }

    public static void write(ContentResolver contentResolver, String text, CacheId cacheId) throws IOException {
        // Mode "wt" truncates the file, so a shorter message leaves no tail of the previous one.
        OutputStream out = contentResolver.openOutputStream(uriFor(cacheId), "wt");
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static String read(ContentResolver contentResolver, CacheId cacheId) throws IOException {
        InputStream in = contentResolver.openInputStream(uriFor(cacheId));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            // Decoding happens only after all chunks are gathered, which keeps a multi-byte
            // character split across two 4096-byte reads intact.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
