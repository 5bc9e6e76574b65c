package com.syviren.utils;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Util {

    /**
     * Lower-case MD5 hex of the text's bytes in the charset; an empty charset means the
     * platform's.
     */
    public static String MD5Encode(String text, String charset) {
        // An unknown charset name throws, and so does a null text.
        return DigestUtils.md5Hex(charset == null || "".equals(charset) ? text.getBytes() : text.getBytes(Charset.forName(charset)));
    }
}
