/*
 * Single entry point that forwards each of the three command sends to its dedicated sender bean
 * with the arguments unchanged, so callers depend on one component. Each method keeps its sender's
 * behaviour of logging failures rather than throwing them.
 */
package com.syviren.control.send;

import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendCmdProxy {

    @Autowired
    SendCmd0062 sendCmd0062;

    @Autowired
    SendCmd0111 sendCmd0111;

    @Autowired
    SendCmd0063 sendCmd0063;

    public void send0062(JSONObject content) {
        sendCmd0062.send(content);
    }

    public void send0111(String id, String nw_status) {
        sendCmd0111.send(id, nw_status);
    }

    public void send0063(String type, String addr) {
        sendCmd0063.send(type, addr);
    }


}
