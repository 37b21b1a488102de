package kd.tdc.tjga.formplugin.web.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Test helper: the plug-in of the test caller forms; it records the callbacks it gets.
 */
public class CallerPlugin extends AbstractFormPlugin {
    final List<ClosedCallBackEvent> closed = new ArrayList<>();
    final List<MessageBoxClosedEvent> answered = new ArrayList<>();

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closed.add(closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        answered.add(messageBoxClosedEvent);
    }
}
