/*
 * Handles a 0109 message by passing the whole body to Process0109Impl.execute, with a log line
 * before and after. It returns "0" once execute returns, and exceptions propagate.
 * SubscribeCmd0061 sends "set" elements to the same processor's executeStep.
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.service.impl.Process0109Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0109 implements IMessageProcessorCmd {

    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd0109.class);

    @Autowired
    Process0109Impl process0109Impl;

    @Override
    public String process(JSONObject msgBody) {

        logger.info("control received 0109 success:" + msgBody.toString());

        process0109Impl.execute(msgBody);

        logger.info("control process 0109 success:" + msgBody.toString());

        return "0";
    }
}
