// Stand-in for the platform's form view: one open page. It carries out what its plug-ins ask (show a form, a
// confirm, a notification, an operation) and records what the page shows, so that a test or the launcher can read
// it: values (through the model), control states (visible, enable, text, url, combo items, control metadata),
// notifications, messages, confirms, shown forms and the page cache. Closing a bill page whose data has changed
// asks first, as the platform does: the confirm has no listener, and answering Yes closes the page; a closed page's
// plug-ins get pageRelease. A dialog's confirm operation of type returndata (registry) hands the page's field values
// to the parent and closes the page.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Image;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Rate;
import kd.bos.form.control.Vector;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.RadioEdit;
import kd.bos.form.field.RadioGroupEdit;
import kd.bos.form.field.TextEdit;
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
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FormView implements IBillView {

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
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormShowParameter> sentForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, OperateOption> operationOptions = new HashMap<>();
    private final Set<String> selectingTabs = new HashSet<>();
    private final Map<String, Object[]> f7Fields = new HashMap<>();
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

    /** The page that opened this one, or the page the show parameter names as parent since. */
    @Override
    public IFormView getParentView() {
        String parentPageId = showParameter.getParentPageId();
        return parentPageId == null ? parent : FormHost.getView(parentPageId);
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
            Control control = newControl(type);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    private static Control newControl(String type) {
        switch (type) {
            case "label":
                return new Label();
            case "image":
                return new Image();
            case "button":
                return new Button();
            case "vector":
                return new Vector();
            case "combo":
                return new ComboEdit();
            case "mulcombo":
                return new MulComboEdit();
            case "radiogroup":
                return new RadioGroupEdit();
            case "radio":
                return new RadioEdit();
            case "text":
                return new TextEdit();
            case "decimal":
                return new DecimalEdit();
            case "basedata":
                return new BasedataEdit();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "field":
                return new FieldEdit();
            case "entry":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "tab":
                return new Tab();
            case "rate":
                return new Rate();
            case "attachment":
                return new AttachmentPanel();
            case "operationcolumn":
                return new OperationColumn();
            case "flex":
                return new Container();
            case "filtergrid":
                return new FilterGrid();
            case "custom":
                return new CustomControl();
            default:
                return new Control();
        }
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

    /** Enables or locks fields of one entry row: recorded as "enable" of "<key>#<row>". */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            getControlState(key + "#" + rowIndex).put("enable", enable);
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

    @Override
    public void setBillStatus(BillOperationStatus billStatus) {
        if (showParameter instanceof BillShowParameter) {
            ((BillShowParameter) showParameter).setBillStatus(billStatus);
        }
        setStatus(billStatus == BillOperationStatus.VIEW || billStatus == BillOperationStatus.AUDIT
                ? OperationStatus.VIEW : billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : OperationStatus.EDIT);
    }

    @Override
    public void setFormTitle(ILocaleString title) {
        getControlState("$form").put("title", title.getLocaleValue());
    }

    /** The client redraws what the data shows; the host's view reads the model directly. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void showLoading(ILocaleString message) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** Keeps the show parameter on the server; the host holds it anyway. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new ClientViewProxy(this);
        }
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        throw new IllegalArgumentException("view service not supported: " + type.getName());
    }

    /** Sends the other page's pending client actions; the host has none to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Opens the form as a child page (a list for a ListShowParameter); a page id already open is shown again. A form
     * sent to the client with this page opens when the page's events are done (host: openSentForms).
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(showParameter.getRootPageId() == null ? getPageId() : showParameter.getRootPageId());
        }
        if (parameter.isSendToClient()) {
            sentForms.add(parameter);
            return;
        }
        open(parameter);
    }

    /** Opens the child forms sent to the client with this page, as the client loads them (host part). */
    public void openSentForms() {
        List<FormShowParameter> sent = new ArrayList<>(sentForms);
        sentForms.clear();
        sent.forEach(this::open);
    }

    private void open(FormShowParameter parameter) {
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
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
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
     * Fires beforeDoOperation; unless a plug-in cancels, runs the operation's server plug-ins (runOnServer) around
     * the platform's part (save, submit, audit, unsubmit and
     * unaudit write the data entity to the store, a bill without number getting one by the coding rule "FORMID-id";
     * the last four also set its status (billstatus of a bill, status of base data) to B, C, A or A; delete removes
     * it; refresh reloads it; close closes the page; insertdata_his opens the change page and confirmchange and
     * confirmchangenoaudit store the change as the current version of the record (boid), then reload it; newentry adds
     * a row to the entry grid, deleteentry, moveentryup and moveentrydown act on its selected rows; other operations
     * just succeed), then fires afterDoOperation (after a validator's refusal too, with a failed result).
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operations.add(operateKey);
        operationOptions.put(operateKey, option);
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            return result;
        }
        String refusal = runOnServer(operateKey, option);
        result.setSuccess(refusal == null);
        result.setMessage(refusal);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /**
     * The operation on the server: its server plug-ins (the registry's "opPlugins") add validators, which check the
     * operation's data entities; a refusal fails the operation and shows its message. Otherwise beginOperationTransaction,
     * the platform's part (runOperation), then endOperationTransaction. Returns the refusal, or null.
     */
    private String runOnServer(String operateKey, OperateOption option) {
        List<AbstractOperationServicePlugIn> servers = new ArrayList<>();
        for (String className : form.opPlugins.getOrDefault(operateKey, new ArrayList<>())) {
            try {
                servers.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in can't be created: " + className, e);
            }
        }
        DynamicObject[] dataEntities = servers.isEmpty() ? new DynamicObject[0] : getOperationDataEntities();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        servers.forEach(server -> {
            server.setOption(option);
            server.onAddValidators(validatorArgs);
        });
        ExtendedDataEntity[] extended = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setContext(extended, option);
            validator.validate();
            if (!validator.getErrors().isEmpty()) {
                String refusal = String.join("\n", validator.getErrors());
                showErrorNotification(refusal);
                return refusal;
            }
        }
        servers.forEach(server -> server.beginOperationTransaction(
                new BeginOperationTransactionArgs(operateKey, dataEntities)));
        runOperation(operateKey);
        servers.forEach(server -> server.endOperationTransaction(
                new EndOperationTransactionArgs(operateKey, dataEntities)));
        return null;
    }

    /** The data entities an operation's server part gets: the page's data (a list: its selected records). */
    protected DynamicObject[] getOperationDataEntities() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /**
     * The platform's part of an operation (host part); the registry's "operations" give a form's own operation keys
     * their type: an operation of the platform (save, submit, delete, ...), deleteentry:<entry> (deletes the entry's
     * selected rows), or returndata:<form>:<keys> (a dialog's confirm, see runReturnDataOperation).
     */
    protected void runOperation(String operateKey) {
        String type = form.operations.getOrDefault(operateKey, operateKey);
        if (type.startsWith("deleteentry:")) {
            runEntryOperation("deleteentry", type.substring("deleteentry:".length()));
            return;
        }
        if (type.startsWith("returndata:")) {
            runReturnDataOperation(type.substring("returndata:".length()));
            return;
        }
        operateKey = type;
        DynamicObject data = model.getDataEntity();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                if (!"save".equals(operateKey) && data.containsProperty(form.statusField())) {
                    data.set(form.statusField(),
                            "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "A");
                }
                MemoryStore.save(data);
                if ("bill".equals(form.kind) && data.containsProperty("billno")
                        && (data.getString("billno") == null || data.getString("billno").isEmpty())) {
                    data.set("billno", form.formId.toUpperCase(java.util.Locale.ROOT) + "-" + data.getPkValue());
                    MemoryStore.save(data);
                }
                model.setDataChanged(false);
                break;
            case "delete":
                MemoryStore.delete(form.entity, new QFilter[]{new QFilter("id", "=", data.getPkValue())});
                break;
            case "refresh":
                FormHost.reload(this);
                break;
            case "close":
                close();
                break;
            case "insertdata_his":
                showChangePage(data);
                break;
            case "confirmchange":
            case "confirmchangenoaudit":
                long boid = data.getLong("boid");
                if (boid != 0L) {
                    data.set("id", boid);
                }
                MemoryStore.save(data);
                FormHost.reload(this);
                break;
            case "newentry":
            case "deleteentry":
            case "moveentryup":
            case "moveentrydown":
                runEntryOperation(operateKey, null);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the form's change page of the HR history framework: adding new, with the custom parameters
     * his_action=open_insert_data_page, boid (the record's id) and those of the map the plug-in cached as
     * customParamMap.
     */
    private void showChangePage(DynamicObject data) {
        BillShowParameter change = new BillShowParameter();
        change.setFormId(form.formId);
        change.setStatus(OperationStatus.ADDNEW);
        change.setCustomParam("his_action", "open_insert_data_page");
        change.setCustomParam("boid", data.getPkValue());
        String cached = pageCache.get("customParamMap");
        if (cached != null) {
            com.alibaba.fastjson.JSON.parseObject(cached).forEach(change::setCustomParam);
        }
        showForm(change);
    }

    /**
     * Adds a row (newentry), deletes the selected rows (the selection is cleared then), or moves them up or down by
     * one, in the entry grid: the one named, or the page's first entry grid for null; the rows' seq is then their
     * position.
     */
    private void runEntryOperation(String operateKey, String namedEntry) {
        String entryKey = namedEntry != null ? namedEntry : form.controls.entrySet().stream()
                .filter(control -> "entry".equals(control.getValue())).map(Map.Entry::getKey).findFirst().orElse(null);
        if (entryKey == null) {
            return;
        }
        if ("newentry".equals(operateKey)) {
            model.createNewEntryRow(entryKey);
            return;
        }
        int[] rows = ((EntryGrid) getControl(entryKey)).getSelectRows();
        List<DynamicObject> entry = model.getEntryEntity(entryKey);
        if ("deleteentry".equals(operateKey)) {
            model.deleteEntryRows(entryKey, rows);
            getControlState(entryKey).remove("selectRows");
        } else {
            int step = "moveentryup".equals(operateKey) ? -1 : 1;
            for (int row : rows) {
                if (row + step >= 0 && row + step < entry.size()) {
                    entry.add(row + step, entry.remove(row));
                }
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }

    /**
     * Hands the page's field values to the parent and closes the page. The spec is "<form>:<key>,<key>,...": a key
     * takes the field of that name, "key=field" another field, "key=true" the constant true; a base-data field gives
     * its id. The form "map" returns them as a map, "json" as the map's JSON text, "value" the one value alone.
     */
    private void runReturnDataOperation(String spec) {
        String[] formAndKeys = spec.split(":", 2);
        HashMap<String, Object> values = new HashMap<>();
        for (String key : formAndKeys[1].split(",")) {
            String[] keyAndField = key.split("=", 2);
            String field = keyAndField[keyAndField.length - 1];
            Object value = "true".equals(field) ? Boolean.TRUE : model.getValue(field);
            values.put(keyAndField[0], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        switch (formAndKeys[0]) {
            case "json":
                returnDataToParent(com.alibaba.fastjson.JSON.toJSONString(values));
                break;
            case "value":
                returnDataToParent(values.values().iterator().next());
                break;
            default:
                returnDataToParent(values);
                break;
        }
        close();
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
        EventObject released = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.pageRelease(released);
        }
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    // ---- host part: what a user does, and what the page shows ----

    /** The opening was cancelled before the page showed: it stays closed, and the user reads the message. */
    public void cancelOpening(String message) {
        closed = true;
        if (message != null) {
            messages.add(message);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Keeps a listener of a control's events (kind: click, itemClick, rowClick, hyperLink, beforeF7, afterF7, tips,
     * tabSelect, packageData, dataBind, rate, upload). */
    public void addListener(String key, String kind, Object listener) {
        List<Object> kept = listeners.computeIfAbsent(key + "|" + kind, k -> new ArrayList<>());
        if (!kept.contains(listener)) {
            kept.add(listener);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> listenersOf(String key, String kind) {
        return new ArrayList<>((List<T>) (List<?>) listeners.getOrDefault(key + "|" + kind, new ArrayList<>()));
    }

    /** The page's entry grids bind their rows: their data-bind listeners get entryGridBindData (host part). */
    public void bindEntryGrids() {
        listeners.forEach((key, kept) -> {
            if (key.endsWith("|dataBind")) {
                EntryGridBindDataEvent event = new EntryGridBindDataEvent(getControl(key.substring(0, key.indexOf('|'))));
                new ArrayList<>(kept).forEach(listener -> ((EntryGridBindDataListener) listener).entryGridBindData(event));
            }
        });
    }

    /** The user clicks the control: its click listeners get beforeClick, then click unless one cancelled. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control == null ? key : control);
        List<ClickListener> clickListeners = listenersOf(key, "click");
        clickListeners.forEach(listener -> listener.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(control == null ? key : control);
        clickListeners.forEach(listener -> listener.click(event));
        runClick(key);
    }

    /** The platform's own part of a click, after the listeners (none on a form page). */
    protected void runClick(String key) {
    }

    /** The user clicks a toolbar or menu item: the item-click listeners of every toolbar get itemClick. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        List<ItemClickListener> told = new ArrayList<>();
        listeners.forEach((key, kept) -> {
            if (key.endsWith("|itemClick")) {
                kept.stream().map(listener -> (ItemClickListener) listener).filter(l -> !told.contains(l))
                        .forEach(told::add);
            }
        });
        told.forEach(listener -> listener.itemClick(event));
    }

    /** The user clicks a row of an entry grid: the row becomes current and selected, the grid's listeners get
     * entryRowClick. */
    public void clickRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        RowClickEvent event = new RowClickEvent(grid, row);
        this.<RowClickEventListener>listenersOf(entryKey, "rowClick").forEach(listener -> listener.entryRowClick(event));
    }

    /** The user clicks a hyperlink cell of an entry row: the row becomes current, listeners get hyperLinkClick. */
    public void clickEntryHyperLink(String entryKey, String fieldName, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(getControl(entryKey), fieldName, row);
        this.<HyperLinkClickListener>listenersOf(entryKey, "hyperLink").forEach(listener -> listener.hyperLinkClick(event));
    }

    /**
     * The selection list of a base-data field opens (the row of an entry field becomes the entry's current row):
     * listeners get beforeF7Select; returns the list, or null if cancelled. A field whose registry names a list form
     * (f7List) opens that list as a child page, with the listeners' filters; its btnok returns the selected rows.
     */
    public ListShowParameter openF7(String fieldKey, int row) {
        if (row >= 0 && model.entryOf(fieldKey) != null) {
            model.setEntryCurrentRowIndex(model.entryOf(fieldKey), row);
        }
        IDataEntityProperty property = model.getProperty(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(getControl(fieldKey),
                property == null ? new DynamicProperty(fieldKey) : property, row, list);
        this.<BeforeF7SelectListener>listenersOf(fieldKey, "beforeF7").forEach(listener -> listener.beforeF7Select(before));
        if (before.isCancel()) {
            getControlState(fieldKey).put("f7Filters", null);
            return null;
        }
        List<QFilter> filters = new ArrayList<>(before.getCustomQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        getControlState(fieldKey).put("f7Filters", filters);
        getControlState(fieldKey).put("f7List", list);
        if (form.f7Lists.containsKey(fieldKey)) {
            list.setBillFormId(form.f7Lists.get(fieldKey));
            list.setLookUp(true);
            list.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
            f7Fields.put(list.getPageId(), new Object[]{fieldKey, row});
            showForm(list);
        }
        return list;
    }

    /**
     * The selection list that the field opened last closes with the data the user chose there (the list's selected
     * rows, or what a custom picker returns): the plug-in whose close callback is set on the list gets closedCallBack.
     */
    public void closeF7(String fieldKey, Object returnData) {
        CloseCallBack callBack = ((ListShowParameter) getControlState(fieldKey).get("f7List")).getCloseCallBack();
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
    }

    /**
     * The user picks records in a base-data field's selection list (row -1 for a header field): listeners get
     * beforeF7Select; unless cancelled, the field takes the records and listeners get afterF7Select. Returns whether
     * the pick went through. A field with a list form is picked in the opened list: its selection, then btnok.
     */
    public boolean selectF7(String fieldKey, int row, Object... pkIds) {
        ListShowParameter list = openF7(fieldKey, row);
        if (list == null) {
            return false;
        }
        if (list.isLookUp()) {
            ListView opened = (ListView) FormHost.getView(list.getPageId());
            opened.select(pkIds);
            opened.click("btnok");
            return opened.isClosed();
        }
        takeF7(fieldKey, row, pkIds);
        return true;
    }

    /**
     * The selection list that a field opened returned these rows and the page set no close callback on it: the
     * field takes the records and listeners get afterF7Select (host part).
     */
    public void pickedF7(String listPageId, ListSelectedRowCollection rows) {
        Object[] field = f7Fields.get(listPageId);
        takeF7((String) field[0], (Integer) field[1], rows.getPrimaryKeyValues());
    }

    private void takeF7(String fieldKey, int row, Object... pkIds) {
        Object value = model.getProperty(fieldKey) instanceof MulBasedataProp ? pkIds : pkIds.length == 0 ? null : pkIds[0];
        if (row < 0) {
            model.setValue(fieldKey, value);
        } else {
            model.setValue(fieldKey, value, row);
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pkId : pkIds) {
            selected.add(new ListSelectedRow(pkId));
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(getControl(fieldKey), selected);
        this.<AfterF7SelectListener>listenersOf(fieldKey, "afterF7").forEach(listener -> listener.afterF7Select(after));
    }

    /** The user points at a control's tips: listeners get beforeShowTips; the tips form's parameters are recorded. */
    public void showTips(String key) {
        FormShowParameter tips = new FormShowParameter();
        BeforeShowTipsEvent before = new BeforeShowTipsEvent(getControl(key), tips);
        List<TipsListener> tipsListeners = listenersOf(key, "tips");
        tipsListeners.forEach(listener -> listener.beforeShowTips(before));
        getControlState(key).put("tips", before.getFormshowParameter().getCustomParams());
        AfterShowTipsEvent after = new AfterShowTipsEvent(getControl(key));
        tipsListeners.forEach(listener -> listener.afterShowTips(after));
    }

    /** The user selects a tab page: it becomes current and the tab's listeners get tabSelected. */
    public void selectTab(String tabKey, String tabPageKey) {
        this.<Tab>getControl(tabKey).activeTab(tabPageKey);
    }

    /**
     * A tab page became current (the user's or a plug-in's activeTab): the tab's listeners get tabSelected, as the
     * client switches the tab; a page that a listener activates meanwhile on that tab is not announced again.
     */
    public void tabActivated(String tabKey, String tabPageKey) {
        if (!selectingTabs.add(tabKey)) {
            return;
        }
        try {
            TabSelectEvent event = new TabSelectEvent(getControl(tabKey), tabPageKey);
            this.<TabSelectListener>listenersOf(tabKey, "tabSelect").forEach(listener -> listener.tabSelected(event));
        } finally {
            selectingTabs.remove(tabKey);
        }
    }

    /** The user rates with a star control: it shows the score and its listeners get update. */
    public void rate(String key, Number score) {
        Rate rate = getControl(key);
        rate.setRateScore(score);
        RateEvent event = new RateEvent(rate, score);
        this.<RateListener>listenersOf(key, "rate").forEach(listener -> listener.update(event));
    }

    /** The user uploads a file to an attachment panel: it shows it and the panel's listeners get afterUpload. */
    public void upload(String key, Map<String, Object> attachment) {
        AttachmentPanel panel = getControl(key);
        panel.upload(java.util.Collections.singletonList(attachment));
        UploadEvent event = new UploadEvent(panel, new Object[]{attachment});
        this.<UploadListener>listenersOf(key, "upload").forEach(listener -> listener.afterUpload(event));
    }

    /** The user removes a file from an attachment panel: the panel's listeners get afterRemove. */
    public void removeAttachment(String key, Map<String, Object> attachment) {
        AttachmentPanel panel = getControl(key);
        panel.remove(attachment);
        UploadEvent event = new UploadEvent(panel, new Object[]{attachment});
        this.<UploadListener>listenersOf(key, "upload").forEach(listener -> listener.afterRemove(event));
    }

    /** A custom control (or the page, for a key of no control) sends an event: the page's plug-ins get customEvent. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        CustomEventArgs args = new CustomEventArgs(control == null ? this : control, key, eventName, eventArgs);
        plugins.forEach(plugin -> plugin.customEvent(args));
    }

    /** The links of an operation column, as the registry's "operationColumns" gives them (else one, its key). */
    protected List<OperationColItem> links(String columnKey) {
        List<OperationColItem> links = new ArrayList<>();
        form.operationColumns.getOrDefault(columnKey, java.util.Collections.singletonList(columnKey))
                .forEach(operationKey -> links.add(new OperationColItem(operationKey)));
        return links;
    }

    /** Hands a cell being packed to the packageData listeners of the grid. */
    protected void firePackageData(String gridKey, PackageDataEvent event) {
        this.<PackageDataListener>listenersOf(gridKey, "packageData").forEach(listener -> listener.packageData(event));
    }

    /**
     * The cells an entry grid shows in one column, row by row, as its packageData listeners left them; the cell of an
     * operation column (a control of kind operationcolumn) is its links (host part).
     */
    public List<Object> getPackedEntryCells(String entryKey, String columnKey) {
        List<Object> cells = new ArrayList<>();
        Control column = getControl(columnKey);
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            PackageDataEvent event = new PackageDataEvent(column == null ? columnKey : column, row,
                    column instanceof OperationColumn ? links(columnKey) : row.get(columnKey));
            firePackageData(entryKey, event);
            cells.add(event.getFormatValue());
        }
        return cells;
    }

    /** The URLs the page has downloaded. */
    public List<String> getDownloads() {
        return downloads;
    }

    /**
     * The user answers the last confirm: its listener's plug-in (every plug-in of the page when the listener names
     * none) gets confirmCallBack; Yes to the close prompt closes.
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.get(confirms.size() - 1).listener;
        if (listener == null) {
            if (result == MessageBoxResult.Yes) {
                forceClose();
            }
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() == null) {
            new ArrayList<>(plugins).forEach(plugin -> plugin.confirmCallBack(event));
        } else {
            listener.getPlugin().confirmCallBack(event);
        }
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

    /** The options the operation was last invoked with, as the platform hands them to its server part. */
    public OperateOption getOperationOption(String operateKey) {
        return operationOptions.get(operateKey);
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
