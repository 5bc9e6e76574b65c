package com.syviren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ControlApplicationTest extends ControlTestBase {

    @Test
    void startsAgainstTheHostsAndDropsAnUnknownCmd() throws Exception {
        assertEquals(0, jdbc.queryForObject("select count(*) from am_device where id = 'none'", Integer.class));
        redis.opsForValue().set("CONTROL_TEST", "up");
        assertEquals("up", redis.opsForValue().get("CONTROL_TEST"));
        send("$9999", "0", new JSONObject());
        // The consumer goes on after a message that no handler takes: $9001 still arrives.
        send("$9001", "0", new JSONObject());
    }
}
