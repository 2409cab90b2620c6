/*
 * Converts any object into an instance of clazz by serializing it to JSON with fastjson and
 * parsing it back.
 */
package com.bravitec.savetools.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Json解析工具类
 */
public class JsonUtil {

    public static <T> T objectToJson(Object object, Class<T> clazz){
        return JSONObject.parseObject(JSON.toJSONString(object), clazz);
    }

}
