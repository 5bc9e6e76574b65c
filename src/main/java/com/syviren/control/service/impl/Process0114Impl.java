/*
 * Sends a password-setting SET command to each device of a task and keeps one row per device until
 * the device answers, the row is cancelled or it is reset. execute dispatches incoming task
 * messages to create, cancel or reset. Creation writes rows with data level C and sends commands
 * through CmdService; executeStep later reads the command's Redis entry, stored under CMD_INFO
 * plus the command code, closes the matching row with level F and recomputes the task's success
 * rate. Task codes enter taskMap only after their transaction commits. A single-thread poller
 * started at boot checks each stored code every five seconds and, once selectCountByCode returns
 * zero, sends a signed $0114 message over RocketMQ and drops the code.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrClientIdModelMapper;
import com.syviren.control.dao.AmrClientIdTaskDevicesMapper;
import com.syviren.control.dao.AmrClientIdTaskMapper;
import com.syviren.control.dto.AmrClientIdModel;
import com.syviren.control.dto.AmrClientIdTask;
import com.syviren.control.dto.AmrClientIdTaskDevices;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0114;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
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
 * 终端密码设置
 */
@Service
@Transactional
public class Process0114Impl implements IProcess0114, ApplicationRunner, DisposableBean {
    private final Logger logger = LoggerFactory.getLogger(Process0114Impl.class);
    /**
     * One thread, so poller ticks never overlap and each tick walks taskMap alone.
     */
    private final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Used as a concurrent set of task codes (key and value are the same code), written by
     * transaction threads after commit and read and pruned by the poller thread.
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
    AmrClientIdTaskDevicesMapper amrClientIdTaskDevicesMapper;
    @Autowired
    AmDeviceMapper amDeviceMapper;
    @Autowired
    AmrClientIdModelMapper amrClientIdModelMapper;
    @Autowired
    AmrClientIdTaskMapper amrClientIdTaskMapper;
    @Autowired
    CmdService cmdService;

    /**
     * Prefix of the command head, sent as the application name plus "/kmc".
     */
    @Value("${spring.application.name}")
    private String source;

    @Override
    public void execute(JSONObject jobj) {
        try {
            logger.info("KMC Receive Task Json:" + jobj.toJSONString());
            JSONObject content = jobj.getJSONObject("content");
            String type = jobj.getString("type");

            if ("0".equals(type)) {
                processTask(content);
            } else if ("1".equals(type)) {
                cancel(content.getString("code"), content.getInteger("cycle_times"));
            } else if ("2".equals(type)) {
                cancel(content.getString("code"), content.getString("dev"), content.getInteger("cycle_times"));
            } else if ("3".equals(type)) {
                reset(content.getString("code"), content.getString("dev"), content.getInteger("cycle_times"));
            }
        } catch (Exception e) {
            logger.error("control execute 0114 failed. " + jobj.toString(), e);
        }
    }

    /**
     * Joins the client id and key type of every model row for the device model, with "/" inside a
     * pair and "|" between pairs, so two rows give "c1/k1|c2/k2" and no rows give an empty string.
     */
    private String getCmdParams(String deviceModel) {
        String clientIds = "";
        List<AmrClientIdModel> modelList = amrClientIdModelMapper.selectByCode(deviceModel);
        for (AmrClientIdModel clientIdModel : modelList) {
            if (clientIds.equals("")) {
                clientIds = clientIdModel.getClientId() + "/" + clientIdModel.getKeyType();
            } else {
                clientIds = clientIds + "|" + clientIdModel.getClientId() + "/" + clientIdModel.getKeyType();
            }
        }
        return clientIds;
    }

    /**
     * Rebuilds all device rows for the task from scratch and sends one command per device, then
     * refreshes the task statistics once every device has been handled.
     */
    private void processTask(JSONObject task) {
        String code = task.getString("code");
        // The code is only added after commit, so the poller never counts rows that are still
        // uncommitted and cannot report the task early.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() { taskMap.put(code, code); } });
        String cycle = task.getString("try_cycle");
        String times = task.getString("try_times");
        String field = "MKEY4020W";
        String param = task.getString("device_pwd_params");
        // Joined with the code as "code;cycleTimes" in ref_code; executeStep splits on ";" and
        // uses only the first part to find the row.
        Integer cycleTimes = task.getInteger("cycle_times");

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code", code + ";" + cycleTimes);
        fieldJson.put("cycle", cycle);
        fieldJson.put("times", times);
        fieldJson.put("operator", task.getString("operator"));
        fieldJson.put("ip", task.getString("ip"));
        fieldJson.put("mac", task.getString("mac"));

        // Clears rows from an earlier run of the same code so the insert below starts each device
        // fresh.
        amrClientIdTaskDevicesMapper.deleteByTask(code);

        String devType = task.getString("dev_type");
        // Rows are streamed one at a time into the handler, so each device is inserted and sent
        // before the next is read.
        amDeviceImpl.select(code, "9", devType, new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                AmDevice amDevice = (AmDevice) resultContext.getResultObject();
                String cmdCode = CodeUtil.getCmdCode();
                // A null device password becomes an empty segment, so value keeps its four
                // "|"-separated parts: address, password, the task's password parameters and the
                // measure code.
                String pwd = amDevice.getDevicePwd() == null ? "" : amDevice.getDevicePwd();
                String value = amDevice.getDeviceAddress() + "|" + pwd + "|" + param + "|" + amDevice.getMeserueCode();

                AmrClientIdTaskDevices amrClientIdTaskDevices = new AmrClientIdTaskDevices();
                amrClientIdTaskDevices.setDataLevel("C");
                amrClientIdTaskDevices.setCode(code);
                amrClientIdTaskDevices.setDeviceId(amDevice.getId());
                amrClientIdTaskDevices.setDeviceNum(amDevice.getDeviceNum());
                amrClientIdTaskDevices.setCmd(cmdCode);
                amrClientIdTaskDevices.setTime(new Date());
                amrClientIdTaskDevices.setResult("0");
                amrClientIdTaskDevices.setRealTime(null);
                amrClientIdTaskDevices.setRemarks(null);
                // Stored as field##value##cycle##times##address; reset splits on "##" and reads
                // these five parts by position, so the order must stay the same.
                amrClientIdTaskDevices.setParams(field + "##" + value + "##" + cycle + "##" + times + "##" + amDevice.getDeviceAddress());
                amrClientIdTaskDevices.setCoperator("control");
                amrClientIdTaskDevices.setCdate(new Date());
                amrClientIdTaskDevicesMapper.insertSelective(amrClientIdTaskDevices);

                // fieldJson is shared by every device of the task, so field and value are
                // overwritten here just before each send.
                fieldJson.put("field", field);
                fieldJson.put("value", value);
                try {
                    // sendToCmd logs and rethrows, so a failure lands in the catch below and the
                    // loop goes on with the next device.
                    sendToCmd(amDevice.getDeviceAddress(), fieldJson, cmdCode);
                } catch (Exception e) {
                    // The command did not go out, so the row is finished as failed.
                    amrClientIdTaskDevices.setDataLevel("F");
                    amrClientIdTaskDevices.setResult("1");
                    amrClientIdTaskDevicesMapper.updateByPrimaryKeySelective(amrClientIdTaskDevices);
                    return;
                }
                logger.info("send command:" + cmdCode + "/" + amDevice.getDeviceAddress() + "/" + field);
            }
        });

        statistics(code);
    }

    @Override
    public void executeStep(JSONObject cmdJson) {
        // cmd is the command code given to the device row when it was sent, which links the reply
        // to its Redis entry and its row.
        String cmd = cmdJson.getString("cmd");
        logger.info("receive command:" + cmdJson.toJSONString());

        try {
            String cmdKey = "CMD_INFO" + cmd;
            JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
            // No entry means the command was cancelled or reset (both delete the key), so late
            // replies to it are dropped here.
            if (cmdValue == null) {
                return;
            }

            String[] taskCode = cmdValue.getString("ref_code").split(";");
            JSONObject dev = cmdValue.getJSONObject("dev");
            // The row key is the task code plus this device id, matching what processTask
            // inserted.
            String devId = dev.getString("id");

            AmrClientIdTaskDevices amrClientIdTaskDevices = new AmrClientIdTaskDevices();
            amrClientIdTaskDevices.setCode(taskCode[0]);
            amrClientIdTaskDevices.setDeviceId(devId);
            amrClientIdTaskDevices = amrClientIdTaskDevicesMapper.selectByPrimaryKey(amrClientIdTaskDevices);
            if (amrClientIdTaskDevices == null) {
                return;
            }
            if ("F".equals(amrClientIdTaskDevices.getDataLevel())) {
                // Thrown into the catch below, so a reply for an already finished row is only
                // logged and nothing is changed.
                throw new InheExceptionBase(-100000, "the task is abolished.");
            }

            //修改状态
            amrClientIdTaskDevices.setDataLevel("F");
            amrClientIdTaskDevices.setRealTime(DateUtil.stringToDate(cmdValue.getString("stime"), "yyyy-MM-dd HH:mm:ss"));
            // Result "S" closes the row as "2" with empty remarks; any other result closes it as
            // "1" and keeps the reply's data as remarks.
            if ("S".equals(cmdValue.getString("result"))) {
                amrClientIdTaskDevices.setResult("2");
                amrClientIdTaskDevices.setRemarks("");
            } else {
                amrClientIdTaskDevices.setResult("1");
                amrClientIdTaskDevices.setRemarks(cmdJson.getString("data"));
            }
            amrClientIdTaskDevicesMapper.updateByPrimaryKeySelective(amrClientIdTaskDevices);
            // Runs for success and failure alike, after the row is closed.
            amDeviceMapper.updatePwdFlag(devId);

            // Recounts the task after every reply so its success rate tracks the closed rows.
            statistics(taskCode[0]);
        } catch (Exception e) {
            logger.error("control executeStep 0114 failed. " + cmdJson.toString(), e);
        }
    }

    /**
     * Cancels every open row of a task: each row still at level C loses its Redis entry and is
     * closed as F with result "3". cycleTimes is accepted but not read.
     */
    private boolean cancel(String code, Integer cycleTimes) throws Exception {
        if (code == null || "".equals(code)) {
            throw new InheExceptionBase(-100000, "code can not null.");
        }

        AmrClientIdTaskDevices param = new AmrClientIdTaskDevices();
        param.setCode(code);
        // Streams rows through the mapper statement by id, so a large task is not loaded as one
        // list.
        template.select("com.syviren.control.dao.AmrClientIdTaskDevicesMapper.selectByCode", param, new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                try {
                    AmrClientIdTaskDevices amrClientIdTaskDevices = (AmrClientIdTaskDevices) resultContext.getResultObject();
                    // A finished row keeps its result.
                    if ("F".equals(amrClientIdTaskDevices.getDataLevel())) {
                        return;
                    }

                    String cmdKey = "CMD_INFO" + amrClientIdTaskDevices.getCmd();
                    // Removing the entry makes executeStep ignore any later reply to this command.
                    redisTemplate.delete(cmdKey);

                    amrClientIdTaskDevices.setDataLevel("F");
                    amrClientIdTaskDevices.setResult("3");
                    amrClientIdTaskDevicesMapper.updateByPrimaryKeySelective(amrClientIdTaskDevices);
                } catch (Exception e) {
                    // Caught per row, so one failing row does not stop the cancel of the rest.
                    logger.error("", e);
                }
            }
        });

        return true;
    }

    /**
     * Cancels one device row; unlike the whole-task cancel, a missing or already finished row is
     * an error here rather than being skipped.
     */
    private boolean cancel(String code, String dev, Integer cycleTimes) {
        if (code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000, "code and device can not null.");
        }

        AmrClientIdTaskDevices amrClientIdTaskDevices = new AmrClientIdTaskDevices();
        amrClientIdTaskDevices.setCode(code);
        amrClientIdTaskDevices.setDeviceId(dev);
        amrClientIdTaskDevices = amrClientIdTaskDevicesMapper.selectByPrimaryKey(amrClientIdTaskDevices);
        if (amrClientIdTaskDevices == null) {
            throw new InheExceptionBase(-100000, "can not find task data.");
        }
        if ("F".equals(amrClientIdTaskDevices.getDataLevel())) {
            throw new InheExceptionBase(-100000, "the task data is finished.");
        }

        String cmdKey = "CMD_INFO" + amrClientIdTaskDevices.getCmd();
        redisTemplate.delete(cmdKey);
        amrClientIdTaskDevices.setDataLevel("F");
        amrClientIdTaskDevices.setResult("3");
        amrClientIdTaskDevicesMapper.updateByPrimaryKeySelective(amrClientIdTaskDevices);

        return true;
    }

    /**
     * Resends the stored command to one device under a new command code, whatever level the row
     * has, and reopens the row as level C with result "4".
     */
    private boolean reset(String code, String dev, Integer cycleTimes) {
        if (code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000, "code and device can not null.");
        }

        AmrClientIdTaskDevices amrClientIdTaskDevices = new AmrClientIdTaskDevices();
        amrClientIdTaskDevices.setCode(code);
        amrClientIdTaskDevices.setDeviceId(dev);
        amrClientIdTaskDevices = amrClientIdTaskDevicesMapper.selectByPrimaryKey(amrClientIdTaskDevices);

        AmrClientIdTask amrClientIdTask = amrClientIdTaskMapper.selectByPrimaryKey(code);
        if (amrClientIdTaskDevices == null || amrClientIdTask == null) {
            throw new InheExceptionBase(-100000, "can not find task data.");
        }

        String cmdKey = "CMD_INFO" + amrClientIdTaskDevices.getCmd();
        // Dropping the old command's entry means a reply to it no longer reaches executeStep.
        redisTemplate.delete(cmdKey);

        // Splits the params written by processTask, e.g. "F##V##C##T##A" gives field F, value V,
        // cycle C, times T and address A.
        String[] params = amrClientIdTaskDevices.getParams().split("##");
        String field = params[0];
        String value = params[1];
        String cycle = params[2];
        String times = params[3];
        String addr = params[4];

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code", code + ";" + cycleTimes);
        fieldJson.put("cycle", cycle);
        fieldJson.put("times", times);
        fieldJson.put("field", field);
        fieldJson.put("value", value);
        // Operator, ip and mac come from the stored task row, since the reset message carries only
        // code, device and cycle_times.
        fieldJson.put("operator", amrClientIdTask.getCoperator());
        fieldJson.put("ip", amrClientIdTask.getIp());
        fieldJson.put("mac", amrClientIdTask.getMac());
        String cmdCode = CodeUtil.getCmdCode();
        // Sent before the row update, so if sending throws the row keeps its old command and
        // level.
        sendToCmd(addr, fieldJson, cmdCode);

        amrClientIdTaskDevices.setDataLevel("C");
        // The new code is stored so that executeStep finds this row when the new reply arrives.
        amrClientIdTaskDevices.setCmd(cmdCode);
        amrClientIdTaskDevices.setTime(new Date());
        amrClientIdTaskDevices.setResult("4");
        amrClientIdTaskDevicesMapper.updateByPrimaryKeySelective(amrClientIdTaskDevices);
        // The reopened row keeps the task on the poller's list until it finishes again.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() { taskMap.put(code, code); } });

        return true;
    }

    /**
     * Asks the mapper for the task totals and writes back the success rate as a percentage of all
     * rows.
     */
    private void statistics(String code) {
        AmrClientIdTaskDevices amrClientIdTaskDevices = new AmrClientIdTaskDevices();
        amrClientIdTaskDevices.setCode(code);
        AmrClientIdTask amrClientIdTask = amrClientIdTaskDevicesMapper.statistics(amrClientIdTaskDevices);
        if (amrClientIdTask == null) {
            return;
        }

        Double rate = 0.0;
        if (amrClientIdTask.gettCount() > 0) {
            // For example 3 successes out of 4 rows gives 3 * 100.0 / 4 = 75.0; zero rows leaves
            // the rate at 0.0 and avoids dividing by zero.
            rate = amrClientIdTask.getsCount() * 100.0 / amrClientIdTask.gettCount();
        }
        // new BigDecimal(double) keeps the exact binary value of the double, so a rate such as 2
        // of 3 is stored with many digits.
        amrClientIdTask.setsRate(new BigDecimal(rate));
        amrClientIdTaskDevicesMapper.updateByMain(amrClientIdTask);
    }

    /**
     * Copies the command fields into the command message; the device value travels as "params" and
     * the type is always SET.
     */
    private void sendToCmd(String addr, JSONObject fieldJson, String cmdCode) {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("code", cmdCode);
            cmdJson.put("head", source + "/kmc");
            cmdJson.put("field", fieldJson.getString("field"));
            cmdJson.put("cmd_type", "SET");
            cmdJson.put("ref_code", fieldJson.getString("ref_code"));
            cmdJson.put("params", fieldJson.getString("value"));
            cmdJson.put("cycle", fieldJson.getString("cycle"));
            cmdJson.put("times", fieldJson.getString("times"));
            cmdJson.put("operator", fieldJson.getString("operator"));
            cmdJson.put("ip", fieldJson.getString("ip"));
            cmdJson.put("mac", fieldJson.getString("mac"));

            cmdService.sendToCmd(addr, cmdJson);
        } catch (Exception e) {
            logger.error("", e);
            // Rethrown after logging so processTask can close the row as failed and reset can stop
            // before updating its row.
            throw e;
        }
    }

    /**
     * Reports one task code to the ctr node and returns true only when RocketMQ answers SEND_OK;
     * any error or other status gives false.
     */
    private boolean sendToCtr(String code) {
        try {
            JSONObject taskJson = new JSONObject();
            taskJson.put("code", code);
            //构建json
            JSONObject rootJson = new JSONObject();
            rootJson.put("cmd", "$0114");
            rootJson.put("content", taskJson);
            rootJson.put("timestamp", System.currentTimeMillis());
            // The sign is the MD5 hex of the JSON before the sign key is added, so it has to be
            // computed after the other keys and before it is put in.
            rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

            //发送消息
            Message msg_obj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            if(result.getSendStatus().equals(SendStatus.SEND_OK)){
                logger.info("control -> ctr 0114 success." + rootJson.toString());
                return true;
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        return false;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // every 5 seconds, report tasks that have no pending devices left and forget them once
        // the report went out
        scheduleExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The ConcurrentHashMap key view is weakly consistent, so removing codes inside
                // this loop and adding them from other threads do not throw.
                Set<String> taskCodes = taskMap.keySet();
                for (String code : taskCodes) {
                    try {
                        int count = amrClientIdTaskDevicesMapper.selectCountByCode(code);
                        // When the send fails the code stays in the map and is tried again on the
                        // next tick.
                        if (count == 0 && sendToCtr(code)) {
                            taskMap.remove(code);
                        }
                    } catch (Exception e) {
                        // Caught per code, so one failing query or send does not skip the other
                        // codes or end the scheduled task.
                        logger.error("", e);
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // shutdown stops new ticks; a tick already running is allowed to finish.
        scheduleExecutor.shutdown();
    }
}
