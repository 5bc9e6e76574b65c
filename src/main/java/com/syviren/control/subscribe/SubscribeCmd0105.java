/*
 * Handles a 0105 message by passing the whole body to Process0105Impl.execute and logging it
 * before and after. It returns "0" once execute returns, and exceptions propagate.
 * SubscribeCmd0061 reaches the same processor through executeStep for "pay_mode" elements.
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.service.impl.Process0105Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0105 implements IMessageProcessorCmd {

    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd0105.class);

    @Autowired
    Process0105Impl process0105Impl;

    @Override
    public String process(JSONObject msgBody) {

        logger.info("control received 0105 success:" + msgBody.toString());

        process0105Impl.execute(msgBody);

        logger.info("control process 0105 success:" + msgBody.toString());

        return "0";
    }
}
