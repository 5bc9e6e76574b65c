package com.syviren.utils;

import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

    /**
     * Upper-case MD5 hex of the non-empty params sorted by name as k=v joined by &amp;, with
     * &amp;key=KEY appended.
     */
    public static String getSign(Map<String, Object> params, String key) {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts by key, so the map's own order never matters; a null key throws.
        for (Map.Entry<String, Object> param : new TreeMap<>(params).entrySet()) {
            if (param.getValue() != null && !"".equals(param.getValue().toString())) {
                text.append(param.getKey()).append("=").append(param.getValue()).append("&");
            }
        }
        // Example: a=1, b=2, c="" with key K signs a=1&b=2&key=K.
        text.append("key=").append(key);
        return MD5Util.MD5Encode(text.toString(), "UTF-8").toUpperCase();
    }
}
