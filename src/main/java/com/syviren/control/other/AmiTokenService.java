/*
 * Requests a device transaction token by posting the device number, transaction type and value as
 * JSON through the injected RestTemplate, and returns the response body as text. getToken builds
 * the request object and hands it to restPost. Each step catches its own exceptions, so a failed
 * call yields null instead of throwing. httpPostWithJson sends a JSON string with Apache
 * HttpClient to the configured token.url and lets any failure propagate.
 */
package com.syviren.control.other;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * token service
 *
 */
@Component
public class AmiTokenService {
    private static final Logger logger = LoggerFactory.getLogger(TokenService.class);
    /**
     * Read from the token.url property; only httpPostWithJson uses it, because restPost posts to
     * its own fixed address.
     */
    @Value("${token.url}")
    private String url;
    @Autowired
    private RestTemplate restTemplate;

    /**
     * get token
     */
    public String getToken(String deviceNum, String transType, String transValue) {
        // Stays null when restPost fails, so callers must be ready for a null token.
        String token = null;

        try {

            JSONObject param = new JSONObject();
            param.put("device_num", deviceNum);
            param.put("trans_type", transType);
            param.put("trans_value", transValue);

            // restPost returns null rather than throwing, so this catch only sees failures while
            // the request object is built.
            token = restPost(param);
        } catch (Exception e) {
            logger.error("getToken error.", e);
        }

        // Logs the inputs and the result, including a null result, on every call.
        logger.info("{}-{}-{} token {}", deviceNum, transType, transValue, token);

        return token;
    }

    /**
     * rest
     */
    private String restPost(JSONObject json) {
        String result = null;
        try {
            // A fixed address is used here instead of the injected url field.
            String url = "http://inhe-ami-msg/api/token/create";
            // The JSON object becomes the request body, which RestTemplate's message converters
            // serialize; no headers are set explicitly.
            HttpEntity<JSONObject> entity = new HttpEntity<>(json);
            // The whole response body is read as a String; with the default error handler, a 4xx
            // or 5xx status throws and ends up in the catch below.
            result = restTemplate.postForObject(url, entity, String.class);
            logger.info("restPost - {}", result);
        } catch (Exception e) {
            logger.error("restPost error.", e);
        }

        return result;
    }


    /**
     * post body json
     */
    private String httpPostWithJson(String json) throws Exception {
        // execute either returns a body or throws, so on every normal return this value has
        // already been overwritten.
        String returnValue = "-10000";

        //第一步：创建HttpClient对象
        CloseableHttpClient httpClient = HttpClients.createDefault();

        //发送信息
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

        try {
            //第三步：创建请求通道
            HttpPost httpPost = new HttpPost(url);

            //第四步：将json字符串根据utf-8转码
            StringEntity requestEntity = new StringEntity(json, "utf-8");

            //第五步：设置发送的编码
            requestEntity.setContentEncoding("UTF-8");

            // Set explicitly because a StringEntity built from a string and a charset defaults to
            // text/plain.
            httpPost.setHeader("Content-Type", "application/json");

            //第七步：设置请求参数
            httpPost.setEntity(requestEntity);

            // BasicResponseHandler returns the body as a string and throws for any status of 300
            // or above.
            returnValue = httpClient.execute(httpPost, responseHandler);
        } finally {
            // Closing in finally releases the client's connections even when execute throws.
            httpClient.close();
        }

        return returnValue;
    }

}
