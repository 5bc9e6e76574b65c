package com.syviren.build.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * String values in Redis, such as the command context that the command centre leaves under
 * CMD_INFO plus the command code.
 */
@Component
public class InheRedisTemplate {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Returns the value, or null when the key is not there.
     */
    public String getValue(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    /**
     * True when the key existed and was removed, false when it was not there.
     */
    public Boolean delete(String key) {
        return stringRedisTemplate.delete(key);
    }
}
