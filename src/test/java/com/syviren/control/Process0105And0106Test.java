/*
 * Runs one set of tests twice, once for the $0105 handler, whose task table is amr_pay_mode_task,
 * and once for the $0106 handler, whose table is amr_steal_task. Every code ends in RUN, and rows
 * are only inserted and never cleaned up, so each run works on fresh rows. A test seeds the task
 * and devices with rows(), sends type "0" through start(), waits for the counts, and then drives
 * replies, resends (type "3"), device cancels (type "2") and task cancels (type "1"). It checks
 * the $0069 commands, the data rows and the report on inhe-ami-ctr. The last tests call the
 * handlers directly, in some cases with the command producer swapped out.
 */
package com.syviren.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ControlTestBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.impl.Process0105Impl;
import com.syviren.control.service.impl.Process0106Impl;
import com.syviren.stubs.TokenServerStub;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class Process0105And0106Test extends ControlTestBase {

    /**
     * The start time in milliseconds, written in base 36. It gives every run its own suffix, so
     * inserts cannot collide with rows from earlier runs.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @Autowired
    Process0105Impl process0105;

    @Autowired
    Process0106Impl process0106;

    @Autowired
    CmdService cmdService;

    private static boolean pay(String cmd) {
        return "$0105".equals(cmd);
    }

    private static String table(String cmd) {
        return pay(cmd) ? "amr_pay_mode_task" : "amr_steal_task";
    }

    private static String code(String cmd, String test) {
        // "$0105".substring(3) is "05", so code("$0105", "t") is "I505t" followed by RUN.
        return "I5" + cmd.substring(3) + test + RUN;
    }

    private static String addr(String code, int dev) {
        return "9" + code + dev;
    }

    /**
     * Each address starts with "9", which is dropped before the stub is asked, the same way the
     * handlers are expected to do it. For $0105 the expected token also depends on the scheme: "0"
     * uses one value and any other scheme uses the other.
     */
    private static String token(String cmd, String scheme, String addr) {
        return pay(cmd) ? TokenServerStub.token(addr.substring(1), "11", "0".equals(scheme) ? "14250" : "14267")
                : TokenServerStub.token(addr.substring(1), "5", "0");
    }

    /** The task's row and devices, and the task message's content. */
    private JSONObject rows(String cmd, String code, String scheme, String... addrs) {
        // The table name comes from table(), which only ever returns one of two constants, so
        // building it into the SQL stays within known tables.
        jdbc.update("insert into " + table(cmd) + " (code) values (?)", code);
        for (int i = 0; i < addrs.length; i++) {
            String id = code + "d" + (i + 1);
            jdbc.update("insert into am_device (id, device_address, dev_type) values (?, ?, '0')", id, addrs[i]);
            // Task kind "3" links a device to a pay-mode task and "4" to a steal task. Device ids
            // are the code plus "d1", "d2" and so on.
            jdbc.update("insert into am_task_device values (?, ?, ?)", code, pay(cmd) ? "3" : "4", id);
        }
        // try_cycle 60 and try_times 3 are expected back in each row's params as "60##3##address".
        // For $0105 the params start with the scheme.
        return new JSONObject().fluentPut("code", code).fluentPut("scheme_type", scheme)
                .fluentPut("try_cycle", "60").fluentPut("try_times", "3").fluentPut("operator", "I5op");
    }

    private void start(String cmd, String code, String scheme, String... addrs) throws Exception {
        send(cmd, "0", rows(cmd, code, scheme, addrs));
        // A new task should report t_count equal to the device count, with no successes and a rate
        // of 0.00. Waiting for this ensures all rows exist.
        await("rows of " + code, () -> (addrs.length + "/0/0.00").equals(stats(cmd, code)));
    }

    private void send(String cmd, String type, String code, int dev) throws Exception {
        send(cmd, type, new JSONObject().fluentPut("code", code).fluentPut("dev", code + "d" + dev));
    }

    private String stats(String cmd, String code) {
        Map<String, Object> t = jdbc.queryForMap("select t_count, s_count, s_rate from " + table(cmd) + " where code = ?", code);
        return t.get("t_count") + "/" + t.get("s_count") + "/" + t.get("s_rate");
    }

    private Map<String, Object> row(String cmd, String code, int dev) {
        List<Map<String, Object>> rows = jdbc.queryForList("select data_level, result, cmd, params, remarks from "
                + table(cmd) + "_data where code = ? and device_id = ?", code, code + "d" + dev);
        // An empty map stands for a row that is not written yet, so the polling predicates can
        // call get() without an index error.
        return rows.isEmpty() ? Map.of() : rows.get(0);
    }

    private void awaitRow(String cmd, String code, int dev, String level, String result) throws InterruptedException {
        await("row " + dev + " " + level + result, () -> level.equals(row(cmd, code, dev).get("data_level"))
                && result.equals(row(cmd, code, dev).get("result")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"$0105", "$0106"})
    void taskSendsATokenCommandToEachDevice(String cmd) throws Exception {
        String code = code(cmd, "t");
        start(cmd, code, "0", addr(code, 1), addr(code, 2));
        List<JSONObject> commands = awaitSent(2, "inhe-ami-center", "$0069", of(code));
        for (int dev = 1; dev <= 2; dev++) {
            JSONObject field = to(commands, addr(code, dev)).getJSONObject("field_json");
            assertEquals("inhe-ami-control/" + (pay(cmd) ? "pay_mode" : "clear_steal"), field.getString("head"));
            assertEquals(pay(cmd) ? "PAYMODE" : "TAMPLE", field.getString("cmd_type"));
            assertEquals("01220702W", field.getString("field"));
            assertEquals(token(cmd, "0", addr(code, dev)), field.getString("params"));
            assertEquals("I5op", field.getString("operator"));
            String params = (pay(cmd) ? "0##" : "") + "60##3##" + addr(code, dev);
            // Each new row is expected at level C with result "0", with the sent command's code in
            // cmd and with the params described above.
            assertEquals(List.of("C", "0", field.getString("code"), params), List.of(row(cmd, code, dev).get("data_level"),
                    row(cmd, code, dev).get("result"), row(cmd, code, dev).get("cmd"), row(cmd, code, dev).get("params")));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"$0105", "$0106"})
    void repliesFinishTheRowsAndTheLastLeadsToTheReport(String cmd) throws Exception {
        String code = code(cmd, "r");
        start(cmd, code, "0", addr(code, 1), addr(code, 2));
        List<JSONObject> commands = awaitSent(2, "inhe-ami-center", "$0069", of(code));
        reply(to(commands, addr(code, 1)), code + "d1", "S", "I5 done");
        awaitRow(cmd, code, 1, "F", "2");
        // After the "S" reply, the row's remarks hold "0" and not the reply text.
        assertEquals("0", row(cmd, code, 1).get("remarks"));
        assertEquals("2/1/50.00", stats(cmd, code));
        Predicate<JSONObject> report = m -> code.equals(m.getJSONObject("content").getString("code"));
        // One device is still open, so no report may have been sent yet.
        assertTrue(sent("inhe-ami-ctr", cmd, report).isEmpty());
        long replied = System.currentTimeMillis();
        // An "E" reply counts as a failure: the row gets result "1" and keeps the reply text.
        // Because the counts stay at 2/1/50.00, the report must follow within 6 seconds of the
        // last reply.
        reply(to(commands, addr(code, 2)), code + "d2", "E", "I5 timeout");
        awaitSent(1, "inhe-ami-ctr", cmd, report);
        assertTrue(System.currentTimeMillis() - replied < 6000);
        assertEquals(List.of("F", "1", "I5 timeout"), List.of(row(cmd, code, 2).get("data_level"),
                row(cmd, code, 2).get("result"), row(cmd, code, 2).get("remarks")));
        assertEquals("2/1/50.00", stats(cmd, code));
    }

    @ParameterizedTest
    @ValueSource(strings = {"$0105", "$0106"})
    void noReportWhileTheTaskIsStillUncommitted(String cmd) {
        String code = code(cmd, "u");
        JSONObject task = rows(cmd, code, "0", addr(code, 1));
        // The handler runs directly inside sentBeforeCommit, and no report for this code may
        // appear in the list it returns for 6000 ms.
        assertTrue(sentBeforeCommit(() -> execute(cmd, "0", task), 6000, "inhe-ami-ctr", cmd,
                m -> code.equals(m.getJSONObject("content").getString("code"))).isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {"$0105", "$0106"})
    void aDeviceRefusedAToken(String cmd) throws Exception {
        String code = code(cmd, "m");
        // Address "7" minus its first character is "", for which the token service returns "".
        // Device 1 is expected to finish at F/1 with no command, while device 2 gets its command.
        start(cmd, code, "0", "7", addr(code, 2));
        awaitSent(1, "inhe-ami-center", "$0069", of(code));
        // Only absence is asserted for device 1, so a fixed pause gives any late command time to
        // arrive.
        Thread.sleep(2000);
        assertEquals(List.of(addr(code, 2)), sent("inhe-ami-center", "$0069", of(code)).stream().map(m -> m.getString("addr")).toList());
        assertEquals(List.of("F", "1"), List.of(row(cmd, code, 1).get("data_level"), row(cmd, code, 1).get("result")));
        assertEquals(List.of("C", "0"), List.of(row(cmd, code, 2).get("data_level"), row(cmd, code, 2).get("result")));
    }

    /** Runs the message through the handler, as SubscribeCmd0105 or SubscribeCmd0106 does. */
    private void execute(String cmd, String type, JSONObject content) {
        // Builds the same type and content message the queue would deliver, and runs it on the
        // test thread.
        JSONObject message = new JSONObject().fluentPut("type", type).fluentPut("content", content);
        if (pay(cmd)) {
            process0105.execute(message);
        } else {
            process0106.execute(message);
        }
    }

    /** Runs the message through the handler while the command centre's broker refuses every send. */
    private void executeWithoutBroker(String cmd, String type, JSONObject content) {
        // The real producer is kept so the finally block can put it back. Later tests then send
        // normally even if the handler throws.
        Object producer = ReflectionTestUtils.getField(cmdService, "producerNode");
        ReflectionTestUtils.setField(cmdService, "producerNode", new ProducerNode() {
            @Override
            public SendResult send(Message message) {
                throw new IllegalStateException("no broker");
            }
        });
        try {
            execute(cmd, type, content);
        } finally {
            ReflectionTestUtils.setField(cmdService, "producerNode", producer);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"$0105", "$0106"})
    void aCommandThatCannotBeSentFinishesItsRowAndAFailedResendKeepsIt(String cmd) throws Exception {
        String code = code(cmd, "f");
        // With every command send refused, the row is expected to finish at F/1, and the task's
        // report still goes out on inhe-ami-ctr.
        executeWithoutBroker(cmd, "0", rows(cmd, code, "0", addr(code, 1)));
        assertEquals(List.of("F", "1"), List.of(row(cmd, code, 1).get("data_level"), row(cmd, code, 1).get("result")));
        awaitSent(1, "inhe-ami-ctr", cmd, m -> code.equals(m.getJSONObject("content").getString("code")));
        Map<String, Object> before = row(cmd, code, 1);
        // A resend that also cannot be sent must leave the finished row exactly as it was.
        executeWithoutBroker(cmd, "3", new JSONObject().fluentPut("code", code).fluentPut("dev", code + "d1"));
        assertEquals(before, row(cmd, code, 1));
    }

    @ParameterizedTest
    @ValueSource(strings = {"$0105", "$0106"})
    void resendAndCancel(String cmd) throws Exception {
        String code = code(cmd, "c");
        // Scheme "1" is used here, so the resent token must be the one for scheme "1".
        start(cmd, code, "1", addr(code, 1), addr(code, 2), addr(code, 3));
        String first = to(awaitSent(3, "inhe-ami-center", "$0069", of(code)), addr(code, 1)).getJSONObject("field_json").getString("code");
        send(cmd, "3", code, 1);
        // Waits for a second command to device 1 whose code differs from the first one. This
        // separates the resend from the original command.
        JSONObject again = awaitSent(1, "inhe-ami-center", "$0069", of(code).and(m -> addr(code, 1).equals(m.getString("addr"))
                && !first.equals(m.getJSONObject("field_json").getString("code")))).get(0);
        assertEquals(token(cmd, "1", addr(code, 1)), again.getJSONObject("field_json").getString("params"));
        await("new command on row 1", () -> again.getJSONObject("field_json").getString("code").equals(row(cmd, code, 1).get("cmd")));
        reply(again, code + "d1", "S", "I5 done");
        awaitRow(cmd, code, 1, "F", "2");
        // A cancel of a device whose row is already finished keeps its success result "2".
        execute(cmd, "2", new JSONObject().fluentPut("code", code).fluentPut("dev", code + "d1"));
        assertEquals("2", row(cmd, code, 1).get("result"));
        send(cmd, "2", code, 2);
        awaitRow(cmd, code, 2, "F", "3");
        // Cancelling device 2 must not touch device 3.
        assertNotEquals("F", row(cmd, code, 3).get("data_level"));
        send(cmd, "1", new JSONObject().fluentPut("code", code));
        // The type "1" cancel of the whole task finishes the device that was still open with
        // result "3".
        awaitRow(cmd, code, 3, "F", "3");
    }
}
