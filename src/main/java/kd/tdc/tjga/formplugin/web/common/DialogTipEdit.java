/*
 * Fills the tip form's content field, on new data, from the textContent parameter that
 * CommonFormService.showDialogTip passes.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class DialogTipEdit extends HRDataBaseEdit {
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object contentObj = customParams.get("textContent");
        // A missing parameter leaves the field at its default.
        if (contentObj != null) {
            this.getModel().setValue("content", contentObj);
        }
    }
}
