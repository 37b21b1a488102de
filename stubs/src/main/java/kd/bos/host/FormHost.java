// Part of the host stand-in: stands in for the platform opening a form page. It looks the form id up in the
// registry, creates the view and model, instantiates the bound plug-ins and fires their events in the platform's
// order: setView, initialize, registerListener, preOpenForm, afterCreateNewData, beforeBindData, afterBindData.
package kd.bos.host;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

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
        PAGES.put(parameter.getPageId(), view);
        for (String className : form.plugins) {
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.getPlugins().forEach(plugin -> plugin.preOpenForm(preOpen));
        EventObject dataEvent = new EventObject(view.getModel());
        view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(dataEvent));
        bind(view);
        return view;
    }

    public static FormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    /** Reloads the page's data entity from the store, then fires afterLoadData and the bind events. */
    public static void reload(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        DynamicObject stored = MemoryStore.get(data.getDataEntityType().getName(), data.getPkValue());
        if (stored == null) {
            return;
        }
        view.getModel().setDataEntity(stored);
        EventObject dataEvent = new EventObject(view.getModel());
        view.getPlugins().forEach(plugin -> plugin.afterLoadData(dataEvent));
        bind(view);
    }

    private static void bind(FormView view) {
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(event));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(event));
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in can't be created: " + className, e);
        }
    }
}
