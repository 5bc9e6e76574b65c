/*
 * Handles a 0114 message by logging it and handing the whole body to Process0114Impl.execute. It
 * returns "0" once execute returns, but does not catch exceptions from it, so they reach whatever
 * calls process.
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.service.impl.Process0114Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0114 implements IMessageProcessorCmd {
	private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0114.class);
	@Autowired
	Process0114Impl process0114Impl;

	@Override
	public String process(JSONObject msgBody) {
		logger.info("control received 0114 success:" + msgBody.toString());
		process0114Impl.execute(msgBody);
		logger.info("control process 0114 success:" + msgBody.toString());
		return "0";
	}
}
