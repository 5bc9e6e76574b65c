/*
 * Receives a batch message whose "content" array holds command objects and routes each one, in
 * array order, to the executeStep method of one of eight processors. The processor is chosen by
 * the second "/"-separated segment of the object's "head" string. The single-command handlers for
 * 0103 to 0109 call the same processors' execute methods with a whole message, while here each
 * element is handed over on its own. An element whose segment matches none of the eight names is
 * skipped without a log line.
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.service.impl.Process0103Impl;
import com.syviren.control.service.impl.Process0104Impl;
import com.syviren.control.service.impl.Process0105Impl;
import com.syviren.control.service.impl.Process0106Impl;
import com.syviren.control.service.impl.Process0107Impl;
import com.syviren.control.service.impl.Process0108Impl;
import com.syviren.control.service.impl.Process0109Impl;
import com.syviren.control.service.impl.Process0114Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0061 implements IMessageProcessorCmd {

    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd0061.class);

    @Autowired
    Process0103Impl process0103Impl;

    @Autowired
    Process0104Impl process0104Impl;

    @Autowired
    Process0105Impl process0105Impl;

    @Autowired
    Process0106Impl process0106Impl;

    @Autowired
    Process0107Impl process0107Impl;

    @Autowired
    Process0108Impl process0108Impl;

    @Autowired
    Process0109Impl process0109Impl;

    @Autowired
    Process0114Impl process0114Impl;

    @Override
    public String process(JSONObject msgBody) {

        logger.info("control received 0061 success:" + msgBody.toString());

        JSONArray content = msgBody.getJSONArray("content");

        // Elements run one after another on the calling thread. An exception from a processor ends
        // the loop, so later elements are not dispatched and no "0" is returned.
        for (int i = 0; i < content.size(); i++) {
            JSONObject cmdJson = content.getJSONObject(i);

            // Only index 1 is used: a head of "x/power/2" gives head[1] "power", so the element
            // goes to process0104Impl.
            String[] head = cmdJson.getString("head").split("/");

            // The eight names are distinct, so at most one processor receives each element.
            if ("sync_time".equals(head[1])) {
                process0103Impl.executeStep(cmdJson);
            } else if ("power".equals(head[1])) {
                process0104Impl.executeStep(cmdJson);
            } else if ("pay_mode".equals(head[1])) {
                process0105Impl.executeStep(cmdJson);
            } else if ("clear_steal".equals(head[1])) {
                process0106Impl.executeStep(cmdJson);
            } else if ("profile".equals(head[1])) {
                process0107Impl.executeStep(cmdJson);
            } else if ("tariff".equals(head[1])) {
                process0108Impl.executeStep(cmdJson);
            } else if ("set".equals(head[1])) {
                process0109Impl.executeStep(cmdJson);
            } else if ("kmc".equals(head[1])) {
                process0114Impl.executeStep(cmdJson);
            }
        }

        logger.info("control process 0061 success:" + msgBody.toString());

        return "0";
    }

}
