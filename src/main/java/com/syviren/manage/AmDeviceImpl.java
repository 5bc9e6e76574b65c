package com.syviren.manage;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the devices attached to a task.
 */
@Service
public class AmDeviceImpl {

    @Autowired
    SqlSessionTemplate template;

    /**
     * Streams to the handler one AmDevice per device of type devType ("0" meter, "1"
     * concentrator) attached to task code of kind type ("1" power, "2" clock sync, "3" pay mode,
     * "4" steal clearing, "5" profile, "6" tariff, "7" data-point setting, "9" client id).
     */
    public void select(String code, String type, String devType, ResultHandler<?> handler) {
        // The keys must match the parameter names used by selectByTask.
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("type", type);
        params.put("devType", devType);
        // The handler receives rows one at a time instead of a returned list, so a large task is
        // never held in memory whole.
        template.select("com.syviren.dao.AmDeviceMapper.selectByTask", params, handler);
    }
}
