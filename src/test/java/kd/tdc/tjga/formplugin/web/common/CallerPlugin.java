package kd.tdc.tjga.formplugin.web.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

/**
 * Test helper: the plug-in of the test caller forms; it records the callbacks it gets.
 */
public class CallerPlugin extends AbstractFormPlugin {
    /**
     * Callbacks are appended in arrival order and never cleared, so tests read index 0 as the
     * first callback this caller received.
     */
    final List<ClosedCallBackEvent> closed = new ArrayList<>();
    final List<MessageBoxClosedEvent> answered = new ArrayList<>();

    /** Opens the caller form, has it show the form with the custom parameters, and returns the shown page. */
    static FormView showFrom(String callerFormId, String formId, Map<String, Object> customParams) {
        FormView caller = FormHost.open(callerFormId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        caller.showForm(parameter);
        // The view is looked up only after showForm, under the page id of the same parameter the
        // caller used to show it.
        return FormHost.getView(parameter.getPageId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closed.add(closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        answered.add(messageBoxClosedEvent);
    }
}
