// Part of the host stand-in: stands in for the platform opening a form page. It looks the form id up in the
// registry, creates the view and model, instantiates the bound plug-ins and fires their events in the platform's
// order: setView, initialize, registerListener, preOpenForm (a plug-in may cancel the opening),
// loadCustomControlMetas (the control descriptions added are the page's control metadata), afterCreateNewData
// (or, for a bill opened with the primary key of a stored record, afterLoadData on that record), beforeBindData,
// afterBindData, then the entry grids' entryGridBindData. New data starts unchanged, with primary key 0 and the
// default values of the form's metadata. A list page fires, after preOpenForm, filterContainerInit,
// beforeCreateListColumns, listColumnCompareTypesSet for each filter field with options, setFilter,
// beforeCreateListDataProvider, then beforeBindData and afterBindData with its grid (billlistap) as the source.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.FilterColumn;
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
        FormView view = new FormView(form, parameter, parent, new DynamicObject(new DynamicObjectType(form.entity)));
        PreOpenFormEventArgs preOpen = start(view, form.plugins, parameter, parent);
        if (preOpen.isCancel()) {
            view.cancelOpening(preOpen.getCancelMessage());
            return view;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(view);
        view.getPlugins().forEach(plugin -> plugin.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> view.updateControlMetadata(String.valueOf(item.get("id")), item));
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pkId == null || "0".equals(pkId.toString()) ? null : MemoryStore.get(form.entity, pkId);
        if (stored != null) {
            view.getModel().setDataEntity(stored);
        } else {
            view.getModel().getDataEntity().set("id", 0L);
            form.defaults.forEach((key, value) -> view.getModel().getDataEntity().set(key, value));
        }
        EventObject dataEvent = new EventObject(view.getModel());
        if (stored == null) {
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(dataEvent));
            view.getModel().setDataChanged(false);
        } else {
            view.getPlugins().forEach(plugin -> plugin.afterLoadData(dataEvent));
        }
        bind(view);
        return view;
    }

    /** Opens the list of the bill form that the parameter names, as a child of the parent page (or a top page). */
    public static ListView openList(ListShowParameter parameter, FormView parent) {
        FormRegistry.Form form = FormRegistry.get(parameter.getBillFormId());
        ListView view = new ListView(form, parameter, parent);
        start(view, form.listPlugins, parameter, parent);
        List<AbstractListPlugin> plugins = new ArrayList<>();
        view.getPlugins().forEach(plugin -> plugins.add((AbstractListPlugin) plugin));
        form.filters.keySet().forEach(field -> view.getFilterColumns().add(new FilterColumn(field)));
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(view.getFilterColumns());
        plugins.forEach(plugin -> plugin.filterContainerInit(filterArgs));
        form.listColumns.forEach(column -> view.getListColumns().add(new ListColumn(column.split(":")[0],
                column.contains(":") ? column.split(":")[1] : null)));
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
        String entity = data.getDataEntityType().getName();
        DynamicObject stored = MemoryStore.get(entity, data.getPkValue());
        EventObject dataEvent = new EventObject(view.getModel());
        if (stored == null) {
            view.getModel().setDataEntity(new DynamicObject(new DynamicObjectType(entity)));
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(dataEvent));
            view.getModel().setDataChanged(false);
        } else {
            view.getModel().setDataEntity(stored);
            view.getPlugins().forEach(plugin -> plugin.afterLoadData(dataEvent));
        }
        bind(view);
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
