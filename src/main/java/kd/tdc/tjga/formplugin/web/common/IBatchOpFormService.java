/*
 * Contract for batch operations on a form, where each method receives the calling plugin. It
 * covers validation before the operation runs and handling of the data returned when a dialog
 * closes, optionally with an OperateOption. It also covers a confirmation callback and a refresh
 * after the operation.
 */
package kd.tdc.tjga.formplugin.web.common;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量操作接口类
 */
public interface IBatchOpFormService {

    void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String op, AbstractFormPlugin plugin);

    void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin);

    void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin, OperateOption operateOption);

    void doOperationConfirmCallBack(AbstractFormPlugin plugin);

    void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin);

}
