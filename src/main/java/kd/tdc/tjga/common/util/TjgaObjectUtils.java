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
     * 对象转long：数字取其值，文本按数字解析，空或空串为0
     */
    public static long getLongValOfObject(Object value) {
        if (value == null || "".equals(value.toString())) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
