/*
 * Opens the shared bill-header card inside a container on the current bill page. It passes the
 * card the bill type's display name, the bill number and the organization, plus the operator and
 * operation time when five field keys are given, all as custom parameters. Values are read from
 * the bill's data entity at call time, and this class keeps no state.
 */
package kd.tdc.tjga.business.formservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;

/**
 * 职级评定的公共表单服务
 */
public final class TjgaFormService {
    /**
     * 单据头信息卡
     */
    private static final String HEAD_BILL_FORM = "tjga_headbillinfo";
    /**
     * 单据头信息卡所在容器
     */
    private static final String HEAD_BILL_FLEX = "headbillflex";

    private TjgaFormService() {
    }

    /**
     * 显示单据头信息卡：单据类型、单据编号、组织，及可选的经办人（姓名、工号）和经办时间
     *
     * @param view      单据页面
     * @param fieldKeys 单据编号、组织名称[、经办人姓名、经办人工号、经办时间]的字段
     */
    public static void showHeadBillCard(IFormView view, String... fieldKeys) {
        DynamicObject bill = view.getModel().getDataEntity();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(HEAD_BILL_FORM);
        // The card is embedded in the page's headbillflex container instead of opening as a
        // separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(HEAD_BILL_FLEX);
        showParameter.setCustomParam("billtypename", bill.getDataEntityType().getDisplayName().getLocaleValue());
        // Keys 0 and 1 are always read, so a call with fewer than two field keys throws
        // ArrayIndexOutOfBoundsException.
        showParameter.setCustomParam("billno", bill.getString(fieldKeys[0]));
        showParameter.setCustomParam("org", bill.getString(fieldKeys[1]));
        // The operator block needs all five keys; with three or four keys, keys 2 and 3 are
        // ignored.
        if (fieldKeys.length > 4) {
            String operatorName = bill.getString(fieldKeys[2]);
            // A null name skips the operator parameter; otherwise the name and employee number are
            // joined by one space, e.g. "A" and "001" give "A 001".
            if (operatorName != null) {
                showParameter.setCustomParam("operator", operatorName + " " + bill.getString(fieldKeys[3]));
            }
            Date time = bill.getDate(fieldKeys[4]);
            // Unlike the operator, the time parameter has no null check and always receives
            // whatever the formatter returns for the entity and field given.
            showParameter.setCustomParam("operationtime",
                    HRInteDateTimeUtil.formatDate(view.getEntityId(), fieldKeys[4], time));
        }
        view.showForm(showParameter);
    }
}
