/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper.
 */
package com.obvario.log_collector.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 对象与JSON文本互转
 */
public class JsonUtil {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String TransToJson(Object obj) throws Exception {
        return mapper.writeValueAsString(obj);
    }

    /**
     * Returns Object, so callers cast the result to cls themselves.
     */
    public static Object TransToObject(String json, Class<?> cls) throws Exception {
        return mapper.readValue(json, cls);
    }
}
