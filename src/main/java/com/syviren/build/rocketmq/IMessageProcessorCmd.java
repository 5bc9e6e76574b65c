package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

/**
 * Handles one message of topic ws_node. The bean is named after the message's cmd: "$0103" is
 * handled by the bean "subscribeCmd0103".
 */
public interface IMessageProcessorCmd {

    /**
     * ConsumerNode ignores the returned string; an exception is logged and the message is not
     * redelivered.
     */
    String process(JSONObject msgBody);
}
