package kd.tdc.tjga.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * 控件工具
 */
public final class ControlUtil {

    private ControlUtil() {
    }

    /**
     * 设置标签文本
     */
    public static void setLabelText(IFormView view, String key, String text) {
        Label label = view.getControl(key);
        label.setText(text);
    }

    /**
     * 设置数值字段的精度与取值范围[low,high]
     */
    public static void setScaleAndDataScope(IFormView view, String fieldKey, int scale, int low, int high) {
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("sc", scale);
        metadata.put("dataScope", "[" + low + "," + high + "]");
        view.updateControlMetadata(fieldKey, metadata);
    }
}
