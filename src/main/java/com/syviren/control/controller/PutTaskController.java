/*
 * Exposes three POST endpoints under /api/control that each hand a JSON message to one of two
 * injected subscriber beans and return the string that subscriber produces. request_task forwards
 * JSON supplied by the caller to the 0109 subscriber. Process0109 and Get0104 each build a fixed
 * message, stamp it with the current time and an MD5 signature, and pass it to the 0109 and 0104
 * subscriber respectively.
 */
package com.syviren.control.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.syviren.control.subscribe.SubscribeCmd0104;
import com.syviren.control.subscribe.SubscribeCmd0109;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/control")
public class PutTaskController {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0109.class);

    @Autowired
    SubscribeCmd0109 subscribeCmd0109;

    @Autowired
    SubscribeCmd0104 subscribeCmd0104;


    /**
     * jsonData has no annotation, so Spring binds it from the request parameter of that name, not
     * from the body. DisableSpecialKeyDetect turns off fastjson's handling of special keys such as
     * $ref.
     */
    @PostMapping("/request_task")
    public String request_task(String jsonData) {
        logger.info("start process:" + jsonData);
        JSONObject json = JSON.parseObject(jsonData, Feature.DisableSpecialKeyDetect);

        return subscribeCmd0109.process(json);
    }


    @PostMapping("/Process0109")
    public String Process0109(String jsonData) {


        JSONObject content = new JSONObject();
        content.put("code", "000001753fa81f403696");
        content.put("dev_type", "0");
        content.put("field", "08000002");
        content.put("value","|NOW");
        content.put("try_cycle", "1");
        content.put("try_times", "1");
        content.put("cycle_times", "1");
        content.put("operator", "0961");
        content.put("ip", "192.168.9.57");
        content.put("mac", "");

        JSONObject rootJson = new JSONObject();
        rootJson.put("cmd", "$0109");
        rootJson.put("type", "0");
        rootJson.put("content", content);

        rootJson.put("timestamp", System.currentTimeMillis());
        // The sign is the MD5 hex of the JSON text before the sign key exists, so it covers cmd,
        // type, content and timestamp; any field put after this line falls outside it.
        rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));


        return subscribeCmd0109.process(rootJson);
    }


    @PostMapping("/Get0104")
    public String Get0104(String jsonData) {


        JSONObject rootJson = new JSONObject();

        JSONObject content = new JSONObject();

        content.put("flag", "0");
        content.put("code", "P00000037");
        content.put("scheme", "0");
        content.put("stime", "2020-10-21 00:00:00");
        content.put("etime", "2020-10-21 23:59:59");


        rootJson.put("cmd", "$0901");
        rootJson.put("source", "inhe-ami-control");
        rootJson.put("type", "0");
        rootJson.put("content", content);
        rootJson.put("timestamp", System.currentTimeMillis());
        // Signed the same way as in Process0109: timestamp first, then MD5 over everything set so
        // far.
        rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));


        return subscribeCmd0104.process(rootJson);
    }


}
