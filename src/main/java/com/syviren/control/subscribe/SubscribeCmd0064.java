/*
 * Handles networking progress reports for a collector job identified as "conId-times". Each report
 * is written as a log row, and the job row's progress, end time and result are updated. When a
 * report marks the job finished and successful, it can send parameter files (types 10 to 12),
 * record the reported meters and update collector settings (types 10 to 12 and 20 to 22), and
 * clear the collector's "DEV_COM" cache entry. A failed finish sends send0111 with "9".
 * Independently, a successful "CON04050W" report stores a task status. Exceptions inside process,
 * including those thrown by startSetNetParam and setParamFile, are caught and logged, so the
 * broker still gets "0".
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.dao.AmrConSetMapper;
import com.syviren.control.dao.AmrNwDeviceMapper;
import com.syviren.control.dao.AmrNwLogMapper;
import com.syviren.control.dao.AmrNwMapper;
import com.syviren.control.dao.AmrParamFileMapper;
import com.syviren.control.dao.AmrParamTempMapper;
import com.syviren.control.send.SendCmdProxy;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.dao.AmrDeviceComMapper;
import com.syviren.dto.AmrDeviceCom;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrConSet;
import com.syviren.model.AmrNw;
import com.syviren.model.AmrNwDevice;
import com.syviren.model.AmrNwLog;
import com.syviren.model.AmrParamFile;
import com.syviren.model.AmrParamTemp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0064 implements IMessageProcessorCmd {

    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd0064.class);

    /**
     * The log's highest step when a job's type "00" run started, kept per job id (collector and
     * times), so interleaved jobs each keep their own base.
     */
    private Map<String, Integer> maxStep = new ConcurrentHashMap<>();

    @Autowired
    AmrDeviceComMapper amrDeviceComMapper;

    @Autowired
    AmrNwMapper amrNwMapper;

    @Autowired
    AmrNwLogMapper amrNwLogMapper;

    @Autowired
    AmrNwDeviceMapper amrNwDeviceMapper;

    @Autowired
    AmDeviceMapper amDeviceMapper;

    @Autowired
    AmrConSetMapper amrConSetMapper;

    @Autowired
    AmrParamTempMapper amrParamTempMapper;

    @Autowired
    AmrParamFileMapper amrParamFileMapper;

    @Autowired
    SendCmdProxy sendCmdProxy;

    @Autowired
    private InheRedisTemplate redisTemplate;

    @Override
    public String process(JSONObject msgBody) {

        logger.info("control received 0064 success:" + msgBody.toString());

        // Any failure here, such as a missing field, an unknown device or no parameter template,
        // is logged with the message and swallowed. Steps already written to the database before
        // the failure stay written.
        try {

            JSONObject content = msgBody.getJSONObject("content");

            short step = content.getShort("step");
            System.out.println("step:" + step);

            String id = content.getString("id");

            String type = content.getString("type");

            // For example, an id of "C01-3" gives collector "C01" and times 3.
            String[] idArray = id.split("-");

            String conId = idArray[0];

            Short times = Short.valueOf(idArray[1]);

            AmrNwLog amrNwLog = new AmrNwLog();
            amrNwLog.setConId(conId);
            amrNwLog.setTimes(times);

            // The max step is only reloaded at the start of a type "00" run.
            if ("00".equals(type) && step == 0) {
                maxStep.put(id, amrNwLogMapper.selectMaxStep(amrNwLog));
            }
            // For type "00" the stored step is offset past the log's previous maximum: with a
            // recorded base of 4, step 0 is stored as 5 and step 2 as 7. Other types store the
            // step unchanged. An id without a recorded base uses 0.
            amrNwLog.setExecStep((short) ("00".equals(type) ? step + 1 + maxStep.getOrDefault(id, 0) : step));

            amrNwLog.setExecTime(new Date());

            JSONObject data = content.getJSONObject("data");
            String packet = null;
            if (data != null) {
                packet = data.getString("packet");
            }
            // A report without data, or with a null or empty packet, is logged with "-" as its
            // frame detail.
            if (packet == null || "".equals(packet)) {
                packet = "-";
            }
            amrNwLog.setFrameDetail(packet);

            amrNwLog.setExecLink(content.getString("field"));
            amrNwLog.setNwDetail(content.getString("des"));
            amrNwLog.setImportant(content.getString("imp"));
            amrNwLog.setOpResult(content.getString("result"));

            amrNwLogMapper.insertSelective(amrNwLog);

            AmrNw amrNw = new AmrNw();
            amrNw.setConId(conId);
            amrNw.setTimes(times);

            // The "prog" value is read as a short, so fractional progress is not kept.
            amrNw.setProgress(new BigDecimal(content.getShort("prog")));
            amrNw.setOpEndTime(new Date());
            amrNw.setOpResult(content.getString("result"));

            // On a successful "NW000013" report, the RF version is the second "="-separated part
            // of data's "data" value: "ver=1.2" stores "1.2".
            if ("NW000013".equals(content.getString("field")) && "S".equals(content.getString("result"))) {
                amrNw.setRfVer(data.getString("data").split("=")[1]);
            }

            amrNwMapper.updateByPrimaryKeySelective(amrNw);

            String[] types = {"10", "11", "12", "20", "21", "22"};

            // The finish block runs only for reports flagged "Y"; progress reports without the
            // flag only update the log and the job row.
            if ("Y".equals(content.getString("finish"))) {
                if ("S".equals(content.getString("result"))) {
                    logger.info("networking successfully.");
                    // 10/11/12 下发参数
                    if ("10".equals(type) || "11".equals(type) || "12".equals(type)) {
                        startSetNetParam(content);
                    }
                    // 更新抄表设置拓扑,添加电表
                    if (Arrays.asList(types).contains(type)) {
                        // The meters come from the same report's data object.
                        addPoint(data.getJSONArray("meters"), conId, times);

                        sendCmdProxy.send0111(conId, "5");

                        AmrConSet amrConSet = new AmrConSet();
                        amrConSet.setConId(conId);
                        amrConSet.setMeasureSet("Y");
                        // An existing settings row keeps its task-set letters with every "N"
                        // turned into "Y". Without a row, only the collector id and measure set
                        // are passed to the update.
                        AmrConSet amrConSetExisted = amrConSetMapper.selectByPrimaryKey(conId);
                        if (amrConSetExisted != null) {

                            amrConSet.setTaskSet(amrConSetExisted.getTaskSet().replace("N", "Y"));

                        }
                        amrConSetMapper.updateByPrimaryKeySelective(amrConSet);
                    }

                    // The collector's own cache key is built from its device address, the same
                    // "DEV_COM" prefix addPoint uses for meters.
                    AmDevice conDevice = amDeviceMapper.selectByPrimaryKey(conId);
                    String comKey = "DEV_COM" + conDevice.getDeviceAddress();
                    redisTemplate.delete(comKey);
                } else {
                    logger.info("networking failed.");
                    sendCmdProxy.send0111(conId, "9");
                }
            }

            // This check runs whether or not the report is a finish. For example, a params value
            // "a|b|Y" stores task status "Y". There must be at least three "|"-separated parts.
            if ("CON04050W".equals(content.getString("field")) && "S".equals(content.getString("result"))) {
                String value = content.getJSONObject("params").getString("value");
                String taskStatus = value.split("\\|")[2];

                AmrConSet amrConSet = new AmrConSet();
                String con = content.getString("id").split("-")[0];
                amrConSet.setConId(con);
                amrConSet.setTaskStatus(taskStatus);
                amrConSetMapper.updateByPrimaryKeySelective(amrConSet);

                logger.info("0064 update taskStatus success: " + con + "," + taskStatus);
            }
        } catch (Exception e) {
            logger.error("update error." + msgBody.toString(), e);
        }

        logger.info("control process 0064 success:" + msgBody.toString());

        return "0";
    }

    /**
     * For each reported meter, the method loads the device by address and records its write and
     * read levels. When the two levels match, it adds a networking device row and marks the
     * comparison "2"; otherwise it marks it "1". It then updates the device and removes that
     * meter's "DEV_COM" cache key. The two entity objects are reused across iterations, and every
     * field they carry is set again before each write.
     */
    private void addPoint(JSONArray meterList, String conId, Short times) {

        AmDevice amDevice = new AmDevice();
        AmrNwDevice amrNwDevice = new AmrNwDevice();

        for (int i = 0; i < meterList.size(); i++) {
            JSONObject meter = meterList.getJSONObject(i);

            String addr = meter.getString("address");

            AmDevice dev = amDeviceMapper.selectByDeviceAddress(addr);

            amDevice.setId(dev.getId());

            Integer level_w = meter.getInteger("level_w");
            Integer level_r = meter.getInteger("level_r");

            amDevice.setMeserueCode(level_w);
            amDevice.setMeserueCodeRead(level_r);

            // The comparison uses int values, not Integer identity, so 300 and 300 match even when
            // the boxed objects differ.
            if (level_w.intValue() == level_r.intValue()) {
                // 比较抄写标识两者是否相同,相同则添加,并更新amDevice

                amrNwDevice.setDeviceId(dev.getId());
                amrNwDevice.setConId(conId);
                amrNwDevice.setTimes(times);
                amrNwDevice.setDeviceNum(addr);
                // The con point is the write level, which equals the read level in this branch.
                amrNwDevice.setConPoint(meter.getShort("level_w"));
                amrNwDevice.setNodeLevel(meter.getShort("node_level"));
                amrNwDevice.setRefreshTime(new Date());

                amrNwDeviceMapper.insertSelective(amrNwDevice);
                amDevice.setMeserueCodeCompare("2");
            } else {
                amDevice.setMeserueCodeCompare("1");
            }

            amDeviceMapper.updateByPrimaryKeySelective(amDevice);

            String comKey = "DEV_COM" + addr;
            redisTemplate.delete(comKey);
        }
    }

    /**
     * Builds a type "00" command that carries the same job id and the collector's address,
     * password and device id taken from its communication record. setParamFile fills in the
     * parameters, and the command goes out through send0062. A missing communication record throws
     * InheExceptionBase, which process catches and logs.
     */
    public void startSetNetParam(JSONObject srcContent) {

        logger.info("start to set params after networking.");

        JSONObject content = new JSONObject();
        content.put("id", srcContent.getString("id"));
        content.put("type", "00");

        AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(srcContent.getString("id").split("-")[0]);

        AmrDeviceCom dev = amrDeviceComMapper.loadDeviceComEx(amDevice.getDeviceAddress());

        if (dev == null) {
            throw new InheExceptionBase(-10000, "The task cannot find.");
        }

        JSONObject con = new JSONObject();
        con.put("addr", dev.getDeviceAddress());
        con.put("pwd", dev.getDevicePwd());
        con.put("dev", dev.getDeviceID());

        content.put("con", con);

        setParamFile(srcContent, content, amDevice);

        sendCmdProxy.send0062(content);

    }

    /**
     * @param srcContent 原始获取任务信息
     * @param content    需要下发的参数信息
     */
    private void setParamFile(JSONObject srcContent, JSONObject content, AmDevice amDevice) {

        // amDevice comes from the lookup in startSetNetParam and is null when no device has the
        // collector id.
        if (amDevice == null) {
            throw new InheExceptionBase(-10000, "The task cannot find.");
        }
        // Settings are keyed by the device id. When no row exists, a blank object holding only
        // that id stands in, so it carries no template id of its own.
        AmrConSet amrConSet = amrConSetMapper.selectByPrimaryKey(amDevice.getId());
        if (amrConSet == null) {
            amrConSet = new AmrConSet();
            amrConSet.setConId(amDevice.getId());
        }

        // 设置参数,只要ParamTempId存在,不判断是否激活
        AmrParamTemp amrParamTemp = amrParamTempMapper.selectByPrimaryKey(amrConSet.getParamTemp());
        // When the settings name no usable template, the supplier's default template is used. If
        // neither is found, the method fails.
        if (amrParamTemp == null) {
            amrParamTemp = amrParamTempMapper.selectByDef(amDevice.getSupplier());
        }
        if (amrParamTemp == null) {
            throw new InheExceptionBase(-10000, "The param temp cannot find.");
        }

        // The whole task parameter string is sent as "param", next to any file texts added below.
        String paramStr = amrParamTemp.getTaskParams();

        content.put("param", paramStr);

        // Entries are separated by ";" and fields by ",". Because split drops trailing empty
        // strings, only a string made solely of ";" gives zero entries; an empty string gives one
        // empty entry.
        String[] params = paramStr.split(";");
        if (params.length == 0) {
            throw new InheExceptionBase(-10000, "The param is empty");
        }

        String fileName = null;
        String fileText = null;
        for (String param : params) {
            String[] p = param.split(",");

            // Only entries with a second field name a file: "A,f1;B" looks up "f1" and ignores
            // "B".
            if (p.length >= 2) {
                fileName = p[1];
                if (fileName != null && !"".equals(fileName)) {
                    AmrParamFile amrParamFile = amrParamFileMapper.selectByPrimaryKey(fileName);

                    // Each found file with non-empty text is added to the command under its file
                    // name; a name listed twice writes the same key twice.
                    if (amrParamFile != null && !"".equals(amrParamFile.getFileText())) {
                        fileText = amrParamFile.getFileText();

                        content.put(fileName, fileText);
                    }
                }
            }
        }

    }
}
