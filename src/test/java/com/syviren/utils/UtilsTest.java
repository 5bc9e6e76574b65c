/*
 * Checks the request signature, the MD5 helper and gzip text encoding against reference
 * computations.
 */
package com.syviren.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void signSortsTheNonEmptyParamsAndAppendsTheKey() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("trans_type", "13");
        params.put("amount", "1");
        params.put("seed", "");
        params.put("branch", null);
        // Empty and null params are dropped, the rest sorted by key and joined as k=v with &, then
        // &key=K is appended and the MD5 hex uppercased.
        assertEquals(DigestUtils.md5Hex("amount=1&trans_type=13&key=K").toUpperCase(), SignUtil.getSign(params, "K"));
        // With an empty second argument MD5Encode matches plain lowercase MD5 hex.
        assertEquals(DigestUtils.md5Hex("CONTROLcontrol"), MD5Util.MD5Encode("CONTROLcontrol", ""));
    }

    @Test
    void gzipGivesBase64OfTheGzippedUtf8Text() throws Exception {
        // Undoes ZipUtil.gzip by Base64-decoding and gunzipping, so the round trip must restore
        // mixed Chinese and ASCII text as UTF-8.
        byte[] zipped = Base64.getDecoder().decode(ZipUtil.gzip("任务;task"));
        assertEquals("任务;task", new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), "UTF-8"));
    }
}
