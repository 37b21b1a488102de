/*
 * Static helpers shared by the plug-ins: a page id built from the root page, form and record id;
 * fastjson parsing, where null or empty text gives null or an empty list; a long read from a
 * number, text or a data object's primary key; and JSON writing. Before writing JSON, plain()
 * flattens the value recursively: data objects become their value maps, locale strings become
 * their locale value, and collections and maps are rebuilt with flattened items.
 */
package kd.tdc.tjga.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;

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
        // Null, empty text and "0" all mean no record. For example, root "r1", form "f" and id 100
        // give "r1_f_100".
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
     * 取对象的长整数值：数字取其值，文本按数字解析，数据对象取主键；空值及空文本为0
     */
    public static long getLongValOfObject(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // This check runs after the primary key is taken, so a data object with a null key gives
        // 0, and so does blank text such as "  ", which never reaches the parser.
        if (value == null || "".equals(value.toString().trim())) {
            return 0L;
        }
        // Text that is not a whole number, such as "12a" or "3.5", throws NumberFormatException,
        // while a Double 3.9 is truncated to 3.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    /**
     * 转为JSON文本；数据对象按其属性值输出
     */
    public static String toJSONString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    /**
     * 是否为空：null、空文本、空集合、空映射、空数组
     */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    /**
     * Recursion lets nested values reach JSON as plain maps and lists: a data object's value map
     * is flattened in turn, so data objects held in its collections also end up as maps.
     */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(plain(item)));
            return items;
        }
        if (value instanceof Map) {
            // LinkedHashMap keeps the source map's key order in the output.
            Map<Object, Object> entries = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> entries.put(key, plain(item)));
            return entries;
        }
        return value;
    }
}
