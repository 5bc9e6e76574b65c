/*
 * Runs pay-mode tasks. execute routes each incoming message by type to start a task, cancel all or
 * one device's rows, or reset one device, and executeStep records each device's command reply.
 * Starting a task streams its devices, gets a 20-character token for each, sends it as a command
 * and inserts one row per device; scheme, cycle, times and address are kept in params as
 * "##"-joined text so reset can rebuild the command. After rows are created or replied to,
 * statistics rewrites the success rate on the main record. Codes enter taskMap only after their
 * transaction commits, and a five-second poller started by run reports them to ctr over RocketMQ.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrPayModeTaskDataMapper;
import com.syviren.control.other.AmiTokenService;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0105;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrPayModeTask;
import com.syviren.model.AmrPayModeTaskData;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The class-level transaction gives processTask and reset an active synchronization when reached
 * through execute, so their afterCommit callbacks can be registered and a code is only tracked
 * once its rows are visible to the poller.
 */
@Service
@Transactional
public class Process0105Impl implements IProcess0105, ApplicationRunner, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(Process0105Impl.class);
    /**
     * A single thread means poller runs never overlap; destroy shuts it down.
     */
    private final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Used as a concurrent set with the task code as both key and value; it is filled by commit
     * callbacks on request threads and read and pruned by the scheduler thread, and it lives only
     * in memory.
     */
    private ConcurrentHashMap<String, String> taskMap = new ConcurrentHashMap<>();
    @Autowired
    private InheRedisTemplate redisTemplate;
    @Autowired
    ProducerNode producerNode;
    @Autowired
    AmDeviceImpl amDeviceImpl;
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    AmrPayModeTaskDataMapper amrPayModeTaskDataMapper;
    @Autowired
    AmDeviceMapper amDeviceMapper;
    @Autowired
    AmiTokenService tokenService;
    @Autowired
    CmdService cmdService;
    /**
     * Prefix of the command head, sent as "<name>/pay_mode".
     */
    @Value("${spring.application.name}")
    private String source;

    @Override
    public void execute(JSONObject jobj) {
        try {
            JSONObject content = jobj.getJSONObject("content");
            String type = jobj.getString("type");
            if ("0".equals(type)) {
                this.processTask(content);
            } else if ("1".equals(type)) {
                this.cancel(content.getString("code"));
            } else if ("2".equals(type)) {
                this.cancel(content.getString("code"), content.getString("dev"));
            } else if ("3".equals(type)) {
                this.reset(content.getString("code"), content.getString("dev"));
            }
        } catch (Exception e) {
            logger.error("control execute 0105 failed. " + jobj.toString(), e);
        }
    }

    private void processTask(JSONObject task) {
        String code = task.getString("code");
        // The code is registered once the rows are committed. The scheduled job in run() reports a
        // code to ctr once selectCountByCode returns 0 for it.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() { taskMap.put(code, code); } });
        String scheme = task.getString("scheme_type");
        String cycle = task.getString("try_cycle");
        String times = task.getString("try_times");
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code", code);
        fieldJson.put("cycle", cycle);
        fieldJson.put("times", times);
        fieldJson.put("operator", task.getString("operator"));
        fieldJson.put("ip", task.getString("ip"));
        fieldJson.put("mac", task.getString("mac"));
        // Devices for the code are streamed one at a time through the handler, so each device's
        // token, send and insert finish before the next device is read.
        this.amDeviceImpl.select(code, "3", "0", new ResultHandler<Object>() {
            public void handleResult(ResultContext<?> resultContext) {
                AmDevice amDevice = (AmDevice) resultContext.getResultObject();
                // A new command code per device; it is stored in the row's cmd column and later
                // forms the "CMD_INFO" key read by executeStep and deleted by cancel and reset.
                String cmdCode = CodeUtil.getCmdCode();
                AmrPayModeTaskData amrPayModeTaskData = new AmrPayModeTaskData();
                try {
                    amrPayModeTaskData.setDataLevel("C");
                    amrPayModeTaskData.setCode(code);
                    amrPayModeTaskData.setDeviceId(amDevice.getId());
                    amrPayModeTaskData.setCmd(cmdCode);
                    amrPayModeTaskData.setTime(new Date());
                    amrPayModeTaskData.setResult("0");
                    amrPayModeTaskData.setRealTime(null);
                    amrPayModeTaskData.setRemarks(null);
                    // With scheme "0", cycle "5" and times "3" this stores "0##5##3##" followed by
                    // the device address, the four parts reset splits back out.
                    amrPayModeTaskData.setParams(
                            scheme + "##" + cycle + "##" + times + "##" + amDevice.getDeviceAddress());
                    // A scheme other than "0" or "1" leaves the token empty, which fails the
                    // length check below and finishes the row as failed.
                    String token = "";
                    if ("0".equals(scheme)) {
                        // The token service receives the address without its first character; an
                        // empty address throws here and is handled by the catch below.
                        token = tokenService.getToken(amDevice.getDeviceAddress().substring(1), "11", "14250");
                    } else if ("1".equals(scheme)) {
                        token = tokenService.getToken(amDevice.getDeviceAddress().substring(1), "11", "14267");
                    }
                    if (token == null || token.length() != 20) {
                        throw new InheExceptionBase(-100000, "token error.");
                    }
                    fieldJson.put("field", "01220702W");
                    fieldJson.put("value", token);
                    sendToCmd(amDevice.getDeviceAddress(), fieldJson, cmdCode);
                } catch (Exception e) {
                    // Any failure for one device, a refused token or a failed send, finishes only
                    // that device's row with result "1". Its row is still inserted, and the
                    // remaining devices continue.
                    amrPayModeTaskData.setDataLevel("F");
                    amrPayModeTaskData.setResult("1");
                }
                amrPayModeTaskDataMapper.insertSelective(amrPayModeTaskData);
            }
        });
        // Runs once after every device row is inserted, so devices that failed at once already
        // count in the first rate.
        this.statistics(code);
    }

    @Override
    public void executeStep(JSONObject cmdJson) {
        String cmd = cmdJson.getString("cmd");
        try {
            String cmdKey = "CMD_INFO" + cmd;
            JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
            if (cmdValue == null) {
                return;
            }
            String taskCode = cmdValue.getString("ref_code");
            JSONObject dev = cmdValue.getJSONObject("dev");
            String devId = dev.getString("id");
            AmrPayModeTaskData amrPayModeTaskData = new AmrPayModeTaskData();
            amrPayModeTaskData.setCode(taskCode);
            amrPayModeTaskData.setDeviceId(devId);
            amrPayModeTaskData = amrPayModeTaskDataMapper.selectByPrimaryKey(amrPayModeTaskData);
            if (amrPayModeTaskData == null) {
                return;
            }
            // A row that is already finished is not overwritten; the throw is caught and logged
            // below, so a duplicate or late reply changes nothing.
            if ("F".equals(amrPayModeTaskData.getDataLevel())) {
                throw new InheExceptionBase(-100000, "the task is abolished.");
            }
            amrPayModeTaskData.setDataLevel("F");
            amrPayModeTaskData
                    .setRealTime(DateUtil.stringToDate(cmdValue.getString("stime"), "yyyy-MM-dd HH:mm:ss"));
            // Result "S" marks the row succeeded ("2") with remarks "0"; any other result marks it
            // failed ("1") and keeps the reply's data as remarks.
            if ("S".equals(cmdValue.getString("result"))) {
                amrPayModeTaskData.setResult("2");
                amrPayModeTaskData.setRemarks("0");
            } else {
                amrPayModeTaskData.setResult("1");
                amrPayModeTaskData.setRemarks(cmdJson.getString("data"));
            }
            amrPayModeTaskDataMapper.updateByPrimaryKeySelective(amrPayModeTaskData);
            // Recomputed after every reply so the main record's rate tracks each device as it
            // finishes.
            this.statistics(taskCode);
        } catch (Exception e) {
            logger.error("control executeStep 0105 failed. " + cmdJson.toString(), e);
        }
    }

    /**
     * An empty or null code throws and reaches the catch in execute; otherwise the result is
     * always true.
     */
    private boolean cancel(String code) throws Exception {
        if (code == null || "".equals(code)) {
            throw new InheExceptionBase(-100000, "code can not null.");
        }
        // Every open row for the code is streamed and marked finished with result "3", and its
        // pending command key is removed. A failure on one row is logged and does not stop the
        // others.
        this.template.select("com.syviren.control.dao.AmrPayModeTaskDataMapper.selectByCode", code,
                new ResultHandler<Object>() {
                    public void handleResult(ResultContext<?> resultContext) {
                        try {
                            AmrPayModeTaskData amrPayModeTaskData = (AmrPayModeTaskData) resultContext.getResultObject();
                            // Finished rows keep their success or failure result instead of
                            // becoming cancelled.
                            if ("F".equals(amrPayModeTaskData.getDataLevel())) {
                                return;
                            }
                            String cmdKey = "CMD_INFO" + amrPayModeTaskData.getCmd();
                            redisTemplate.delete(cmdKey);
                            amrPayModeTaskData.setDataLevel("F");
                            amrPayModeTaskData.setResult("3");
                            amrPayModeTaskDataMapper.updateByPrimaryKeySelective(amrPayModeTaskData);
                        } catch (Exception e) {
                            logger.error("", e);
                        }
                    }
                });
        return true;
    }

    /**
     * Unlike the bulk cancel, a missing row or an already finished row throws, and the row is left
     * as it was.
     */
    private boolean cancel(String code, String dev) {

        if (code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000, "code and device can not null.");
        }
        AmrPayModeTaskData amrPayModeTaskData = new AmrPayModeTaskData();
        amrPayModeTaskData.setCode(code);
        amrPayModeTaskData.setDeviceId(dev);
        amrPayModeTaskData = amrPayModeTaskDataMapper.selectByPrimaryKey(amrPayModeTaskData);
        if (amrPayModeTaskData == null) {
            throw new InheExceptionBase(-100000, "can not find task data.");
        }
        if ("F".equals(amrPayModeTaskData.getDataLevel())) {
            throw new InheExceptionBase(-100000, "the task data is finished.");
        }
        String cmdKey = "CMD_INFO" + amrPayModeTaskData.getCmd();
        redisTemplate.delete(cmdKey);
        amrPayModeTaskData.setDataLevel("F");
        amrPayModeTaskData.setResult("3");
        amrPayModeTaskDataMapper.updateByPrimaryKeySelective(amrPayModeTaskData);
        return true;
    }

    /**
     * Works on open and finished rows alike. The old command key is deleted first, so a late reply
     * to the previous command finds no Redis entry in executeStep and is ignored.
     */
    private boolean reset(String code, String dev) {

        if (code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000, "code and device can not null.");
        }
        AmrPayModeTaskData amrPayModeTaskData = new AmrPayModeTaskData();
        amrPayModeTaskData.setCode(code);
        amrPayModeTaskData.setDeviceId(dev);
        amrPayModeTaskData = amrPayModeTaskDataMapper.selectByPrimaryKey(amrPayModeTaskData);
        if (amrPayModeTaskData == null) {
            throw new InheExceptionBase(-100000, "can not find task data.");
        }
        String cmdKey = "CMD_INFO" + amrPayModeTaskData.getCmd();
        redisTemplate.delete(cmdKey);
        // Expects the four parts written by processTask; a params value with fewer parts throws
        // here before anything is sent.
        String[] params = amrPayModeTaskData.getParams().split("##");
        String scheme = params[0];
        String cycle = params[1];
        String times = params[2];
        String addr = params[3];

        // operator, ip and mac are not set here, so sendToCmd passes them on as null.
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code", code);
        fieldJson.put("cycle", cycle);
        fieldJson.put("times", times);
        fieldJson.put("field", "01220702W");
        String token = "";
        if ("0".equals(scheme)) {
            token = tokenService.getToken(addr.substring(1), "11", "14250");
        } else if ("1".equals(scheme)) {
            token = tokenService.getToken(addr.substring(1), "11", "14267");
        }
        // A token failure throws before the row is touched, so the row keeps its earlier state and
        // command code.
        if (token == null || token.length() != 20) {
            throw new InheExceptionBase(-100000, "token error.");
        }
        fieldJson.put("value", token);
        String cmdCode = CodeUtil.getCmdCode();
        // Sent before the row is updated, so a failed send leaves the stored row unchanged.
        sendToCmd(addr, fieldJson, cmdCode);
        amrPayModeTaskData.setDataLevel("C");
        amrPayModeTaskData.setCmd(cmdCode);
        amrPayModeTaskData.setTime(new Date());
        amrPayModeTaskData.setResult("0");
        amrPayModeTaskDataMapper.updateByPrimaryKeySelective(amrPayModeTaskData);
        // The reopened row keeps the task on the poller's list until it finishes again.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() { taskMap.put(code, code); } });
        return true;
    }

    private void statistics(String code) {
        // The mapper returns the counts for the code; null means nothing to update.
        AmrPayModeTask amrPayModeTask = amrPayModeTaskDataMapper.statistics(code);
        if (amrPayModeTask == null) {
            return;
        }
        Double rate = 0.0;
        // With no devices counted the rate stays 0 instead of dividing by zero.
        if (amrPayModeTask.gettCount() > 0) {
            // For example, 2 successes out of 3 gives 66.67.
            rate = amrPayModeTask.getsCount() * 100.0 / amrPayModeTask.gettCount();
        }

        // new BigDecimal(double) keeps the full binary expansion of the double, such as
        // 66.6666666666666714... for two of three; any rounding is left to the mapper or column.
        amrPayModeTask.setsRate(new BigDecimal(rate));

        amrPayModeTaskDataMapper.updateByMain(amrPayModeTask);
    }

    /**
     * Renames the task fields into the command message, with the token under "params". Errors are
     * logged and rethrown so processTask's catch marks the row failed and reset stops before
     * updating.
     */
    private void sendToCmd(String addr, JSONObject fieldJson, String cmdCode) {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("code", cmdCode);
            cmdJson.put("head", source + "/pay_mode");
            cmdJson.put("field", fieldJson.getString("field"));
            cmdJson.put("cmd_type", "PAYMODE");
            cmdJson.put("ref_code", fieldJson.getString("ref_code"));
            cmdJson.put("params", fieldJson.getString("value"));
            cmdJson.put("cycle", fieldJson.getString("cycle"));
            cmdJson.put("times", fieldJson.getString("times"));
            cmdJson.put("operator", fieldJson.getString("operator"));
            cmdJson.put("ip", fieldJson.getString("ip"));
            cmdJson.put("mac", fieldJson.getString("mac"));
            this.cmdService.sendToCmd(addr, cmdJson);
        } catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    private boolean sendToCtr(String code) {
        try {
            JSONObject taskJson = new JSONObject();
            taskJson.put("code", code);
            JSONObject rootJson = new JSONObject();
            rootJson.put("cmd", "$0105");
            rootJson.put("content", taskJson);
            rootJson.put("timestamp", System.currentTimeMillis());
            // The sign is the MD5 hex of the JSON holding cmd, content and timestamp, computed
            // before the sign key itself is added.
            rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

            // Topic "ws_node" and tag "inhe-ami-ctr", keyed by a fresh MQ code; the body uses the
            // platform default charset.
            Message msg_obj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(),
                    rootJson.toString().getBytes());
            SendResult result = this.producerNode.send(msg_obj);
            // Only a successful send is reported as sent; otherwise the caller tries again.
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.info("control -> ctr 0105 success." + rootJson.toString());
                return true;
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        return false;
    }

    /**
     * Starts once the application context is ready; the first poll runs at once, then every 5
     * seconds.
     */
    public void run(ApplicationArguments args) throws Exception {
        // Every 5 seconds, report tasks with no pending data to ctr and stop tracking them
        scheduleExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // The key set is a live view of the concurrent map, so codes added or removed
                // during the loop do not break iteration.
                Set<String> taskCodes = taskMap.keySet();
                for (String code : taskCodes) {
                    try {
                        int count = amrPayModeTaskDataMapper.selectCountByCode(code);
                        // A code is dropped only when its count is zero and the send succeeds;
                        // otherwise it stays and is checked again on the next run.
                        if (count == 0 && sendToCtr(code)) {
                            taskMap.remove(code);
                        }
                    } catch (Exception e) {
                        // Caught per code so one failing code does not skip the rest; an exception
                        // escaping the task would also stop every later scheduled run.
                        logger.error("", e);
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // Lets a running poll finish but starts no more; codes still in taskMap are not reported.
        scheduleExecutor.shutdown();
    }
}
