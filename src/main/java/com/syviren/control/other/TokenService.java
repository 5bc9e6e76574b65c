/*
 * Obtains a token from the token.url endpoint by posting a signed JSON request. The request is
 * built from the configured branch, user and password, plus a random seed and transaction id for
 * each call. getToken assembles the fields and signs them with SignUtil, using a key derived from
 * the user and password. It then posts them through httpPostWithJson and reads the token field
 * from the JSON reply. Any failure along that path is logged and yields an empty string.
 */
package com.syviren.control.other;

import com.alibaba.fastjson.JSONObject;
import com.syviren.utils.DateUtil;
import com.syviren.utils.MD5Util;
import com.syviren.utils.SignUtil;

import java.util.Date;
import java.util.UUID;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 *
 * get token
 */
@Component
public class TokenService {
    private static final Logger logger = LoggerFactory.getLogger(TokenService.class);

    /**
     * Sent as the version field of every request.
     */
    private static final Integer version = 1;

    @Value("${token.url}")
    private String url;

    @Value("${token.branch}")
    private String branch;

    @Value("${token.user}")
    private String user;

    /**
     * The password is never sent itself; it only goes into the signing key.
     */
    @Value("${token.pwd}")
    private String pwd;

    /**
     * 32位流水号
     */
    public static String getTransId(){
        String id = UUID.randomUUID().toString();
        // A UUID string is 36 characters, and removing its four hyphens leaves 32 hex characters.
        id=id.replace("-", "");
        return id;
    }

    /**
     * 32位seed
     */
    public static String getSeed(){
        // Built the same way as getTransId but drawn separately, so the seed and the transaction
        // id of one request differ.
        String id = UUID.randomUUID().toString();
        id=id.replace("-", "");
        return id;
    }

    /**
     * Returns the reply's token field, an empty string on any exception, or null when the reply
     * parses but has no token key.
     */
    public String getToken(String deviceNum, String transType, String transValue) {
        String token = "";

        try {
            JSONObject param = new JSONObject();

            param.put("version", version);
            param.put("seed", getSeed());
            param.put("branch", branch);
            param.put("user", user);
            param.put("trans_id", getTransId());
            // Local time of this JVM, to the second.
            param.put("trans_time", DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
            param.put("device", deviceNum);
            param.put("trans_type", transType);
            // transValue is sent under the key amount.
            param.put("amount", transValue);
            param.put("sign_type", "MD5");

            // The key is the MD5 of the upper-cased user followed by the password; param is signed
            // before sign is added, so sign is not part of its own input.
            String sign = SignUtil.getSign(param, MD5Util.MD5Encode(user.toUpperCase() + pwd, ""));

            param.put("sign", sign);

            String result = this.httpPostWithJson(param.toString());

            JSONObject rootJson = JSONObject.parseObject(result);
            // A reply that parses to null leaves token as the empty string.
            if (rootJson != null) {

                token = rootJson.getString("token");
            }
        } catch (Exception e) {
            // Errors from signing, posting or parsing all end here, and the empty token is
            // returned.
            logger.error("-10000", e);
        }

        return token;
    }

    /**
     * post
     */
    private String httpPostWithJson(String json) throws Exception {
        // execute either returns a body or throws, so this value is always replaced before a
        // normal return.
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

            httpPost.setHeader("Content-Type", "application/json");

            //第七步：设置请求参数
            httpPost.setEntity(requestEntity);

            returnValue = httpClient.execute(httpPost, responseHandler);
        } finally {
            // Runs even when execute throws, so the client is closed on both paths.
            httpClient.close();
        }

        return returnValue;
    }
}
