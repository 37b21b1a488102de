package kd.tdc.tjga.common.util;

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
     * 是否为空：空对象、空串、空集合、空数组
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return value == null;
    }

    /**
     * 对象转JSON文本
     */
    public static String toJSONString(Object value) {
        return com.alibaba.fastjson.JSON.toJSONString(value);
    }

    /**
     * 对象转long：数字取其值，文本按数字解析，基础资料取其主键，空或空串为0
     */
    public static long getLongValOfObject(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return getLongValOfObject(((kd.bos.dataentity.entity.DynamicObject) value).getPkValue());
        }
        if (value == null || "".equals(value.toString())) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
