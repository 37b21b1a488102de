/*
 * Static helpers that act on a form view and its data model. They set a value without raising
 * change events, clear fields, and stop a field from counting as a business change. They open a
 * form in a drawer, where a page-cache entry keyed by form id keeps preloads to one per form. They
 * also build mandatory-field messages for header fields and entry rows, and push label text and
 * numeric scale and range metadata to the client.
 */
package kd.tdc.tjga.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 控件工具：不触发值变更的赋值、清空字段、业务修改标记、侧滑打开表单、必录校验、标签文本、数值精度与范围
 */
public final class ControlUtil {
    /**
     * The prefix and the form id make up the page-cache key, so each form id gets its own cached
     * drawer page id.
     */
    private static final String SLIDE_PAGE_ID = "slidePageId_";

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private ControlUtil() {
    }

    /**
     * 给字段赋值，不触发值变更事件
     *
     * @param view  页面
     * @param key   字段标识
     * @param value 值（基础资料可为id）
     */
    public static void setValueNoChangedEvent(IFormView view, String key, Object value) {
        IDataModel model = view.getModel();
        // The value is set between beginInit and endInit, so the model treats it as initialisation
        // and raises no value-changed event. Calling setValue outside that pair would raise the
        // event.
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        // Refreshes the control for this key only.
        view.updateView(key);
    }

    /**
     * 清空字段值
     */
    public static void clearFiledValue(IDataModel model, String... fields) {
        for (String field : fields) {
            // Each null goes through a plain setValue, not the init bracket, so change handling
            // runs for every field. An empty varargs array does nothing.
            model.setValue(field, null);
        }
    }

    /**
     * 设置字段是否算作业务修改；不算时，关闭页面不因它提示保存
     *
     * @param view    页面
     * @param key     字段标识
     * @param changed 是否算作业务修改
     */
    public static void setKeyBizChanged(IFormView view, String key, boolean changed) {
        // Only false has an effect. Passing true leaves the field's current state unchanged and
        // does not turn the marking back on.
        if (!changed) {
            new FormCommonService().setPropertyNotDataChanged(view.getModel(), key);
        }
    }

    /**
     * 以侧滑面板打开表单：isShow为false时只预先加载一次（不带参数），为true时带着参数打开
     *
     * @param view         当前页面
     * @param formId       表单标识
     * @param customParams 自定义参数，可为空
     * @param isShow       是否展示
     */
    public static void slidePreviewForm(IFormView view, String formId, Map<String, Object> customParams,
            boolean isShow) {
        String cacheKey = SLIDE_PAGE_ID + formId;
        // A preload call returns early once a page id is cached. For example, the first call with
        // isShow=false for form "x" opens a drawer without parameters and stores its page id under
        // "slidePageId_x", and a second such call does nothing. A call with isShow=true always
        // opens a new drawer and overwrites the cached id.
        if (!isShow && view.getPageCache().get(cacheKey) != null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Drawer);
        if (isShow && customParams != null) {
            // The caller's map is copied into a new HashMap, so later changes to it do not reach
            // the parameter.
            parameter.setCustomParams(new HashMap<>(customParams));
        }
        view.showForm(parameter);
        view.getPageCache().put(cacheKey, parameter.getPageId());
    }

    /**
     * 校验单据头字段是否已录入
     *
     * @param view 页面
     * @param keys 必录字段标识
     * @return 有未录入字段时为提示信息
     */
    public static Optional<String> validateFieldMandatory(IFormView view, List<String> keys) {
        IDataModel model = view.getModel();
        // Display names of blank fields are collected in the order of the given keys.
        List<String> names = new ArrayList<>(keys.size());
        for (String key : keys) {
            if (isBlank(model.getValue(key))) {
                names.add(displayName(model.getProperty(key), key));
            }
        }
        if (names.isEmpty()) {
            return Optional.empty();
        }
        // The names are joined with "”、“" so each one sits in its own quotes inside the template.
        // Blank fields A and B give 请填写“A”、“B”。
        return Optional.of(ResManager.loadKDString("请填写“{0}”。", "ControlUtil_0", "tdc-tjga-common",
                String.join("”、“", names)));
    }

    /**
     * 校验分录各行的必录字段是否已录入
     *
     * @param view     页面
     * @param entryKey 分录标识，为空时不校验
     * @return 有未录入字段时为提示信息，每行一条
     */
    public static Optional<String> validateEntryFieldMandatory(IFormView view, String entryKey) {
        // A null entry key returns empty, and so does a key that does not resolve to a collection
        // property on the entity type.
        if (entryKey == null) {
            return Optional.empty();
        }
        IDataModel model = view.getModel();
        IDataEntityProperty entry = model.getDataEntity().getDataEntityType().getProperties().get(entryKey);
        if (!(entry instanceof DynamicCollectionProperty)) {
            return Optional.empty();
        }
        List<String> messages = new ArrayList<>();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int row = 0; row < rows.size(); row++) {
            List<String> names = new ArrayList<>();
            for (IDataEntityProperty field
                    : ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                // Only FieldProp fields marked isMustInput are checked, and each one is tested
                // against the value in the current row.
                if (field instanceof FieldProp && ((FieldProp) field).isMustInput()
                        && isBlank(rows.get(row).get(field.getName()))) {
                    names.add(displayName(field, field.getName()));
                }
            }
            if (!names.isEmpty()) {
                // Row numbers are shown 1-based, so index 2 is reported as 第3行.
                messages.add(ResManager.loadKDString("“{0}”第{1}行：请填写“{2}”。", "ControlUtil_1",
                        "tdc-tjga-common", displayName(entry, entryKey), row + 1, String.join("”、“", names)));
            }
        }
        // Each failing row contributes one message, and the messages are joined with the platform
        // line separator.
        return messages.isEmpty() ? Optional.empty() : Optional.of(String.join(System.lineSeparator(), messages));
    }

    /**
     * 设置标签文本
     */
    public static void setLabelText(IFormView view, String key, String text) {
        // The key must name a Label control, because the returned control is used as a Label.
        Label label = view.getControl(key);
        label.setText(text);
    }

    /**
     * 设置数值字段的精度与取值范围[low,high]
     */
    public static void setScaleAndDataScope(IFormView view, String fieldKey, int scale, int low, int high) {
        Map<String, Object> metadata = new HashMap<>(2);
        // "sc" carries the decimal scale and "dataScope" the closed range. With low 0 and high 100
        // the range string is "[0,100]".
        metadata.put("sc", scale);
        metadata.put("dataScope", "[" + low + "," + high + "]");
        view.updateControlMetadata(fieldKey, metadata);
    }

    /**
     * A locale string is unwrapped to its current-locale value first. A collection is blank only
     * when empty, and any other value is blank when it is null or whitespace-only text. A number 0
     * is therefore not blank, because "0" is non-empty.
     */
    private static boolean isBlank(Object value) {
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null || value.toString().trim().isEmpty();
    }

    private static String displayName(IDataEntityProperty property, String key) {
        // Falls back to the raw key when the property is not a DynamicProperty, for example when
        // the key was not found.
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName().getLocaleValue() : key;
    }
}
