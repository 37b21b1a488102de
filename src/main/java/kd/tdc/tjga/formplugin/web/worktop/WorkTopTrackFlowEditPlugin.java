/*
 * Builds a workbench page that shows, for the current user, how many records wait at each step of
 * an assessment flow, scoped by an assessment-plan dropdown. Every count follows the same path: a
 * function-permission check first decides whether the number label or its "noperm" twin stays
 * visible, and only permitted users get repository queries combining status, plan scope, user and
 * data-rule filters. Plan id 0 means "all plans whose status is assessing", and a real id narrows
 * every query to that plan. Clicking any label, counted or "noperm", opens the matching list in a
 * new main tab, passing the selected plan and some preset filters.
 */
package kd.tdc.tjga.formplugin.web.worktop;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.PermissionApplicationService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.domain.repository.AssessPlanRepository;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.repository.JobRankApplyRepository;
import kd.tdc.tjga.business.domain.repository.NominationRepository;
import kd.tdc.tjga.business.domain.repository.PromotionRepository;
import kd.tdc.tjga.business.domain.resultapproval.entityservice.ResultApprovalEntityService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;

/**
 * 工作台-流程跟踪
 *
 * */
public class WorkTopTrackFlowEditPlugin extends HRDataBaseEdit {
    /**
     * Obtained once from ServiceFactory and shared by every instance of the plugin; only
     * setManage2Approval uses it.
     */
    private static final ResultApprovalEntityService RESULT_APPROVAL_ENTITY_SERVICE = ServiceFactory.getService(ResultApprovalEntityService.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items must exist before the value "0" is set, so the dropdown can match it to
        // the "all running plans" entry.
        initAssessPlanEnum();
        this.getModel().setValue("assessplan", "0");
        // Fills every count once for the default "all plans" scope; later refreshes come from
        // propertyChanged.
        updateNum(0L);
    }

    /**
     * Fills the plan dropdown with each plan in assessing status, value = plan id as a string,
     * caption = plan name, and puts a synthetic entry with value "0" at index 0.
     */
    private void initAssessPlanEnum() {
        String selectFields = "name,id";
        QFilter qFilter = new QFilter("planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
        DynamicObject[] assessPlans = AssessPlanRepository.queryAssessPlans(selectFields, new QFilter[]{qFilter});
        List<ComboItem> comboItems = Arrays.stream(assessPlans).map(plan -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(plan.getString("name")));
            comboItem.setValue(plan.getString("id"));
            return comboItem;
        }).collect(Collectors.toList());
        ComboItem defaultAll = new ComboItem();
        defaultAll.setCaption(new LocaleString(ResManager.loadKDString("全部进行中的计划", "WorkTopTrackFlowEditPlugin_0", "tdc-tjga-formplugin", new Object[0])));
        defaultAll.setValue("0");
        // Inserted at position 0 so the "all" entry comes first; its value "0" is the sentinel
        // that the count methods treat as "all assessing plans".
        comboItems.add(0, defaultAll);
        ComboEdit comboEdit = this.getView().getControl("assessplan");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Recomputes all counts when the plan dropdown changes; other fields are ignored.
     */
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String key = evt.getProperty().getName();
        ChangeData[] changeSet = evt.getChangeSet();
        if (HRStringUtils.equals(key, "assessplan")) {
            // The combo value is the plan id as a string, so "0" parses to 0 and switches every
            // count to the all-assessing-plans scope, while e.g. "123" limits them to plan 123.
            long newValue = Long.parseLong((String)changeSet[0].getNewValue());
            updateNum(newValue);
        }

    }

    /**
     * Runs each count step in turn for the same plan and the user from the request context; each
     * step hides one of its two labels on its own.
     */
    private void updateNum(long assessPlanId) {
        long userId = RequestContext.get().getCurrUserId();
        this.setNomination2Send(assessPlanId, userId);
        this.setMat2Recheck(assessPlanId, userId);
        this.setExam2Arrange(assessPlanId, userId);
        this.setExam2Examine(assessPlanId, userId);
        this.setExam2Decider(assessPlanId, userId);
        this.setRes2Approval(assessPlanId, userId);
        this.setApply2Submit(assessPlanId, userId);
        this.setManage2Approval(assessPlanId, userId);
    }

    /**
     * Without nomination permission both nominationnum and promotionnum are hidden, so the
     * promotion count is only computed on the permitted branch.
     */
    private void setNomination2Send(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_nomination", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"nominationnum", "promotionnum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"nominationnumnoperm"});
            // With is2distribute true the query adds the dstributestatus "0" condition, so this
            // number counts only nominations that match that status.
            DynamicObject[] nominationDyns = NominationRepository.queryNominations("id", this.getNominationQFilter(assessPlanId, true));
            ((Label)this.getControl("nominationnum")).setText(String.valueOf(nominationDyns.length));
            this.setPromotion2Send(assessPlanId, userId);
        }
    }

    /**
     * Builds the shared nomination filter array; the data-rule filter is always last. Example: (0,
     * true) gives [dstributestatus = "0", assessplan.planstatus = assessing, data rule], and (5,
     * false) gives [assessplan = 5, data rule].
     */
    private QFilter[] getNominationQFilter(long assessPlanId, boolean is2distribute) {
        QFilter status = new QFilter("dstributestatus", QCP.equals, "0");
        QFilter planQFilter;
        if (assessPlanId != 0L) {
            planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
        } else {
            planQFilter = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
        }

        QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_nomination", "47150e89000000ac");
        return is2distribute ? new QFilter[]{status, planQFilter, dataRuleQFilter} : new QFilter[]{planQFilter, dataRuleQFilter};
    }

    /**
     * Counts promotion-detail rows with prostatus "10" whose nomination falls in the plan scope,
     * regardless of distribution status, further limited by admin-org permission on the "adminorg"
     * field.
     */
    private void setPromotion2Send(long assessPlanId, long userId) {
        // Passing false drops the distribution-status condition, so every nomination in scope
        // contributes its id to the "in" filter below.
        DynamicObject[] nominationDyns = NominationRepository.queryNominations("id", this.getNominationQFilter(assessPlanId, false));
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_promotiondetail", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"promotionnum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"promotionnumnoperm"});
            List<Long> nominationIds = Arrays.stream(nominationDyns).map((row) -> {
                return row.getLong("id");
            }).collect(Collectors.toList());
            QFilter nominationQFilter = new QFilter("nomination", QCP.in, nominationIds);
            QFilter statusQFilter = new QFilter("prostatus", QCP.equals, "10");
            // Org permission is evaluated against the nomination entity, not the promotion-detail
            // entity, and applied to the promotion rows' "adminorg" field.
            QFilter orgPermissionQFilter = PermissionApplicationService.adminOrgQFilter("tjga", "tjga_nomination", "47150e89000000ac", "adminorg");
            int num = PromotionRepository.queryByQFilter("id", new QFilter[]{nominationQFilter, statusQFilter, orgPermissionQFilter}).length;
            ((Label)this.getControl("promotionnum")).setText(String.valueOf(num));
        }
    }

    /**
     * Counts job-rank applications with recheckstatus "10" in the plan scope where the current
     * user is among the candidate reviewers.
     */
    private void setMat2Recheck(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_datareview", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rechecknum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rechecknumnoperm"});
            QFilter status = new QFilter("recheckstatus", QCP.equals, "10");
            // candidatereview is matched through its fbasedataid sub-field with "in", so a row
            // matches when the user is one of possibly several reviewers.
            QFilter userQFilter = new QFilter("candidatereview.fbasedataid", QCP.in, userId);
            if (assessPlanId != 0L) {
                QFilter planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
                // The plan scope is joined onto the status filter through and(...), so the array
                // below carries it inside the status element instead of as its own entry.
                status.and(planQFilter);
            } else {
                QFilter planStatus = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
                status.and(planStatus);
            }

            QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_datareview", "47150e89000000ac");
            int num = JobRankApplyRepository.queryJobRankApply("id", new QFilter[]{status, userQFilter, dataRuleQFilter}).length;
            ((Label)this.getControl("rechecknum")).setText(String.valueOf(num));
        }
    }

    /**
     * Produces two numbers from the exam-schedule entity: records not arranged or not started
     * (arrangenum) and arranged ones (examnum), both for schedules the user handles.
     */
    private void setExam2Arrange(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_examschedule", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"arrangenum", "examnum"});
        } else {
            // Both noperm twins are hidden together because one permission check governs both
            // counts.
            this.getView().setVisible(Boolean.FALSE, new String[]{"arrangenumnoperm", "examnumnoperm"});
            QFilter status = new QFilter("examinestatus", "in", Arrays.asList(ExamArrangeStatusEnum.NOT_ARRANGED.getStatus(), ExamArrangeStatusEnum.NOT_START.getStatus()));
            QFilter userQFilter = new QFilter("arrangehandlers.fbasedataid", QCP.in, userId);
            // Kept as a separate filter instead of joined onto a status filter, because the same
            // plan, user and data-rule filters are reused by the second query with a different
            // status.
            QFilter planQFilter;
            if (assessPlanId != 0L) {
                planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
            } else {
                planQFilter = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
            }

            QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_examschedule", "47150e89000000ac");
            int num = ExamArrangeRepository.queryExamArranges("id", new QFilter[]{status, planQFilter, userQFilter, dataRuleQFilter}).length;
            ((Label)this.getControl("arrangenum")).setText(String.valueOf(num));
            // Second query swaps only the status condition, so the two counts never overlap.
            QFilter ingQFilter = new QFilter("examinestatus", QCP.equals, ExamArrangeStatusEnum.ARRANGED.getStatus());
            int num2track = ExamArrangeRepository.queryExamArranges("id", new QFilter[]{ingQFilter, planQFilter, userQFilter, dataRuleQFilter}).length;
            ((Label)this.getControl("examnum")).setText(String.valueOf(num2track));
        }
    }

    /**
     * Counts examine-assess records waiting for exam in the plan scope where secuser equals the
     * current user.
     */
    private void setExam2Examine(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_examineassess", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"examinenum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"examinenumnoperm"});
            QFilter status = new QFilter("examinestatus", QCP.equals, ExamStatusEnum.WAIT_EXAM.getValue());
            QFilter userQFilter = new QFilter("secuser", QCP.equals, userId);
            if (assessPlanId != 0L) {
                QFilter planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
                status.and(planQFilter);
            } else {
                QFilter planStatus = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
                status.and(planStatus);
            }

            QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_examineassess", "47150e89000000ac");
            int num = ExamineAssessRepository.queryExamineAssess("id", new QFilter[]{status, userQFilter, dataRuleQFilter}).length;
            ((Label)this.getControl("examinenum")).setText(String.valueOf(num));
        }
    }

    /**
     * Same filter shape as setExam2Examine, but checks permission on and queries the
     * decider-assess entity.
     */
    private void setExam2Decider(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_deciderassess", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"decidernum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"decidernumnoperm"});
            QFilter status = new QFilter("examinestatus", QCP.equals, ExamStatusEnum.WAIT_EXAM.getValue());
            QFilter userQFilter = new QFilter("secuser", QCP.equals, userId);
            if (assessPlanId != 0L) {
                QFilter planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
                status.and(planQFilter);
            } else {
                QFilter planStatus = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
                status.and(planStatus);
            }

            QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_deciderassess", "47150e89000000ac");
            int num = DeciderAssessRepository.query("id", new QFilter[]{status, userQFilter, dataRuleQFilter}).length;
            ((Label)this.getControl("decidernum")).setText(String.valueOf(num));
        }
    }

    /**
     * Counts job-rank applications in wait-apply assess status within the plan scope; unlike the
     * review counts it has no per-user filter, only data-rule and org permission on the "org"
     * field.
     */
    public void setApply2Submit(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_cerapply", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"applynum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"applynumnoperm"});
            QFilter status = new QFilter("assessstatus", QCP.equals, AssessStatusEnum.WAITAPPLY.getValue());
            if (assessPlanId != 0L) {
                QFilter planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
                status.and(planQFilter);
            } else {
                QFilter planStatus = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
                status.and(planStatus);
            }

            QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_cerapply", "47150e89000000ac");
            QFilter orgPermissionQFilter = PermissionApplicationService.bosOrgQFilter("tjga", "tjga_cerapply", "47150e89000000ac", "org");
            int num = JobRankApplyRepository.queryJobRankApply("id", new QFilter[]{status, dataRuleQFilter, orgPermissionQFilter}).length;
            ((Label)this.getControl("applynum")).setText(String.valueOf(num));
        }
    }

    /**
     * Counts job-rank applications with approvalstatus "10" in the plan scope where the current
     * user is one of the candidate approvers.
     */
    private void setRes2Approval(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_initapproval", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"approvalnum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"approvalnumnoperm"});
            QFilter status = new QFilter("approvalstatus", QCP.equals, "10");
            QFilter userQFilter = new QFilter("candidateapproval.fbasedataid", QCP.in, userId);
            if (assessPlanId != 0L) {
                QFilter planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
                status.and(planQFilter);
            } else {
                QFilter planStatus = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
                status.and(planStatus);
            }

            // The data rule is taken from the application entity, with "tjga_initapproval" as the
            // third argument where the other methods pass the shared permission item code.
            QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_cerapply", "tjga_initapproval");
            int num = JobRankApplyRepository.queryJobRankApply("id", new QFilter[]{status, userQFilter, dataRuleQFilter}).length;
            ((Label)this.getControl("approvalnum")).setText(String.valueOf(num));
        }
    }

    /**
     * Counts result-approval bills created by the current user that are saved, submitted, in audit
     * or rejected to submit, within the plan scope.
     */
    private void setManage2Approval(long assessPlanId, long userId) {
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_resultapproval", "47150e89000000ac");
        if (!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"approvalmannum"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"approvalmannumnoperm"});
            // Four audit states are included through one "in" condition; bills in any other bill
            // status are not counted.
            QFilter status = new QFilter("billstatus", QCP.in, Arrays.asList(AuditStatusEnum.STATUS_SAVE.getCode(), AuditStatusEnum.STATUS_SUBMIT.getCode(), AuditStatusEnum.STATUS_AUDITING.getCode(), AuditStatusEnum.STATUS_REJECTTOSUBMIT.getCode()));
            if (assessPlanId != 0L) {
                QFilter planQFilter = new QFilter("assessplan", QCP.equals, assessPlanId);
                status.and(planQFilter);
            } else {
                QFilter planStatus = new QFilter("assessplan.planstatus", QCP.equals, AssessPlanStatusEnum.ASSESSING.getValue());
                status.and(planStatus);
            }

            QFilter userFilter = new QFilter("creator", QCP.equals, userId);
            QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_resultapproval", "47150e89000000ac");
            int num = RESULT_APPROVAL_ENTITY_SERVICE.queryDynamicObjects("id", new QFilter[]{status, userFilter, dataRuleQFilter}).length;
            ((Label)this.getControl("approvalmannum")).setText(String.valueOf(num));
        }
    }

    /**
     * Registers both label of every pair, because the label left visible after the permission
     * check is the one the user clicks.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"nominationnum", "rechecknum", "arrangenum", "examinenum", "decidernum", "approvalnum", "nominationnumnoperm", "rechecknumnoperm", "arrangenumnoperm", "examinenumnoperm", "decidernumnoperm", "approvalnumnoperm", "promotionnum", "applynum", "examnum", "approvalmannum", "promotionnumnoperm", "applynumnoperm", "examnumnoperm", "approvalmannumnoperm"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // the "noperm" variants open the same list as their counterparts
        key = key.replace("noperm", "");
        // Each key maps to a list form; arrangenum and examnum also preset an examinestatus filter
        // that matches what their counts were built from, and promotionnum takes its own path.
        switch(key) {
            case "nominationnum":
                this.switch2Form("tjga_nomination");
                break;
            case "rechecknum":
                this.switch2Form("tjga_datareview");
                break;
            case "arrangenum": {
                Map<String, Object> mapArrange = new HashMap(16);
                // Joins the two status values with a comma so the list receives both not-arranged
                // and not-started, mirroring the "in" filter in setExam2Arrange.
                mapArrange.put("examinestatus", String.join(",", ExamArrangeStatusEnum.NOT_ARRANGED.getStatus(), ExamArrangeStatusEnum.NOT_START.getStatus()));
                this.switch2Form("tjga_examschedule", mapArrange);
                break;
            }
            case "examinenum":
                this.switch2Form("tjga_examineassess");
                break;
            case "decidernum":
                this.switch2Form("tjga_deciderassess");
                break;
            case "approvalnum":
                this.switch2Form("tjga_initapproval");
                break;
            case "promotionnum":
                this.switch2PromoDetail();
                break;
            case "applynum":
                this.switch2Form("tjga_cerapply");
                break;
            case "examnum": {
                Map<String, Object> map = new HashMap(16);
                map.put("examinestatus", ExamArrangeStatusEnum.ARRANGED.getStatus());
                this.switch2Form("tjga_examschedule", map);
                break;
            }
            case "approvalmannum":
                this.switch2Form("tjga_resultapproval");
                break;
            default:
                break;
        }

    }

    /**
     * Opens promotion details limited to the nominations in the current plan scope, or falls back
     * to the nomination list when the user lacks nomination permission.
     */
    private void switch2PromoDetail() {
        long userId = RequestContext.get().getCurrUserId();
        boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_nomination", "47150e89000000ac");
        if (!permission) {
            this.switch2Form("tjga_nomination");
        } else {
            String assessPlanIdStr = this.getModel().getDataEntity().getString("assessplan");
            // An empty dropdown value is treated as 0, the all-assessing-plans scope, so parsing
            // never sees an empty string.
            long assessPlanId = HRStringUtils.isEmpty(assessPlanIdStr) ? 0L : Long.parseLong(assessPlanIdStr);
            // Uses the same filter as setPromotion2Send without the distribution condition, so the
            // opened list covers the same nominations the promotion count used.
            DynamicObject[] nominationDyns = NominationRepository.queryNominations("id", this.getNominationQFilter(assessPlanId, false));
            List<String> nominationIds = Arrays.stream(nominationDyns).map((row) -> {
                return row.getString("id");
            }).collect(Collectors.toList());
            Map<String, Object> map = new HashMap(16);
            // Ids are read as strings and passed as a JSON array string, since the custom
            // parameters carry plain values.
            map.put("nominationIds", SerializationUtils.toJsonString(nominationIds));
            this.switch2Form("tjga_promotiondetail", map);
        }
    }

    /**
     * Opens the list with no extra parameters beyond the defaults added by the two-argument
     * version.
     */
    private void switch2Form(String pageKey) {
        this.switch2Form(pageKey, Collections.emptyMap());
    }

    /**
     * Every list opens in a new main tab with fromWorktop "1" and the current assessplan combo
     * value (a plan id or "0") under the key "assessplan.name".
     */
    private void switch2Form(String pageKey, Map<String, Object> customParams) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageKey);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> params = new HashMap(16);
        params.put("fromWorktop", "1");
        params.put("assessplan.name", this.getModel().getDataEntity().getString("assessplan"));
        // Applied after the defaults, so a caller's key with the same name replaces fromWorktop or
        // assessplan.name.
        params.putAll(customParams);
        listShowParameter.setCustomParams(params);
        this.getView().showForm(listShowParameter);
    }
}
