/*
 * Handles power-off tasks for meters. execute creates a task's per-device rows and sends off or on
 * relay commands, or cancels and regenerates them; executeStep records each command's outcome.
 * createTask, offTask, onTask and the whole-task cancel walk a task's rows through streaming
 * MyBatis result handlers, one row per callback. Each relay command is built by sendToCmd with a
 * head of source/power/off or on and a fresh command code stored on the row, and executeStep reads
 * that head back and looks up the command under the Redis key CMD_INFO plus the code. Cancel and
 * reset delete those Redis keys, so late replies to dropped commands are ignored, and statistics
 * recomputes the task's success rate after rows change.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrPowerOffTaskDataMapper;
import com.syviren.control.dao.AmrPowerOffTaskMapper;
import com.syviren.control.other.AmiTokenService;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0104;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.dao.SysModelMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrPowerOffTask;
import com.syviren.model.AmrPowerOffTaskData;
import com.syviren.model.SysModel;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class Process0104Impl implements IProcess0104{
	private static final Logger logger = LoggerFactory.getLogger(Process0104Impl.class);
	
	@Autowired
	private InheRedisTemplate redisTemplate;
	
	@Autowired
	ProducerNode producerNode;
	
	@Autowired
	SqlSessionTemplate template;
	
	@Autowired
	AmDeviceImpl amDeviceImpl;
	
	@Autowired
	AmrPowerOffTaskDataMapper amrPowerOffTaskDataMapper;
	
	@Autowired
	AmrPowerOffTaskMapper amrPowerOffTaskMapper;
	
	@Autowired
	SysModelMapper sysModelMapper;
	
	@Autowired
	AmDeviceMapper amDeviceMapper;
	
	@Autowired
	AmiTokenService tokenService;
	
	@Autowired
	CmdService cmdService;
	
	/**
	 * Cache of meter model code to control type, built lazily by getControlType and dropped by
	 * updateControlType; only those two synchronized methods touch it.
	 */
	private Map<String , String> modelMap = null;
	
	/**
	 * Service name; it becomes the first segment of every command head, which executeStep splits
	 * to read the off/on segment at index 2.
	 */
	@Value("${spring.application.name}")    
	private String source;
	
	@Override
	public void execute(final JSONObject jobj) {
		try {
			JSONObject content = jobj.getJSONObject("content");
			String type = jobj.getString("type");
			if("0".equals(type)){
				//创建
				Integer flag = Integer.parseInt(content.getString("flag"));
				// A missing or non-numeric flag has already thrown during parsing, which skips
				// sendToCtr; an unlisted number runs no step but still reaches sendToCtr.
				if(flag == 0){
					this.createTask(content);
				}else if(flag == 1){
					this.offTask(content);
				}else if(flag == 2){
					this.onTask(content);
				}
				// Runs even when per-row handlers logged failures, since those are caught inside
				// the handlers.
				this.sendToCtr(content.getString("code"), content.getString("flag"));
			}else if("1".equals(type)){
				//取消
				this.cancel(content.getString("code"));
			}else if("2".equals(type)){
				//单独取消
				this.cancel(content.getString("code"), content.getString("dev"));
			}else if("3".equals(type)){
				//单独重新生成
				this.reset(content.getString("code"), content.getString("dev"));
			}
			
		}catch(Exception e) {
			// Exceptions stop here, so the transaction commits whatever rows were written before
			// the failure.
			logger.error("control execute 0104 failed. " + jobj.toString(), e);
		}
	}
	
	/**
	 * Streams the task's devices and inserts one row per device with level "C", both results "0"
	 * and empty command codes, then announces each device with a 907 message. A failure for one
	 * device is printed and the stream moves on to the next.
	 */
	private void createTask(JSONObject task){
		final String code = task.getString("code");
		final String scheme = task.getString("scheme");
		final Date stime = task.getDate("stime");
		final Date etime = task.getDate("etime");
		amDeviceImpl.select(code, "1", "0", new ResultHandler<Object>(){
			@Override
			public void handleResult(ResultContext<? extends Object> resultContext) {
				try{
					AmDevice amDevice = (AmDevice)resultContext.getResultObject();
					AmrPowerOffTaskData amrPowerOffTaskData = new AmrPowerOffTaskData();
					amrPowerOffTaskData.setDataLevel("C");
					amrPowerOffTaskData.setCode(code);
					amrPowerOffTaskData.setDeviceId(amDevice.getId());
					// Scheme "0": off at stime, on at etime. "2" is off only and "3" on only, with
					// the other time set far ahead by DateUtil.rollYear(now, 1000). "4": on at
					// stime, off at etime. Any other scheme leaves both times unset.
					if("0".equals(scheme)){
						//交替拉合闸
						amrPowerOffTaskData.setOffExecTime(stime);
						amrPowerOffTaskData.setOnExecTime(etime);
					}else if("2".equals(scheme)){
						//拉闸
						amrPowerOffTaskData.setOffExecTime(stime);
						amrPowerOffTaskData.setOnExecTime(DateUtil.rollYear(new Date(), 1000));
					}else if("3".equals(scheme)){
						//合闸
						amrPowerOffTaskData.setOnExecTime(etime);
						amrPowerOffTaskData.setOffExecTime(DateUtil.rollYear(new Date(), 1000));
					}else if("4".equals(scheme)){
						//合-拉闸
						amrPowerOffTaskData.setOnExecTime(stime);
						amrPowerOffTaskData.setOffExecTime(etime);
					}
					amrPowerOffTaskData.setOffCmd("");
					amrPowerOffTaskData.setOffResult("0");
					amrPowerOffTaskData.setOffTime(null);
					amrPowerOffTaskData.setOnCmd("");
					amrPowerOffTaskData.setOnResult("0");
					amrPowerOffTaskData.setOnTime(null);
					amrPowerOffTaskData.setRemarks(null);
					// Packed as "addr##model##code"; offTask, onTask and reset split on "##" and
					// read all three parts at indexes 0, 1 and 2.
					amrPowerOffTaskData.setParams(amDevice.getDeviceAddress() + "##" + amDevice.getMeterModel() + "##" + amDevice.getMeserueCode());
					amrPowerOffTaskDataMapper.insertSelective(amrPowerOffTaskData);
					sendMsg(amDevice, scheme, stime, etime);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		// statistics runs first, so sendAllMsg reads the task row after updateByMain has written
		// to it.
		this.statistics(code);
		sendAllMsg(code, scheme, stime, etime);
	}
	
	/**
	 * Publishes a $0901 notification of type 907 for one device. Its data is a JSON string nested
	 * inside the content, holding device number, description and duration. Errors are only logged,
	 * so a failed send leaves the inserted row in place.
	 */
	private void sendMsg(AmDevice device, String scheme, Date stime, Date etime){
		String target = "inhe-ami-msg";
		String addr = device.getDeviceAddress();
		String type = "907";
		JSONObject param = new JSONObject();
		param.put("device_num", device.getDeviceNum());
		param.put("dname", device.getDescription());
		try{
			if("0".equals(scheme)){
				//交替拉合闸
				param.put("duration", DateUtil.dateToString(stime, "yyyy-MM-dd HH:mm:ss") + " - " + DateUtil.dateToString(etime, "yyyy-MM-dd HH:mm:ss"));
			}else{
				// For every scheme other than "0", only stime is shown, formatted yyyy-MM-dd
				// HH:mm:ss.
				param.put("duration", DateUtil.dateToString(stime, "yyyy-MM-dd HH:mm:ss"));
			}
			String data = param.toJSONString();
			JSONObject _0901 = new JSONObject();
			_0901.put("cmd", "$0901");
			_0901.put("source", "inhe-ami-control");
			JSONObject content = new JSONObject();
			content.put("dev", addr);
			content.put("type", type);
			content.put("data", data);
			_0901.put("content", content);
			_0901.put("timestamp", System.currentTimeMillis());
			// The sign is the MD5 hex of the message serialised before sign is put, so it covers
			// cmd, source, content and timestamp but not itself.
			_0901.put("sign", DigestUtils.md5Hex(_0901.toString()));
			// RocketMQ Message(topic, tags, keys, body): topic ws_node, tag target, key from
			// CodeUtil.getMqCode; the body uses the platform default charset.
			Message msg_obj = new Message("ws_node", target, CodeUtil.getMqCode(), _0901.toString().getBytes());
			producerNode.send(msg_obj);
		}catch(Exception e){
			logger.error("", e);
		}
	}
	
	/**
	 * Publishes one task-wide 940 notification with branch description and code, the task's off
	 * count as devcount, and the same duration rule as sendMsg; unlike sendMsg, its content
	 * carries no dev. The task lookup and count.toString() run outside the try, so a missing task
	 * or null count throws out to execute.
	 */
	private void sendAllMsg(String code, String scheme, Date stime, Date etime){
		AmrPowerOffTask amrPowerOffTask = amrPowerOffTaskMapper.selectByPrimaryKey(code);
		Short count = amrPowerOffTask.getOffCount();
		String branch = amrPowerOffTask.getBranchDesc();
		
		String target = "inhe-ami-msg";
		String type = "940";
		JSONObject param = new JSONObject();
		param.put("branchdesc", branch);
		param.put("branchcode", amrPowerOffTask.getBranchCode());
		param.put("devcount", count.toString());
		try{
			if("0".equals(scheme)){
				//交替拉合闸
				param.put("duration", DateUtil.dateToString(stime, "yyyy-MM-dd HH:mm:ss") + " - " + DateUtil.dateToString(etime, "yyyy-MM-dd HH:mm:ss"));
			}else{
				param.put("duration", DateUtil.dateToString(stime, "yyyy-MM-dd HH:mm:ss"));
			}
			String data = param.toJSONString();
			JSONObject _0901 = new JSONObject();
			_0901.put("cmd", "$0901");
			_0901.put("source", "inhe-ami-control");
			JSONObject content = new JSONObject();
			content.put("type", type);
			content.put("data", data);
			_0901.put("content", content);
			_0901.put("timestamp", System.currentTimeMillis());
			_0901.put("sign", DigestUtils.md5Hex(_0901.toString()));
			Message msg_obj = new Message("ws_node", target, CodeUtil.getMqCode(), _0901.toString().getBytes());
			producerNode.send(msg_obj);
		}catch(Exception e){
			logger.error("", e);
		}
	}
	
	/**
	 * Sends a switch-off command for each qualifying row of the task and stores the new command
	 * code in offCmd. offResult is left as it is until executeStep reports.
	 */
	private void offTask(JSONObject task){
		final String code = task.getString("code");
		final String scheme = task.getString("scheme");
		// One fieldJson is reused and mutated across every row of the stream, so each branch below
		// sets or removes trans_value explicitly to keep a previous row's value from leaking.
		final JSONObject fieldJson = new JSONObject();
		fieldJson.put("ref_code", code);
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("operator", task.getString("operator"));
		fieldJson.put("ip", task.getString("ip"));
		fieldJson.put("mac", task.getString("mac"));
		template.select("com.syviren.control.dao.AmrPowerOffTaskDataMapper.selectByCode", code, new ResultHandler<Object>(){
			@Override
			public void handleResult(ResultContext<? extends Object> resultContext) {
				try{
					AmrPowerOffTaskData amrPowerOffTaskData = (AmrPowerOffTaskData)resultContext.getResultObject();
					// Off goes out for schemes "0" and "2", and for "4" only once its on command
					// succeeded (onResult "2"); scheme "3" rows are skipped.
					if("0".equals(scheme) || "2".equals(scheme) || ("4".equals(scheme) && "2".equals(amrPowerOffTaskData.getOnResult()))){
						String[] params = amrPowerOffTaskData.getParams().split("##");
						String addr = params[0];
						String cType = getControlType(params[1]);
						String meteringCode = params[2];
						// getControlType returns "" for unknown models, so such a row is logged
						// and skipped. A type other than "0" or "1" passes this check and is sent
						// with empty field and value.
						if("".equals(cType)){
							throw new InheExceptionBase(-100000, "no hava control type.");
						}
						
						String field = "";
						String value = "";
						
						// Type "0" writes "0|meteringCode" to field 46000001W; type "1" writes a
						// 20-character token from tokenService, requested for the address minus
						// its first character, to field 01220702W.
						if("0".equals(cType)){
							field = "46000001W";
							value = "0"+"|"+meteringCode;
							fieldJson.remove("trans_value");
						}else if("1".equals(cType)){
							field = "01220702W";
							value = tokenService.getToken(addr.substring(1), "13", "1");
							if(value == null || value.length() != 20){
								throw new InheExceptionBase(-100000, "token error.");
							}
							fieldJson.put("trans_value", "1");
						}
						
						String cmdCode = CodeUtil.getCmdCode();
						
						fieldJson.put("field", field);
						fieldJson.put("value", value);
						// sendToCmd rethrows on failure, so offCmd is saved only after a send that
						// did not throw.
						sendToCmd(addr, fieldJson, cmdCode, "off");
						amrPowerOffTaskData.setOffCmd(cmdCode);
						amrPowerOffTaskDataMapper.updateByPrimaryKeySelective(amrPowerOffTaskData);
					}
				}catch(Exception e){
					logger.error("", e);
				}
			}
		});
	}
	
	/**
	 * Mirror of offTask for switch-on commands: schemes "3" and "4" always qualify, "0" only after
	 * its off command succeeded, and "2" never. The new code goes to onCmd.
	 */
	private void onTask(JSONObject task){
		final String code = task.getString("code");
		final String scheme = task.getString("scheme");
		final JSONObject fieldJson = new JSONObject();
		fieldJson.put("ref_code", code);
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		fieldJson.put("operator", task.getString("operator"));
		fieldJson.put("ip", task.getString("ip"));
		fieldJson.put("mac", task.getString("mac"));
		template.select("com.syviren.control.dao.AmrPowerOffTaskDataMapper.selectByCode", code, new ResultHandler<Object>(){
			@Override
			public void handleResult(ResultContext<? extends Object> resultContext) {
				try{
					AmrPowerOffTaskData amrPowerOffTaskData = (AmrPowerOffTaskData)resultContext.getResultObject();
					if("4".equals(scheme) || "3".equals(scheme) || ("0".equals(scheme) && "2".equals(amrPowerOffTaskData.getOffResult()))){
						String[] params = amrPowerOffTaskData.getParams().split("##");
						String addr = params[0];
						String cType = getControlType(params[1]);
						String meteringCode = params[2];
						if("".equals(cType)){
							throw new InheExceptionBase(-100000, "no hava control type.");
						}
						
						String field = "";
						String value = "";
						
						// Type "0" uses field 46000002W with "1|meteringCode"; type "1" requests
						// the token with "0" instead of "1" and sets trans_value "0".
						if("0".equals(cType)){
							field = "46000002W";
							value = "1"+"|"+meteringCode;
							fieldJson.remove("trans_value");
						}else if("1".equals(cType)){
							field = "01220702W";
							value = tokenService.getToken(addr.substring(1), "13", "0");
							if(value == null || value.length() != 20){
								throw new InheExceptionBase(-100000, "token error.");
							}
							fieldJson.put("trans_value", "0");
						}
						
						String cmdCode = CodeUtil.getCmdCode();
						
						fieldJson.put("field", field);
						fieldJson.put("value", value);
						sendToCmd(addr, fieldJson, cmdCode, "on");
						amrPowerOffTaskData.setOnCmd(cmdCode);
						amrPowerOffTaskDataMapper.updateByPrimaryKeySelective(amrPowerOffTaskData);
					}
				}catch(Exception e){
					logger.error("", e);
				}
			}
		});
	}

	@Override
	public void executeStep(JSONObject cmdJson) {
		String cmd = cmdJson.getString("cmd");
		try {
			String cmdKey = "CMD_INFO" + cmd;
			// Cancel and reset delete these keys, so a missing entry, including any reply to a
			// dropped command, ends the call with no change.
			JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
			if (cmdValue == null) {
				return;
			}
			
			// head is source/power/off or source/power/on as built by sendToCmd, e.g.
			// "svc/power/off" splits into svc, power, off.
			String[] head = cmdJson.getString("head").split("/");
			
			String taskCode = cmdValue.getString("ref_code");
			JSONObject dev = cmdValue.getJSONObject("dev");
			String devId = dev.getString("id");
			
			AmrPowerOffTaskData amrPowerOffTaskData = new AmrPowerOffTaskData();
			amrPowerOffTaskData.setCode(taskCode);
			amrPowerOffTaskData.setDeviceId(devId);
			
			// A stored result of "S" gives "2", anything else "1"; it goes to offResult or
			// onResult depending on the direction.
			String result = "1";
			if("S".equals(cmdValue.getString("result"))){
				result = "2";
				// This "0" remark lasts only when head[2] is neither off nor on, since both
				// branches overwrite remarks with the reply data.
				amrPowerOffTaskData.setRemarks("0");
			}
			
			AmDevice amDevice = new AmDevice();
			amDevice.setId(devId);
			
			if("off".equals(head[2])){
				// Relay status becomes "1" after an off command and "0" after an on command; it is
				// written only on success below.
				amDevice.setRelayStatus("1");
				amrPowerOffTaskData.setOffResult(result);
				amrPowerOffTaskData.setOffTime(DateUtil.stringToDate(cmdValue.getString("stime"), "yyyy-MM-dd HH:mm:ss"));
				amrPowerOffTaskData.setRemarks(cmdJson.getString("data"));
			}else if("on".equals(head[2])){
				amDevice.setRelayStatus("0");
				amrPowerOffTaskData.setOnResult(result);
				amrPowerOffTaskData.setOnTime(DateUtil.stringToDate(cmdValue.getString("stime"), "yyyy-MM-dd HH:mm:ss"));
				amrPowerOffTaskData.setRemarks(cmdJson.getString("data"));
			}
			
			// Only a command that succeeded has moved the relay.
			if("2".equals(result)){
				amDeviceMapper.updateByPrimaryKeySelective(amDevice);
			}
			// The row is keyed by task code and device id, and the selective update leaves the
			// other direction's fields untouched.
			amrPowerOffTaskDataMapper.updateByPrimaryKeySelective(amrPowerOffTaskData);
			this.statistics(taskCode);
		}catch(Exception e) {
			logger.error("control executeStep 0104 failed. " + cmdJson.toString(), e);
		}
	}
	
	/**
	 * Cancels every row of the task, including rows already at level "F". A failure on one row is
	 * logged and the rest continue; returns true once code is non-empty.
	 */
	private boolean cancel(String code) throws Exception{
		if(code == null || "".equals(code)){
			throw new InheExceptionBase(-100000, "code can not null.");
		}
		template.select("com.syviren.control.dao.AmrPowerOffTaskDataMapper.selectByCode", code, new ResultHandler<Object>(){
			@Override
			public void handleResult(ResultContext<? extends Object> resultContext) {
				try{
					AmrPowerOffTaskData amrPowerOffTaskData = (AmrPowerOffTaskData)resultContext.getResultObject();
					// Deleting both command entries makes executeStep ignore any later reply to
					// these commands.
					String cmdKey = "CMD_INFO" + amrPowerOffTaskData.getOffCmd();
					redisTemplate.delete(cmdKey);
					cmdKey = "CMD_INFO" + amrPowerOffTaskData.getOnCmd();
					redisTemplate.delete(cmdKey);
					
					amrPowerOffTaskData.setDataLevel("F");
					// Open results ("0", "4") become cancelled; finished ones keep their result.
					amrPowerOffTaskData.setOffResult(amrPowerOffTaskData.getOffResult().replaceAll("[04]", "3"));
					amrPowerOffTaskData.setOnResult(amrPowerOffTaskData.getOnResult().replaceAll("[04]", "3"));
					amrPowerOffTaskDataMapper.updateByPrimaryKeySelective(amrPowerOffTaskData);
				}catch(Exception e){
					logger.error("", e);
				}
			}
		});
		return true;
	}
	
	/**
	 * Cancels one device row. It throws when either argument is blank or the row is missing or
	 * already "F"; InheExceptionBase is unchecked here, so execute catches it.
	 */
	private boolean cancel(String code, String dev){
		if(code == null || "".equals(code) || dev == null || "".equals(dev)){
			throw new InheExceptionBase(-100000, "code and device can not null.");
		}
		
		AmrPowerOffTaskData amrPowerOffTaskData = new AmrPowerOffTaskData();
		amrPowerOffTaskData.setCode(code);
		amrPowerOffTaskData.setDeviceId(dev);
		
		amrPowerOffTaskData = amrPowerOffTaskDataMapper.selectByPrimaryKey(amrPowerOffTaskData);
		if(amrPowerOffTaskData == null){
			throw new InheExceptionBase(-100000, "can not find task data.");
		}
		
		if("F".equals(amrPowerOffTaskData.getDataLevel())){
			throw new InheExceptionBase(-100000, "the task data is finished.");
		}
		
		String cmdKey = "CMD_INFO" + amrPowerOffTaskData.getOffCmd();
		redisTemplate.delete(cmdKey);
		cmdKey = "CMD_INFO" + amrPowerOffTaskData.getOnCmd();
		redisTemplate.delete(cmdKey);
		
		amrPowerOffTaskData.setDataLevel("F");
		// Same rule as the whole-task cancel: e.g. offResult "2" and onResult "0" become "2" and
		// "3".
		amrPowerOffTaskData.setOffResult(amrPowerOffTaskData.getOffResult().replaceAll("[04]", "3"));
		amrPowerOffTaskData.setOnResult(amrPowerOffTaskData.getOnResult().replaceAll("[04]", "3"));
		amrPowerOffTaskDataMapper.updateByPrimaryKeySelective(amrPowerOffTaskData);
		
		return true;
	}
	
	/**
	 * Regenerates the one command of a device row that is currently due. It is valid only when
	 * exactly one of its off and on times has passed.
	 */
	private boolean reset(String code, String dev){
		if(code == null || "".equals(code) || dev == null || "".equals(dev)){
			throw new InheExceptionBase(-100000, "code and device can not null.");
		}
		
		AmrPowerOffTaskData amrPowerOffTaskData = new AmrPowerOffTaskData();
		amrPowerOffTaskData.setCode(code);
		amrPowerOffTaskData.setDeviceId(dev);
		
		amrPowerOffTaskData = amrPowerOffTaskDataMapper.selectByPrimaryKey(amrPowerOffTaskData);
		AmrPowerOffTask amrPowerOffTask = amrPowerOffTaskMapper.selectByPrimaryKey(code);
		if(amrPowerOffTaskData == null || amrPowerOffTask == null){
			throw new InheExceptionBase(-100000, "can not find task data.");
		}
		
		Date offTime = amrPowerOffTaskData.getOffExecTime();
		Date onTime = amrPowerOffTaskData.getOnExecTime();
		Date currTime = new Date();
		
		// Both times past means expired and both in the future means not started. E.g. off at
		// 08:00, on at 18:00 and now 12:00: off is due and on is not, so the off command is
		// resent.
		if(offTime.getTime() <= currTime.getTime() && onTime.getTime() <= currTime.getTime()){
			throw new InheExceptionBase(-100000, "the task data is expired.");
		}
		
		if(offTime.getTime() > currTime.getTime() && onTime.getTime() > currTime.getTime()){
			throw new InheExceptionBase(-100000, "the task data is not start.");
		}
		
		String[] params = amrPowerOffTaskData.getParams().split("##");
		String addr = params[0];
		String cType = getControlType(params[1]);
		String meteringCode = params[2];
		if("".equals(cType)){
			throw new InheExceptionBase(-100000, "no hava control type.");
		}
		
		// The old entries are removed first so that replies to the previous commands are dropped
		// by executeStep.
		String cmdKey = "CMD_INFO" + amrPowerOffTaskData.getOffCmd();
		redisTemplate.delete(cmdKey);
		cmdKey = "CMD_INFO" + amrPowerOffTaskData.getOnCmd();
		redisTemplate.delete(cmdKey);
		
		final JSONObject fieldJson = new JSONObject();
		fieldJson.put("ref_code", code);
		fieldJson.put("cycle", 0);
		fieldJson.put("times", 0);
		// Operator, IP and MAC come from the stored task, not from the request.
		fieldJson.put("operator", amrPowerOffTask.getCoperator());
		fieldJson.put("ip", amrPowerOffTask.getIp());
		fieldJson.put("mac", amrPowerOffTask.getMac());
		
		String field = "";
		String value = "";
		String type = "";
		String cmdCode = CodeUtil.getCmdCode();
		
		// If off has passed, on still lies ahead, since the both-past case threw above; otherwise
		// on has passed and off is ahead.
		if(offTime.getTime() <= currTime.getTime()){
			//重新生成拉闸
			if("0".equals(cType)){
				field = "46000001W";
				value = "0"+"|"+meteringCode;
			}else if("1".equals(cType)){
				field = "01220702W";
				value = tokenService.getToken(addr.substring(1), "13", "1");
				if(value == null || value.length() != 20){
					throw new InheExceptionBase(-100000, "token error.");
				}
				fieldJson.put("trans_value", "1");
			}
			type = "off";
			
			// Level goes back to "C", and result "4" marks a regenerated command awaiting its
			// reply; cancel turns "4" into "3".
			amrPowerOffTaskData.setDataLevel("C");
			amrPowerOffTaskData.setOffCmd(cmdCode);
			amrPowerOffTaskData.setOffResult("4");
		}else if(onTime.getTime() <= currTime.getTime()){
			//重新生成合闸
			if("0".equals(cType)){
				field = "46000002W";
				value = "1"+"|"+meteringCode;
			}else if("1".equals(cType)){
				field = "01220702W";
				value = tokenService.getToken(addr.substring(1), "13", "0");
				if(value == null || value.length() != 20){
					throw new InheExceptionBase(-100000, "token error.");
				}
				fieldJson.put("trans_value", "0");
			}
			type = "on";
			
			amrPowerOffTaskData.setDataLevel("C");
			amrPowerOffTaskData.setOnCmd(cmdCode);
			amrPowerOffTaskData.setOnResult("4");
		}
		
		fieldJson.put("field", field);
		fieldJson.put("value", value);
		// If sendToCmd throws, the row update below is skipped.
		sendToCmd(addr, fieldJson, cmdCode, type);
		
		amrPowerOffTaskDataMapper.updateByPrimaryKeySelective(amrPowerOffTaskData);
		
		return true;
	}
	
	/**
	 * Recomputes a task's off success rate. mapper.statistics returns the aggregated counts, and
	 * offSPer = successful offs * 100 / offs, e.g. 37 of 40 gives 92.5. If there is no aggregate,
	 * nothing is updated.
	 */
	private void statistics(String code){
		AmrPowerOffTask amrPowerOffTask = amrPowerOffTaskDataMapper.statistics(code);
		if(amrPowerOffTask == null){
			return;
		}
		Double rate = 0.0;
		// A zero off count keeps 0.0; dividing would give NaN or Infinity, which new
		// BigDecimal(double) rejects with NumberFormatException.
		if(amrPowerOffTask.getOffCount() > 0){
			rate = amrPowerOffTask.getOffSCount()*100.0/amrPowerOffTask.getOffCount();
		}
		// new BigDecimal(double) keeps the exact binary value, so 1 of 3 yields a long expansion
		// rather than 33.33.
		amrPowerOffTask.setOffSPer(new BigDecimal(rate));
		amrPowerOffTaskDataMapper.updateByMain(amrPowerOffTask);
	}
	
	/**
	 * Forwards task code and flag as a signed $0104 message to tag inhe-ami-ctr on topic ws_node.
	 * Returns true only when the broker reports SEND_OK; anything send throws propagates to
	 * execute.
	 */
	private boolean sendToCtr(String code, String flag) throws Exception{
		JSONObject taskJson = new JSONObject();
    	taskJson.put("code", code);
    	taskJson.put("flag", flag);
    	JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "$0104");
		rootJson.put("content", taskJson);
		rootJson.put("timestamp", System.currentTimeMillis());
		rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
		Message msg_obj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(), rootJson.toString().getBytes());
		SendResult result = producerNode.send(msg_obj);
		if(result.getSendStatus().equals(SendStatus.SEND_OK)){
			return true;
		}
		return false;
	}
	
	/**
	 * Maps fieldJson onto the command given to cmdService: value becomes params, cycle and times
	 * become the strings "0", and trans_value is null when absent. Errors are logged and rethrown
	 * so callers skip saving the command code.
	 */
	private void sendToCmd(String addr, JSONObject fieldJson, String cmdCode, String type){
		try{
			JSONObject cmdJson = new JSONObject();
			cmdJson.put("code", cmdCode);
			cmdJson.put("head", source + "/power/" + type);
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "POWER");
			cmdJson.put("ref_code", fieldJson.getString("ref_code"));
			cmdJson.put("params", fieldJson.getString("value"));
			cmdJson.put("cycle", fieldJson.getString("cycle"));
			cmdJson.put("times", fieldJson.getString("times"));
			cmdJson.put("operator", fieldJson.getString("operator"));
			cmdJson.put("ip", fieldJson.getString("ip"));
			cmdJson.put("mac", fieldJson.getString("mac"));
			cmdJson.put("trans_value", fieldJson.getString("trans_value"));
			cmdService.sendToCmd(addr, cmdJson);
		}catch(Exception e){
			logger.error("", e);
			throw e;
		}
	}
	
	/**
	 * Returns a model's control type, caching SysModel lookups by model code. Unknown models are
	 * cached as "", which callers treat as an error, so they are not queried again until
	 * updateControlType clears the cache. Synchronized because the plain HashMap is shared by
	 * every call on this singleton service.
	 */
	private synchronized String getControlType(String code){
		if(modelMap == null){
			modelMap = new HashMap<String, String>();
		}
		String controlType = modelMap.get(code);
		if(controlType == null){
			SysModel sysModel = sysModelMapper.selectByPrimaryKey(code);
			if(sysModel == null){
				modelMap.put(code, "");
				controlType = "";
			}else{
				modelMap.put(code, sysModel.getControlType());
				controlType = sysModel.getControlType();
			}
		}
		return controlType;
	}

	@Override
	public synchronized boolean updateControlType() {
		if(modelMap != null){
			modelMap.clear();
			modelMap = null;
		}
		return true;
	}

}
