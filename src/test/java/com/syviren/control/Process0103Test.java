/*
 * Runs the $0103 clock synchronisation flow against the live context: a type 0 message builds a
 * task with one row per device and sends read commands, the base class's reply plays the command
 * centre's answer, and the tests check row statuses, counters and the commands sent. Type 3 resets
 * one device's row and type 1 cancels a task.
 */
package com.syviren.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ControlTestBase;
import com.syviren.control.service.impl.Process0103Impl;
import com.syviren.utils.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class Process0103Test extends ControlTestBase {

    @Autowired
    Process0103Impl process;

    /** The plan's devices, and the task message's content for them. */
    private JSONObject plan(String plan, String... devices) {
        // Earlier runs of the plan are deleted, their device rows first, so startSync's wait for
        // exactly one task row holds on a rerun.
        jdbc.update("delete from amr_sync_task_data where code in (select code from amr_sync_task where sync_code = ?)", plan);
        jdbc.update("delete from amr_sync_task where sync_code = ?", plan);
        jdbc.update("replace into amr_sync (code, coperator, ip, mac) values (?, 'op', '127.0.0.1', '-')", plan);
        for (String dev : devices) {
            jdbc.update("replace into am_device (id, device_address, dev_type) values (?, ?, '0')", dev, "A" + dev);
            // Each device is linked to the plan through am_task_device with task_type 2, and its
            // address is 'A' plus its id, which command() matches on.
            jdbc.update("replace into am_task_device (task_code, task_type, device_id) values (?, '2', ?)", plan, dev);
        }
        JSONObject content = new JSONObject();
        content.put("code", plan);
        content.put("dev_type", "0");
        content.put("tolerance", "5");
        content.put("try_cycle", "1");
        content.put("try_times", "3");
        content.put("cycle_times", "1");
        return content;
    }

    private String startSync(String plan, String... devices) throws Exception {
        send("$0103", "0", plan(plan, devices));
        await("sync task of " + plan, () -> jdbc.queryForList("select code from amr_sync_task where sync_code = ?", plan).size() == 1);
        return jdbc.queryForObject("select code from amr_sync_task where sync_code = ?", String.class, plan);
    }

    private JSONObject command(String device, String field) throws InterruptedException {
        List<JSONObject> commands = awaitSent(1, "inhe-ami-center", "$0069", m -> ("A" + device).equals(m.getString("addr"))
                && field.equals(m.getJSONObject("field_json").getString("field")));
        // Returns the newest match, so after a reset it is the re-sent read, not the first one.
        return commands.get(commands.size() - 1);
    }

    private Map<String, Object> row(String task, String device) {
        return jdbc.queryForMap("select * from amr_sync_task_data where code = ? and device_id = ?", task, device);
    }

    private static String clock(long offsetMillis) {
        // The reply data is the current time shifted by the offset, as 'time=' plus a yyyy-MM-dd
        // HH:mm:ss stamp.
        return "time=" + DateUtil.dateToString(new Date(System.currentTimeMillis() + offsetMillis), "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    void readsEachClockAndWritesTheOnesOutsideTheTolerance() throws Exception {
        String task = startSync("I3-PLAN", "I3-D1", "I3-D2");
        assertEquals(2, jdbc.queryForObject("select device_count from amr_sync_task where code = ?", Integer.class, task));
        JSONObject read1 = command("I3-D1", "08000002");
        JSONObject read2 = command("I3-D2", "08000002");
        assertEquals(task, read1.getJSONObject("field_json").getString("ref_code"));
        assertEquals("inhe-ami-control/sync_time", read2.getJSONObject("field_json").getString("head"));

        // Device 1's clock is one minute behind, inside the tolerance of 5, so its row finishes
        // with status 4 and no write.
        reply(read1, "I3-D1", "S", clock(-60000));
        await("row within tolerance finished", () -> "4".equals(row(task, "I3-D1").get("status")));
        assertEquals("F", row(task, "I3-D1").get("data_level"));

        // Device 2 is one hour behind, so a write with params NOW follows, the row moves to status
        // 2 and the difference is stored as -60.
        reply(read2, "I3-D2", "S", clock(-3600000));
        JSONObject write = command("I3-D2", "08000002W");
        assertEquals("NOW", write.getJSONObject("field_json").getString("params"));
        assertEquals("2", row(task, "I3-D2").get("status"));
        assertEquals(-60L, row(task, "I3-D2").get("value_tolerance"));

        // A failed write ends the row with status 8 and leaves sync_count and fail_count at 1
        // each.
        reply(write, "I3-D2", "F", "timeout");
        await("failed write finished", () -> "8".equals(row(task, "I3-D2").get("status")));
        Map<String, Object> counts = jdbc.queryForMap("select sync_count, fail_count from amr_sync_task where code = ?", task);
        assertEquals(1, ((Number) counts.get("sync_count")).intValue());
        assertEquals(1, ((Number) counts.get("fail_count")).intValue());
    }

    @Test
    void readsGoOutOnlyOnceTheTaskAndItsRowsAreCommitted() throws Exception {
        JSONObject content = plan("I3-PLAN3", "I3-D4");
        // No read may reach the command centre while the transaction that creates the task is
        // still open, held here 1.5 s after execute returns.
        assertTrue(sentBeforeCommit(() -> process.execute(new JSONObject().fluentPut("type", "0").fluentPut("content", content)),
                1500, "inhe-ami-center", "$0069", m -> "AI3-D4".equals(m.getString("addr"))).isEmpty());
        // After the commit the read does go out, and a reply with the exact current time finishes
        // the row.
        JSONObject read = command("I3-D4", "08000002");
        String task = jdbc.queryForObject("select code from amr_sync_task where sync_code = 'I3-PLAN3'", String.class);
        reply(read, "I3-D4", "S", clock(0));
        await("reply to the read", () -> "4".equals(row(task, "I3-D4").get("status")));
    }

    @Test
    void resetSendsANewReadAndCancelFinishesTheTask() throws Exception {
        String task = startSync("I3-PLAN2", "I3-D3");
        JSONObject first = command("I3-D3", "08000002");
        // Gives the first read's command a CMD_INFO entry, so the reset can be seen removing it.
        redis.opsForValue().set("CMD_INFO" + first.getJSONObject("field_json").getString("code"), "{}");

        JSONObject dev = new JSONObject();
        dev.put("code", task);
        dev.put("dev", "I3-D3");
        send("$0103", "3", dev);
        // A type 3 reset sets the row to status 6, raises exec_times to 2 and stores the new
        // read's code in cmd_read.
        await("reset", () -> "6".equals(row(task, "I3-D3").get("status")));
        assertEquals(2, ((Number) row(task, "I3-D3").get("exec_times")).intValue());
        assertEquals(row(task, "I3-D3").get("cmd_read"), command("I3-D3", "08000002").getJSONObject("field_json").getString("code"));
        assertEquals(null, redis.opsForValue().get("CMD_INFO" + first.getJSONObject("field_json").getString("code")));

        JSONObject empty = new JSONObject();
        empty.put("code", "");
        // A cancel with an empty code goes first; only the cancel with the task's code after it is
        // awaited.
        send("$0103", "1", empty);
        JSONObject all = new JSONObject();
        all.put("code", task);
        send("$0103", "1", all);
        await("cancel", () -> "5".equals(row(task, "I3-D3").get("status")));
        assertEquals("2", jdbc.queryForObject("select status from amr_sync_task where code = ?", String.class, task));

        // A cancelled task takes no reset: no further read command goes out.
        send("$0103", "3", dev);
        Thread.sleep(2000);
        // The count of 2 is the first read plus the one from the earlier reset.
        assertEquals(2, sent("inhe-ami-center", "$0069", m -> "AI3-D3".equals(m.getString("addr"))).size());
    }
}
