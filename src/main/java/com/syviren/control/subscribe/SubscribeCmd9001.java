/*
 * Runs Process0104Impl.updateControlType, which takes no input, whenever a 9001 message arrives;
 * the message body is only written to the log. It returns "0" after the update, and exceptions
 * from it are not caught here.
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.service.impl.Process0104Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 9001 指令处理：更新控制类型
 *
 */
@Service
public class SubscribeCmd9001 implements IMessageProcessorCmd {
	private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd9001.class);
	@Autowired
	Process0104Impl process0104Impl;

	@Override
	public String process(JSONObject msgBody) {
		logger.info("control9001 received 0104 success:" + msgBody.toString());

		process0104Impl.updateControlType();
		
		logger.info("control9001 process 0104 success:" + msgBody.toString());
		return "0";
	}
}
