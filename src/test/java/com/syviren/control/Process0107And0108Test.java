/*
 * Tests the $0107 profile handler and the $0108 tariff handler. Each task has one item row at
 * version 1 and two devices, I6D1 and I6D2, shared by all tests through insert ignore. Profile
 * items are "field,value" pairs separated by ';'. The row's result column keeps one result per
 * item, joined by '|', and an item with no value is neither sent nor given a result. Each test
 * sends messages with send() or calls the handler directly, answers the $0069 commands through
 * reply(), and checks the rows, the counts and the report on inhe-ami-ctr.
 */
package com.syviren.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syviren.ControlTestBase;
import com.syviren.control.service.impl.Process0107Impl;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class Process0107And0108Test extends ControlTestBase {

    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final String CENTER = "inhe-ami-center";
    private static final String PROFILE = "0A01,11;0A02;0A03,33";
    private static final String TARIFF = "01|02|00|04";

    @Autowired
    Process0107Impl process0107;

    private String task(String kind, String name, String item) {
        // Kind "5" selects the amr_profile tables and any other kind selects amr_tariff. The code
        // ends in RUN, so every run gets new task rows.
        String code = "I6" + name + RUN, table = "5".equals(kind) ? "amr_profile" : "amr_tariff";
        if (item != null) {
            // The item is stored as version 1, which matches the pver or tver of 1 sent by each
            // test. A null item leaves the task without items.
            jdbc.update("insert into " + table + "_item values (?, 1, ?)", code, item);
        }
        jdbc.update("insert into " + table + "_task (code) values (?)", code);
        for (String dev : new String[] {"I6D1", "I6D2"}) {
            // insert ignore keeps the shared devices from failing on a second insert. Their
            // address is "A" plus the id.
            jdbc.update("insert ignore into am_device (id, device_address, dev_type) values (?, ?, '0')", dev, "A" + dev);
            jdbc.update("insert into am_task_device values (?, ?, ?)", code, kind, dev);
        }
        return code;
    }

    private static JSONObject json(Object... kv) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            json.put((String) kv[i], kv[i + 1]);
        }
        return json;
    }

    /**
     * Finds the command for a device by its "A" address and by a head such as "profile/2", where 2
     * is the item's index. get() fails the test if no such command was sent.
     */
    private static JSONObject pick(List<JSONObject> cmds, String dev, String head) {
        return cmds.stream().filter(m -> ("A" + dev).equals(m.getString("addr"))
                && m.getJSONObject("field_json").getString("head").equals("inhe-ami-control/" + head)).findFirst().get();
    }

    private String row(String table, String code, String dev) {
        // Returns the level and the result, for example "C 0||0", or null while no row exists yet.
        return jdbc.queryForList("select concat(data_level, ' ', result) from " + table + "_task_devices where code = ? and device_id = ?",
                String.class, code, dev).stream().findFirst().orElse(null);
    }

    private void awaitRow(String table, String code, String dev, String state) throws Exception {
        await(dev + " " + state, () -> state.equals(row(table, code, dev)));
    }

    private void awaitReport(String cmd, String code) throws Exception {
        awaitSent(1, "inhe-ami-ctr", cmd, m -> code.equals(m.getJSONObject("content").getString("code")));
    }

    private String counts(String table, String code) {
        return jdbc.queryForObject("select concat(t_count, ' ', s_count, ' ', s_rate) from " + table + "_task where code = ?", String.class, code);
    }

    @Test
    void profileTaskWritesEachItemWithAValueAndIsReportedOnceItsRowsFinish() throws Exception {
        String code = task("5", "P", PROFILE);
        JSONObject content = json("code", code, "pcode", code, "pver", 1);
        send("$0107", "0", content);
        // With PROFILE, item 1 (0A02) has no value, so the result reads "0||0": item 0 is "0",
        // item 1 is empty and item 2 is "0".
        awaitRow("amr_profile", code, "I6D2", "C 0||0");
        // A second start of the same task sends every command again, so 8 commands arrive, yet the
        // task keeps only 2 device rows.
        send("$0107", "0", content);
        List<JSONObject> cmds = awaitSent(8, CENTER, "$0069", of(code));
        assertEquals(2, jdbc.queryForObject("select count(*) from amr_profile_task_devices where code = ?", Integer.class, code));
        // No head ends in "/1", so the item without a value never produces a command.
        assertTrue(cmds.stream().noneMatch(m -> m.getJSONObject("field_json").getString("head").endsWith("/1")));
        JSONObject field = pick(cmds, "I6D1", "profile/2").getJSONObject("field_json");
        // The command for item 2 writes field "0A03" with a trailing "W" and the item's value "33"
        // as params.
        assertEquals("0A03W 33", field.getString("field") + " " + field.getString("params"));

        reply(pick(cmds, "I6D1", "profile/0"), "I6D1", "S", "");
        reply(pick(cmds, "I6D2", "profile/0"), "I6D2", "S", "");
        // Item 0 now has result "2", but item 2 is still open, so the row stays at level C.
        awaitRow("amr_profile", code, "I6D1", "C 2||0");
        awaitRow("amr_profile", code, "I6D2", "C 2||0");
        reply(pick(cmds, "I6D1", "profile/2"), "I6D1", "S", "");
        awaitRow("amr_profile", code, "I6D1", "F 2||2");
        reply(pick(cmds, "I6D2", "profile/2"), "I6D2", "F", "E1");
        // One failed item gives the row result "1" in that position. The row is still finished,
        // and the task counts this device as a failure: 1 of 2 is 50.00.
        awaitRow("amr_profile", code, "I6D2", "F 2||1");
        awaitReport("$0107", code);
        assertEquals("2 1 50.00", counts("amr_profile", code));
    }

    @Test
    void repliesToAllItemsOfARowSentTogetherFinishItAndReportTheTask() throws Exception {
        String code = task("5", "R", "0A01,1;0A02,2;0A03,3;0A04,4");
        send("$0107", "0", json("code", code, "pcode", code, "pver", 1));
        List<JSONObject> cmds = awaitSent(8, CENTER, "$0069", of(code));
        for (JSONObject cmd : cmds) {
            // Addresses are "A" plus the device id, so substring(1) gives the id to reply for.
            reply(cmd, cmd.getString("addr").substring(1), "S", "");
        }
        awaitReport("$0107", code);
        assertEquals("F 2|2|2|2", row("amr_profile", code, "I6D1"));
        assertEquals("F 2|2|2|2", row("amr_profile", code, "I6D2"));
        assertEquals("2 2 100.00", counts("amr_profile", code));
    }

    @Test
    void profileCommandsGoOutOnlyOnceTheirRowsAreCommitted() throws Exception {
        String code = task("5", "C", PROFILE);
        JSONObject start = json("type", "0", "content", json("code", code, "pcode", code, "pver", 1));
        // The handler runs directly, and no command may show up within 1500 ms before its rows are
        // committed. All 4 commands arrive afterwards.
        assertTrue(sentBeforeCommit(() -> process0107.execute(start), 1500, CENTER, "$0069", of(code)).isEmpty());
        List<JSONObject> cmds = awaitSent(4, CENTER, "$0069", of(code));
        reply(pick(cmds, "I6D1", "profile/0"), "I6D1", "S", "");
        awaitRow("amr_profile", code, "I6D1", "C 2||0");
    }

    @Test
    void tariffTaskWritesTheStartTimeAndIsReportedOnceItsRowsFinish() throws Exception {
        String code = task("6", "T", TARIFF);
        send("$0108", "0", json("code", code, "tcode", code, "tver", 1, "start_time", "2701010000"));
        List<JSONObject> cmds = awaitSent(2, CENTER, "$0069", of(code));
        JSONObject field = pick(cmds, "I6D2", "tariff").getJSONObject("field_json");
        // The tariff command keeps the item's segments but replaces the third one with start_time:
        // "01|02|00|04" becomes "01|02|2701010000|04".
        assertEquals("09000102W 01|02|2701010000|04", field.getString("field") + " " + field.getString("params"));

        reply(pick(cmds, "I6D1", "tariff"), "I6D1", "S", "");
        // Tariff rows carry one result, so a single reply finishes the row.
        awaitRow("amr_tariff", code, "I6D1", "F 2");
        reply(pick(cmds, "I6D2", "tariff"), "I6D2", "F", "E1");
        awaitRow("amr_tariff", code, "I6D2", "F 1");
        awaitReport("$0108", code);
        assertEquals("2 1 50.00", counts("amr_tariff", code));
    }

    @Test
    void profileResetResendsAndCancelsEndTheTask() throws Exception {
        String code = task("5", "Q", PROFILE);
        send("$0107", "0", json("code", code, "pcode", code, "pver", 1));
        List<JSONObject> first = awaitSent(4, CENTER, "$0069", of(code));
        reply(pick(first, "I6D1", "profile/0"), "I6D1", "F", "E1");
        // A failed item 0 gives result "1", while item 2 is still open.
        awaitRow("amr_profile", code, "I6D1", "C 1||0");
        reply(pick(first, "I6D1", "profile/2"), "I6D1", "S", "");
        awaitRow("amr_profile", code, "I6D1", "F 1||2");

        // A type "3" resend of I6D1 sends its two valued items again and resets the row to "C
        // 0||0".
        send("$0107", "3", json("code", code, "dev", "I6D1"));
        // Only the commands that are not in the first batch are taken, so the assertions pick up
        // the resent commands.
        List<JSONObject> again = awaitSent(2, CENTER, "$0069", of(code).and(m -> !first.contains(m)));
        awaitRow("amr_profile", code, "I6D1", "C 0||0");
        reply(pick(again, "I6D1", "profile/2"), "I6D1", "S", "");
        awaitRow("amr_profile", code, "I6D1", "C 0||2");

        send("$0107", "2", json("code", code, "dev", "I6D2"));
        // A type "2" cancel finishes I6D2 and marks each valued item with "3".
        awaitRow("amr_profile", code, "I6D2", "F 3||3");
        send("$0107", "1", json("code", code));
        // A type "1" cancel of the task marks only I6D1's open item 0 with "3". Item 2 keeps its
        // result "2".
        awaitRow("amr_profile", code, "I6D1", "F 3||2");
        awaitReport("$0107", code);
    }

    @Test
    void tariffResetResendsAndCancelsEndTheTask() throws Exception {
        String code = task("6", "U", TARIFF);
        send("$0108", "0", json("code", code, "tcode", code, "tver", 1, "start_time", "2701010000"));
        List<JSONObject> first = awaitSent(2, CENTER, "$0069", of(code));
        send("$0108", "3", json("code", code, "dev", "I6D1"));
        JSONObject again = awaitSent(1, CENTER, "$0069", of(code).and(m -> !first.contains(m))).get(0);
        // The resend goes to the same address with the same field and params as the first command.
        assertEquals("AI6D1 09000102W 01|02|2701010000|04", again.getString("addr") + " " + again.getJSONObject("field_json").getString("field")
                + " " + again.getJSONObject("field_json").getString("params"));
        // After the resend the tariff row is back at level C, with result "4".
        awaitRow("amr_tariff", code, "I6D1", "C 4");

        send("$0108", "2", json("code", code, "dev", "I6D2"));
        awaitRow("amr_tariff", code, "I6D2", "F 3");
        send("$0108", "1", json("code", code));
        awaitRow("amr_tariff", code, "I6D1", "F 3");
        awaitReport("$0108", code);
    }

    @Test
    void anUnknownItemCodeWritesAndSendsNothing() throws Exception {
        // Both tasks are created without an item row.
        String profile = task("5", "X", null), tariff = task("6", "Y", null);
        send("$0107", "0", json("code", profile, "pcode", profile, "pver", 1));
        send("$0108", "0", json("code", tariff, "tcode", tariff, "tver", 1, "start_time", "2701010000"));
        // Only absence is checked, so a fixed pause gives the handlers time to act. Then neither
        // task may have device rows or commands.
        Thread.sleep(2000);
        assertEquals(0, jdbc.queryForObject("select count(*) from amr_profile_task_devices where code = ?", Integer.class, profile)
                + jdbc.queryForObject("select count(*) from amr_tariff_task_devices where code = ?", Integer.class, tariff));
        assertEquals(0, sent(CENTER, "$0069", of(profile).or(of(tariff))).size());
    }
}
