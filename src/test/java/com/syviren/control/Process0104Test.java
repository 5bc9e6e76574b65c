/*
 * Drives the $0104 power-off handler end to end against the shared database, message stubs and
 * token server stub that ControlTestBase provides. Each test seeds a task with meters through
 * task(), starts it with create(), which sends a type "0" message and waits for the flag "0"
 * report and the off_count, and then sends further $0104 messages through power(). The tests check
 * the $0069 commands sent to inhe-ami-center, the $0901 notices sent to inhe-ami-msg and the task
 * rows. Task codes are fixed, so task() deletes or replaces the earlier rows before each run.
 */
package com.syviren.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ControlTestBase;
import com.syviren.control.other.TokenService;
import com.syviren.control.service.impl.Process0104Impl;
import com.syviren.stubs.TokenServerStub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

class Process0104Test extends ControlTestBase {

    static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * One day is 86400000 ms (24 × 60 × 60 × 1000), so S falls one day before the class loads and
     * E one day after. Every test sends this window as stime and etime.
     */
    static final String S = F.format(new Date(System.currentTimeMillis() - 86400000L));
    static final String E = F.format(new Date(System.currentTimeMillis() + 86400000L));

    @Autowired
    TestRestTemplate http;

    @Autowired
    TokenService tokenService;

    @Autowired
    Process0104Impl process;

    /** The task row and its meters, each given as "id,address,model", measure point 7. */
    private void task(String code, String... devs) {
        // The second column is control_type (see cmd9001DropsCachedControlTypes). In these tests
        // '0' leads to a relay command with field 46000001W and '1' leads to a token command with
        // field 01220702W.
        jdbc.update("replace into sys_model values ('I4R', '0'), ('I4T', '1')");
        // The code is fixed, so rows and device links from an earlier run are removed first.
        // Without this, counts such as off_count would include stale devices.
        jdbc.update("delete from amr_power_off_task_data where code = ?", code);
        jdbc.update("delete from am_task_device where task_code = ?", code);
        // The branch code is "B" plus the task code. createWritesRowsNoticesAndReport finds the
        // "940" notice by the text "BI4C".
        jdbc.update("replace into amr_power_off_task (code, branch_code, branch_desc) values (?, ?, 'I4 branch')", code, "B" + code);
        for (String dev : devs) {
            String[] d = dev.split(",");
            // Each meter gets measure point 7. It shows up in the row params as
            // "address##model##7" and in relay params as "flag|7".
            jdbc.update("replace into am_device (id, device_address, device_num, description, dev_type, meter_model, meserue_code)"
                    + " values (?, ?, ?, 'I4 meter', '0', ?, 7)", d[0], d[1], "N" + d[0], d[2]);
            // Kind '1' links the meter to this power task. The other suites use "3" to "6" for
            // their task kinds.
            jdbc.update("insert into am_task_device values (?, '1', ?)", code, d[0]);
        }
    }

    /**
     * Sends one $0104 message with the given type, and with flag, scheme and dev in its content.
     * Null values are put into the content as they are, as the cancel and resend calls do.
     */
    private void power(String type, String code, String flag, String scheme, String dev) throws Exception {
        JSONObject c = new JSONObject();
        c.put("code", code);
        c.put("flag", flag);
        c.put("scheme", scheme);
        c.put("dev", dev);
        c.put("stime", S);
        c.put("etime", E);
        c.put("operator", "I4");
        send("$0104", type, c);
    }

    /**
     * Type "0" with flag "0" creates the task. Waiting for off_count to equal the device count
     * ensures that every data row exists before later steps read them.
     */
    private void create(String code, String scheme, int devices) throws Exception {
        power("0", code, "0", scheme, null);
        report(code, "0");
        awaitQ(devices + "", "select off_count from amr_power_off_task where code = ?", code);
    }

    /**
     * Waits for a $0104 message on inhe-ami-ctr whose content carries both this code and this
     * flag. Flag "0" follows creation and flag "1" follows the off step.
     */
    private static void report(String code, String flag) throws InterruptedException {
        awaitSent(1, "inhe-ami-ctr", "$0104", m -> code.equals(m.getJSONObject("content").getString("code"))
                && flag.equals(m.getJSONObject("content").getString("flag")));
    }

    private static JSONObject f(JSONObject m) {
        return m.getJSONObject("field_json");
    }

    private static List<JSONObject> cmds(String code, int n) throws InterruptedException {
        return awaitSent(n, "inhe-ami-center", "$0069", of(code));
    }

    /**
     * concat_ws joins the requested columns with '/'. It skips NULL columns but keeps empty
     * strings. cols is pasted into the SQL, so it must be a column list written in the test.
     */
    private String row(String code, String dev, String cols) {
        return jdbc.queryForObject("select concat_ws('/', " + cols + ") from amr_power_off_task_data where code = ? and device_id = ?",
                String.class, code, dev);
    }

    /**
     * Polls until the single-column query returns exactly the expected string. Asynchronous
     * handlers make a one-shot read race the update.
     */
    private void awaitQ(String expected, String sql, Object... args) throws InterruptedException {
        await(sql, () -> expected.equals(jdbc.queryForObject(sql, String.class, args)));
    }

    @Test
    void createWritesRowsNoticesAndReport() throws Exception {
        task("I4C", "I4C1,I4C1ADDR,I4R", "I4C2,I4C2ADDR,I4T");
        create("I4C", "0", 2);
        // Expected: the window S and E as the exec times, both results "0", and params
        // "I4C1ADDR##I4R##7", which is the address, the model and the measure point.
        assertEquals(S + "/" + E + "/0/0/I4C1ADDR##I4R##7", row("I4C", "I4C1", "off_exec_time, on_exec_time, off_result, on_result, params"));
        // Two "$0901" notices are expected, one per meter whose dev starts with "I4C". Their data
        // field is itself a JSON string, so it is parsed again below.
        List<JSONObject> notes = awaitSent(2, "inhe-ami-msg", "$0901", m -> m.getJSONObject("content").getString("dev") != null
                && m.getJSONObject("content").getString("dev").startsWith("I4C"));
        JSONObject data = JSONObject.parseObject(notes.get(0).getJSONObject("content").getString("data"));
        assertEquals("907", notes.get(0).getJSONObject("content").getString("type"));
        assertEquals(S + " - " + E, data.getString("duration"));
        // The branch-level notice has type "940". It is found by the branch code in its data, and
        // its devcount must equal the two linked meters.
        JSONObject branch = JSONObject.parseObject(awaitSent(1, "inhe-ami-msg", "$0901", m -> "940".equals(m.getJSONObject("content")
                .getString("type")) && m.getJSONObject("content").getString("data").contains("BI4C")).get(0).getJSONObject("content").getString("data"));
        assertEquals("2", branch.getString("devcount"));
    }

    @Test
    void offSendsRelayAndTokenCommands() throws Exception {
        // I4F1 uses model I4R (relay) and I4F2 uses model I4T (token), so one off step with flag
        // "1" must produce one command of each kind.
        task("I4F", "I4F1,I4F1ADDR,I4R", "I4F2,I4F2ADDR,I4T");
        create("I4F", "0", 2);
        power("0", "I4F", "1", "0", null);
        List<JSONObject> cmds = cmds("I4F", 2);
        JSONObject relay = f(to(cmds, "I4F1ADDR")), token = f(to(cmds, "I4F2ADDR"));
        assertEquals("46000001W/0|7/inhe-ami-control/power/off", relay.getString("field") + "/" + relay.getString("params") + "/" + relay.getString("head"));
        assertEquals("01220702W/1", token.getString("field") + "/" + token.getString("trans_value"));
        // The expected token comes from the address without its first character:
        // "I4F2ADDR".substring(1) is "4F2ADDR".
        assertEquals(TokenServerStub.token("4F2ADDR", "13", "1"), token.getString("params"));
        report("I4F", "1");
        // The off_cmd columns are expected to take the codes of the sent commands. The relay row
        // is polled and the token row is read directly after it.
        awaitQ(relay.getString("code"), "select off_cmd from amr_power_off_task_data where code = 'I4F' and device_id = 'I4F1'");
        assertEquals(token.getString("code"), row("I4F", "I4F2", "off_cmd"));
    }

    @Test
    void refusedTokenOrNoControlTypeSendsNothing() throws Exception {
        // Address "9" stripped of its first character is "", and getToken("") returns "" (see the
        // last test). Model I4NONE has no sys_model row, so neither meter should get a command.
        task("I4X", "I4X1,9,I4T", "I4X2,I4X2ADDR,I4NONE");
        create("I4X", "2", 2);
        power("0", "I4X", "1", "2", null);
        report("I4X", "1");
        // Only absence is asserted, so a fixed pause gives any late command time to arrive.
        Thread.sleep(2000);
        assertTrue(sent("inhe-ami-center", "$0069", of("I4X")).isEmpty());
        // concat_ws gives "/" for a row only when off_cmd and on_cmd are both empty strings. Two
        // such rows joined with + give "//".
        assertEquals("//", row("I4X", "I4X1", "off_cmd, on_cmd") + row("I4X", "I4X2", "off_cmd, on_cmd"));
    }

    @Test
    void powerReplySetsRelayResultAndStatistics() throws Exception {
        task("I4S", "I4S1,I4S1ADDR,I4R", "I4S2,I4S2ADDR,I4R");
        create("I4S", "0", 2);
        power("0", "I4S", "1", "0", null);
        List<JSONObject> cmds = cmds("I4S", 2);
        reply(to(cmds, "I4S1ADDR"), "I4S1", "S", "ok");
        // One success out of off_count 2 gives off_s_count 1 and off_s_per 1 / 2 × 100 = 50.00.
        awaitQ("2/1/50.00", "select concat_ws('/', off_count, off_s_count, off_s_per) from amr_power_off_task where code = 'I4S'");
        // The "S" reply is expected to set off_result "2", the reply time and the reply text as
        // remarks. It also sets relay_status "1" on the meter.
        assertEquals("2/2026-12-12 10:00:00/ok", row("I4S", "I4S1", "off_result, off_time, remarks"));
        assertEquals("1", jdbc.queryForObject("select relay_status from am_device where id = 'I4S1'", String.class));
        // The "F" reply is expected to set off_result "1" and to leave relay_status unset.
        reply(to(cmds, "I4S2ADDR"), "I4S2", "F", "no");
        awaitQ("1", "select off_result from amr_power_off_task_data where code = 'I4S' and device_id = 'I4S2'");
        assertNull(jdbc.queryForObject("select relay_status from am_device where id = 'I4S2'", String.class));
    }

    @Test
    void cmd9001DropsCachedControlTypes() throws Exception {
        // Model I4M9 starts with control_type '0', so the first command for scheme "3" and flag
        // "2" is a relay command.
        jdbc.update("replace into sys_model values ('I4M9', '0')");
        task("I4N", "I4N1,I4N1ADDR,I4M9");
        create("I4N", "3", 1);
        power("0", "I4N", "2", "3", null);
        JSONObject relay = f(cmds("I4N", 1).get(0));
        assertEquals("46000002W/1|7", relay.getString("field") + "/" + relay.getString("params"));
        // The database now says token, yet the next command is still relay. This shows that the
        // handler keeps control types in a cache it does not reload.
        jdbc.update("update sys_model set control_type = '1' where code = 'I4M9'");
        power("0", "I4N", "2", "3", null);
        assertEquals("46000002W", f(cmds("I4N", 2).get(1)).getString("field"));
        // A $9001 message should set the handler's modelMap field back to null. AopTestUtils
        // unwraps the Spring proxy, so the field is read on the real bean.
        send("$9001", "0", new JSONObject());
        await("$9001", () -> ReflectionTestUtils.getField((Object) AopTestUtils.getTargetObject(process), "modelMap") == null);
        power("0", "I4N", "2", "3", null);
        JSONObject token = f(cmds("I4N", 3).get(2));
        // Once the cache is reloaded, the same flag "2" call gives a token command with
        // trans_value "0", where flag "1" gave "1".
        assertEquals("01220702W/0", token.getString("field") + "/" + token.getString("trans_value"));
        assertEquals(TokenServerStub.token("4N1ADDR", "13", "0"), token.getString("params"));
    }

    @Test
    void cancelAndResend() throws Exception {
        task("I4K", "I4K1,I4K1ADDR,I4R", "I4K2,I4K2ADDR,I4R");
        create("I4K", "0", 2);
        power("0", "I4K", "1", "0", null);
        String c1 = f(to(cmds("I4K", 2), "I4K1ADDR")).getString("code");
        awaitQ(c1, "select off_cmd from amr_power_off_task_data where code = 'I4K' and device_id = 'I4K1'");
        // The CMD_INFO entry for the first command is planted here, so the cancel can be seen to
        // delete it.
        redis.opsForValue().set("CMD_INFO" + c1, "I4");
        // Type "2" with a dev cancels that one meter. Its row is expected to become level F with
        // off and on results "3", and its cached command entry is removed.
        power("2", "I4K", null, null, "I4K1");
        awaitQ("F/3/3", "select concat_ws('/', data_level, off_result, on_result) from amr_power_off_task_data where code = 'I4K' and device_id = 'I4K1'");
        assertNull(redis.opsForValue().get("CMD_INFO" + c1));
        // Type "3" with a dev resends to that meter. The new command replaces off_cmd, and
        // off_result becomes "4".
        power("3", "I4K", null, null, "I4K2");
        JSONObject again = cmds("I4K", 3).get(2);
        assertEquals("I4K2ADDR/46000001W", again.getString("addr") + "/" + f(again).getString("field"));
        again = f(again);
        awaitQ(again.getString("code") + "/4", "select concat_ws('/', off_cmd, off_result) from amr_power_off_task_data where code = 'I4K' and device_id = 'I4K2'");
        // Type "1" without a dev cancels the whole task, so the meter that is still open becomes
        // F/3.
        power("1", "I4K", null, null, null);
        awaitQ("F/3", "select concat_ws('/', data_level, off_result) from amr_power_off_task_data where code = 'I4K' and device_id = 'I4K2'");
    }

    @Test
    void get0104CreatesTaskP00000037() throws Exception {
        task("P00000037", "I4G1,I4G1ADDR,I4R", "I4G2,I4G2ADDR,I4R");
        // The HTTP endpoint returns "0" and builds the fixed task P00000037 from the two meters
        // seeded here. Its rows use a fixed execution window instead of S and E.
        assertEquals("0", http.postForObject("/api/control/Get0104", null, String.class));
        assertEquals("2", jdbc.queryForObject("select off_count from amr_power_off_task where code = 'P00000037'", String.class));
        assertEquals("2020-10-21 00:00:00/2020-10-21 23:59:59", row("P00000037", "I4G2", "off_exec_time, on_exec_time"));
        report("P00000037", "0");
    }

    @Test
    void tokenServiceAsksTheTokenServer() {
        assertEquals(TokenServerStub.token("I4T7", "13", "1"), tokenService.getToken("I4T7", "13", "1"));
        // An empty address returns an empty string. The refused-token tests rely on this.
        assertEquals("", tokenService.getToken("", "13", "1"));
    }
}
