/*
 * Runs anti-tamper clearing tasks for devices and tracks them until every device has an outcome.
 * The execute method routes each incoming message by its type: 0 starts a task, 1 cancels a whole
 * task, 2 cancels one device and 3 resends to one device. Starting a task inserts one row per
 * device, fetches a 20-character token for that device, and sends it as a command through
 * CmdService. Command results come back through executeStep, which uses the Redis key
 * "CMD_INFO"+cmd to find the row, closes it, and recomputes the task's success rate. The task
 * codes in taskMap are shared with a five-second poller that notifies the ctr side over RocketMQ
 * once selectCountByCode returns 0 for a code.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrStealTaskDataMapper;
import com.syviren.control.other.AmiTokenService;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0106;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrStealTask;
import com.syviren.model.AmrStealTaskData;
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

@Service
@Transactional
public class Process0106Impl implements IProcess0106,ApplicationRunner,DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(Process0106Impl.class);
    /**
     * A single thread runs the poller, so two poller runs never overlap.
     */
    private final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();

    //任务列表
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
    AmrStealTaskDataMapper amrStealTaskDataMapper;

    @Autowired
    AmDeviceMapper amDeviceMapper;

    @Autowired
    AmiTokenService tokenService;

    @Autowired
    CmdService cmdService;

    /**
     * Application name, used as the prefix of the command "head" so replies can be routed back to
     * this service.
     */
    @Value("${spring.application.name}")
    private String source;


    /**
     * Unknown types are ignored. Any exception from a branch is logged with the whole message and
     * not rethrown, so the caller never sees a failure.
     */
    @Override
    public void execute(JSONObject jobj) {
        try {
            JSONObject content = jobj.getJSONObject("content");
            String type = jobj.getString("type");
            if("0".equals(type)){
                processTask(content);
            }else if("1".equals(type)){
                cancel(content.getString("code"));
            }else if("2".equals(type)){
                cancel(content.getString("code"),content.getString("dev"));
            }else if("3".equals(type)){
                reset(content.getString("code"),content.getString("dev"));
            }
        } catch (Exception e) {
            logger.error("control execute 0106 failed. " + jobj.toString(),e);
        }
    }

   /**
    * Creates one row per device and sends each device its command, then recomputes the task's
    * statistics once every device has been handled.
    */
   private void processTask(JSONObject task){
        String code = task.getString("code");

       // The code is added to taskMap only after the transaction commits. The poller runs on its
       // own thread and can only see committed rows, so a code added earlier could be checked
       // before its rows exist. Registering needs active transaction synchronization, which the
       // class-level @Transactional provides when the call goes through the Spring proxy.
       TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
           public void afterCommit() { taskMap.put(code, code); } });

        String cycle = task.getString("try_cycle");
        String times = task.getString("try_times");

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code",code);
        fieldJson.put("cycle",cycle);
        fieldJson.put("times",times);
        fieldJson.put("operator",task.getString("operator"));
        fieldJson.put("ip",task.getString("ip"));
        fieldJson.put("mac",task.getString("mac"));

        // Each result row is passed to the handler as it is read, so every device gets its own
        // command code and its own row.
        amDeviceImpl.select(code,"4","0",new ResultHandler<Object>() {
            @Override
            public void handleResult(ResultContext<?> resultContext) {
                AmDevice amDevice = (AmDevice) resultContext.getResultObject();

                // A new command code for each device. It becomes the Redis key suffix that
                // executeStep and cancel use later.
                String cmdCode = CodeUtil.getCmdCode();
                AmrStealTaskData amrStealTaskData = new AmrStealTaskData();
                try {
                    amrStealTaskData.setDataLevel("C");
                    amrStealTaskData.setCode(code);
                    amrStealTaskData.setDeviceId(amDevice.getId());
                    amrStealTaskData.setCmd(cmdCode);
                    amrStealTaskData.setTime(new Date());
                    amrStealTaskData.setResult("0");
                    amrStealTaskData.setRealTime(null);
                    amrStealTaskData.setRemarks(null);
                    // Stored as cycle##times##address so reset can rebuild the command. For
                    // example, "30##3##A12" splits back into cycle 30, times 3 and address A12.
                    amrStealTaskData.setParams(cycle + "##"+times + "##"+amDevice.getDeviceAddress());

                    // The first character of the device address is dropped before the token
                    // lookup. Any token that is not exactly 20 characters is refused.
                    String token = tokenService.getToken(amDevice.getDeviceAddress().substring(1),"5","0");
                    if(token == null || token.length() != 20){
                        throw new InheExceptionBase(-100000,"token error.");
                    }
                    fieldJson.put("field","01220702W");
                    fieldJson.put("value",token);

                    // sendToCmd rethrows on failure, which sends control to the catch below.
                    sendToCmd(amDevice.getDeviceAddress(),fieldJson,cmdCode);

                }catch (Exception e){
                    // A refused token or a failed send finishes this device's row as failed.
                    amrStealTaskData.setDataLevel("F");
                    amrStealTaskData.setResult("1");
                }

                // The row is inserted whether or not the send worked, so every device of the task
                // counts toward the totals.
                amrStealTaskDataMapper.insertSelective(amrStealTaskData);
            }
        });
        statistics(code);
    }

    /**
     * Handles a command reply. A reply whose Redis entry is gone, such as one removed by cancel or
     * reset, is dropped without any change.
     */
    @Override
    public void executeStep(JSONObject cmdJson){
        String cmd = cmdJson.getString("cmd");

        try{
            String cmdKey = "CMD_INFO"+cmd;
            JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
            if(cmdValue == null){
                return;
            }
            String taskCode = cmdValue.getString("ref_code");
            JSONObject dev = cmdValue.getJSONObject("dev");
            String devId = dev.getString("id");

            AmrStealTaskData amrStealTaskData = new AmrStealTaskData();
            amrStealTaskData.setCode(taskCode);
            amrStealTaskData.setDeviceId(devId);
            amrStealTaskData = amrStealTaskDataMapper.selectByPrimaryKey(amrStealTaskData);
            if(amrStealTaskData == null){
                return;
            }
            // This exception is caught below and only logged, so a reply for an already closed row
            // changes nothing.
            if("F".equals(amrStealTaskData.getDataLevel())){
                throw new InheExceptionBase(-100000,"the task is abolished.");
            }
            amrStealTaskData.setDataLevel("F");
            // stime must match yyyy-MM-dd HH:mm:ss and becomes the row's real execution time.
            amrStealTaskData.setRealTime(DateUtil.stringToDate(cmdValue.getString("stime"),"yyyy-MM-dd HH:mm:ss"));
            // Only result "S" counts as success (result 2, remarks "0"). Anything else stores
            // result 1 and keeps the reply's data as remarks.
            if("S".equals(cmdValue.getString("result"))){
                amrStealTaskData.setResult("2");
                amrStealTaskData.setRemarks("0");
            }else{
                amrStealTaskData.setResult("1");
                amrStealTaskData.setRemarks(cmdJson.getString("data"));
            }

            amrStealTaskDataMapper.updateByPrimaryKeySelective(amrStealTaskData);

            statistics(taskCode);
        } catch (Exception e) {
            logger.error("control executeStep 0106 failed. " + cmdJson.toString(),e);
        }
    }

    /**
     * Closes every open row of a task as result 3 and always returns true. Rows are streamed
     * through the mapper's selectByCode statement.
     */
    private boolean cancel(String code) throws Exception {
        if(code == null || "".equals(code)){
            throw new InheExceptionBase(-100000,"code can not null.");
        }

        template.select("com.syviren.control.dao.AmrStealTaskDataMapper.selectByCode",code,new ResultHandler<Object>(){
            @Override
            public void handleResult(ResultContext<?> resultContext)  {
                try {
                    AmrStealTaskData amrStealTaskData = (AmrStealTaskData) resultContext.getResultObject();
                    // A finished row keeps its result.
                    if("F".equals(amrStealTaskData.getDataLevel())){
                        return;
                    }

                    // Deleting the command's Redis entry makes a late reply for it return early in
                    // executeStep.
                    String cmdKey = "CMD_INFO"+amrStealTaskData.getCmd();
                    redisTemplate.delete(cmdKey);

                    amrStealTaskData.setDataLevel("F");
                    amrStealTaskData.setResult("3");
                    amrStealTaskDataMapper.updateByPrimaryKeySelective(amrStealTaskData);
                }catch (Exception e){
                    logger.error("",e);
                }
            }
        });
        return true;
    }

    /**
     * Same close-as-3 step for a single device. Unlike the task-wide cancel, it throws when the
     * row is missing or already finished.
     */
    private boolean cancel(String code,String dev){
        if(code == null || "".equals(code) || dev == null || "".equals(dev)){
            throw new InheExceptionBase(-100000,"code and device can not null.");
        }

        AmrStealTaskData amrStealTaskData = new AmrStealTaskData();
        amrStealTaskData.setCode(code);
        amrStealTaskData.setDeviceId(dev);
        amrStealTaskData = amrStealTaskDataMapper.selectByPrimaryKey(amrStealTaskData);
        if(amrStealTaskData == null){
            throw new InheExceptionBase(-100000,"can not find task data.");
        }
        if("F".equals(amrStealTaskData.getDataLevel())){
            throw new InheExceptionBase(-100000,"the task data is finished.");
        }

        String cmdKey = "CMD_INFO"+amrStealTaskData.getCmd();
        redisTemplate.delete(cmdKey);

        amrStealTaskData.setDataLevel("F");
        amrStealTaskData.setResult("3");
        amrStealTaskDataMapper.updateByPrimaryKeySelective(amrStealTaskData);

        return true;
    }

    /**
     * Resends the command to one device whatever the row's current level, and reopens the row with
     * a new command code and result 4.
     */
    private boolean reset(String code, String dev){
        if(code == null || "".equals(code) || dev == null || "".equals(dev)){
            throw new InheExceptionBase(-100000,"code and device can not null.");
        }

        AmrStealTaskData amrStealTaskData = new AmrStealTaskData();
        amrStealTaskData.setCode(code);
        amrStealTaskData.setDeviceId(dev);
        amrStealTaskData = amrStealTaskDataMapper.selectByPrimaryKey(amrStealTaskData);
        if(amrStealTaskData == null){
            throw new InheExceptionBase(-100000,"can not find task data.");
        }


        // Removes the old command's entry so any reply to it is ignored.
        String cmdKey = "CMD_INFO"+amrStealTaskData.getCmd();
        redisTemplate.delete(cmdKey);

        // Assumes the params format written by processTask. Operator, ip and mac are not in this
        // fieldJson, so the resent command carries them as null.
        String[] params = amrStealTaskData.getParams().split("##");
        String cycle  = params[0];
        String times  = params[1];
        String addr   = params[2];

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("ref_code",code);
        fieldJson.put("cycle",cycle);
        fieldJson.put("times",times);

        fieldJson.put("field","01220702W");
        String token = tokenService.getToken(addr.substring(1),"5","0");
        if(token == null || token.length() != 20){
            throw new InheExceptionBase(-100000,"token error.");
        }
        String cmdCode = CodeUtil.getCmdCode();
        fieldJson.put("value",token);
        sendToCmd(addr,fieldJson,cmdCode);

        // The row is updated only after sendToCmd returns, so a failed send leaves the row
        // unchanged.
        amrStealTaskData.setDataLevel("C");
        amrStealTaskData.setCmd(cmdCode);
        amrStealTaskData.setTime(new Date());
        amrStealTaskData.setResult("4");
        amrStealTaskDataMapper.updateByPrimaryKeySelective(amrStealTaskData);
        // The reopened row keeps the task on the poller's list until it finishes again.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            public void afterCommit() { taskMap.put(code, code); } });

        return true;
    }

    /**
     * Recomputes a task's success rate from the aggregate that the mapper returns. For example,
     * sCount 3 and tCount 4 give 3 * 100.0 / 4 = 75.0. A tCount of 0 keeps the rate at 0.0 and
     * avoids dividing by zero.
     */
    private void statistics(String code){
        AmrStealTask amrStealTask = amrStealTaskDataMapper.statistics(code);

        if(amrStealTask == null){
            return;
        }

        Double rate = 0.0;
        if(amrStealTask.gettCount()>0){
            rate = amrStealTask.getsCount() * 100.0 / amrStealTask.gettCount();
        }

        amrStealTask.setsRate(new BigDecimal(rate));
        amrStealTaskDataMapper.updateByMain(amrStealTask);
    }


    /**
     * Maps fieldJson onto the command format. The token travels as "params", and a key missing
     * from fieldJson becomes null.
     */
    private void sendToCmd(String addr,JSONObject fieldJson,String cmdCode){
        try{
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("code",cmdCode);
            cmdJson.put("head",source + "/clear_steal");
            cmdJson.put("field",fieldJson.getString("field"));
            cmdJson.put("cmd_type","TAMPLE");
            cmdJson.put("ref_code",fieldJson.getString("ref_code"));
            cmdJson.put("params",fieldJson.getString("value"));
            cmdJson.put("cycle",fieldJson.getString("cycle"));
            cmdJson.put("times",fieldJson.getString("times"));
            cmdJson.put("operator",fieldJson.getString("operator"));
            cmdJson.put("ip",fieldJson.getString("ip"));
            cmdJson.put("mac",fieldJson.getString("mac"));

            cmdService.sendToCmd(addr,cmdJson);

        }catch (Exception e){
            logger.error("",e);
            throw e;
        }

    }

    /**
     * Tells the ctr side that a task is done. Returns true only on SEND_OK, so any other outcome
     * leaves the code in taskMap and it is tried again on the next run.
     */
    private boolean sendToCtr(String code){
        try{
            JSONObject taskJson = new JSONObject();
            taskJson.put("code",code);

            JSONObject rootJson = new JSONObject();
            rootJson.put("cmd","$0106");
            rootJson.put("content",taskJson);
            rootJson.put("timestamp",System.currentTimeMillis());
            // The MD5 is taken over the JSON before "sign" is added, so it covers cmd, content and
            // timestamp.
            rootJson.put("sign",DigestUtils.md5Hex(rootJson.toString()));

            Message msg_obj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.info("control -> ctr 0106 success." + rootJson.toString());
                return true;
            }

        }catch (Exception e){
            logger.error("",e);
        }
        return false;

    }


    /**
     * Starts the poller once the application is up, with no initial delay and a five-second
     * period.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        //定时检查任务，计数为0时通知ctr并移出任务列表
        scheduleExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Set<String> taskCodes = taskMap.keySet();
                for(String code : taskCodes){
                    // Each code is checked inside its own try. A failure on one code does not skip
                    // the others, and no exception escapes the run, which would stop
                    // scheduleAtFixedRate from running it again.
                    try{
                        int count = amrStealTaskDataMapper.selectCountByCode(code);
                        // sendToCtr is called only when the count is 0, and the code is removed
                        // only if the send succeeded. Removing it while iterating is allowed
                        // because the map is a ConcurrentHashMap.
                        if(count == 0 && sendToCtr(code)){
                            taskMap.remove(code);
                        }
                    }catch (Exception e){
                        logger.error("",e);
                    }
                }
            }
        },0,5, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // Stops future runs without waiting for a run already in progress.
        scheduleExecutor.shutdown();
    }
}
