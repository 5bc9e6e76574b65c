/*
 * Drives networking end to end: each test seeds a concentrator under its own id prefix, with its
 * meters and parameter rows, sends $0111 or $0064 messages into the service, then checks what went
 * out on the ctr and rfn tags and what landed in the amr_nw tables, amr_con_set, am_device and
 * Redis.
 */
package com.syviren.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.ControlTestBase;
import com.syviren.utils.ZipUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NetworkingTest extends ControlTestBase {

    /**
     * Resets and seeds one concentrator: id con, address con+'A', device id con+'D', nw_params
     * 'POINTPTL:30', and one meter per phase, named and addressed con+'M'+index, where only meter
     * 1 carries 'POINTPTL:1' and the others carry 'K:1'.
     */
    private void con(String con, String... phases) {
        jdbc.update("delete from am_device where id = ? or con_id = ?", con, con);
        for (String t : new String[] {"amr_nw", "amr_nw_log", "amr_nw_device", "amr_con_set"}) {
            jdbc.update("delete from " + t + " where con_id = ?", con);
        }
        jdbc.update("insert into am_device (id, device_address, device_id, device_pwd, dev_type, supplier, nw_params, ip, port)"
                + " values (?, ?, ?, 'pw', '1', '0', 'POINTPTL:30', '10.0.0.8', '9008')", con, con + "A", con + "D");
        for (int i = 0; i < phases.length; i++) {
            jdbc.update("insert into am_device (id, device_address, dev_type, supplier, con_id, phase, big_class, small_class, nw_params)"
                    + " values (?, ?, '0', '0', ?, ?, '1', '2', ?)", con + "M" + i, con + "M" + i, con, phases[i],
                    i == 1 ? "POINTPTL:1" : "K:1");
        }
        // The template lists file I8F in its task_params, and the file row supplies its text; the
        // final-success test expects both in the params it sends.
        jdbc.update("replace into amr_param_temp (id, temp_type, task_params, supplier, is_default) values ('I8T', '1', 'a,I8F;b', '0', 'N')");
        jdbc.update("replace into amr_param_file (file_name, file_text) values ('I8F', 'file text')");
        jdbc.update("insert into amr_con_set (con_id, param_temp, measure_set, task_set) values (?, 'I8T', 'Y', 'YNY')", con);
    }

    /**
     * Sends the type 0 $0111 message with networking type '00' and params 'P:1'; status and
     * supplier decide what the service sends back.
     */
    private void start(String con, String status, String supplier) throws Exception {
        send("$0111", "0", JSON.parseObject("{nw_type:'00',nw_params:'P:1'}")
                .fluentPut("id", con).fluentPut("addr", con + "A").fluentPut("nw_status", status).fluentPut("supplier", supplier));
    }

    private void report(String id, String type, int step, String result, String finish, String field, JSONObject more) throws Exception {
        send("$0064", "0", more.fluentPut("id", id).fluentPut("type", type).fluentPut("step", step).fluentPut("prog", 100)
                .fluentPut("result", result).fluentPut("finish", finish).fluentPut("field", field).fluentPut("des", "d").fluentPut("imp", "1"));
    }

    private static JSONObject content(String tag, String cmd, String id) throws InterruptedException {
        return awaitSent(1, tag, cmd, m -> id.equals(m.getJSONObject("content").getString("id"))).get(0).getJSONObject("content");
    }

    private Map<String, Object> row(String sql, String con) throws InterruptedException {
        await(sql, () -> jdbc.queryForList(sql, con).size() == 1);
        return jdbc.queryForMap(sql, con);
    }

    private String str(String sql) {
        return jdbc.queryForObject(sql, String.class);
    }

    @Test
    void startSendsAllPointsAndStoresTheRecord() throws Exception {
        con("I8A", "1", "1");
        redis.opsForValue().set("DEV_COMI8AA", "x");
        start("I8A", "2", "0");
        assertEquals("2", content("inhe-ami-ctr", "$0111", "I8A").getString("nw_status"));
        JSONObject c = content("inhe-iot-rfn", "$0062", "I8A-0");
        assertEquals("10", c.getString("type"));
        assertEquals(2, c.getIntValue("start"));
        // Points are joined by '|' and their fields by ';', address first; meter 1, whose
        // nw_params carry POINTPTL:1, is listed with 1, while meter 0, with K:1, gets 30 from the
        // concentrator's own POINTPTL:30.
        assertEquals("I8AM0;30;1;2;23|I8AM1;1;1;2;18", c.getString("points"));
        assertEquals("P:1", c.getString("param"));
        assertEquals(JSON.parseObject("{addr:'I8AA',pwd:'pw',dev:'I8AD'}"), c.getJSONObject("con"));
        assertEquals("0 2 I8AD RFN", row("select concat_ws(' ', times, user_count, device_id, ws_code) s from amr_nw where con_id = ?", "I8A").get("s"));
        assertFalse(redis.hasKey("DEV_COMI8AA"));
        // All four flags, seeded as Y and YNY, are reset to N by the start.
        assertEquals("NNNN", str("select concat(measure_set, task_set) from amr_con_set where con_id = 'I8A'"));
    }

    @Test
    void addedMeterIsSentAloneAfterTheHighestPointWithRfnTasks() throws Exception {
        // Three meters, of which only M0 and M1 are recorded in amr_nw_device below, so M2 is the
        // added one.
        con("I8B", "1", "1", "3");
        jdbc.update("insert into amr_nw (con_id, times, rf_ver) values ('I8B', 1, 'v9')");
        jdbc.update("insert into amr_nw_device (con_id, device_id, times) values ('I8B', 'I8BM0', 1), ('I8B', 'I8BM1', 1)");
        // The highest stored meserue_code is 3, so the start asserted below for the new meter is
        // 4.
        jdbc.update("update am_device set meserue_code = case id when 'I8BM0' then 2 else 3 end where id in ('I8BM0', 'I8BM1')");
        // This WS_RFN_PARAM row feeds the tasks object: v1 as wsPsk, v2 gzipped as wsMeterTask, v4
        // gzipped as wsTask.
        jdbc.update("replace into sys_dictionary (table_name, code, v1, v2, v4) values ('WS_RFN_PARAM', '1', 'psk', 'meter tasks', 'tasks')");
        start("I8B", "2", "67");
        JSONObject c = content("inhe-iot-rfn", "$0062", "I8B-2");
        assertEquals("22", c.getString("type"));
        assertEquals(4, c.getIntValue("start"));
        assertEquals("I8BM2;177", c.getString("points"));
        assertEquals(new JSONObject().fluentPut("wsPsk", "psk").fluentPut("wsTask", ZipUtil.gzip("tasks"))
                .fluentPut("wsMeterTask", ZipUtil.gzip("meter tasks")), c.getJSONObject("tasks"));
        // user_count becomes 3, counting all meters, while times and rf_ver keep their stored
        // values.
        await("record", () -> "3".equals(str("select user_count from amr_nw where con_id = 'I8B'")));
        assertEquals("1 v9", str("select concat(times, ' ', rf_ver) from amr_nw where con_id = 'I8B'"));
        // Unlike a full start, the recorded meters and the task flags are left as they were.
        assertEquals("2 YNY", str("select concat(count(*), ' ', (select task_set from amr_con_set where con_id = 'I8B')) from amr_nw_device where con_id = 'I8B'"));
    }

    @Test
    void stopSendsTheTypeAndAddress() throws Exception {
        con("I8C");
        // Status 7 sends a $0063 with type 21 to the rfn tag, addressed by the concentrator's
        // address.
        start("I8C", "7", "14");
        JSONObject c = awaitSent(1, "inhe-iot-rfn", "$0063", m -> "I8CA".equals(m.getJSONObject("content").getString("addr")))
                .get(0).getJSONObject("content");
        assertEquals("21", c.getString("type"));
    }

    @Test
    void finalSuccessRecordsMatchingMetersAndSendsParams() throws Exception {
        con("I8D", "1", "1");
        // Measure flag N and task flags NNY here, so the YYYY asserted later shows the success
        // report set all four.
        jdbc.update("update amr_con_set set measure_set = 'N', task_set = 'NNY' where con_id = 'I8D'");
        jdbc.update("insert into amr_nw (con_id, times) values ('I8D', 0)");
        redis.opsForValue().set("DEV_COMI8DA", "x");
        // A final (finish Y) success at step 3 with two meters: M0 reports equal level_w and
        // level_r (2 and 2), M1 unequal ones (3 and 4).
        report("I8D-1", "10", 3, "S", "Y", "NW000013", JSON.parseObject("{data:{data:'ver=1.2',meters:["
                + "{address:'I8DM0',level_w:2,level_r:2,node_level:1},{address:'I8DM1',level_w:3,level_r:4,node_level:1}]}}"));
        JSONObject p = content("inhe-iot-rfn", "$0062", "I8D-1");
        assertEquals("00", p.getString("type"));
        // The param text is the template's task_params, and the file it names, I8F, arrives under
        // its own key with its text.
        assertEquals("a,I8F;b", p.getString("param"));
        assertEquals("file text", p.getString("I8F"));
        assertEquals("I8DA", p.getJSONObject("con").getString("addr"));
        assertEquals("5", content("inhe-ami-ctr", "$0111", "I8D").getString("nw_status"));
        assertEquals("YYYY", row("select concat(measure_set, task_set) s from amr_con_set where con_id = ? and measure_set = 'Y'", "I8D").get("s"));
        // Only M0, whose levels matched, gets an amr_nw_device row: con_point 2, the level it
        // reported, node_level 1 and times 1.
        assertEquals("I8DM0 2 1 1", str("select group_concat(concat_ws(' ', device_id, con_point, node_level, times)) from amr_nw_device where con_id = 'I8D'"));
        // meserue_code takes each meter's level_w (2 and 3), and meserue_code_compare is expected
        // as 2 and 1.
        assertEquals("2 2,3 1", str("select group_concat(concat(meserue_code, ' ', meserue_code_compare) order by id) from am_device where con_id = 'I8D'"));
        // times goes from 0 to 1, progress 100 is stored as 100.00, and rf_ver is the text after
        // 'ver=' in the report's data.
        assertEquals("1 100.00 S 1.2", str("select concat_ws(' ', times, progress, op_result, rf_ver) from amr_nw where con_id = 'I8D'"));
        await("cache dropped", () -> !redis.hasKey("DEV_COMI8DA"));
    }

    @Test
    void finalFailureReportsStatusNine() throws Exception {
        con("I8E");
        report("I8E-0", "10", 1, "F", "Y", "NW000001", new JSONObject());
        assertEquals("9", content("inhe-ami-ctr", "$0111", "I8E").getString("nw_status"));
    }

    @Test
    void paramStepIsLoggedAfterStoredStepsAndTaskStatusStored() throws Exception {
        con("I8G");
        // A log row at step 4 already exists, so the next logged step must be 5.
        jdbc.update("insert into amr_nw_log (con_id, times, exec_step) values ('I8G', 0, 4)");
        // A non-final type 00 report whose params value is 'a|b|3'; the task status stored is 3,
        // its last '|' part.
        report("I8G-0", "00", 0, "S", "N", "CON04050W", JSON.parseObject("{params:{value:'a|b|3'}}"));
        assertEquals("3", row("select task_status from amr_con_set where con_id = ? and task_status is not null", "I8G").get("task_status"));
        await("step 5", () -> jdbc.queryForObject("select count(*) from amr_nw_log where con_id = 'I8G' and exec_step = 5 and frame_detail = '-'", Integer.class) == 1);
    }

    @Test
    void unknownAddressSendsNothing() throws Exception {
        start("I8Z", "2", "0");
        // Nothing can be awaited here, so a fixed pause gives the service time to act before
        // checking that nothing went out for an unseeded concentrator.
        Thread.sleep(2000);
        assertTrue(sent("inhe-ami-ctr", "$0111", m -> "I8Z".equals(m.getJSONObject("content").getString("id"))).isEmpty());
        assertTrue(sent("inhe-iot-rfn", "$0062", m -> m.getJSONObject("content").getString("id").startsWith("I8Z")).isEmpty());
    }
}
