package kd.tdc.tjga.common.util;

import kd.bos.form.IFormView;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 控件工具
 */
public final class ControlUtil {

    private ControlUtil() {
    }

    /**
     * 设置字段值，不触发值改变事件
     */
    public static void setValueNoChangedEvent(IFormView view, String key, Object value) {
        view.getModel().beginInit();
        view.getModel().setValue(key, value);
        view.getModel().endInit();
        view.updateView(key);
    }

    /**
     * 设置字段是否算作业务修改；不算时，关闭页面不因它提示保存
     */
    public static void setKeyBizChanged(IFormView view, String key, boolean changed) {
        if (!changed) {
            new FormCommonService().setPropertyNotDataChanged(view.getModel(), key);
        }
    }
}
