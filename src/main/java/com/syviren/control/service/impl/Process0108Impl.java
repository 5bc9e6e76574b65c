/*
 * Runs tariff-download tasks for devices and keeps each task's per-device rows and summary
 * current. execute picks the action from the message type: start a task, cancel the whole task,
 * cancel one device, or re-send to one device. Starting a task writes one row per device and sends
 * each device a tariff command through CmdService. executeStep later finds the row through the
 * Redis entry "CMD_INFO" plus the command code and finalizes it; statistics then rewrites the task
 * summary. Task codes go into a shared in-memory map only after commit, and a scheduler started by
 * run polls them every 5 seconds and reports finished tasks to ctr over RocketMQ.
 */
package com.syviren.control.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.control.dao.AmrTariffItemMapper;
import com.syviren.control.dao.AmrTariffTaskDevicesMapper;
import com.syviren.control.other.CmdService;
import com.syviren.control.service.IProcess0108;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.manage.AmDeviceImpl;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrTariffItem;
import com.syviren.model.AmrTariffTask;
import com.syviren.model.AmrTariffTaskDevices;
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
import org.apache.commons.lang3.StringUtils;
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
 * <p>
 * 操作命令处理实现类
 * </p>
 */

@Service
@Transactional
public class Process0108Impl implements IProcess0108, ApplicationRunner, DisposableBean{

	private static final Logger logger = LoggerFactory.getLogger(Process0108Impl.class);

	// 任务进度存储MAP，包括调用与命令处理
	private final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Used as a concurrent set in which key and value are both the task code. afterCommit
	 * callbacks on request threads add to it, while the scheduler thread iterates and removes. It
	 * is held only in memory, so codes still pending are lost when the application restarts.
	 */
	private ConcurrentHashMap<String, String> taskMap = new ConcurrentHashMap<String, String>();

    @Autowired
    private InheRedisTemplate redisTemplate;

	@Autowired
	ProducerNode producerNode;

	@Autowired
	AmDeviceImpl amDeviceImpl;

	@Autowired
	SqlSessionTemplate template;

	@Autowired
	AmrTariffTaskDevicesMapper amrTariffTaskDevicesMapper;

	@Autowired
	AmrTariffItemMapper amrTariffItemMapper;

	@Autowired
	AmDeviceMapper amDeviceMapper;

	@Autowired
	CmdService cmdService;

	/**
	 * Forms the command's head as source + "/tariff" in sendToCmd.
	 */
	@Value("${spring.application.name}")
	private String source;

	@Override
	public void execute(JSONObject jobj) {
		try {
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
			logger.error("control execute 0108 failed. " + jobj.toString(), e);
		}
	}

	/**
	 * 启动新任务.
	 * @param task
	 */
	private void processTask(JSONObject task) {
		String code = task.getString("code");
		// The code is registered once the rows are committed. The scheduled poller in run() then
		// checks it every 5 seconds until selectCountByCode reaches 0.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			public void afterCommit() { taskMap.put(code, code); } });

		// These values are copied into each device's params string, so reset can rebuild the same
		// command later.
		String cycle = task.getString("try_cycle");
		String times = task.getString("try_times");
		String tcode = task.getString("tcode");
		Integer tver = task.getInteger("tver");
		String startTime = task.getString("start_time");

		// One JSON object is shared by every device callback. field and value are set to the same
		// strings on each pass, while the command code travels as a separate argument.
		final JSONObject fieldJson = new JSONObject();
		fieldJson.put("ref_code", code);
		fieldJson.put("cycle", cycle);
		fieldJson.put("times", times);
		fieldJson.put("operator", task.getString("operator"));
		fieldJson.put("ip", task.getString("ip"));
		fieldJson.put("mac", task.getString("mac"));

		AmrTariffItem amrTariffItem = new AmrTariffItem();
		amrTariffItem.setCode(tcode);
		amrTariffItem.setVersion(tver);
		// The tariff item is looked up by code and version. Without one the task stops before any
		// row is written.
		amrTariffItem = amrTariffItemMapper.selectByPrimaryKey(amrTariffItem);
		if(amrTariffItem == null) {
			throw new InheExceptionBase(-100000, "can not find tariff item.");
		}
		String execValue = amrTariffItem.getExecValue();
		// The split takes a regex, so the pipe is escaped. execValue needs at least three parts,
		// or the assignment to index 2 throws. For example, "a|b|c|d" with start_time "T" becomes
		// "a|b|T|d".
		String[] valueArray = execValue.split("\\|");
		valueArray[2] = startTime;
		final String value = StringUtils.join(valueArray, "|");//设置开始执行的时间点到内容中

		// The handler runs once for each device that the select returns. The meaning of the "6"
		// and "0" arguments lies in AmDeviceImpl.
		amDeviceImpl.select(code, "6", "0", new ResultHandler() {
			@Override
			public void handleResult(ResultContext resultContext) {
				AmDevice amDevice = (AmDevice)resultContext.getResultObject();
				// A fresh code is made for each device. It becomes the suffix of the CMD_INFO
				// Redis key, which both cancel methods delete.
				String cmdCode = CodeUtil.getCmdCode();

				//保存数据表
				AmrTariffTaskDevices amrTariffTaskDevices = new AmrTariffTaskDevices();
				// A new row starts with level "C" and result "0". It moves to level "F" with
				// result "1" on a failed send or a non-S reply, "2" on an S reply, and "3" on
				// cancel. Reset sets it back to "C" with result "4".
				amrTariffTaskDevices.setDataLevel("C");
				amrTariffTaskDevices.setCode(code);
				amrTariffTaskDevices.setDeviceId(amDevice.getId());
				amrTariffTaskDevices.setCmd(cmdCode);
				amrTariffTaskDevices.setTime(new Date());
				amrTariffTaskDevices.setResult("0");
				amrTariffTaskDevices.setRealTime(null);
				amrTariffTaskDevices.setRemarks(null);
				amrTariffTaskDevices.setCoperator("control");
				amrTariffTaskDevices.setCdate(new Date());
				// A null tver or startTime is written as the text "null". In reset,
				// Integer.parseInt("null") then throws.
				amrTariffTaskDevices.setParams(tcode + "##" + tver + "##" + cycle + "##" + times + "##" + amDevice.getDeviceAddress() + "##" + startTime);
				// The row is inserted before sending, so a send failure can still mark it as
				// finished.
				amrTariffTaskDevicesMapper.insertSelective(amrTariffTaskDevices);

				fieldJson.put("field", "09000102W");
				fieldJson.put("value", value);
				try {
					sendToCmd(amDevice.getDeviceAddress(), fieldJson, cmdCode);
				} catch (Exception e) {
					// The command did not go out, so the row is finished as failed.
					amrTariffTaskDevices.setDataLevel("F");
					amrTariffTaskDevices.setResult("1");
					amrTariffTaskDevicesMapper.updateByPrimaryKeySelective(amrTariffTaskDevices);
				}
			}
		});

		// statistics runs once, after every device row exists. It throws if the mapper returns no
		// summary for the code.
		statistics(code);
	}

	@Override
	public void executeStep(JSONObject cmdJson) {
		final String cmd = cmdJson.getString("cmd");
		try {
			String cmdKey = "CMD_INFO" + cmd;
			// A missing key, such as one deleted by cancel or reset, makes a late reply for an old
			// command return quietly here.
			JSONObject cmdValue = JSON.parseObject(redisTemplate.getValue(cmdKey));
			if(cmdValue == null) {
				return;
			}

			String taskCode = cmdValue.getString("ref_code");
			JSONObject dev = cmdValue.getJSONObject("dev");
			String devId = dev.getString("id");
			AmrTariffTaskDevices amrTariffTaskDevices = new AmrTariffTaskDevices();
			amrTariffTaskDevices.setCode(taskCode);
			amrTariffTaskDevices.setDeviceId(devId);
			// The row is found by task code and device id, which come from the cached entry and
			// not from cmdJson.
			amrTariffTaskDevices = amrTariffTaskDevicesMapper.selectByPrimaryKey(amrTariffTaskDevices);

			if(amrTariffTaskDevices == null) {
				return;
			}

			// A row that is already final is not overwritten. The exception is only logged below.
			if("F".equals(amrTariffTaskDevices.getDataLevel())) {
				throw new InheExceptionBase(-100000, "the task is abolished.");
			}

			amrTariffTaskDevices.setDataLevel("F");
			// stime must match "yyyy-MM-dd HH:mm:ss".
			amrTariffTaskDevices.setRealTime(DateUtil.stringToDate(cmdValue.getString("stime"), "yyyy-MM-dd HH:mm:ss"));
			// On "S" the remark is "0". Otherwise the remark is the reply's data field from
			// cmdJson.
			if("S".equals(cmdValue.getString("result"))) {
				amrTariffTaskDevices.setResult("2");
				amrTariffTaskDevices.setRemarks("0");
			} else {
				amrTariffTaskDevices.setResult("1");
				amrTariffTaskDevices.setRemarks(cmdJson.getString("data"));
			}

			amrTariffTaskDevicesMapper.updateByPrimaryKeySelective(amrTariffTaskDevices);
			statistics(taskCode);
		} catch(Exception e) {
			logger.error("control executeStep 0108 failed. " + cmdJson.toString(), e);
		}
	}

	/**
	 * 取消整个任务
	 * @param code
	 * @return
	 * @throws Exception
	 */
	private boolean cancel(String code) throws Exception {
		if(code == null || "".equals(code)) {
			throw new InheExceptionBase(-100000, "code can not null.");
		}

        // Rows are streamed through the mapper statement id. Each row has its own try, so one
        // failing row does not stop the rest. The method returns true even when no rows match.
        template.select("com.syviren.control.dao.AmrTariffTaskDevicesMapper.selectByCode", code, new ResultHandler() {
			@Override
			public void handleResult(ResultContext resultContext) {
				try {
					AmrTariffTaskDevices amrTariffTaskDevices = (AmrTariffTaskDevices) resultContext.getResultObject();
					// A finished row keeps its result.
					if("F".equals(amrTariffTaskDevices.getDataLevel())) {
						return;
					}
					String cmdKey = "CMD_INFO" + amrTariffTaskDevices.getCmd();
					// With the key deleted, any later reply to this command is dropped by
					// executeStep.
					redisTemplate.delete(cmdKey);

					amrTariffTaskDevices.setDataLevel("F");
					amrTariffTaskDevices.setResult("3");
					amrTariffTaskDevicesMapper.updateByPrimaryKeySelective(amrTariffTaskDevices);
				} catch (Exception e) {
					logger.error("", e);
				}
			}
		});
        return true;
	}

	/**
	 * 取消指定表具的任务
	 * @param code
	 * @param dev
	 * @return
	 */
	private boolean cancel(String code, String dev) {
		if(code == null || "".equals(code)
				|| dev == null || "".equals(dev)) {
			throw new InheExceptionBase(-100000, "code and device can not null.");
		}

		AmrTariffTaskDevices amrTariffTaskDevices = new AmrTariffTaskDevices();
		amrTariffTaskDevices.setCode(code);
		amrTariffTaskDevices.setDeviceId(dev);
		// The primary key here is task code plus device id.
		amrTariffTaskDevices = amrTariffTaskDevicesMapper.selectByPrimaryKey(amrTariffTaskDevices);

		if(amrTariffTaskDevices == null) {
			throw new InheExceptionBase(-100000, "can not find task data.");
		}

		// Cancelling one device is refused once its row is already final. Cancelling the whole
		// task skips such rows.
		if("F".equals(amrTariffTaskDevices.getDataLevel())) {
			throw new InheExceptionBase(-100000, "the task data is finished.");
		}

		String cmdKey = "CMD_INFO" + amrTariffTaskDevices.getCmd();
		redisTemplate.delete(cmdKey);
		amrTariffTaskDevices.setDataLevel("F");
		amrTariffTaskDevices.setResult("3");
		amrTariffTaskDevicesMapper.updateByPrimaryKeySelective(amrTariffTaskDevices);
		return true;
	}

	/**
	 * 重新下发指定表具的任务
	 * @param code
	 * @param dev
	 * @return
	 */
	private boolean reset(String code, String dev) {
		// Unlike the per-device cancel, reset accepts rows in any state, including final ones.
		if(code == null || "".equals(code)
				|| dev == null || "".equals(dev)) {
			throw new InheExceptionBase(-100000, "code and device can not null.");
		}

		AmrTariffTaskDevices amrTariffTaskDevices = new AmrTariffTaskDevices();
		amrTariffTaskDevices.setCode(code);
		amrTariffTaskDevices.setDeviceId(dev);
		amrTariffTaskDevices = amrTariffTaskDevicesMapper.selectByPrimaryKey(amrTariffTaskDevices);

		if(amrTariffTaskDevices == null) {
			throw new InheExceptionBase(-100000, "can not find task data.");
		}

		String cmdKey = "CMD_INFO" + amrTariffTaskDevices.getCmd();
		// Deleting the old key makes a late reply to the previous command be ignored.
		redisTemplate.delete(cmdKey);

		// The params string is the one written in processTask as
		// tcode##tver##cycle##times##address##start time. reset relies on that order and on the
		// first five parts being present.
		String[] params = amrTariffTaskDevices.getParams().split("##");
		String tcode = params[0];
		// This throws NumberFormatException when tver was stored as "null".
		Integer tver = Integer.parseInt(params[1]);
		String cycle = params[2];
		String times = params[3];
		String addr = params[4];

		AmrTariffItem amrTariffItem = new AmrTariffItem();
		amrTariffItem.setCode(tcode);
		amrTariffItem.setVersion(tver);
		amrTariffItem = amrTariffItemMapper.selectByPrimaryKey(amrTariffItem);
		if(amrTariffItem == null) {
			throw new InheExceptionBase(-100000, "can not find tariff item.");
		}
		String execValue = amrTariffItem.getExecValue();
		// As in processTask, the task's start time goes into index 2.
		if(params.length > 5) {
			String[] valueArray = execValue.split("\\|");
			valueArray[2] = params[5];
			execValue = StringUtils.join(valueArray, "|");
		}

		// operator, ip and mac are not set, so the command carries nulls for them.
		JSONObject fieldJson = new JSONObject();
		fieldJson.put("ref_code", code);
		fieldJson.put("cycle", cycle);
		fieldJson.put("times", times);
		fieldJson.put("field", "09000102W");
		fieldJson.put("value", execValue);
		String cmdCode = CodeUtil.getCmdCode();

		// The send comes before the row update. If it throws, the row keeps its old command code
		// and level.
		sendToCmd(addr, fieldJson, cmdCode);

		amrTariffTaskDevices.setDataLevel("C");
		amrTariffTaskDevices.setCmd(cmdCode);
		amrTariffTaskDevices.setTime(new Date());
		amrTariffTaskDevices.setResult("4");
		amrTariffTaskDevicesMapper.updateByPrimaryKeySelective(amrTariffTaskDevices);
		// The reopened row keeps the task on the poller's list until it finishes again.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			public void afterCommit() { taskMap.put(code, code); } });

		return true;
	}

	//统计，冗余数据处理
	private void statistics(String code) {
		// The mapper returns the task's counts, including the total (tCount) and the successes
		// (sCount).
		AmrTariffTask amrTariffTask = amrTariffTaskDevicesMapper.statistics(code);
		if(amrTariffTask == null) {
			throw new InheExceptionBase(-100000, "can not find tariff task.");
		}

		// A total of 0 leaves the rate at 0 and avoids division by zero.
		Double rate = 0.0;
		if(amrTariffTask.gettCount() > 0) {
			// 7 successes of 9 gives 77.78.
			rate = amrTariffTask.getsCount() * 100.0 / amrTariffTask.gettCount();
		}
		// new BigDecimal(double) keeps the full binary value, for example 77.7777… for 7 of 9. No
		// scale is set here.
		amrTariffTask.setsRate(new BigDecimal(rate));

		amrTariffTaskDevicesMapper.updateByMain(amrTariffTask);
	}

	//发送命令数据，指定目标地址
	private void sendToCmd(String addr, JSONObject fieldJson, String cmdCode) {
		try {
			// Builds the command for CmdService, mostly from fieldJson entries.
			JSONObject cmdJson = new JSONObject();

			cmdJson.put("code", cmdCode);
			cmdJson.put("head", source + "/tariff");
			cmdJson.put("field", fieldJson.getString("field"));
			cmdJson.put("cmd_type", "TARIFF");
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
	       // The rethrow lets the caller in processTask mark the row failed.
	       throw e;
	    }
	}

	//发送数据到核心管控模块
	private boolean sendToCtr(String code) {
		try {
			JSONObject taskJson = new JSONObject();
			taskJson.put("code", code);

			JSONObject rootJson = new JSONObject();
			rootJson.put("cmd", "$0108");
			rootJson.put("content", taskJson);
			rootJson.put("timestamp", System.currentTimeMillis());
			// The MD5 hex covers the JSON text as it stood before sign was added. A checker must
			// remove sign before hashing.
			rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));

            // The Message arguments are topic "ws_node", tag "inhe-ami-ctr", a fresh key and the
            // body in the platform default charset.
            Message msg_obj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            // Only SEND_OK counts as sent. Otherwise the caller keeps the code and tries again.
            if(result.getSendStatus().equals(SendStatus.SEND_OK)) {
                logger.info("control -> ctr 0108 success." + rootJson.toString());
                return true;
            }
	     } catch (Exception e) {
	        logger.error("", e);
	     }
	     // Reached when the send throws or returns any status other than SEND_OK.
	     return false;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// Polling starts at once and repeats every 5 seconds on a single thread, so runs never
		// overlap. Each code has its own try, so one failing code does not stop the loop or the
		// schedule.
		scheduleExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Set<String> taskCodes = taskMap.keySet();
				for(String code : taskCodes) {
					try {
						int count = amrTariffTaskDevicesMapper.selectCountByCode(code);
						// A count of 0 is taken as the task being done, so ctr is notified and,
						// once the report went out, the code is dropped from polling. What the
						// count query counts is defined by the mapper.
						if(count == 0 && sendToCtr(code)) {
							taskMap.remove(code);
						}
					} catch (Exception e) {
						logger.error("", e);
					}
				}
			}
		}, 0, 5, TimeUnit.SECONDS);
	}

	@Override
	public void destroy() {
		// shutdown stops further periodic runs but does not wait for one in progress.
		scheduleExecutor.shutdown();
	}
}
