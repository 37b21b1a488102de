/*
 * Drives the tjga_deciderassess bill form for the decider. On open it sets the caption from the
 * linked application's secuser name, fills the header card, and shows or hides panels by
 * examinestatus and deciderresult. On do_submit it re-checks the result, the handler and the
 * stored status, stamps the handler and time, moves the arrangement's workflow instance forward
 * through hrcs service calls, and marks the bill ALREADY_EXAM. After a successful submit it
 * reopens the bill read-only. The review entry grid hides viewdetails on rows that are not yet
 * examined.
 */
package kd.tdc.tjga.formplugin.web.exam.decider;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.repository.JobRankApplyRepository;
import kd.tdc.tjga.business.formservice.TjgaFormService;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * 任职资格考察决议页面插件
 **/
public class ExamDeciderEditPlugin extends HRDataBaseEdit {

    /**
     * Used only by batchConsentTask to log the call and its result.
     */
    private static final Log logger = LogFactory.getLog(ExamDeciderEditPlugin.class);
    private static final String FIELD_ASSESSAPPLY = "assessapply";
    private static final String FIELD_EXAMINESTATUS = "examinestatus";
    private static final String FIELD_DECIDERRESULT = "deciderresult";
    private static final String FLEXPANELAP_SELECT = "flexpanelap_select";
    private static final String FLEXPANELAP_RESULT = "flexpanelap_result";

    /**
     * 等级考察-结果-通过-图标
     */
    private static final String ICO_PASS = "ico_pass";

    /**
     * 等级考察-结果-不通过-图标
     */
    private static final String ICO_NOPASS = "ico_nopass";

    /**
     * 等级考察-结果-通过-文本框
     */
    private static final String LABEL_PASS = "lablel_pass";

    /**
     * 等级考察-结果-不通过-文本框
     */
    private static final String LABEL_NOPASS = "lablel_nopass";

    /**
     * Maximum length of resoluteresjudge on submit: 255 characters pass and 256 cancel the submit.
     */
    private static final int LIMIT_SIZE = 255;

    /**
     * 表单展示之前需回写单据编号和申请组织的值
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        TjgaFormService.showHeadBillCard(this.getView(), "assessapply.billno", "org.name");

        // 根据当前单据数据，判断是否需要显示已获得考察决议结果
        showExamDeciderInfo();
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // showExamDeciderInfo runs during beforeBindData and may call setValue on
        // resoluteresjudge; clearing the flag here keeps that value from counting as a user edit.
        getModel().setDataChanged(false);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The grid listener is registered at initialize, so it is in place before any entry row is
        // packaged.
        initEntryOption();
    }

    /**
     * 根据申请单动态更改标题
     * @param args
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        if (null != showParameter) {
            Object pkIdObj = showParameter.getPkId();
            // The key is normalised to a long: the String "123" becomes 123L, a Long is used as
            // is, and any other type or null becomes 0, which skips the caption lookup. A
            // non-numeric string makes parseLong throw.
            long pkId;
            if (pkIdObj instanceof String) {
                pkId = Long.parseLong(String.valueOf(pkIdObj));
            } else if (pkIdObj instanceof Long) {
                pkId = (Long) pkIdObj;
            } else {
                pkId = 0L;
            }

            if (0L != pkId) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("tjga_deciderassess");
                // Only the assessapply reference is loaded; its id is then used to fetch secuser
                // from the application bill, and an empty name leaves the caption unchanged.
                DynamicObject deciderBill = helper.queryOne(FIELD_ASSESSAPPLY, pkId);
                Object applyBillId = deciderBill.get(FIELD_ASSESSAPPLY + ".id");
                DynamicObject applyBillDyn = ApplyBillRepository.queryApplyBillById("secuser", applyBillId);
                String applySecUserName = applyBillDyn.getString("secuser.name");

                if (!StringUtils.isEmpty(applySecUserName)) {
                    String caption = ResManager.loadKDString("结果决议-{0}","ExamDeciderEditPlugin_0", "tdc-tjga-formplugin", applySecUserName);
                    showParameter.setCaption(caption);
                }
            }
        }
    }

    /**
     * 提交校验：判断是否已填写决议结果
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // Only do_submit is handled; every other operation passes through untouched.
        if ("do_submit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The checks run in a fixed order: result filled, current user is the stored handler,
            // stored status is WAIT_EXAM. Each failure shows a message and cancels before anything
            // is written.
            String deciderResult = dataEntity.getString(FIELD_DECIDERRESULT);
            if (StringUtils.isEmpty(deciderResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“决议结果”。","ExamDeciderEditPlugin_1", "tdc-tjga-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }

            // 当前处理人是否为指定的考察决议处理人
            boolean isPass = checkDecideSysUser();
            if (!isPass) {
                args.setCancel(Boolean.TRUE);
                return;
            }

            // 决议状态是否为“待考察”，否则提示单据状态已修改，需重新打开页面
            isPass = checkDecideStatus();
            if (!isPass) {
                args.setCancel(Boolean.TRUE);
                return;
            }

            // 设置处理人
            Long handler = RequestContext.get().getCurrUserId();
            // Handler and handle time are set on the model before the workflow calls, so they are
            // saved with the submitted bill.
            getModel().setValue("handler", handler);
            getModel().setValue("handletime", new Date());

            //自动流转下一节点
            String resoluteResJudge = dataEntity.getString("resoluteresjudge");
            //判断综合评价长度不能超过限制
            if (StringUtils.isNotEmpty(resoluteResJudge) && resoluteResJudge.length() > LIMIT_SIZE) {
                this.getView().showErrorNotification(ResManager.loadKDString("综合评价输入超过最大长度限制。","ExamDeciderEditPlugin_6", "tdc-tjga-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }
            QFilter qFilter=new QFilter(FIELD_ASSESSAPPLY, "=",dataEntity.getLong("assessapply.id"));
            DynamicObject[] examSchedules = ExamArrangeRepository.queryExamArranges("id, instanceid, arrangehandlers",new QFilter[]{qFilter});
            // Only the first exam arrangement for the application is used. With none, the method
            // returns without cancelling, so the submit goes ahead with no workflow calls and no
            // local ALREADY_EXAM status.
            DynamicObject examSchedule = examSchedules.length == 0 ? null : examSchedules[0];
            if (null == examSchedule) {
                return;
            }
            Long instanceId = examSchedule.getLong("instanceid");
            Long currSysUserId = RequestContext.get().getCurrUserId();
            Long applyId = dataEntity.getLong("assessapply.id");
            // The process instance id is looked up using the application id as business key; when
            // it is non-null its participant is replaced by the current user.
            Long taskId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(applyId));
            // assignTask gets the arrangement's instanceid, a one-element list holding the current
            // user and the judgement text, and its return value is ignored.
            HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSActivityService", "assignTask",
                    new Object[]{
                            instanceId,
                            Collections.singletonList(currSysUserId),
                            resoluteResJudge
                    });
            if (taskId != null) {
                WorkflowServiceHelper.updateParticipant(taskId,Collections.singletonList(currSysUserId));
            }
            // The same instanceid is consented as the current user. A failed result cancels the
            // submit, but the assignTask and updateParticipant calls above have already run by
            // then.
            OperationResult operationResult = batchConsentTask(Collections.singletonList(instanceId)
                    , currSysUserId, resoluteResJudge);

            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("工作流往下一级节点流转失败，请联系管理员处理后重试。","ExamDeciderEditPlugin_3", "tdc-tjga-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }

            // 成功后，本地也同步将单据状态为“已考察”
            dataEntity.set(FIELD_EXAMINESTATUS, ExamStatusEnum.ALREADY_EXAM.getValue());
            this.getModel().setValue(FIELD_EXAMINESTATUS, ExamStatusEnum.ALREADY_EXAM.getValue());

            // 记录参数
            AbstractOperate operate = (AbstractOperate) args.getSource();
            // The judgement is passed to the running operation as the variable resoluteresjudge,
            // serialized to JSON.
            operate.getOption().setVariableValue("resoluteresjudge",
                    SerializationUtils.toJsonString(resoluteResJudge));
        }
    }

    /**
     * 提交成功后，以查看状态重新打开决议单
     * @param afterDoOperationEventArgs the after do operation event args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // Runs only when do_submit succeeded; the bill opens again by the same pk in VIEW status
        // in a new main tab.
        if ("do_submit".equals(key) && operationResult.isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long pkId = dataEntity.getLong("id");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkId);
            showParameter.setFormId("tjga_deciderassess");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Looks up the job-rank application whose id equals this bill's assessapply.id. If none
     * exists, the bill's own handler is returned. Otherwise the first non-null of resoluteperson,
     * resolutemem and resoluteuser is returned; for example, a null resoluteperson and a set
     * resolutemem give resolutemem. When all three are null the result is null.
     */
    private DynamicObject getDeciderHandler() {
        long applyId = getModel().getDataEntity().getLong("assessapply.id");
        String selectFields = String.join(",", "resoluteperson", "resolutemem", "resoluteuser");
        QFilter idFilter = new QFilter("id", "=", applyId);
        DynamicObject[] dyns = JobRankApplyRepository.queryJobRankApply(selectFields, new QFilter[] {idFilter});
        DynamicObject handler = getModel().getDataEntity().getDynamicObject("handler");
        if (dyns.length == 0) {
            return handler;
        }

        // 依次取决议人、决议成员、决议用户
        DynamicObject apply = dyns[0];
        return apply.get("resoluteperson") == null ? (apply.getDynamicObject("resolutemem") == null ? apply.getDynamicObject("resoluteuser") : apply.getDynamicObject("resolutemem")) : apply.getDynamicObject("resoluteperson");
    }

    /**
     * 根据当前单据数据，判断是否需要显示已获得考察决议结果
     */
    private void showExamDeciderInfo() {

        // The open status decides only whether submit is visible while the bill awaits
        // examination.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject handler = getDeciderHandler();
        if (null != handler) {
            // The label shows the handler as name and number separated by a space.
            Label handlerValueLabel = this.getView().getControl("labelap_handlervalue");
            String handlerName = handler.getString("name");
            String handlerNumber = handler.getString("number");
            handlerValueLabel.setText(handlerName + " " + handlerNumber);
        }
        Date handleTime = dataEntity.getDate("handletime");
        if (null != handleTime) {
            Label handleTimeValueLabel = this.getView().getControl("labelap_handletimevalue");
            // The date is formatted with this entity's handletime field settings.
            handleTimeValueLabel.setText(HRInteDateTimeUtil.formatDate(this.getView().getEntityId(), "handletime", handleTime));
        }

        // 根据决议状态，设置表单上的部分字段是否展示
        String examineStatus = dataEntity.getString(FIELD_EXAMINESTATUS);
        IFormView view = this.getView();
        // WAIT_EXAM shows the selection panel and hides the result panel; every other status falls
        // into the read-only branch below.
        if (DeciderStatusEnum.WAIT_EXAM.getValue().equals(examineStatus)) {
            // 待考察：非查看状态下展示【提交】按钮
            view.setVisible(!OperationStatus.VIEW.equals(status), new String[]{"submit"});
            // 展示决议结果选择项
            view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAP_SELECT});
            // 已选择的考察决议结果，不展示
            view.setVisible(Boolean.FALSE, new String[]{FLEXPANELAP_RESULT});
        } else {
            // 非待考察
            DynamicObject assessApply = getModel().getDataEntity().getDynamicObject("assessapply");
            // The application's judgement is copied into the bill's field and then locked; this
            // setValue is why the data-changed flag is cleared at the end of this branch and again
            // in afterBindData.
            Object resoluteResJudge = assessApply.get("resoluteresjudge");
            getModel().setValue("resoluteresjudge", resoluteResJudge);
            view.setEnable(Boolean.FALSE, new String[] { "resoluteresjudge" });
            // 非待考察状态下，无【提交】按钮
            view.setVisible(Boolean.FALSE, new String[]{"submit"});

            // Statuses other than ALREADY_EXAM and ALREADY_TERMINATE get no panel change here, so
            // the result check below decides what they show.
            if (DeciderStatusEnum.ALREADY_EXAM.getValue().equals(examineStatus)) {
                // 已考察：展示已选择的考察决议结果
                view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAP_RESULT});
                // 已选择考察决议结果，不展示选择“通过/不通过”下拉项
                view.setVisible(Boolean.FALSE, new String[]{FLEXPANELAP_SELECT});
            }

            // 已主动终结
            if (DeciderStatusEnum.ALREADY_TERMINATE.getValue().equals(examineStatus)) {
                // 已主动终结：应展示选择项，考察决议结果也需展示
                view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAP_SELECT});
                // ALREADY_TERMINATE shows both panels.
                view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAP_RESULT});
            }

            // 展示决议结果：通过/不通过
            String deciderResult = dataEntity.getString(FIELD_DECIDERRESULT);
            // This check runs after the status checks and can override them: an empty
            // deciderresult shows the selection panel and hides the result panel even for
            // ALREADY_EXAM.
            if (DeciderResultEnum.PASS.getValue().equals(deciderResult)) {
                // 决议结果：通过
                view.setVisible(Boolean.TRUE, new String[]{ICO_PASS, LABEL_PASS});
                view.setVisible(Boolean.FALSE, new String[]{ICO_NOPASS, LABEL_NOPASS});
            } else if (DeciderResultEnum.NOPASS.getValue().equals(deciderResult)) {
                // 决议结果：不通过
                view.setVisible(Boolean.TRUE, new String[]{ICO_NOPASS, LABEL_NOPASS});
                view.setVisible(Boolean.FALSE, new String[]{ICO_PASS, LABEL_PASS});
            } else {
                // 决议结果：空
                // 展示选择项，等待选择
                view.setVisible(Boolean.TRUE, new String[]{FLEXPANELAP_SELECT});
                // 决议结果暂不展示
                view.setVisible(Boolean.FALSE, new String[]{FLEXPANELAP_RESULT});
            }

            // 最后，刷新页面，重置为未改变状态
            view.updateView("rightflexap");
            this.getModel().setDataChanged(Boolean.FALSE);
        }
    }

    private void initEntryOption() {
        EntryGrid entryGrid = getControl("reviewevaluateentry");
        // The listener fires for every packaged cell. The row's examstatus is read before the
        // column type is checked and is cast to String.
        entryGrid.addPackageDataListener(pkEvent -> {
            //修改行，获取考察状态
            String examStatus = (String) pkEvent.getRowData().get("examstatus");
            //操作列表设置操作按钮
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("operate".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    // For the operate column the format value holds the operation items, and their
                    // visibility is changed in place.
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        //未考察的行隐藏查看详情
                        if ("viewdetails".equalsIgnoreCase(operationColItem.getOperationKey())) {
                            // viewdetails is hidden unless examstatus equals ALREADY_EXAM, so a
                            // null or any other status also hides it.
                            if(!HRStringUtils.equals(examStatus,ExamStatusEnum.ALREADY_EXAM.getValue())){
                                operationColItem.setVisible(false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 当前处理人是否为决议处理人
     * @return boolean
     */
    private boolean checkDecideSysUser() {
        // 查询数据库获取最新决议处理人
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The handler is re-read from storage by the bill's pk, so a reassignment made after the
        // page opened makes the submit fail.
        DynamicObject deciderDyn =
                DeciderAssessRepository.queryOneById("secuser", dataEntity.getPkValue());
        Long decideSysUserId = deciderDyn.getLong("secuser.id");
        Long currSysUserId = RequestContext.get().getCurrUserId();

        if(!ObjectUtils.nullSafeEquals(decideSysUserId, currSysUserId)){
            this.getView().showErrorNotification(ResManager.loadKDString("您已不是当前单据的处理人，无法操作该单据。","ExamDeciderEditPlugin_4", "tdc-tjga-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 判断是否为待考察状态
     * @return boolean
     */
    private boolean checkDecideStatus() {
        // 查询数据库获取最新的决议状态
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkId = dataEntity.getPkValue();
        // The status is re-read from storage, so a change made by another user since the page
        // opened is caught and the submit is refused.
        DynamicObject deciderDyn =
                DeciderAssessRepository.queryOneById(FIELD_EXAMINESTATUS, pkId);
        String examineStatus = deciderDyn.getString(FIELD_EXAMINESTATUS);

        if (!DeciderStatusEnum.WAIT_EXAM.getValue().equals(examineStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该单据决议状态已更新，请重新打开页面。","ExamDeciderEditPlugin_5", "tdc-tjga-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 批量审批任务
     *
     * @param taskIds 任务id
     * @param userId  审批人
     * @param msg     审批消息
     * @return {@link OperationResult}
     */
    private OperationResult batchConsentTask(List<Long> taskIds, Long userId, String msg) {
        logger.info("Call-hrcs-batchConsentTask,taskIds:{},userId：{}, msg:{}", taskIds, userId, msg);
        // Calls hrcs IHRCSActivityService.batchConsentTask with the ids, the user and the message,
        // casts the reply to OperationResult, and logs its success flag and message.
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSActivityService", "batchConsentTask",
                new Object[]{
                        taskIds, userId, msg
                });
        logger.info("BatchConsentTask-result:{}", result.isSuccess());
        logger.info("BatchConsentTask-rsp-message:{}", result.getMessage());

        return result;
    }

}
