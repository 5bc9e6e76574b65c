/*
 * Sends a $0111 network-status change for one id to the ws_node topic tagged inhe-ami-ctr. The id
 * and status go in a content object beside cmd, source and timestamp, and the message carries an
 * MD5 of its JSON text. Failures are logged and swallowed, so the method returns normally either
 * way.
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
 * 0111
 * control -> ctr 修改网络状态
 *
 */
@Service
public class SendCmd0111 {
    private static final Logger logger = LoggerFactory.getLogger(SendCmd0111.class);

    @Value("${spring.application.name}")
    private String source;

    @Autowired
    ProducerNode producerNode;

    /**
     * id and nw_status are passed through as given, with no checking of their values.
     */
    public void send(String id, String nw_status) {

        try {
            //taskJson
            JSONObject taskJson = new JSONObject();
            taskJson.put("id", id);
            taskJson.put("nw_status", nw_status);

            JSONObject rootJson = new JSONObject();
            rootJson.put("cmd", "$0111");
            rootJson.put("source", source);
            rootJson.put("content", taskJson);
            rootJson.put("timestamp", System.currentTimeMillis());

            // Serialized before sign is added, so the hash covers every field except sign.
            String sign_origin = rootJson.toString();
            String sign = DigestUtils.md5Hex(sign_origin);
            rootJson.put("sign", sign);

            // Routed by the tag inhe-ami-ctr on topic ws_node, with a key from CodeUtil.getMqCode.
            Message msg_obj = new Message("ws_node", "inhe-ami-ctr", CodeUtil.getMqCode(), rootJson.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            // A non-OK status is neither logged nor raised.
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {

                logger.info("control -> ctr 0111 success: " + rootJson.toJSONString());
            }
        } catch (Exception e) {
            logger.error("control -> ctr 0111 fail.", e);
        }
    }



}
