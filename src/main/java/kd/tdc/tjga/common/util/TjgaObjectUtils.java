package kd.tdc.tjga.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * 对象工具
 */
public final class TjgaObjectUtils {

    private TjgaObjectUtils() {
    }

    /**
     * 同一主页面下同一表单同一单据的唯一页面id，用于再次打开时直接打开原页面；无单据id时返回空
     */
    public static String getUniquePageId(String formId, Object pkId, String rootPageId) {
        if (pkId == null || "".equals(pkId.toString()) || "0".equals(pkId.toString())) {
            return "";
        }
        return rootPageId + "_" + formId + "_" + pkId;
    }

    /**
     * JSON串转为对象；空串返回null
     */
    public static <T> T getObjectFromJSONStr(String jsonStr, Class<T> clazz) {
        if (jsonStr == null || jsonStr.isEmpty()) {
            return null;
        }
        return JSON.parseObject(jsonStr, clazz);
    }

    /**
     * JSON数组串转为对象列表；空串返回空列表
     */
    public static <T> List<T> getObjectsFromJSONStr(String jsonStr, Class<T> clazz) {
        if (jsonStr == null || jsonStr.isEmpty()) {
            return new ArrayList<>();
        }
        return JSON.parseArray(jsonStr, clazz);
    }

    /**
     * 对象（数值或数字串）的long值；空值返回0
     */
    public static long getLongValOfObject(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString());
    }

    /**
     * 对象转为JSON串
     */
    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
