/*
 * Fills a bill header subform from the custom parameters passed by the form that opens it. Bill
 * type, bill number, organization, operator and operation time are written into the model, and the
 * status tag is either shown or hidden. The operator rows are hidden when the parent form is one
 * of three review entities. beforeBindData reads every value and hands the operator part to
 * setOperator.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 单据头信息插件
 */
public class HeadBillInfoPlugin extends HRDataBaseEdit {


    @Override
    public void beforeBindData(EventObject eventObject) {
        IFormView parentView = getView().getParentView();
        if (null != parentView) {
            String entityId = parentView.getEntityId();
            // Only the parent's entity id is checked; with no parent view the operator rows stay
            // visible.
            if ("tjga_datareview".equals(entityId) || "tjga_examineassess".equals(entityId) || "tjga_deciderassess".equals(entityId)) {
                getView().setVisible(false, "operatorap", "operationtimeap");
            }
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String billTypeName = String.valueOf(customParams.get("billtypename"));
        String billNo = String.valueOf(customParams.get("billno"));
        String statusTip = String.valueOf(customParams.get("statustip"));
        String orgName = String.valueOf(customParams.get("org"));
        Object operatorNameObj = customParams.get("operator");
        // An empty operator or time value is shown as "-" instead of blank.
        String operatorName = HRObjectUtils.isEmpty(operatorNameObj) ? "-" : operatorNameObj.toString();
        Object operatorTimeObj = customParams.get("operationtime");
        String operatorTime = HRObjectUtils.isEmpty(operatorTimeObj) ? "-" : operatorTimeObj.toString();
        Object operatorNameKeyObj = customParams.get("operatorkey");
        Object operationTimeKeyObj = customParams.get("operationtimekey");
        String foreColor = String.valueOf(customParams.get("fc"));
        String backColor = String.valueOf(customParams.get("bc"));
        this.getModel().setValue("billtypename", billTypeName);
        this.getModel().setValue("billno", billNo);
        this.getModel().setValue("org", orgName);
        // Presence is tested on the raw parameter, not on statusTip. When it is present,
        // CommonFormService draws the status button using the fc and bc colours.
        if (null == customParams.get("statustip")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"linkstatus"});
        } else {
            CommonFormService.showStatusBtnControl(this, "linkstatus", statusTip, foreColor, backColor);
        }
        setOperator(operatorNameKeyObj, operationTimeKeyObj, operatorName, operatorTime);

    }

    /**
     * Label captions are replaced only when their key parameters are supplied; otherwise the
     * form's own captions remain. The operator and time values are written to the model in either
     * case.
     */
    private void setOperator(Object operatorNameKeyObj, Object operationTimeKeyObj, String operatorName, String operatorTime) {
        if (null != operatorNameKeyObj) {
            Label label = getControl("operatorkey");
            label.setText(operatorNameKeyObj.toString());
        }
        if (null != operationTimeKeyObj) {
            Label label = getControl("operationtimekey");
            label.setText(operationTimeKeyObj.toString());
        }
        this.getModel().setValue("operator", operatorName);
        this.getModel().setValue("operationtime", operatorTime);
    }

}
