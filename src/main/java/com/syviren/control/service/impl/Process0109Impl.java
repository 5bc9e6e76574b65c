/*
 * Runs centralized data-point set tasks. execute reads the message type: 0 creates one row per
 * device and sends each a SET command, 1 cancels a whole task cycle, 2 cancels one device, and 3
 * resends to one device. Each row is keyed by task code, device id and cycle count, and its
 * DataLevel is "C" while open and "F" once finished. Each sent command is tracked in Redis under
 * "CMD_INFO" plus its command code, and executeStep reads that entry when feedback arrives to
 * close the row. Task creation and feedback then recompute the task's success rate through
 * statistics.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrSetTaskDevicesMapper;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0109;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrSetTask;
import com.syviren.model.AmrSetTaskDevices;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据点集中设定
 */
@Service
@Transactional
public class Process0109Impl implements IProcess0109{

    private static final Logger logger = LoggerFactory.getLogger(Process0109Impl.class);
    @Autowired
    private InheRedisTemplate redisTemplate;
    @Autowired
    ProducerNode producerNode;
    @Autowired
    AmDeviceImpl amDeviceImpl;
    /**
     * Used by the whole-task cancel to stream rows through the mapper statement selectByCode.
     */
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    AmrSetTaskDevicesMapper amrSetTaskDevicesMapper;
    @Autowired
    AmDeviceMapper amDeviceMapper;
    @Autowired
    CmdService cmdService;
    /**
     * The application name; sendToCmd builds the command head from it as "name/set".
     */
    @Value("${spring.application.name}")
    private String source;
    @Override
    /**
     * 集中设定
     */
    public void execute(JSONObject jobj) {
        // A type outside 0–3 does nothing. Every exception is logged with the full message and not
        // rethrown, so the caller never sees a failure. That includes a missing content object and
        // the InheExceptionBase that cancel and reset throw for bad input.
        try {
            JSONObject content = jobj.getJSONObject("content");
            String type = jobj.getString("type");
            if ("0".equals(type)) {
                // 人工任务
                processTask(content);
            } else if ("1".equals(type)) {
                // 取消任务
                cancel(content.getString("code"), content.getInteger("cycle_times"));
            } else if ("2".equals(type)) {
                // 取消子任务
                cancel(content.getString("code"), content.getString("dev"), content.getInteger("cycle_times"));
            } else if ("3".equals(type)) {
                // 重发子任务
                reset(content.getString("code"), content.getString("dev"), content.getInteger("cycle_times"));
            }

        } catch (Exception e) {
            logger.error("control execute 0109 failed. " + jobj.toString(), e);
        }
    }

    /**
     * 任务处理
     */
    private void processTask(JSONObject task) {
        String code = task.getString("code");
        String cycle = task.getString("try_cycle");
        String times = task.getString("try_times");
        // The data point name gets a "W" suffix. A missing field becomes "nullW".
        String field = task.getString("field") + "W";
        String value = task.getString("value");
        Integer cycleTimes = task.getInteger("cycle_times");
        // params
        JSONObject fieldJson = new JSONObject();
        // Task code and cycle count are joined with ';', for example T1 and 3 give "T1;3".
        // executeStep splits this back to rebuild the row key.
        fieldJson.put("ref_code", code + ";" + cycleTimes);
        fieldJson.put("cycle", cycle);// 轮询周期
        fieldJson.put("times", times);
        fieldJson.put("operator", task.getString("operator"));// 操作人员
        fieldJson.put("ip", task.getString("ip"));// ip
        fieldJson.put("mac", task.getString("mac"));// mac
        // 选择类型
        String devType = task.getString("dev_type");
        // 表档案
        amDeviceImpl.select(code, "7", devType, new ResultHandler<Object>() {

            // Runs once for each device the select streams back, and each device gets its own
            // command code and row.
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                AmDevice amDevice = (AmDevice) resultContext.getResultObject();
                String cmdCode = CodeUtil.getCmdCode();
                AmrSetTaskDevices amrSetTaskDevices = new AmrSetTaskDevices();
                amrSetTaskDevices.setDataLevel("C");
                amrSetTaskDevices.setCode(code);
                amrSetTaskDevices.setDeviceId(amDevice.getId());
                amrSetTaskDevices.setCmd(cmdCode);
                amrSetTaskDevices.setTime(new Date());
                amrSetTaskDevices.setResult("0");// 未返回
                amrSetTaskDevices.setCycleTimes(cycleTimes);
                amrSetTaskDevices.setRealTime(null);
                amrSetTaskDevices.setRemarks(null);
                // Five values are joined with "##" in a fixed order that reset reads back by
                // position. For example field TW, value 5, cycle 10, times 3 and address A1 give
                // "TW##5##10##3##A1".
                amrSetTaskDevices.setParams(field + "##" + value + "##" + cycle + "##" + times + "##" + amDevice.getDeviceAddress());// 数据点
                amrSetTaskDevices.setCoperator("control");
                amrSetTaskDevices.setCdate(new Date());
                // Deleting by primary key first lets the same task code, device and cycle count be
                // processed again, replacing the earlier row.
                amrSetTaskDevicesMapper.deleteByPrimaryKey(amrSetTaskDevices);
                amrSetTaskDevicesMapper.insertSelective(amrSetTaskDevices);

                // 直接发送
                fieldJson.put("field", field);// 数据点
                fieldJson.put("value", value);// 设定值
                // The row is written before sending so that on a send error it can be updated to
                // failed.
                try {
                    sendToCmd(amDevice.getDeviceAddress(), fieldJson, cmdCode);
                } catch (Exception e) {
                    // The command did not go out, so the row is finished as failed.
                    amrSetTaskDevices.setDataLevel("F");
                    amrSetTaskDevices.setResult("1");
                    amrSetTaskDevicesMapper.updateByPrimaryKeySelective(amrSetTaskDevices);
                }
            }
        });
        // 统计
        statistics(code, cycleTimes);
    }

    @Override
    /**
     * 执行结果反馈
     */
    public void executeStep(JSONObject cmdJson) {
        String cmd = cmdJson.getString("cmd");
        try {
            String cmdKey = "CMD_INFO" + cmd;
            // The command's Redis entry holds the ref_code, the device object and the result
            // fields.
            JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
            // No entry means the command was never tracked here or was removed by a cancel or
            // reset, so the feedback is dropped.
            if (cmdValue == null) {
                return;
            }
            // For example "T1;3" gives task code T1 and cycle count 3, which with the device id
            // form the row key.
            String[] taskCode = cmdValue.getString("ref_code").split(";");
            JSONObject dev = cmdValue.getJSONObject("dev");
            String devId = dev.getString("id");
            AmrSetTaskDevices amrSetTaskDevices = new AmrSetTaskDevices();
            amrSetTaskDevices.setCode(taskCode[0]);
            amrSetTaskDevices.setDeviceId(devId);
            amrSetTaskDevices.setCycleTimes(Integer.parseInt(taskCode[1]));
            amrSetTaskDevices = amrSetTaskDevicesMapper.selectByPrimaryKey(amrSetTaskDevices);
            // A missing row is ignored quietly.
            if (amrSetTaskDevices == null) {
                return;
            }
            // An already finished row is never overwritten. This covers a cancelled row, a row
            // failed on send, or one answered before. The exception lands in the catch below and
            // is only logged.
            if ("F".equals(amrSetTaskDevices.getDataLevel())) {
                throw new InheExceptionBase(-100000, "the task is abolished.");
            }
            amrSetTaskDevices.setDataLevel("F");
            // The real return time is parsed from the entry's stime with this exact pattern.
            amrSetTaskDevices.setRealTime(DateUtil.stringToDate(cmdValue.getString("stime"), "yyyy-MM-dd HH:mm:ss"));// 真实返回时间
            // Only the result "S" counts as success, with remarks "0". Any other result is stored
            // as failure, with the feedback message's own data field as remarks.
            if ("S".equals(cmdValue.getString("result"))) {
                amrSetTaskDevices.setResult("2");// 成功
                amrSetTaskDevices.setRemarks("0");
            } else {
                amrSetTaskDevices.setResult("1");// 失败
                amrSetTaskDevices.setRemarks(cmdJson.getString("data"));
            }

            amrSetTaskDevicesMapper.updateByPrimaryKeySelective(amrSetTaskDevices);
            // 统计
            statistics(taskCode[0], Integer.parseInt(taskCode[1]));
        } catch (Exception e) {
            logger.error("control executeStep 0109 failed. " + cmdJson.toString(), e);
        }
    }

    /**
     * 取消下发
     */
    private boolean cancel(final String code, final Integer cycleTimes) throws Exception {
        // Both null and empty codes are rejected before any query.
        if (code == null || "".equals(code)) {
            throw new InheExceptionBase(-100000, "code can not null.");
        }
        AmrSetTaskDevices param = new AmrSetTaskDevices();
        param.setCode(code);
        param.setCycleTimes(cycleTimes);
        // Each row of this task code and cycle count is handled one at a time as the query streams
        // it.
        template.select("com.syviren.control.dao.AmrSetTaskDevicesMapper.selectByCode", param, new ResultHandler<Object>() {

            @Override
            public void handleResult(ResultContext<?> resultContext) {
                try {
                    AmrSetTaskDevices amrSetTaskDevices = (AmrSetTaskDevices) resultContext.getResultObject();
                    // A finished row keeps its result.
                    if ("F".equals(amrSetTaskDevices.getDataLevel())) {
                        return;
                    }
                    // Removing the Redis entry makes executeStep ignore any later feedback for
                    // this command.
                    String cmdKey = "CMD_INFO" + amrSetTaskDevices.getCmd();
                    redisTemplate.delete(cmdKey);
                    amrSetTaskDevices.setDataLevel("F");
                    amrSetTaskDevices.setResult("3");// 已取消
                    // The row is updated under the same cycle count it was queried by.
                    amrSetTaskDevices.setCycleTimes(cycleTimes);
                    amrSetTaskDevicesMapper.updateByPrimaryKeySelective(amrSetTaskDevices);

                } catch (Exception e) {
                    // An error on one row is logged so the remaining rows are still processed.
                    logger.error("", e);
                }
            }
        });
        // Statistics are not recomputed after a cancel.
        return true;
    }

    /**
     * 取消单个设备的下发
     */
    private boolean cancel(String code, String dev, Integer cycleTimes) {
        // Unlike the whole-task cancel, which skips finished rows, this one reports a missing or
        // finished row as an error.
        if (code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000, "code and device can not null.");
        }
        AmrSetTaskDevices amrSetTaskDevices = new AmrSetTaskDevices();
        amrSetTaskDevices.setCode(code);
        amrSetTaskDevices.setDeviceId(dev);
        amrSetTaskDevices.setCycleTimes(cycleTimes);
        amrSetTaskDevices = amrSetTaskDevicesMapper.selectByPrimaryKey(amrSetTaskDevices);
        if (amrSetTaskDevices == null) {
            throw new InheExceptionBase(-100000, "can not find task data.");
        }
        if ("F".equals(amrSetTaskDevices.getDataLevel())) {
            throw new InheExceptionBase(-100000, "the task data is finished.");
        }
        // Dropping the Redis entry stops a late answer from closing the row after it is cancelled.
        String cmdKey = "CMD_INFO" + amrSetTaskDevices.getCmd();
        redisTemplate.delete(cmdKey);
        amrSetTaskDevices.setDataLevel("F");
        amrSetTaskDevices.setResult("3");// 已取消
        amrSetTaskDevicesMapper.updateByPrimaryKeySelective(amrSetTaskDevices);
        return true;
    }

    /**
     * 重发
     */
    private boolean reset(String code, String dev, Integer cycleTimes) {
        if (code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000, "code and device can not null.");
        }
        AmrSetTaskDevices amrSetTaskDevices = new AmrSetTaskDevices();
        amrSetTaskDevices.setCode(code);
        amrSetTaskDevices.setDeviceId(dev);
        amrSetTaskDevices.setCycleTimes(cycleTimes);
        // No DataLevel check is made, so a finished row can be resent too.
        amrSetTaskDevices = amrSetTaskDevicesMapper.selectByPrimaryKey(amrSetTaskDevices);
        if (amrSetTaskDevices == null) {
            throw new InheExceptionBase(-100000, "can not find task data.");
        }

        // The old command's entry is dropped so a late answer to it is ignored.
        String cmdKey = "CMD_INFO" + amrSetTaskDevices.getCmd();
        redisTemplate.delete(cmdKey);
        // Positions follow the order processTask wrote them in, so rows must hold all five parts.
        String[] params = amrSetTaskDevices.getParams().split("##");
        String field = params[0];
        String value = params[1];
        String cycle = params[2];
        String times = params[3];
        String addr = params[4];
        // params
        JSONObject fieldJson = new JSONObject();
        // Operator, ip and mac are not stored in the row, so the resent command has none.
        fieldJson.put("ref_code", code + ";" + cycleTimes);
        fieldJson.put("cycle", cycle);// 轮询周期
        fieldJson.put("times", times);
        fieldJson.put("field", field);// 数据点
        fieldJson.put("value", value);// 设定值
        String cmdCode = CodeUtil.getCmdCode();
        // 直接发送
        sendToCmd(addr, fieldJson, cmdCode);

        // The row reopens with the new command code and result 4. executeStep later sets 1 or 2
        // when feedback for that code arrives.
        amrSetTaskDevices.setDataLevel("C");
        amrSetTaskDevices.setCmd(cmdCode);
        amrSetTaskDevices.setTime(new Date());
        amrSetTaskDevices.setResult("4");// 重新下发中
        amrSetTaskDevicesMapper.updateByPrimaryKeySelective(amrSetTaskDevices);
        return true;
    }

    /**
     * 统计
     */
    private void statistics(String code, Integer cycleTimes) {
        AmrSetTaskDevices amrSetTaskDevices = new AmrSetTaskDevices();
        amrSetTaskDevices.setCode(code);
        amrSetTaskDevices.setCycleTimes(cycleTimes);
        // The query returns the task's aggregate counts for this cycle, or null if there are none.
        AmrSetTask amrSetTask = amrSetTaskDevicesMapper.statistics(amrSetTaskDevices);
        if (amrSetTask == null) {
            return;
        }
        Double rate = 0d;
        // sCount is taken as successes and tCount as the total.
        if (amrSetTask.gettCount() > 0) {
            // For example, 2 successes out of 3 gives 66.67. A zero total keeps the rate at 0.
            rate = amrSetTask.getsCount() * 100.0 / amrSetTask.gettCount();
        }
        // new BigDecimal(double) keeps the double's full binary value, so 66.666… is stored with
        // many digits and is not rounded here.
        amrSetTask.setsRate(new BigDecimal(rate));
        amrSetTaskDevicesMapper.updateByMain(amrSetTask);
    }

    /**
     * 数据点下发
     */
    private void sendToCmd(String addr, JSONObject fieldJson, String cmdCode) {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("code", cmdCode);
            // For example an application named control gives the head "control/set".
            cmdJson.put("head", source + "/set");

            cmdJson.put("field", fieldJson.getString("field"));
            cmdJson.put("cmd_type", "SET");
            cmdJson.put("ref_code", fieldJson.getString("ref_code"));
            // The set value travels under the key "params".
            cmdJson.put("params", fieldJson.getString("value"));
            cmdJson.put("cycle", fieldJson.getString("cycle"));
            cmdJson.put("times", fieldJson.getString("times"));
            cmdJson.put("operator", fieldJson.getString("operator"));// 操作人员
            cmdJson.put("ip", fieldJson.getString("ip"));// ip
            cmdJson.put("mac", fieldJson.getString("mac"));// mac
            cmdService.sendToCmd(addr, cmdJson);
        } catch (Exception e) {
            logger.error("", e);
            // Rethrowing lets processTask mark the row failed and stops reset before it reopens
            // the row.
            throw e;
        }
    }
}
