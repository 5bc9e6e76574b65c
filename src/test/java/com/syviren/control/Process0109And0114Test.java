/*
 * Drives the $0109 set-parameter and $0114 client-id task flows end to end. Each test seeds task
 * and device rows through jdbc, then starts or steers a task by HTTP request, by a queued message
 * or by a direct service call. It then checks the commands sent toward inhe-ami-center and the
 * rows the service writes. Devices are tied to a task through am_task_device, and the last test
 * shows that a $0109 start ignores a device of kind 9. Every code and id carries the run suffix R,
 * so repeated runs do not collide.
 */
package com.syviren.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ControlTestBase;
import com.syviren.control.service.impl.Process0114Impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;

class Process0109And0114Test extends ControlTestBase {

    /**
     * Run suffix: the current millis in base 36, appended to every task code and device id so rows
     * from earlier runs do not match.
     */
    private static final String R = Long.toString(System.currentTimeMillis(), 36);

    @Autowired
    TestRestTemplate http;

    @Autowired
    Process0114Impl process0114;

    /**
     * Inserts a device whose address is "A"+id and number "N"+id, with password PW and
     * meserue_code 5, and attaches it to the task with the given kind; e.g. n "a" gives id
     * "I7a"+R. Tests use kind 7 for $0109 and 9 for $0114.
     */
    private String device(String task, String kind, String n) {
        String id = "I7" + n + R;
        jdbc.update("insert into am_device (id, device_address, device_num, device_pwd, dev_type, meserue_code) values (?, ?, ?, 'PW', '0', 5)",
                id, "A" + id, "N" + id);
        jdbc.update("insert into am_task_device (task_code, task_type, device_id) values (?, ?, ?)", task, kind, id);
        return id;
    }

    /**
     * Start content for type 0; its field, value, password params and cycle 3 reappear in the sent
     * commands as 0800W, V7, P7 and in ref_code.
     */
    private static JSONObject task(String code) {
        return new JSONObject(Map.of("code", code, "dev_type", "0", "field", "0800", "value", "V7", "try_cycle", "1",
                "try_times", "2", "cycle_times", 3, "device_pwd_params", "P7"));
    }

    /**
     * Content for resend and cancel requests; with dev null it names only the task and cycle,
     * which the tests use to cancel the whole cycle.
     */
    private static JSONObject key(String code, String dev) {
        return new JSONObject(dev == null ? Map.of("code", code, "cycle_times", 3) : Map.of("code", code, "dev", dev, "cycle_times", 3));
    }

    /**
     * Starts a $0109 task over HTTP, posting the JSON as the jsonData form field, and returns the
     * raw response body.
     */
    private String requestTask(String code) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("jsonData", new JSONObject(Map.of("cmd", "$0109", "type", "0", "content", task(code))).toJSONString());
        return http.postForObject("/api/control/request_task", form, String.class);
    }

    /**
     * Commands for this task are recognised by ref_code, the task code and cycle 3 joined by ';',
     * e.g. "I7Habc;3"; n is the count expected, 0 when none should be sent.
     */
    private static List<JSONObject> commands(int n, String code) throws InterruptedException {
        return awaitSent(n, "inhe-ami-center", "$0069", m -> (code + ";3").equals(m.getJSONObject("field_json").getString("ref_code")));
    }

    private String row(String table, String code, String dev) {
        // concat_ws skips NULL columns, so "C 0" is data_level C and result 0 with no remarks,
        // while an empty remarks string still adds a trailing space ("F 2 ").
        List<String> r = jdbc.queryForList("select concat_ws(' ', data_level, result, remarks) from " + table + " where code = ? and device_id = ?",
                String.class, code, dev);
        // null means the device has no row in that table.
        return r.isEmpty() ? null : r.get(0);
    }

    private void awaitRow(String table, String code, String dev, String expected) throws InterruptedException {
        await(dev + " " + expected, () -> expected.equals(row(table, code, dev)));
    }

    @Test
    void requestTaskReplacesTheRowAndSendsAWritePerDevice() throws Exception {
        String code = "I7H" + R;
        jdbc.update("insert into amr_set_task (code, cycle_times) values (?, 3)", code);
        // d1 gets a finished row beforehand so the start must overwrite it rather than add a
        // second one; d2 has none.
        String d1 = device(code, "7", "a"), d2 = device(code, "7", "b");
        jdbc.update("insert into amr_set_task_devices (code, device_id, cycle_times, data_level, result) values (?, ?, 3, 'F', '2')", code, d1);
        assertEquals("0", requestTask(code));
        assertEquals("C 0", row("amr_set_task_devices", code, d1));
        assertEquals("C 0", row("amr_set_task_devices", code, d2));
        List<JSONObject> cmds = commands(2, code);
        assertEquals(Set.of("A" + d1, "A" + d2), cmds.stream().map(m -> m.getString("addr")).collect(Collectors.toSet()));
        // Each device row keeps the command code it was sent with, so the set of cmd values must
        // equal the codes in the two messages.
        assertEquals(Set.copyOf(jdbc.queryForList("select cmd from amr_set_task_devices where code = ?", String.class, code)),
                cmds.stream().map(m -> m.getJSONObject("field_json").getString("code")).collect(Collectors.toSet()));
        JSONObject field = cmds.get(0).getJSONObject("field_json");
        // The write command appends W to the requested field and carries the value as params.
        assertEquals("0800W V7 inhe-ami-control/set", field.getString("field") + " " + field.getString("params") + " " + field.getString("head"));
        // t_count counts the devices sent in this cycle.
        assertEquals(2, jdbc.queryForObject("select t_count from amr_set_task where code = ?", Integer.class, code));
    }

    @Test
    void repliesFinishTheRowsAndRateTheCycle() throws Exception {
        String code = "I7R" + R;
        jdbc.update("insert into amr_set_task (code, cycle_times) values (?, 3)", code);
        String d1 = device(code, "7", "c"), d2 = device(code, "7", "d");
        send("$0109", "0", task(code));
        List<JSONObject> cmds = commands(2, code);
        // Messages may come in either order, so c1 is whichever went to d1's address; indexOf(c1)
        // ^ 1 then picks the other of the two (0 to 1, 1 to 0).
        JSONObject c1 = cmds.get(0).getString("addr").equals("A" + d1) ? cmds.get(0) : cmds.get(1);
        // Success marks the row with result 2 and remark 0; the failure below keeps its code, E7,
        // as remark with result 1.
        reply(c1, d1, "S", "");
        awaitRow("amr_set_task_devices", code, d1, "F 2 0");
        reply(cmds.get(cmds.indexOf(c1) ^ 1), d2, "F", "E7");
        awaitRow("amr_set_task_devices", code, d2, "F 1 E7");
        // One success out of two sent gives s_rate 1 / 2 * 100 = 50.00.
        await("rate", () -> "2 1 50.00".equals(jdbc.queryForObject(
                "select concat_ws(' ', t_count, s_count, s_rate) from amr_set_task where code = ?", String.class, code)));
    }

    @Test
    void resendThenCancelOneDeviceThenTheCycle() throws Exception {
        String code = "I7C" + R;
        // This test inserts no amr_set_task row; the resend and cancels are checked only on the
        // device rows.
        String d1 = device(code, "7", "e"), d2 = device(code, "7", "f");
        send("$0109", "0", task(code));
        commands(2, code);
        // Type 3 resends to one device: a third command appears and the row goes back to C with
        // result 4.
        send("$0109", "3", key(code, d1));
        List<JSONObject> cmds = commands(3, code);
        awaitRow("amr_set_task_devices", code, d1, "C 4");
        String cmd = jdbc.queryForObject("select cmd from amr_set_task_devices where code = ? and device_id = ?", String.class, code, d1);
        // The message sent to d1's address must carry the cmd now stored on d1's row.
        assertTrue(cmds.stream().anyMatch(m -> cmd.equals(m.getJSONObject("field_json").getString("code")) && m.getString("addr").equals("A" + d1)));
        // Type 2 cancels a single device, finishing it with result 3.
        send("$0109", "2", key(code, d2));
        awaitRow("amr_set_task_devices", code, d2, "F 3");
        // Type 1 without dev cancels the whole cycle, so d1, still pending after its resend, is
        // finished with result 3 too.
        send("$0109", "1", key(code, null));
        awaitRow("amr_set_task_devices", code, d1, "F 3");
    }

    @Test
    void clientIdTaskWritesTheKeyMarksThePasswordAndReportsToCtr() throws Exception {
        String code = "I7K" + R;
        jdbc.update("insert into amr_client_id_task (code) values (?)", code);
        // A leftover row for another device, which the start must remove.
        jdbc.update("insert into amr_client_id_task_devices (code, device_id, data_level) values (?, 'I7old', 'C')", code);
        String d = device(code, "9", "g");
        send("$0114", "0", task(code));
        JSONObject c = commands(1, code).get(0);
        JSONObject field = c.getJSONObject("field_json");
        // The key write targets field MKEY4020W with params
        // address|password|device_pwd_params|meserue_code, here A<id>|PW|P7|5, sent to the kmc
        // head.
        assertEquals("MKEY4020W A" + d + "|PW|P7|5 inhe-ami-control/kmc", field.getString("field") + " " + field.getString("params") + " " + field.getString("head"));
        assertNull(row("amr_client_id_task_devices", code, "I7old"));
        reply(c, d, "S", "");
        // A successful reply sets the device's pwd_flag to 1, leaves an empty remark and rates the
        // task 1 of 1 = 100.00; the task is then reported to inhe-ami-ctr.
        await("pwd flag", () -> "1".equals(jdbc.queryForObject("select pwd_flag from am_device where id = ?", String.class, d)));
        assertEquals("F 2 ", row("amr_client_id_task_devices", code, d));
        assertEquals("1 1 100.00", jdbc.queryForObject("select concat_ws(' ', t_count, s_count, s_rate) from amr_client_id_task where code = ?", String.class, code));
        awaitSent(1, "inhe-ami-ctr", "$0114", m -> code.equals(m.getJSONObject("content").getString("code")));
    }

    @Test
    void clientIdTaskIsNotReportedWhileItIsStillUncommitted() {
        String code = "I7U" + R;
        jdbc.update("insert into amr_client_id_task (code) values (?)", code);
        device(code, "9", "u");
        // Calls the service directly with type 0 rather than through a message, so the helper can
        // watch inhe-ami-ctr around that call; nothing for this code may appear there before
        // commit.
        JSONObject start = new JSONObject(Map.of("type", "0", "content", task(code)));
        assertTrue(sentBeforeCommit(() -> process0114.execute(start), 6000, "inhe-ami-ctr", "$0114",
                m -> code.equals(m.getJSONObject("content").getString("code"))).isEmpty());
    }

    @Test
    void clientIdResendTakesTheTaskOperatorAndCancelFinishesTheTask() throws Exception {
        String code = "I7L" + R;
        // The task row carries operator, ip and mac, which a resend must copy into its command.
        jdbc.update("insert into amr_client_id_task (code, coperator, ip, mac) values (?, 'op7', '10.0.0.7', 'm7')", code);
        String d = device(code, "9", "h");
        send("$0114", "0", task(code));
        commands(1, code);
        send("$0114", "3", key(code, d));
        // Two commands exist by now, the start and the resend; only the resend is required to
        // carry operator op7.
        JSONObject resent = commands(2, code).stream().filter(m -> "op7".equals(m.getJSONObject("field_json").getString("operator"))).findFirst().orElseThrow();
        assertEquals("10.0.0.7 m7", resent.getJSONObject("field_json").getString("ip") + " " + resent.getJSONObject("field_json").getString("mac"));
        awaitRow("amr_client_id_task_devices", code, d, "C 4");
        // Cancelling the cycle finishes the row with result 3 and reports the task to
        // inhe-ami-ctr.
        send("$0114", "1", key(code, null));
        awaitRow("amr_client_id_task_devices", code, d, "F 3");
        awaitSent(1, "inhe-ami-ctr", "$0114", m -> code.equals(m.getJSONObject("content").getString("code")));
    }

    @Test
    void requestTaskWithoutAttachedDevicesWritesAndSendsNothing() throws Exception {
        String code = "I7N" + R;
        jdbc.update("insert into amr_set_task (code, cycle_times) values (?, 3)", code);
        // Only a kind-9 device is attached, which a $0109 start does not pick up.
        device(code, "9", "i");
        assertEquals("0", requestTask(code));
        // The request still answers 0; the pause gives any later processing time to show up before
        // the absence checks.
        Thread.sleep(2000);
        assertEquals(0, jdbc.queryForObject("select count(*) from amr_set_task_devices where code = ?", Integer.class, code));
        // t_count stays NULL, not 0, when no device is sent.
        assertNull(jdbc.queryForObject("select t_count from amr_set_task where code = ?", Integer.class, code));
        assertTrue(commands(0, code).isEmpty());
    }
}
