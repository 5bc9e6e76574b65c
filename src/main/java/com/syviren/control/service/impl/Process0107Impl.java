/*
 * Runs profile tasks that write a list of field values to the devices of a task and tracks each
 * device's progress. execute takes a task message and either stores one row per device and queues
 * one command per profile item, or cancels or resets rows; executeStep takes each command reply,
 * marks that item's slot in the row and closes the row once no slot is pending. Each row keeps
 * '|'-separated command, result and remark strings whose slot i belongs to profile item i. After a
 * task starts or a reply is stored the task totals are recomputed, and a poller started at boot
 * sends a $0107 message over RocketMQ for a task code once selectCountByCode returns 0 for it.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrProfileItemMapper;
import com.syviren.control.dao.AmrProfileTaskDevicesMapper;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0107;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrProfileItem;
import com.syviren.model.AmrProfileTask;
import com.syviren.model.AmrProfileTaskDevices;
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
import org.apache.commons.lang.StringUtils;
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

@Service
@Transactional
public class Process0107Impl implements IProcess0107, ApplicationRunner, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(Process0107Impl.class);
    /**
     * One thread runs the poller started in run, and destroy shuts it down.
     */
    private final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Used as a set of task codes waiting for their report, with each value equal to its key. It
     * is filled only from afterCommit callbacks and emptied by the poller, and it lives only in
     * this instance's memory.
     */
    private ConcurrentHashMap<String,String> taskMap = new ConcurrentHashMap<>();

    @Autowired
    private InheRedisTemplate redisTemplate;
    @Autowired
    ProducerNode producerNode;
    @Autowired
    AmDeviceImpl amDeviceImpl;
    @Autowired
    SqlSessionTemplate template;
    @Autowired
    AmrProfileTaskDevicesMapper amrProfileTaskDevicesMapper;
    @Autowired
    AmrProfileItemMapper amrProfileItemMapper;
    @Autowired
    AmDeviceMapper amDeviceMapper;
    @Autowired
    CmdService cmdService;
    /**
     * The application name starts each command head, before "/profile/<index>".
     */
    @Value("${spring.application.name}")
    private String source;

    /**
     * Dispatches on type: 0 starts a task, 1 cancels every row of a task, 2 cancels one device's
     * row and 3 resets one. Any other type does nothing. Every exception, including the
     * InheExceptionBase checks below, ends here as a log line, so the caller never sees a failure.
     */
    @Override
    public void execute(JSONObject json) {
        try {
            JSONObject content = json.getJSONObject("content");
            String type = json.getString("type");
            if("0".equals(type)) {
                processTask(content);
            } else if("1".equals(type)) {
                cancel(content.getString("code"));
            } else if("2".equals(type)) {
                cancel(content.getString("code"),content.getString("dev"));
            } else if("3".equals(type)) {
                reset(content.getString("code"),content.getString("dev"));
            }
        } catch(Exception e) {
            logger.error("control execute 0107 failed. " + json.toString(),e);
        }
    }
    /**
     * Stores one row per device of the task and, once the rows are committed, sends each device one
     * command per profile item. Several of these share the per-item slot strings.
     */
    public synchronized void processTask(JSONObject task) {
        // registerSynchronization needs active transaction synchronization, as the class-level
        // transaction gives; without it Spring throws IllegalStateException before anything is
        // stored. The synchronized lock covers building the rows but is released before the
        // transaction commits.
        String code = task.getString("code");
        // This is registered once the rows are committed, so the poller can report the task once
        // all its rows are finished.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() { taskMap.put(code, code); } });

        // cycle and times go into every command and into params, so reset can resend with the same
        // values.
        String cycle = task.getString("try_cycle");
        String times = task.getString("try_times");
        String pcode = task.getString("pcode");
        Integer pver = task.getInteger("pver");

        // One object is reused for every item and device. The field and value keys are overwritten
        // for each item, and each command takes a copy of them.
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code", code);
        fieldJson.put("cycle", cycle);
        fieldJson.put("times", times);
        fieldJson.put("operator",task.getString("operator"));
        fieldJson.put("ip",task.getString("ip"));
        fieldJson.put("mac",task.getString("mac"));

        // An unknown code and version pair throws before any device is read, so no row or command
        // is created.
        AmrProfileItem amrProfileItem = new AmrProfileItem();
        amrProfileItem.setCode(pcode);
        amrProfileItem.setVersion(pver);
        amrProfileItem = amrProfileItemMapper.selectByPrimaryKey(amrProfileItem);
        if(amrProfileItem == null) {
            throw new InheExceptionBase(-100000,"can not find profile item.");
        }
        // Each item has the form "name,value"; the command field is the name with "W" appended, so
        // "A,1" sends field "AW" with params "1". An empty exec value still splits into one item,
        // so every row has at least one slot.
        final String[] items = amrProfileItem.getExecValue().split(";");
        //根据任务代码，查询任务关联的设备编号
        amDeviceImpl.select(code, "5", "0", new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                AmDevice amDevice = (AmDevice)resultContext.getResultObject();

                String cmd = "";
                String result = "";
                String remarks = "";
                // Every item adds one slot to all three strings, even items without a value. This
                // keeps slot i tied to item i. For example, "A,1;B;C,3" gives cmd "x|| y" without
                // the space and result "0||0".
                for(int i = 0; i < items.length; i++) {
                    String[] param = items[i].split(",");
                    // Remarks gets "0" in every slot, with a value or not, so its slot count
                    // equals the item count.
                    remarks = remarks + "|0";
                    // An item with no value gets an empty command slot and sends nothing. Its
                    // result slot stays empty, as in reset, so it never keeps the row open.
                    if(param.length < 2 || "".equals(param[1])) {
                        cmd = cmd + "|";
                        result = result + "|";
                        continue;
                    }
                    String cmdCode = CodeUtil.getCmdCode();
                    cmd = cmd + "|" + cmdCode;
                    result = result + "|0";

                    fieldJson.put("field", param[0] + "W");
                    fieldJson.put("value", param[1]);

                    // The index i travels in the command head, so executeStep can find the slot to
                    // update. The command goes out once the row is committed, so its reply can
                    // always find the row; a failed send is logged and leaves the slot for a reset.
                    JSONObject itemJson = (JSONObject) fieldJson.clone();
                    int index = i;
                    // afterCompletion is also called after a rollback, so the status check keeps a
                    // rolled-back task from sending any commands.
                    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                        public void afterCompletion(int status) { if(status == STATUS_COMMITTED) sendToCmd(amDevice.getDeviceAddress(), itemJson, cmdCode, index); } });
                }
                // Drops the leading "|" that each loop pass added; the strings are never empty
                // here because there is at least one item.
                cmd = cmd.substring(1);
                result = result.substring(1);
                remarks = remarks.substring(1);

                AmrProfileTaskDevices amrProfileTaskDevices = new AmrProfileTaskDevices();
                amrProfileTaskDevices.setDataLevel("C");
                amrProfileTaskDevices.setCode(code);
                amrProfileTaskDevices.setDeviceId(amDevice.getId());
                amrProfileTaskDevices.setCmd(cmd);
                amrProfileTaskDevices.setTime(new Date());
                amrProfileTaskDevices.setResult(result);
                amrProfileTaskDevices.setRealTime(null);
                amrProfileTaskDevices.setRemarks(remarks);
                amrProfileTaskDevices.setCoperator("control");
                amrProfileTaskDevices.setCdate(new Date());
                // params holds pcode##pver##cycle##times##address in the order in which reset
                // reads it back by position.
                amrProfileTaskDevices.setParams(pcode + "##" + pver + "##" + cycle + "##" + times + "##" + amDevice.getDeviceAddress());

                // A row already stored for this code and device is kept as it is, so a repeated
                // task message adds no second row.
                if(amrProfileTaskDevicesMapper.selectByPrimaryKey(amrProfileTaskDevices) == null) {
                    amrProfileTaskDevicesMapper.insertSelective(amrProfileTaskDevices);
                }
            }
        });
        // Totals are recomputed inside the same transaction, after the rows for this task have
        // been inserted.
        statistics(code);
    }
    @Override
    public void executeStep(JSONObject cmdJson) {
        String cmd = cmdJson.getString("cmd");
        String[] head = cmdJson.getString("head").split("/");
        try {
            String cmdKey = "CMD_INFO"+cmd;
            JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
            //如果没有找到可能是任务已被中止
            if(cmdValue == null){
                return;
            }
            String taskCode = cmdValue.getString("ref_code");
            JSONObject dev = cmdValue.getJSONObject("dev");
            String devId = dev.getString("id");

            AmrProfileTaskDevices amrProfileTaskDevices = new AmrProfileTaskDevices();
            amrProfileTaskDevices.setCode(taskCode);
            amrProfileTaskDevices.setDeviceId(devId);
            amrProfileTaskDevices = amrProfileTaskDevicesMapper.selectByPrimaryKey(amrProfileTaskDevices);
            if(amrProfileTaskDevices == null) {
                return;
            }
            // A closed row is refused by throwing, and the catch below only logs it, so the reply
            // changes nothing.
            if("F".equals(amrProfileTaskDevices.getDataLevel())) {
                throw new InheExceptionBase(-100000,"the task is abolished.");
            }

            amrProfileTaskDevices.setRealTime(DateUtil.stringToDate(cmdValue.getString("stime"),"yyyy-MM-dd HH:mm:ss"));

            int index = Integer.parseInt(head[2]);
            String[] state = amrProfileTaskDevices.getResult().split("\\|");
            // -1 keeps a trailing slot that a success emptied, for a reply after a reset.
            String[] remark = amrProfileTaskDevices.getRemarks().split("\\|", -1);
            if("S".equals(cmdValue.getString("result"))) {
                state[index] = "2";
                remark[index] = "";
            } else {
                state[index] = "1";
                remark[index] = cmdJson.getString("data");
            }

            amrProfileTaskDevices.setResult(StringUtils.join(state,"|"));
            amrProfileTaskDevices.setRemarks(StringUtils.join(remark,"|"));
            // Only "0" marks a pending slot: 1 is a failure, 2 a success, 3 a cancel, and empty
            // slots carry no command.
            if(StringUtils.indexOf(amrProfileTaskDevices.getResult(),"0") == -1) {
                amrProfileTaskDevices.setDataLevel("F");
            }
            amrProfileTaskDevicesMapper.updateByPrimaryKeySelective(amrProfileTaskDevices);

            //更新主表
            statistics(taskCode);
        } catch(Exception e) {
            logger.error("control executeStep 0107 failed. "+cmdJson.toString(),e);
        }
    }
    /**
     * 中止任务
     */
    private boolean cancel(String code) throws Exception {
        if(code == null || "".equals(code)) {
            throw new InheExceptionBase(-100000,"code can not null.");
        }

        // Streams every row of the task. For each row the cached command entries are removed, so
        // later replies stop at the null check in executeStep, and the row is closed. A failure on
        // one row is logged and the next row still runs; rows already closed are rewritten too.
        template.select("com.syviren.control.dao.AmrProfileTaskDevicesMapper.selectByCode", code, new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                try {
                    AmrProfileTaskDevices amrProfileTaskDevices = (AmrProfileTaskDevices) resultContext.getResultObject();
                    String[] cmds = amrProfileTaskDevices.getCmd().split("\\|");
                    for (int i = 0; i < cmds.length; i++) {
                        //删除命令缓存
                        if(!"".equals(cmds[i])) {
                            String cmdKey = "CMD_INFO"+cmds[i];
                            redisTemplate.delete(cmdKey);
                        }
                    }
                    amrProfileTaskDevices.setDataLevel("F");
                    String result = amrProfileTaskDevices.getResult();
                    // Each 0 and each 4 becomes 3, for example "0|2|1" becomes "3|2|1"; slots with
                    // other outcomes keep them.
                    result = result.replaceAll("[04]","3");
                    amrProfileTaskDevices.setResult(result);
                    amrProfileTaskDevicesMapper.updateByPrimaryKeySelective(amrProfileTaskDevices);
                } catch (Exception e) {
                    logger.error("",e);
                }
            }
        });

        return true;
    }
    /**
     * 中止任务
     */
    private boolean cancel(String code, String dev) {
        if(code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000,"code and device can not null.");
        }
        AmrProfileTaskDevices amrProfileTaskDevices = new AmrProfileTaskDevices();
        amrProfileTaskDevices.setCode(code);
        amrProfileTaskDevices.setDeviceId(dev);
        amrProfileTaskDevices = amrProfileTaskDevicesMapper.selectByPrimaryKey(amrProfileTaskDevices);
        if(amrProfileTaskDevices == null) {
            throw new InheExceptionBase(-100000,"can not find task data.");
        }
        // Unlike the whole-task cancel, this one refuses a row that is already closed.
        if("F".equals(amrProfileTaskDevices.getDataLevel())) {
            throw new InheExceptionBase(-100000,"the task data is finished.");
        }
        // Empty slots belong to items without a value, which sent no command and have no cache
        // entry.
        String[] cmds = amrProfileTaskDevices.getCmd().split("\\|");
        for(int i = 0; i < cmds.length; i++) {
            //删除命令缓存
            if(!"".equals(cmds[i])) {
                String cmdKey = "CMD_INFO"+cmds[i];
                redisTemplate.delete(cmdKey);
            }
        }
        amrProfileTaskDevices.setDataLevel("F");
        String result = amrProfileTaskDevices.getResult();
        result = result.replaceAll("[04]","3");
        amrProfileTaskDevices.setResult(result);
        amrProfileTaskDevicesMapper.updateByPrimaryKeySelective(amrProfileTaskDevices);
        return true;
    }
    /**
     * 重置任务，已产生的结果将删除，重新执行任务
     */
    private boolean reset(String code, String dev) {
        if(code == null || "".equals(code) || dev == null || "".equals(dev)) {
            throw new InheExceptionBase(-100000,"code and device can not null.");
        }
        AmrProfileTaskDevices amrProfileTaskDevices = new AmrProfileTaskDevices();
        amrProfileTaskDevices.setCode(code);
        amrProfileTaskDevices.setDeviceId(dev);
        amrProfileTaskDevices = amrProfileTaskDevicesMapper.selectByPrimaryKey(amrProfileTaskDevices);
        if(amrProfileTaskDevices == null) {
            throw new InheExceptionBase(-100000,"can not find task data.");
        }
        // Removing the old entries makes replies to earlier commands stop at the null check in
        // executeStep, so they cannot overwrite the new slots. Reset also runs on rows that are
        // already closed.
        String[] cmds = amrProfileTaskDevices.getCmd().split("\\|");
        for(int i = 0; i < cmds.length; i++) {
            //删除命令缓存
            if(!"".equals(cmds[i])) {
                String cmdKey = "CMD_INFO"+cmds[i];
                redisTemplate.delete(cmdKey);
            }
        }

        // Reads back the five parts that processTask stored; a params string with fewer parts
        // throws here.
        String[] params = amrProfileTaskDevices.getParams().split("##");
        String pcode = params[0];
        Integer pver = Integer.parseInt(params[1]);
        String cycle = params[2];
        String times = params[3];
        String addr = params[4];

        // Unlike processTask, no operator, ip or mac is set, so the resent commands carry them as
        // null.
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code", code);
        fieldJson.put("cycle", cycle);
        fieldJson.put("times", times);

        AmrProfileItem amrProfileItem = new AmrProfileItem();
        amrProfileItem.setCode(pcode);
        amrProfileItem.setVersion(pver);
        amrProfileItem = amrProfileItemMapper.selectByPrimaryKey(amrProfileItem);
        if(amrProfileItem == null) {
            throw new InheExceptionBase(-100000,"can not find profile item.");
        }
        final String[] items = amrProfileItem.getExecValue().split(";");

        String cmd = "";
        String state = "";
        for(int i = 0; i < items.length; i++) {
            String[] param = items[i].split(",");
            if(param.length < 2 || "".equals(param[1])) {
                cmd = cmd + "|";
                // As in processTask, items with no value get an empty result slot, not "0". So
                // they never keep the row open.
                state = state + "|";
                continue;
            }
            String cmdCode = CodeUtil.getCmdCode();
            cmd = cmd + "|" + cmdCode;
            state = state + "|0";

            fieldJson.put("field", param[0] + "W");
            fieldJson.put("value", param[1]);

            // Commands go out at once, not after commit, and a failed send throws out of reset
            // before the row is updated. Reusing fieldJson without a clone is enough because
            // sendToCmd copies its values into a new object.
            sendToCmd(addr,fieldJson,cmdCode, i);
        }
        cmd = cmd.substring(1);
        state = state.substring(1);

        // The row reopens as C with new codes, a new time and every valued slot pending; remarks
        // keep their old text until each new reply overwrites its slot.
        amrProfileTaskDevices.setDataLevel("C");
        amrProfileTaskDevices.setCmd(cmd);
        amrProfileTaskDevices.setTime(new Date());
        amrProfileTaskDevices.setResult(state);

        amrProfileTaskDevicesMapper.updateByPrimaryKeySelective(amrProfileTaskDevices);
        // The reopened row keeps the task on the poller's list until it finishes again.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() { taskMap.put(code, code); } });

        return true;
    }
    /**
     * 更新统计信息
     */
    private void statistics(String code) {
        // A null result skips the update. The rate is sCount as a percentage of tCount, e.g. 3 of
        // 4 gives 75.0, and a tCount of 0 leaves 0 so there is no division by zero.
        AmrProfileTask amrProfileTask = amrProfileTaskDevicesMapper.statistics(code);
        if(amrProfileTask == null) {
            return;
        }
        Double rate = 0d;
        if(amrProfileTask.gettCount() > 0) {
            rate = amrProfileTask.getsCount() * 100.0 / amrProfileTask.gettCount();
        }
        // new BigDecimal(double) keeps the exact binary value of the double, so a rate such as 1
        // of 3 is stored with many digits, not rounded.
        amrProfileTask.setsRate(new BigDecimal(rate));
        amrProfileTaskDevicesMapper.updateByMain(amrProfileTask);
    }
    /**
     * 发送到CMD模块
     * @param fieldJson     ref_code,cycle,times,field,value,operator,ip,mac
     */
    private void sendToCmd(String addr, JSONObject fieldJson, String cmdCode, Integer index) {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("code",cmdCode);
            // executeStep splits this head on "/" and reads the index from the third part, so the
            // head must keep this shape.
            cmdJson.put("head", source + "/profile/" + index);
            cmdJson.put("field",fieldJson.getString("field"));//字段
            cmdJson.put("cmd_type","PROFILE");//固定的profile
            cmdJson.put("ref_code",fieldJson.getString("ref_code"));//任务编号
            cmdJson.put("params",fieldJson.getString("value"));//参数值

            cmdJson.put("cycle",fieldJson.getString("cycle"));
            cmdJson.put("times",fieldJson.getString("times"));
            cmdJson.put("operator",fieldJson.getString("operator"));
            cmdJson.put("ip",fieldJson.getString("ip"));
            cmdJson.put("mac",fieldJson.getString("mac"));

            cmdService.sendToCmd(addr, cmdJson);
        }catch(Exception e) {
            logger.error("",e);
            // The rethrow ends the loop in reset; in processTask it is thrown from the
            // afterCompletion callback.
            throw e;
        }
    }
    /**
     * Sends the report for a task code. The sign is the MD5 hex of the JSON text before sign is
     * added, so it covers cmd, content and timestamp only. getBytes uses the platform's default
     * charset.
     */
    private boolean sendToCtr(String code) {
        try {
            JSONObject taskJson = new JSONObject();
            taskJson.put("code",code);

            JSONObject rootJson = new JSONObject();
            rootJson.put("cmd", "$0107");
            rootJson.put("content", taskJson);
            rootJson.put("timestamp", System.currentTimeMillis());
            rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
            Message msgObj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(),rootJson.toString().getBytes());
            SendResult result = producerNode.send(msgObj);
            // Only a SEND_OK result counts as sent. Otherwise the caller keeps the code in taskMap
            // and tries again.
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.info("control -> ctr 0107 success." + rootJson.toString());
                return true;
            }
        }catch(Exception e) {
            logger.error("",e);
        }
        return false;
    }
    @Override
    public void run(ApplicationArguments args) throws Exception {
        scheduleExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Set<String> taskCodes = taskMap.keySet();
                for(String code : taskCodes) {
                    try {
                        int count = amrProfileTaskDevicesMapper.selectCountByCode(code);
                        // A count of 0 is taken as "all rows finished", so the report is sent and,
                        // once it went out, the code is removed.
                        if (count == 0 && sendToCtr(code)) {
                            //移除
                            taskMap.remove(code);
                        }
                    }catch(Exception e) {
                        logger.error("",e);
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // shutdown stops later runs and lets a pass that is running finish, without waiting for
        // it.
        scheduleExecutor.shutdown();
    }
}
