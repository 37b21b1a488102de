package kd.tdc.tjga.common.util;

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
     * 转为JSON字符串
     */
    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * 由JSON数组字符串解析出对象列表
     */
    public static <T> List<T> getObjectsFromJSONStr(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /**
     * 取对象的长整数值：数值、数字字符串，空为0
     */
    public static long getLongValOfObject(Object object) {
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        if (object == null || object.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(object.toString().trim());
    }
}
