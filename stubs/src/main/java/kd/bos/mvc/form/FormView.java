// Stand-in for the platform's form view: one open page. It carries out what its plug-ins ask (show a form, a
// confirm, a notification, an operation) and records what the page shows, so that a test or the launcher can read
// it: values (through the model), control states (visible, enable, text, url, combo items, control metadata),
// notifications, messages, confirms, shown forms and the page cache. Closing a bill page whose data has changed
// asks first, as the platform does: the confirm has no listener, and answering Yes closes the page.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.FormRegistry;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    /** A confirm the page has shown. */
    public static final class Confirm {
        public final String message;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmTypes confirmType;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> btnNameMaps;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.confirmType = confirmType;
            this.listener = listener;
            this.btnNameMaps = btnNameMaps;
        }
    }

    protected final FormRegistry.Form form;
    private final FormShowParameter showParameter;
    private final FormView parent;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormRegistry.Form form, FormShowParameter showParameter, FormView parent, DynamicObject data) {
        this.form = form;
        this.showParameter = showParameter;
        this.parent = parent;
        this.model = new FormDataModel(this, data);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return form.entity;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormHost.getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String type = form.controls.get(key);
        if (type == null) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = "label".equals(type) ? new Label() : "image".equals(type) ? new Image()
                    : "combo".equals(type) ? new ComboEdit() : new Control();
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControlState(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControlState(key).put("enable", enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControlState(key).putAll(metadata);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    /** Sends the other page's pending client actions; the host has none to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Opens the form as a child page (a list for a ListShowParameter); a page id already open is shown again. */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(showParameter.getRootPageId() == null ? getPageId() : showParameter.getRootPageId());
        }
        FormView open = FormHost.getView(parameter.getPageId());
        if (open != null && !open.isClosed()) {
            return;
        }
        if (parameter instanceof ListShowParameter) {
            FormHost.openList((ListShowParameter) parameter, this);
        } else {
            FormHost.open(parameter, this);
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirms.add(new Confirm(message, detail, options, confirmType, listener, btnNameMaps));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, confirmType, listener, null);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Fires beforeDoOperation; unless a plug-in cancels, runs the platform's part (save, submit and audit write the
     * data entity to the store, submit and audit also set its billstatus to B or C; delete removes it; refresh
     * reloads it; other operations just succeed), then fires afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operations.add(operateKey);
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            return result;
        }
        runOperation(operateKey);
        result.setSuccess(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The platform's part of an operation (host part). */
    protected void runOperation(String operateKey) {
        DynamicObject data = model.getDataEntity();
        if (("submit".equals(operateKey) || "audit".equals(operateKey)) && data.containsProperty("billstatus")) {
            data.set("billstatus", "submit".equals(operateKey) ? "B" : "C");
        }
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                MemoryStore.save(data);
                break;
            case "delete":
                MemoryStore.delete(form.entity, new QFilter[]{new QFilter("id", "=", data.getPkValue())});
                break;
            case "refresh":
                FormHost.reload(this);
                break;
            default:
                break;
        }
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            model.setDataChanged(false);
        }
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /**
     * Closes the page: plug-ins get beforeClosed and may cancel; a bill page with changed data asks first. Once
     * closed, the parent's plug-in named by the close callback gets closedCallBack with the returned data.
     */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (("bill".equals(form.kind) || "base".equals(form.kind)) && model.getDataChanged()) {
            confirms.add(new Confirm("检测到您有更改内容，是否不保存直接退出？", null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, null, null));
            return;
        }
        forceClose();
    }

    private void forceClose() {
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    // ---- host part: what a user does, and what the page shows ----

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** The user clicks the control: its click listeners get click. */
    public void click(String key) {
        Control control = getControl(key);
        EventObject event = new EventObject(control == null ? key : control);
        for (AbstractFormPlugin plugin : clickListeners.getOrDefault(key, new ArrayList<>())) {
            plugin.click(event);
        }
    }

    /** The user answers the last confirm: its listener's plug-in gets confirmCallBack (Yes to the close prompt closes). */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.get(confirms.size() - 1).listener;
        if (listener == null) {
            if (result == MessageBoxResult.Yes) {
                forceClose();
            }
            return;
        }
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    public Map<String, Object> getControlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(getControlState(key).get("visible"));
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** The operations invoked on the page, in order. */
    public List<String> getOperations() {
        return operations;
    }

    public boolean isClosed() {
        return closed;
    }

    /** What the page shows, as text. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        text.append("form ").append(form.formId).append(" (entity ").append(form.entity).append(", page ")
                .append(getPageId()).append(closed ? ", closed" : "").append(")\n");
        text.append("values:\n");
        model.getDataEntity().getValues().forEach((key, value) -> text.append("  ").append(key).append(" = ")
                .append(value).append('\n'));
        text.append("controls:\n");
        controlStates.forEach((key, state) -> text.append("  ").append(key).append(' ').append(state).append('\n'));
        notifications.forEach(note -> text.append("notification: ").append(note).append('\n'));
        messages.forEach(message -> text.append("message: ").append(message).append('\n'));
        confirms.forEach(confirm -> text.append("confirm: ").append(confirm.message).append(' ')
                .append(confirm.btnNameMaps).append(" -> ")
                .append(confirm.listener == null ? "close" : confirm.listener.getCallBackId()).append('\n'));
        shownForms.forEach(shown -> text.append("shown form: ").append(shown instanceof ListShowParameter
                ? "list of " + ((ListShowParameter) shown).getBillFormId() : shown.getFormId()).append(' ')
                .append(shown.getCustomParams()).append('\n'));
        if (!pageCache.isEmpty()) {
            text.append("page cache: ").append(pageCache).append('\n');
        }
        return text.toString();
    }
}
