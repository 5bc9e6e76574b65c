/*
 * Runs clock-calibration tasks: it reads each device's clock, compares it with system time in
 * minutes, and sends a write of "NOW" when the gap is beyond the task's tolerance. execute
 * dispatches external commands to create a task, cancel a whole task, cancel one device or reset
 * one device. executeStep handles each command reply by looking up the command's stored info in
 * Redis under "CMD_INFO" plus its command code. Task rows, data rows keyed by task code and device
 * id, and those Redis keys form the shared state. A row needs a read reply before a write is sent,
 * and processTask must have committed its rows before any reply can be matched.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrSyncMapper;
import com.syviren.control.dao.AmrSyncTaskDataMapper;
import com.syviren.control.dao.AmrSyncTaskMapper;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0103;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrSync;
import com.syviren.model.AmrSyncTask;
import com.syviren.model.AmrSyncTaskData;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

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
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 校准时钟
 *
 */
@Service
@Transactional
public class Process0103Impl implements IProcess0103 {

	private static final Logger logger = LoggerFactory.getLogger(Process0103Impl.class);
	
	@Autowired
	private InheRedisTemplate redisTemplate;
	
	@Autowired
	ProducerNode producerNode;
	
	@Autowired
	AmDeviceImpl amDeviceImpl;
	
	@Autowired
	SqlSessionTemplate template;
	
	@Autowired
	AmrSyncTaskMapper amrSyncTaskMapper;
	@Autowired
	AmrSyncTaskDataMapper amrSyncTaskDataMapper;
	@Autowired
	AmrSyncMapper amrSyncMapper;
	@Autowired
	AmDeviceMapper amDeviceMapper;
	@Autowired
	CmdService cmdService;
	
	@Value("${spring.application.name}")
	private String source;
	
	/**
	 * Dispatches on "type": "0" builds a new task from "content", "1" cancels the whole task, "2"
	 * cancels one device, "3" resets one device; any other value does nothing. Because every
	 * exception is caught here, the method returns normally, and the class-level transaction
	 * commits whatever writes ran before the failure.
	 */
	@Override
	public void execute(JSONObject jobj) {
		try{
			JSONObject content = jobj.getJSONObject("content");
			String type = jobj.getString("type");
			if("0".equals(type)) {
				processTask(content);
			} else if("1".equals(type)) {
				cancel(content.getString("code"));
			} else if("2".equals(type)) {
				cancel(content.getString("code"), content.getString("dev"));
			} else if("3".equals(type)) {
				reset(content.getString("code"), content.getString("dev"));
			}
		} catch (Exception e) {
			logger.error("control execute 0103 failed. " + jobj.toString(), e);
		}
	}
	
	/**
	 * Creates one data row per matching device, stores the task row, and sends each device a read
	 * command once they are committed.
	 */
	private void processTask(JSONObject task) {
		
		final String code = task.getString("code");
		String dev_type = task.getString("dev_type");
		// A one-element array keeps the reference final for the anonymous handler. Its value is
		// "08000002" unless dev_type is "1", which selects "CON00009".
		final String field[] = {"08000002"};
		if("1".equals(dev_type)) {
			field[0] = "CON00009";
		}
		
		// One code serves as the task's key, as the code of every data row, and as ref_code in
		// each command, which is how executeStep finds the task again.
		final String taskCode = CodeUtil.getSyncTaskCode();
		
		// A single JSON object is shared by all devices; every callback puts the same field and
		// value, so sends after commit all see identical content.
		final JSONObject fieldJson = new JSONObject();
		fieldJson.put("ref_code", taskCode);
		fieldJson.put("cycle", task.getString("try_cycle"));
		fieldJson.put("times", task.getString("try_times"));
		fieldJson.put("operator", task.getString("operator"));
		fieldJson.put("ip", task.getString("ip"));
		fieldJson.put("mac", task.getString("mac"));
		// Counter held in an array because the inner class cannot assign a captured local. It is
		// cast to short at the task insert, so 40000 devices would be stored as -25536.
		final int[] devCount = new int[1];
		// Matching devices are streamed one at a time into the handler, so each data row is
		// inserted as it arrives and no list is built.
		amDeviceImpl.select(code, "2", dev_type, new ResultHandler<Object>() {
			
			@Override
			public void handleResult(ResultContext<?> resultContext) {
				devCount[0] ++;
				
				AmDevice amDevice = (AmDevice)resultContext.getResultObject();
				
				// One read command code per device, stored as cmdRead so the reply, cancel and
				// reset can all reach its Redis key.
				String cmdCode = CodeUtil.getCmdCode();
				
				AmrSyncTaskData amrSyncTaskData = new AmrSyncTaskData();
				// "C" marks the row open. Rows become "F" when finished; executeStep and
				// single-device cancel refuse "F" rows, and whole-task cancel skips them.
				amrSyncTaskData.setDataLevel("C");
				amrSyncTaskData.setCode(taskCode);
				amrSyncTaskData.setDeviceId(amDevice.getId());
				amrSyncTaskData.setCmdRead(cmdCode);
				amrSyncTaskData.setCmdWrite("");
				
				amrSyncTaskData.setValueRsystem(null);
				amrSyncTaskData.setValueRmeter(null);
				amrSyncTaskData.setValueTolerance(0L);
				amrSyncTaskData.setValueWsystem(null);
				
				amrSyncTaskData.setOpPriority(5);
				amrSyncTaskData.setExecTimes((short)1);
				amrSyncTaskData.setExecTime(new Date());
				amrSyncTaskData.setIsExecing("Y");
				amrSyncTaskData.setLastSync(null);
				amrSyncTaskData.setStatus("0");
				
				amrSyncTaskData.setRemarks(null);
				// Stored as "address;field", for example "A1;08000002"; reset splits it back into
				// address and field, and the write step sends to the address part.
				amrSyncTaskData.setParams(amDevice.getDeviceAddress() + ";" + field[0]);
				
				amrSyncTaskDataMapper.insertSelective(amrSyncTaskData);
				
				//发送到命令服务
				fieldJson.put("field", field[0]);
				fieldJson.put("value", "0");
				// The read goes out once the task and its rows are committed, so its reply can
				// always find them. A failed send is logged and leaves the row open for a reset.
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
					public void afterCompletion(int status) { if(status == STATUS_COMMITTED) sendToCmd(amDevice.getDeviceAddress(), fieldJson, cmdCode); } });
			}
		});
		// Inserted after the loop so deviceCount holds the final count. Both inserts share one
		// transaction, so the deferred sends wait for both.
		AmrSyncTask amrSyncTask = new AmrSyncTask();
		amrSyncTask.setCode(taskCode);
		amrSyncTask.setSyncCode(code);
		amrSyncTask.setCycleTimes(task.getShort("cycle_times"));
		amrSyncTask.setTolerance(task.getShort("tolerance"));
		amrSyncTask.setCycle(task.getShort("cycle"));
		amrSyncTask.setCycleType(task.getString("cycle_type"));
		amrSyncTask.setCreateTime(new Date());
		amrSyncTask.setDeviceCount((short)devCount[0]);
		amrSyncTask.setSyncCount((short)0);
		amrSyncTask.setSuccCount((short)0);
		amrSyncTask.setFailCount((short)0);
		amrSyncTask.setTryTimes(task.getShort("try_times"));
		amrSyncTask.setTryCycle(task.getShort("try_cycle"));
		// Status "1" lets executeStep and reset proceed; reset refuses "0", and both refuse "2",
		// the status cancel sets.
		amrSyncTask.setStatus("1");
		amrSyncTask.setReason("");
		amrSyncTask.setCoperator("control");
		amrSyncTask.setCdate(new Date());
		
		amrSyncTaskMapper.insertSelective(amrSyncTask);
		
	}

	@Override
	public void executeStep(JSONObject cmdJson) {
		// A missing Redis key makes this return quietly; cancel and reset delete those keys, so
		// late replies to withdrawn commands are dropped here.
		String cmd = cmdJson.getString("cmd");
		try {
			String cmdKey = "CMD_INFO" + cmd;
			String value = redisTemplate.getValue(cmdKey);
			JSONObject cmdValue = JSON.parseObject(value);
			if(cmdValue == null) {
				return;
			}
			
			String taskCode = cmdValue.getString("ref_code");
			
			AmrSyncTask amrSyncTask = amrSyncTaskMapper.selectByPrimaryKey(taskCode);
			
			if(amrSyncTask == null) {
				throw new InheExceptionBase(-100000, "can not find task");
			}
			if("2".equals(amrSyncTask.getStatus())) {
				throw new InheExceptionBase(-100000, "the task is abolished.");
			}
			
			// The data row key is the task code plus this device id.
			JSONObject dev = cmdValue.getJSONObject("dev");
			String devId = dev.getString("id");
			
			AmrSyncTaskData amrSyncTaskData = new AmrSyncTaskData();
			amrSyncTaskData.setCode(taskCode);
			amrSyncTaskData.setDeviceId(devId);
			
			amrSyncTaskData = amrSyncTaskDataMapper.selectByPrimaryKey(amrSyncTaskData);
			
			if(amrSyncTaskData == null) {
				throw new InheExceptionBase(-100000, "can not find task data.");
			}
			
			if("F".equals(amrSyncTaskData.getDataLevel())) {
				throw new InheExceptionBase(-100000, "the task data is finished.");
			}
			
			String field = cmdValue.getString("field");
			// A field without a trailing "W" is a read reply; write commands are sent with "W"
			// appended, for example "08000002" becomes "08000002W".
			if(!field.endsWith("W")) {
				if(!"S".equals(cmdValue.getString("result"))) {
					// A failed read sets status 7 but leaves the level "C", so the row stays open
					// for a reset.
					amrSyncTaskData.setStatus("7");
					amrSyncTaskData.setRemarks(cmdJson.getString("data"));
				} else {
					Date sysValue = new Date();
					// The reply data must contain "=" followed by a "yyyy-MM-dd HH:mm:ss" time;
					// without "=", the index fails, the error is logged and the row is left
					// unchanged.
					Date fieldValue = DateUtil.stringToDate(cmdValue.getString("data").split("=")[1], "yyyy-MM-dd HH:mm:ss");
					
					amrSyncTaskData.setValueRsystem(sysValue);
					amrSyncTaskData.setValueRmeter(fieldValue);
					
					// Whole minutes, truncated toward zero: a 150-second gap gives 2, a 59-second
					// gap gives 0. Math.abs below makes the sign irrelevant.
					long diff = DateUtil.twoDateDiffSecond(fieldValue, sysValue) / 60;
					amrSyncTaskData.setValueTolerance(diff);
					
					// With tolerance 5, a diff of -3 finishes the row with status 4 and no write;
					// a diff of 7 triggers the write branch.
					if(Math.abs(diff) <= amrSyncTask.getTolerance()) {
						amrSyncTaskData.setDataLevel("F");
						amrSyncTaskData.setStatus("4");
						amrSyncTaskData.setRemarks(cmdJson.getString("data"));
					} else {
						AmrSyncTask task = new AmrSyncTask();
						task.setCode(taskCode);
						task.setSyncCount((short)1);
						
						amrSyncTaskMapper.updateByPrimaryKeySelective(task);
						
						amrSyncTaskData.setStatus("2");
						// The write gets its own command code, kept as cmdWrite so cancel and
						// reset can delete its Redis key; the level stays "C" until the write
						// reply.
						String cmdCode = CodeUtil.getCmdCode();
						amrSyncTaskData.setCmdWrite(cmdCode);
						
						JSONObject fieldJson = new JSONObject();
						fieldJson.put("ref_code", taskCode);
						fieldJson.put("cycle", amrSyncTask.getTryCycle());
						fieldJson.put("times", amrSyncTask.getTryTimes());
						fieldJson.put("field", field + "W");
						fieldJson.put("value", "NOW");
						
						// Unlike processTask, this send happens at once rather than after commit,
						// and a send failure skips the data row update below.
						sendToCmd(amrSyncTaskData.getParams().split(";")[0], fieldJson, cmdCode);
					}
				}
			} else {
				// Any write reply finishes the row: failure sets status 8 and counts a failure,
				// success sets status 3, stamps the write time and counts a success.
				if(!"S".equals(cmdValue.getString("result"))) {
					amrSyncTaskData.setDataLevel("F");
					amrSyncTaskData.setStatus("8");
					amrSyncTaskData.setRemarks(cmdJson.getString("data"));
					
					AmrSyncTask task = new AmrSyncTask();
					task.setCode(taskCode);
					task.setFailCount((short)1);
					
					amrSyncTaskMapper.updateByPrimaryKeySelective(task);
				} else {
					amrSyncTaskData.setDataLevel("F");
					amrSyncTaskData.setStatus("3");
					amrSyncTaskData.setValueWsystem(new Date());
					
					AmrSyncTask task = new AmrSyncTask();
					task.setCode(taskCode);
					task.setSuccCount((short)1);
					
					amrSyncTaskMapper.updateByPrimaryKeySelective(task);
				}
			}
			
			// One update persists whichever branch changed the row.
			amrSyncTaskDataMapper.updateByPrimaryKeySelective(amrSyncTaskData);
			
		} catch (Exception e) {
			logger.error("control executeStep 0103 failed. " + cmdJson.toString(), e);
		}
	}
	
	/**
	 * Marks the task with status "2", then finishes every open data row with status 5 and deletes
	 * both of its command keys.
	 */
	private boolean cancel(String code) {
		if(code == null || "".equals(code)) {
			throw new InheExceptionBase(-100000, "code can not null.");
		}
		
		AmrSyncTask amrSyncTask = new AmrSyncTask();
		amrSyncTask.setCode(code);
		amrSyncTask.setStatus("2");
		amrSyncTaskMapper.updateByPrimaryKeySelective(amrSyncTask);
		
		// Streams every data row of the task through the handler by mapper statement name.
		template.select("com.syviren.control.dao.AmrSyncTaskDataMapper.selectByCode", code, new ResultHandler<Object>() {

			@Override
			public void handleResult(ResultContext<?> resultContext) {
				// The per-row catch means one failing row is logged while the rest are still
				// cancelled.
				try {
					AmrSyncTaskData amrSyncTaskData = (AmrSyncTaskData)resultContext.getResultObject();
					// A finished row keeps its result.
					if("F".equals(amrSyncTaskData.getDataLevel())) {
						return;
					}
					String cmdKey = "CMD_INFO" + amrSyncTaskData.getCmdRead();
					redisTemplate.delete(cmdKey);
					cmdKey = "CMD_INFO" + amrSyncTaskData.getCmdWrite();
					redisTemplate.delete(cmdKey);
					
					amrSyncTaskData.setDataLevel("F");
					amrSyncTaskData.setStatus("5");
					
					amrSyncTaskDataMapper.updateByPrimaryKeySelective(amrSyncTaskData);
				} catch (Exception e) {
					logger.error("", e);
				}
			}
			
		});
		
		return true;
	}
	
	/**
	 * Unlike the whole-task cancel, a finished row throws here instead of being skipped, and the
	 * task status is left as it was.
	 */
	private boolean cancel(String code, String dev) {
		if(code == null || "".equals(code) || dev == null || "".equals(dev)) {
			throw new InheExceptionBase(-100000, "code and device can not null.");
		}
		
		AmrSyncTaskData amrSyncTaskData = new AmrSyncTaskData();
		amrSyncTaskData.setCode(code);
		amrSyncTaskData.setDeviceId(dev);
		
		amrSyncTaskData = amrSyncTaskDataMapper.selectByPrimaryKey(amrSyncTaskData);
		
		if(amrSyncTaskData == null) {
			throw new InheExceptionBase(-100000, "can not find task data.");
		}
		
		if("F".equals(amrSyncTaskData.getDataLevel())) {
			throw new InheExceptionBase(-100000, "the task data is finished.");
		}
		
		String cmdKey = "CMD_INFO" + amrSyncTaskData.getCmdRead();
		redisTemplate.delete(cmdKey);
		cmdKey = "CMD_INFO" + amrSyncTaskData.getCmdWrite();
		redisTemplate.delete(cmdKey);
		
		amrSyncTaskData.setDataLevel("F");
		amrSyncTaskData.setStatus("5");
		
		amrSyncTaskDataMapper.updateByPrimaryKeySelective(amrSyncTaskData);
		
		return true;
	}
	
	/**
	 * Reopens a single device's row, finished or not, to "C" with status 6 and a fresh read
	 * command, as long as the task is neither "0" nor "2".
	 */
	private boolean reset(String code, String dev) {
		if(code == null || "".equals(code) || dev == null || "".equals(dev)) {
			throw new InheExceptionBase(-100000, "code and device can not null.");
		}
		
		AmrSyncTask amrSyncTask = amrSyncTaskMapper.selectByPrimaryKey(code);
		
		if(amrSyncTask == null) {
			throw new InheExceptionBase(-100000, "can not find task");
		}
		if("0".equals(amrSyncTask.getStatus())) {
			throw new InheExceptionBase(-100000, "the task is not active.");
		}
		if("2".equals(amrSyncTask.getStatus())) {
			throw new InheExceptionBase(-100000, "the task is abolished.");
		}
		
		AmrSyncTaskData amrSyncTaskData = new AmrSyncTaskData();
		amrSyncTaskData.setCode(code);
		amrSyncTaskData.setDeviceId(dev);
		
		amrSyncTaskData = amrSyncTaskDataMapper.selectByPrimaryKey(amrSyncTaskData);
		
		if(amrSyncTaskData == null) {
			throw new InheExceptionBase(-100000, "can not find task data.");
		}
		
		// Supplies operator, ip and mac for the new command; if no sync row exists the access
		// below throws, and execute logs it.
		AmrSync amrSync = amrSyncMapper.selectByPrimaryKey(amrSyncTask.getSyncCode());
		
		// Old keys are removed so replies to earlier commands are ignored by executeStep.
		String cmdKey = "CMD_INFO" + amrSyncTaskData.getCmdRead();
		redisTemplate.delete(cmdKey);
		cmdKey = "CMD_INFO" + amrSyncTaskData.getCmdWrite();
		redisTemplate.delete(cmdKey);
		
		String cmdCode = CodeUtil.getCmdCode();
		
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("ref_code", code);
		fieldJson.put("cycle", amrSyncTask.getTryCycle());
		fieldJson.put("times", amrSyncTask.getTryTimes());
		
		fieldJson.put("operator", amrSync.getCoperator());
		fieldJson.put("ip", amrSync.getIp());
		fieldJson.put("mac", amrSync.getMac());
		
		// params: 设备地址;字段
		String params[] = amrSyncTaskData.getParams().split(";");
		
		fieldJson.put("field", params[1]);
		fieldJson.put("value", "0");
		// Sent before the row is updated, so a send failure leaves the row with its old command
		// codes.
		sendToCmd(params[0], fieldJson, cmdCode);
		
		amrSyncTaskData.setDataLevel("C");
		amrSyncTaskData.setCmdRead(cmdCode);
		amrSyncTaskData.setCmdWrite("");
		// Counts attempts, for example 1 becomes 2 after the first reset.
		amrSyncTaskData.setExecTimes((short)(amrSyncTaskData.getExecTimes() + 1));
		amrSyncTaskData.setStatus("6");
		
		amrSyncTaskDataMapper.updateByPrimaryKeySelective(amrSyncTaskData);
		
		return true;
	}
	
	/**
	 * Builds the command message. The head is the application name followed by "/sync_time". A
	 * failed send is logged and thrown, so the caller does not store the command as sent.
	 */
	private void sendToCmd(String addr, JSONObject fieldJson, String cmdCode) {
		try {
			JSONObject cmdJson = new JSONObject();
			cmdJson.put("code", cmdCode);
			cmdJson.put("head", source + "/sync_time");
			// "value" is sent as "params". On the write path operator, ip and mac were never set,
			// so getString yields null for them.
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "TIME");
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
			throw e;
		}
	}

}
