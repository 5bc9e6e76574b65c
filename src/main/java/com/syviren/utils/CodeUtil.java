package com.syviren.utils;

import java.util.UUID;

/**
 * Codes that are unique within and across runs: message keys, command codes (which key
 * CMD_INFO in Redis) and clock synchronisation task codes.
 */
public class CodeUtil {

    public static String getMqCode() {
        return newCode();
    }

    public static String getCmdCode() {
        return newCode();
    }

    public static String getSyncTaskCode() {
        return newCode();
    }

    private static String newCode() {
        // 32 lower-case hex characters: the 36-character random UUID without its four hyphens.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
