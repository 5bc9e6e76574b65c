/*
 * Checks a Redis round trip, then that the service still acts on a type 1 $0103 message after an
 * unknown $9999, seen as the task's status going from 1 to 2.
 */
package com.syviren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ControlApplicationTest extends ControlTestBase {

    @Test
    void takesMessagesByCmdAndDropsAnUnknownOne() throws Exception {
        redis.opsForValue().set("CONTROL_TEST", "up");
        assertEquals("up", redis.opsForValue().get("CONTROL_TEST"));
        jdbc.update("replace into amr_sync_task (code, status) values ('I2-TASK', '1')");
        // The unknown cmd is sent first; nothing is asserted for it beyond the $0103 after it
        // still taking effect.
        send("$9999", "0", new JSONObject());
        JSONObject content = new JSONObject();
        content.put("code", "I2-TASK");
        send("$0103", "1", content);
        await("$0103 handled", () -> "2".equals(jdbc.queryForObject("select status from amr_sync_task where code = 'I2-TASK'", String.class)));
    }
}
