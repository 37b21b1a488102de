// Part of the host stand-in: stands in for the platform opening a form page. It looks the form id up in the
// registry, creates the view and model, instantiates the bound plug-ins and fires their events in the platform's
// order: setView, initialize, registerListener, preOpenForm (a plug-in may cancel the opening),
// loadCustomControlMetas (the control descriptions added are the page's control metadata), then the data:
// afterCreateNewData on new data (or, for a bill opened to view or edit with the primary key of a stored record,
// afterLoadData on that record, loaded only after preOpenForm), beforeBindData, afterBindData, then the entry grids'
// entryGridBindData. New data starts unchanged, with primary key 0, its yes/no fields no and the default values of
// the form's metadata; the insert-data page of the HR history framework (custom parameters
// his_action=open_insert_data_page and the record's boid) starts as new data copied from that record, and so does a
// bill opened by the HR platform's copy (to add new, with a primary key and iscopy: id 0, entry row ids cleared,
// status A). A list page
// fires, after preOpenForm, filterContainerInit, beforeCreateListColumns,
// listColumnCompareTypesSet for each filter field with options, setFilter, beforeCreateListDataProvider, then
// beforeBindData and afterBindData with its grid (billlistap) as the source; its rows meet setFilter's filters, the
// show parameter's and the filter panel's default values as filterContainerInit left them. A form's own
// "properties" describe the data of its page (a form standing for another form's page); without them, its
// entity's metadata does. Child forms whose show parameter is sent to the client with the page open once the
// page's events are done, as the client loads them after the page's response.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class FormHost {
    private static final Map<String, FormView> PAGES = new HashMap<>();

    private FormHost() {
    }

    /** Opens a form as a top page. */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens a form with the given parameter, as a child of the parent page (or a top page when it is null). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormRegistry.Form form = FormRegistry.get(parameter.getFormId());
        FormView view = new FormView(form, parameter, parent, new DynamicObject(dataType(form)));
        PreOpenFormEventArgs preOpen = start(view, form.plugins, parameter, parent);
        if (preOpen.isCancel()) {
            view.cancelOpening(preOpen.getCancelMessage());
            return view;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(view);
        view.getPlugins().forEach(plugin -> plugin.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> view.updateControlMetadata(String.valueOf(item.get("id")), item));
        Object pkId = pkIdOf(parameter);
        DynamicObject stored = pkId == null || isCopy(parameter) ? null
                : MemoryStore.get(form.entity, pkId);
        load(view, form, stored);
        return view;
    }

    /** The type of the form's data: of its own properties when it has them, else of its entity's metadata. */
    private static DynamicObjectType dataType(FormRegistry.Form form) {
        return form.properties.isEmpty() ? new DynamicObjectType(form.entity)
                : new DynamicObjectType(form.entity, form.properties);
    }

    /** A page opened by the HR platform's copy: to add new, with the custom parameter iscopy. */
    private static boolean isCopy(FormShowParameter parameter) {
        return parameter.getStatus() == OperationStatus.ADDNEW && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"));
    }

    /** The primary key of the record a bill page is opened with, or null for none (no key, or 0). */
    private static Object pkIdOf(FormShowParameter parameter) {
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        return pkId == null || "0".equals(pkId.toString()) ? null : pkId;
    }

    /**
     * New data of the form: primary key 0, its yes/no fields set to no as the platform's defaults do and the default
     * values of the form's metadata; or on the HR history framework's insert-data page a copy of the record (boid);
     * or, on a page opened by the copy (isCopy) with a primary key, a copy of that record as new data: primary key 0,
     * entry rows without ids, status A.
     */
    private static DynamicObject newData(FormRegistry.Form form, FormShowParameter parameter) {
        Object boid = parameter.getCustomParam("boid");
        boolean insertPage = "open_insert_data_page".equals(parameter.getCustomParam("his_action")) && boid != null;
        Object sourceId = insertPage ? boid : isCopy(parameter) ? pkIdOf(parameter) : null;
        DynamicObject source = sourceId == null ? null : MemoryStore.get(form.entity, sourceId);
        if (source == null) {
            DynamicObject data = new DynamicObject(dataType(form));
            data.set("id", 0L);
            form.properties.stream().filter(property -> property instanceof BooleanProp)
                    .forEach(property -> data.set(property.getName(), Boolean.FALSE));
            form.defaults.forEach(data::set);
            return data;
        }
        source.set("id", 0L);
        if (insertPage) {
            source.set("boid", Long.valueOf(boid.toString()));
            return source;
        }
        clearRowIds(source);
        if (source.containsProperty(form.statusField())) {
            source.set(form.statusField(), "A");
        }
        return source;
    }

    /** Clears the ids of the object's entry rows and of their sub-entries' rows. */
    private static void clearRowIds(DynamicObject object) {
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.set("id", 0L);
                    clearRowIds(row);
                }
            }
        }
    }

    /** Opens the list of the bill form that the parameter names, as a child of the parent page (or a top page). */
    public static ListView openList(ListShowParameter parameter, FormView parent) {
        FormRegistry.Form form = FormRegistry.get(parameter.getBillFormId());
        ListView view = new ListView(form, parameter, parent);
        start(view, form.listPlugins, parameter, parent);
        List<AbstractListPlugin> plugins = new ArrayList<>();
        view.getPlugins().forEach(plugin -> plugins.add((AbstractListPlugin) plugin));
        form.filters.forEach((field, values) -> {
            CommonFilterColumn common = new CommonFilterColumn(field);
            SchemeFilterColumn scheme = new SchemeFilterColumn(field);
            values.forEach((value, name) -> {
                common.getComboItems().add(new ComboItem(new LocaleString(name), value));
                scheme.getComboItems().add(new ComboItem(new LocaleString(name), value));
            });
            view.getFilterColumns().add(common);
            view.getSchemeFilterColumns().add(scheme);
        });
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(view.getFilterColumns(),
                view.getSchemeFilterColumns());
        plugins.forEach(plugin -> plugin.filterContainerInit(filterArgs));
        form.listColumns.forEach(column -> view.getListColumns().add(column.endsWith(":dynamictext")
                ? new DynamicTextListColumn(column.split(":")[0])
                : new ListColumn(column.split(":")[0], column.contains(":") ? column.split(":")[1] : null)));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(view.getListColumns());
        plugins.forEach(plugin -> plugin.beforeCreateListColumns(columnArgs));
        form.filters.forEach((field, values) -> {
            List<ValueMapItem> items = new ArrayList<>();
            values.forEach((value, name) -> items.add(new ValueMapItem(value, name)));
            ListColumnCompareTypesSetEvent itemArgs = new ListColumnCompareTypesSetEvent(field, items);
            plugins.forEach(plugin -> plugin.listColumnCompareTypesSet(itemArgs));
            view.getFilterItems().put(field, items);
        });
        SetFilterEvent filterEvent = new SetFilterEvent();
        plugins.forEach(plugin -> plugin.setFilter(filterEvent));
        view.getFilters().addAll(filterEvent.getQFilters());
        view.getFilters().addAll(parameter.getListFilterParameter().getQFilters());
        view.getFilters().addAll(defaultFilters(view.getFilterColumns()));
        view.getFilters().addAll(defaultFilters(view.getSchemeFilterColumns()));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        plugins.forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null
                ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(form.entity, view.getFilters());
        provider.setOrderBy(filterEvent.getOrderBy());
        view.setDataProvider(provider);
        EventObject bindEvent = new EventObject(view.getControl("billlistap"));
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(bindEvent));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(bindEvent));
        return view;
    }

    /**
     * The filters of the filter panel's default values: a base-data column ("field.name") holds the ids of the
     * referenced records, a combo or text column the values; a column without a default does not filter.
     */
    private static List<QFilter> defaultFilters(List<FilterColumn> columns) {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn column : columns) {
            Object value = column.getDefaultValue();
            List<Object> values = new ArrayList<>();
            (value instanceof List ? (List<?>) value : Collections.singletonList(value)).stream()
                    .filter(each -> each != null && !"".equals(each)).forEach(values::add);
            String field = column.getFieldName();
            if (!values.isEmpty()) {
                filters.add(new QFilter(field.endsWith(".name") ? field.substring(0, field.length() - 5) + ".id"
                        : field, "in", values));
            }
        }
        return filters;
    }

    /** Opens the list of a bill form as a top page. */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return openList(parameter, null);
    }

    private static PreOpenFormEventArgs start(FormView view, List<String> classNames, FormShowParameter parameter,
                                              FormView parent) {
        if (parent == null && parameter.getRootPageId() == null) {
            parameter.setRootPageId(parameter.getPageId());
        }
        PAGES.put(parameter.getPageId(), view);
        for (String className : classNames) {
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.getPlugins().forEach(plugin -> plugin.preOpenForm(preOpen));
        return preOpen;
    }

    public static FormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    /**
     * Reloads the page's data entity from the store, then fires afterLoadData and the bind events; a page whose data
     * is not stored (a dynamic form, new data) gets new data instead: afterCreateNewData and the bind events.
     */
    public static void reload(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        FormRegistry.Form form = FormRegistry.get(view.getFormShowParameter().getFormId());
        load(view, form, MemoryStore.get(data.getDataEntityType().getName(), data.getPkValue()));
    }

    /**
     * Puts the stored record in the page (afterLoadData), or, when there is none, new data (afterCreateNewData, then
     * marked unchanged); then binds the page and opens the child forms sent with it.
     */
    private static void load(FormView view, FormRegistry.Form form, DynamicObject stored) {
        EventObject dataEvent = new EventObject(view.getModel());
        if (stored != null) {
            view.getModel().setDataEntity(stored);
            view.getPlugins().forEach(plugin -> plugin.afterLoadData(dataEvent));
        } else {
            view.getModel().setDataEntity(newData(form, view.getFormShowParameter()));
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(dataEvent));
            view.getModel().setDataChanged(false);
        }
        bind(view);
        view.openSentForms();
    }

    private static void bind(FormView view) {
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(event));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(event));
        view.bindEntryGrids();
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in can't be created: " + className, e);
        }
    }
}
