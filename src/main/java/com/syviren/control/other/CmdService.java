/*
 * Publishes a $0069 command for one address to the message queue, wrapping the caller's field JSON
 * with a timestamp and an MD5 signature. A failure is logged and rethrown as InheExceptionBase, so
 * unlike the fire-and-forget senders, the caller sees it.
 */
package com.syviren.control.other;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * cmd 0069
 *
 */
@Component
public class CmdService {

    private static final Logger logger = LoggerFactory.getLogger(CmdService.class);

    @Autowired
    ProducerNode producerNode;

    /**
     * send 0069 message with the given fields; a failed send is logged and thrown to the caller
     */
    public void sendToCmd(String addr, JSONObject fieldJson) {

        try {
            JSONObject body=new JSONObject();
            body.put("cmd","$0069");
            body.put("addr",addr);
            body.put("field_json",fieldJson);
            body.put("timestamp", System.currentTimeMillis());

            // The hash is taken before the sign key is added, so it covers only cmd, addr,
            // field_json and timestamp.
            String sign = DigestUtils.md5Hex(body.toString());
            body.put("sign",sign);

            // Topic ws_node with the tag inhe-ami-center, keyed by CodeUtil.getMqCode; the body
            // bytes use the platform default charset.
            Message msg_obj = new Message("ws_node", "inhe-ami-center", CodeUtil.getMqCode(), body.toString().getBytes());
            SendResult result = producerNode.send(msg_obj);
            // Any status other than SEND_OK is neither logged nor treated as an error.
            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {

                logger.info("control send 0069 success: " + body.toString());
            }
        }catch (Exception e){
            logger.error("control send 0069 failed: " + fieldJson.toString(), e);
            // Every failure, including an exception from send, reaches the caller as this one
            // exception type with code -100000.
            throw new InheExceptionBase(-100000, "send 0069 failed.");
        }
    }

}
