package kd.tdc.tjga.common.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 控件工具
 */
public final class ControlUtil {
    private static final String SLIDE_PAGE_ID = "slidePageId_";

    private ControlUtil() {
    }

    /**
     * 侧滑打开预览页：show为false时只预先加载一次（不带参数），为true时带着参数打开
     *
     * @param view         当前页面
     * @param formId       侧滑页表单
     * @param customParams 侧滑页参数，可为空
     * @param show         是否展示
     */
    public static void slidePreviewForm(IFormView view, String formId, Map<String, Object> customParams,
            boolean show) {
        String cacheKey = SLIDE_PAGE_ID + formId;
        if (!show && view.getPageCache().get(cacheKey) != null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        view.showForm(showParameter);
        view.getPageCache().put(cacheKey, showParameter.getPageId());
    }

    /**
     * 设置字段值而不触发值改变事件
     */
    public static void setValueNoChangedEvent(IFormView view, String key, Object value) {
        view.getModel().beginInit();
        view.getModel().setValue(key, value);
        view.getModel().endInit();
        view.updateView(key);
    }
}
