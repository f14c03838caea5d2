/*
 * Thin wrappers over fastjson. One serializes any object with optional serializer features. The
 * other parses JSON text into a HashMap, using an anonymous TypeReference that carries the generic
 * map type.
 */
package com.rallavex.ame.common.util.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;

public class JsonUtil {

    public static String toJsonString(Object object, SerializerFeature... features) {
        return JSON.toJSONString(object, features);
    }

    public static HashMap<String, Object> parseObjectAsMap(String json) {
        return JSON.parseObject(json, new TypeReference<HashMap<String, Object>>() {});
    }
}
