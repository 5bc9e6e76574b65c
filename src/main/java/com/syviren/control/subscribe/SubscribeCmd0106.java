/*
 * Handles a 0106 message by passing the whole body to Process0106Impl.execute, logging before and
 * after. "0" is returned when execute completes, and an exception from execute propagates.
 * SubscribeCmd0061 uses the same processor's executeStep for elements headed "clear_steal".
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.service.impl.Process0106Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0106 implements IMessageProcessorCmd {

    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd0106.class);

    @Autowired
    Process0106Impl process0106Impl;

    @Override
    public String process(JSONObject msgBody) {

        logger.info("control received 0106 success:" + msgBody.toString());

        process0106Impl.execute(msgBody);

        logger.info("control process 0106 success:" + msgBody.toString());

        return "0";
    }

}
