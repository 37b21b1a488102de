package kd.tdc.tjga.common.util;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 控件工具
 */
public final class ControlUtil {

    private ControlUtil() {
    }

    /**
     * 清空字段值
     */
    public static void clearFiledValue(IDataModel model, String... fields) {
        for (String field : fields) {
            model.setValue(field, null);
        }
    }
}
