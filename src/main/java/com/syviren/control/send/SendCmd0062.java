/*
 * Wraps caller content in a $0062 command, stamps it with this application's name and the current
 * time, and signs it with an MD5 of its JSON text. It then publishes it to the ws_node topic
 * tagged inhe-iot-rfn. Failures are only logged, so callers get no signal that a send did not
 * happen.
 */
package com.syviren.control.send;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * cmd 0062
 * control -> rfn
 *
 */
@Service
public class SendCmd0062 {
    private static final Logger logger = LoggerFactory.getLogger(SendCmd0062.class);

    @Autowired
    ProducerNode producerNode;

    /**
     * Sent as the source field of every message.
     */
    @Value("${spring.application.name}")
    private String source;

    public void send(JSONObject content) {
        try {

            JSONObject message = new JSONObject();
            message.put("cmd", "$0062");
            message.put("source", source);
            message.put("content", content);


            message.put("timestamp", System.currentTimeMillis());
            // Taken before sign is added, so the signature covers cmd, source, content and
            // timestamp.
            String sign_origin = message.toString();
            String sign = DigestUtils.md5Hex(sign_origin);
            message.put("sign", sign);

            Message msg_obj = new Message("ws_node", "inhe-iot-rfn", CodeUtil.getMqCode(), message.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            // Printed after send returns, whatever the status.
            System.out.println("===start to send rfn or set message===");
            // A status other than SEND_OK is silently ignored.
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {

                logger.info("control -> rfn 0062 success: " + message.toJSONString());
            }
        } catch (Exception e) {
            logger.error("control -> rfn 00622 fail.", e);
        }
    }
}
