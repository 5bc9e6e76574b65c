package com.syviren;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.stubs.RocketMqStub;
import com.syviren.stubs.TokenServerStub;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * One application context for every test, against MariaDB, Redis, the in-process broker and the
 * token stand-in. What the service sends to the other services' tags is collected in sent.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ControlTestBase {

    /**
     * Shared by all tests and never cleared, so each test tells its messages apart by unique ids.
     * Copy-on-write because the consumer thread adds while test threads read.
     */
    protected static final List<JSONObject> sent = new CopyOnWriteArrayList<>();

    static {
        // Runs at class load, before the Spring context starts, so the broker and token server are
        // up when the service connects.
        try {
            RocketMqStub.start();
            TokenServerStub.start();
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("control-test");
            consumer.setNamesrvAddr(RocketMqStub.NAME_SERVER);
            // Only the other services' tags: what the tests send to inhe-ami-control is not
            // collected.
            consumer.subscribe("ws_node", "inhe-ami-center || inhe-ami-ctr || inhe-ami-msg || inhe-iot-rfn");
            consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
                for (MessageExt msg : msgs) {
                    // The tag is copied into the body, because sent(tag, ...) filters on it.
                    JSONObject body = JSON.parseObject(new String(msg.getBody(), StandardCharsets.UTF_8));
                    body.put("tag", msg.getTags());
                    sent.add(body);
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
            consumer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected StringRedisTemplate redis;

    @Autowired
    protected ProducerNode producerNode;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Sends a message to this service as another service would.
     */
    protected void send(String cmd, String type, JSONObject content) throws Exception {
        JSONObject body = new JSONObject();
        body.put("cmd", cmd);
        body.put("type", type);
        body.put("content", content);
        // Goes to ws_node with tag inhe-ami-control, the tag this service receives on.
        producerNode.send(new Message("ws_node", "inhe-ami-control", body.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Waits up to 20 s for the condition.
     */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The condition runs before the deadline check, so one that throws, such as queryForMap on
        // a missing row, fails the test at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * The messages sent so far with this tag and cmd that match the filter.
     */
    protected static List<JSONObject> sent(String tag, String cmd, Predicate<JSONObject> filter) {
        return sent.stream().filter(m -> tag.equals(m.getString("tag")) && cmd.equals(m.getString("cmd")))
                .filter(filter).collect(Collectors.toList());
    }

    /**
     * Waits until count messages match, and returns them.
     */
    protected static List<JSONObject> awaitSent(int count, String tag, String cmd, Predicate<JSONObject> filter) throws InterruptedException {
        // Returns every match, possibly more than count; callers pick the first or the last.
        await(count + " " + cmd + " to " + tag, () -> sent(tag, cmd, filter).size() >= count);
        return sent(tag, cmd, filter);
    }

    /**
     * Runs the call in a transaction that stays open for holdMillis after it, as a long task would,
     * and returns the messages with this tag and cmd matching the filter that were sent before the
     * commit.
     */
    protected List<JSONObject> sentBeforeCommit(Runnable call, long holdMillis, String tag, String cmd, Predicate<JSONObject> filter) {
        // The transaction commits only after the lambda returns, so what sent() sees here went out
        // before the commit. A throw rolls it back.
        return new TransactionTemplate(transactionManager).execute(status -> {
            call.run();
            try {
                Thread.sleep(holdMillis);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return sent(tag, cmd, filter);
        });
    }

    /**
     * Matches the commands whose ref_code is the task's code.
     */
    protected static Predicate<JSONObject> of(String code) {
        // Throws if a message has no field_json; use it on command messages only.
        return m -> code.equals(m.getJSONObject("field_json").getString("ref_code"));
    }

    /**
     * The command among these that went to the address.
     */
    protected static JSONObject to(List<JSONObject> commands, String addr) {
        // Throws NoSuchElementException when no command went to the address.
        return commands.stream().filter(m -> addr.equals(m.getString("addr"))).findFirst().orElseThrow();
    }

    /**
     * The command centre's side of a $0069 command: its context under CMD_INFO, then the $0061
     * reply with the command's head.
     */
    protected void reply(JSONObject command, String devId, String result, String data) throws Exception {
        JSONObject field = command.getJSONObject("field_json");
        JSONObject info = new JSONObject();
        info.put("ref_code", field.getString("ref_code"));
        info.put("field", field.getString("field"));
        info.put("result", result);
        info.put("data", data);
        info.put("stime", "2026-12-12 10:00:00");
        JSONObject dev = new JSONObject();
        dev.put("id", devId);
        info.put("dev", dev);
        // The context is stored before the $0061 is sent, so it is there when the service handles
        // the reply.
        redis.opsForValue().set("CMD_INFO" + field.getString("code"), info.toJSONString());
        JSONObject step = new JSONObject();
        step.put("cmd", field.getString("code"));
        step.put("head", field.getString("head"));
        step.put("data", data);
        JSONObject body = new JSONObject();
        body.put("cmd", "$0061");
        // content is a list of steps; this sends one.
        body.put("content", List.of(step));
        producerNode.send(new Message("ws_node", "inhe-ami-control", body.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }
}
