/*
 * Drives the review form for one record. Before binding, it fills the bill header and the handler
 * name and time labels. After binding, it chooses which panels, buttons and fields show from the
 * record's review status, review result and assessment status. When the submit operation succeeds,
 * it re-reads the record and submits the result through the application service only if the record
 * still passes the check, then switches the form into read-only result display. Meanwhile the
 * radio group is mirrored into the review result field, and the caption is set from the reviewed
 * person's name before the form opens.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.datareview.DataReviewApplicationService;
import kd.tdc.tjga.business.formservice.FormServiceFactory;
import kd.tdc.tjga.business.formservice.TjgaFormService;
import kd.tdc.tjga.common.enums.AssessStatusEnum;

/**
 * 资料复核表单编辑界面插件
 */
public class DataReviewEdit extends HRDataBaseEdit {
    private static final DataReviewApplicationService dataReviewApplicationService =
            ServiceFactory.getService(DataReviewApplicationService.class);
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);
    /**
     * Used as a click-listener key, as the operation key checked in afterDoOperation and as the
     * key of the control that gets hidden.
     */
    private static final String SUBMIT = "rechecksubmit";
    private static final String CLOSE_WARN = "closewarn";
    /**
     * 被终止流程页签
     */
    private static final String TERMINATEDAP = "terminatedap";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both keys get click listeners, but the click handler below acts only on CLOSE_WARN;
        // submitting is handled through afterDoOperation.
        this.addClickListeners(SUBMIT, CLOSE_WARN);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //单据头
        this.showHeadBillCard();
        //信息录入页签——经办信息
        this.showHandleInfo();
    }

    /**
     * 设置单据头信息
     */
    private void showHeadBillCard() {
        // Hands the view and the field keys to the shared header helper: bill number, organisation
        // name, operator name and number, and review time.
        TjgaFormService.showHeadBillCard(this.getView(), "billno", "org.name", "recheckoperator.name",
                "recheckoperator.number", "rechecktime");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The terminated banner starts hidden, and showRightFlex turns it back on only for
        // terminated cases, so this must run before that call.
        this.getView().setVisible(false, TERMINATEDAP);
        this.showRightFlex();
        // Reset last so that all the display changes made during binding leave the freshly bound
        // record counted as unchanged.
        this.getModel().setDataChanged(false);
    }

    private void showRightFlex() {
        //查看状态不显示提交按钮
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            this.getView().setVisible(false, SUBMIT);
        }
        // Review status "10" is the pending state, as the filter in checkAgain also shows; "20"
        // and "30" show a stored result, and any other status changes nothing beyond the
        // submit-button rule above.
        String reCheckStatus = this.getModel().getDataEntity().getString("recheckstatus");
        String reCheckRes = this.getModel().getDataEntity().getString("recheckres");
        if (HRStringUtils.equals("10", reCheckStatus)) {
            //待复核
            this.getView().setVisible(false, "recheckresap");
            // Even while pending, an assessment status of BREAKUP makes the whole form read-only,
            // shows the banner and disables both input fields, so nothing can be submitted.
            String assessStatus = this.getModel().getDataEntity().getString("assessstatus");
            //考核状态为40时只读并显示终止提示
            if (AssessStatusEnum.BREAKUP.getValue().equals(assessStatus)) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(true, TERMINATEDAP);
                this.getView().setVisible(false, SUBMIT);
                this.getView().setEnable(false, "recheckjudge", "radiogroup");
            }
        } else if (HRStringUtils.equals("20", reCheckStatus)) {
            // False keeps this a plain display: no header refresh and no notification.
            this.showReCheckRes(false, reCheckRes);
        } else if (HRStringUtils.equals("30", reCheckStatus)) {
            //有复核结果时显示结果，否则显示终止提示
            if (HRStringUtils.isNotEmpty(reCheckRes)) {
                this.showReCheckRes(false, reCheckRes);
            } else {
                this.getView().setVisible(true, TERMINATEDAP);
                this.getView().setVisible(false, "recheckresap", SUBMIT);
                this.getView().setEnable(false, "recheckjudge", "radiogroup");
            }
        }

    }

    /**
     * 显示复核结果，提交后额外刷新单据头并提示
     *
     * @param intoSubmitMode
     * @param reCheckRes
     */
    private void showReCheckRes(boolean intoSubmitMode, String reCheckRes) {
        //复核结果；复核意见只读
        this.getView().setVisible(true, "recheckresap");
        // The submit button is hidden in every result case, because a stored result cannot be
        // submitted again.
        this.getView().setVisible(false, "recheckopinion", SUBMIT);
        this.getView().setEnable(false, "recheckjudge");
        // Resets the dirty flag, because the visibility changes above are not user edits.
        this.getModel().setDataChanged(false);

        //通过
        if (HRStringUtils.equals("10", reCheckRes)) {
            // Result "10" hides the disagree panel so only the agree panel remains; result "20"
            // below does the reverse.
            this.getView().setVisible(false, "unaggreeflexap");
            if (intoSubmitMode) {
                this.showHeadBillCard();
                this.showSuccessMessage();
            }
        }
        //不通过
        if (HRStringUtils.equals("20", reCheckRes)) {
            this.getView().setVisible(false, "aggreeflexap");
            if (intoSubmitMode) {
                this.showHeadBillCard();
                this.showSuccessMessage();
            }
        }

        // Result "30" (the reject path) with submit mode refreshes the parent list, pushes that
        // action to the parent, and closes this form; the success notice is shown on the parent
        // because this view is closed.
        if (intoSubmitMode && "30".equals(reCheckRes)) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("驳回成功", "DataReviewEdit_0", "tdc-tjga-formplugin", new Object[0]));
        }
    }

    private void showSuccessMessage() {
        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "DataReviewEdit_1", "tdc-tjga-formplugin", new Object[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Acts only after the SUBMIT operation itself succeeded, and reads the values the user
        // left in the model.
        if (HRStringUtils.equals(operateKey, SUBMIT) && args.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String reCheckRes = dataEntity.getString("recheckres");
            // The judgement text is taken in the current locale and passed along as the review
            // comment.
            String reCheckJudge = dataEntity.getLocaleString("recheckjudge").getLocaleValue();
            long pkId = dataEntity.getLong("id");
            //用再次判断是为了应对，在前端页面打开后，其它并发事务修改了复核状态的可能
            List<DynamicObject> notAllowed = checkAgain(pkId);
            // An empty list means no re-read record failed the check, so the single id is
            // submitted.
            if (0 == notAllowed.size()) {
                dataReviewApplicationService.submitBill(Collections.singletonList(pkId), reCheckRes, reCheckJudge);
                // Runs after submitBill so that the form reflects the stored result; passing true
                // adds the header refresh and the success notice.
                this.showReCheckRes(true, reCheckRes);
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该单据复核状态已更新，请重新打开页面。", "DataReviewEdit_2", "tdc-tjga-formplugin", new Object[0]));
            }
        }

    }

    /**
     * 重新查询单据，返回已不处于可复核状态的记录
     *
     * @param pkId
     * @return 不可复核的记录
     */
    private List<DynamicObject> checkAgain(long pkId) {
        // A record is returned as not allowed when its status is not "10" or its assessment status
        // is not PROCESSING. For example, status "10" with assessment BREAKUP is returned and
        // blocks the submit.
        DynamicObject[] dynamicObjects = dataReviewApplicationService.querySimpleDynamicObject(Collections.singletonList(pkId));
        return Arrays.stream(dynamicObjects)
                .filter(dyn -> !HRStringUtils.equals("10", dyn.getString("recheckstatus")) || !HRStringUtils.equals(AssessStatusEnum.PROCESSING.getValue(), dyn.getString("assessstatus")))
                .collect(Collectors.toList());
    }

    /**
     * 关闭终止提示页签
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control to read its key; only the close button of the banner
        // is handled here.
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(CLOSE_WARN, key)) {
            this.getView().setVisible(false, TERMINATEDAP);
        }
    }

    /**
     * 复核结果与单选组同步
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        if (HRStringUtils.equals("radiogroup", key)) {
            // Copies the radio choice into recheckres, which afterDoOperation reads as the result
            // to submit.
            this.getModel().setValue("recheckres", this.getModel().getValue("radiogroup"));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        // A null or zero id means there is no stored record, so the caption is left unchanged.
        Long pkId = (Long) showParameter.getPkId();
        if (!Objects.isNull(pkId) && 0L != pkId) {
            // Takes the first row of the single-id query; the person's name fills the {0}
            // placeholder of the default caption.
            DynamicObject dynamicObject = dataReviewApplicationService.querySimpleDynamicObject(Collections.singletonList(pkId))[0];
            if (HRStringUtils.equals("tjga_datareview", showParameter.getFormId())) {
                String customCaption = (String) showParameter.getCustomParam("caption");
                String caption = ResManager.loadKDString("资料复核-{0}", "DataReviewEdit_3", "tdc-tjga-formplugin", dynamicObject.getDynamicObject("person").getString("name"));
                // A caption passed as the custom parameter "caption" overrides the default one.
                if (HRStringUtils.isNotEmpty(customCaption)) {
                    caption = customCaption;
                }
                showParameter.setCaption(caption);
            }
        }
    }

    /**
     * 关闭时单选组的改动不算作数据修改
     * @param eventObject
     */
    @Override
    public void beforeClosed(BeforeClosedEvent eventObject) {
        formCommonService.setPropertyNotDataChanged(this.getModel(), "radiogroup");
    }

    private void showHandleInfo() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject recheckOperator = dataEntity.getDynamicObject("recheckoperator");
        // With no operator set, the handler label keeps its designed text; the time label below
        // follows the same rule.
        if (null != recheckOperator) {
            Label handlerValueLabel = this.getView().getControl("labelap_handlervalue");
            String recheckName = recheckOperator.getLocaleString("name").getLocaleValue();
            String recheckNumber = recheckOperator.getString("number");
            // The label reads as the name and the number separated by one space.
            handlerValueLabel.setText(recheckName + " " + recheckNumber);
        }
        Date recheckTime = dataEntity.getDate("rechecktime");
        if (null != recheckTime) {
            Label handleTimeValueLabel = this.getView().getControl("labelap_handletimevalue");
            // The date is formatted through the HR utility using this form's entity id and the
            // field key, not a fixed pattern.
            handleTimeValueLabel.setText(HRInteDateTimeUtil.formatDate(this.getView().getEntityId(), "rechecktime", recheckTime));
        }
    }
}
