/*
 * Drives a work-desk board that shows, for five assessment nodes of job-rank certification
 * applications, how many applications currently sit at each node. afterCreateNewData fills the
 * plan drop-down and runs a first count, propertyChanged recounts whenever the plan or admin org
 * field changes, and updateNum runs setControl once per node with the same filters. The value 0
 * stands for "no specific plan" or "no org" throughout. Clicking a number label opens the
 * application list filtered to that node, the selected plan and the selected org.
 */
package kd.tdc.tjga.formplugin.web.worktop;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.PermissionApplicationService;
import kd.tdc.tjga.business.domain.repository.AssessPlanRepository;
import kd.tdc.tjga.business.domain.repository.JobRankApplyRepository;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;

/**
 * @desc 工作桌面
 *
 */
public class WorkTopBoardEditPlugin extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化考核计划下拉项
        this.initAssessPlanEnum();
        // 默认展示"全部进行中的计划"
        this.getModel().setValue("assessplan", "0");
        // set各字段值
        updateNum(0, 0);
    }

    /**
     * Only plans in ASSESSING status are offered, each as an item whose value is the plan id as a
     * string and whose caption is the plan name.
     */
    private void initAssessPlanEnum () {
        String selectFields = "name,id";
        final QFilter qFilter = new QFilter("planstatus", "=", AssessPlanStatusEnum.ASSESSING.getValue());
        DynamicObject[] assessPlans = AssessPlanRepository.queryAssessPlans(selectFields, new QFilter[]{qFilter});

        // 解析kd返回数据
        // comboItems 里面是ComboItem
        // ComboItem里面有：value：下拉框的值（考核计划id）；caption：显示值（考核计划名称）
        final List<ComboItem> comboItems = Arrays.stream(assessPlans)
                .map(e -> {
                    final ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(e.getString("name")));
                    comboItem.setValue(e.getString("id"));
                    return comboItem;
                })
                .collect(Collectors.toList());

        // The "all" item is put at index 0 with value "0", which setControl reads as "every plan
        // in ASSESSING status" rather than a plan id. It must exist before afterCreateNewData sets
        // the field to "0".
        final ComboItem defaultAll = new ComboItem();
        defaultAll.setCaption(new LocaleString(ResManager.loadKDString("全部进行中的计划", "WorkTopBoardEditPlugin_0", "tdc-tjga-formplugin", new Object[0])));
        defaultAll.setValue("0");
        comboItems.add(0, defaultAll);
        final ComboEdit comboEdit = this.getView().getControl("assessplan");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Both branches rebuild the full pair of filters: the changed field comes from the change set
     * and the other one from the data entity.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        final ChangeData[] changeSet = e.getChangeSet();
        // 字段变化后，对应字段待处理数需要更改
        if (HRStringUtils.equals(key, "assessplan")) {
            final String newValueStr = (String)changeSet[0].getNewValue();
            // A cleared drop-down gives an empty string, which maps to 0 (all in-progress plans).
            // For example, picking a plan whose id is "123" yields 123 and counts only that plan.
            final long newValue = HRStringUtils.isEmpty(newValueStr) ? 0 : Long.parseLong(newValueStr);
            final long adminOrgId = this.getModel().getDataEntity().getLong("adminorg.id");
            updateNum(newValue, adminOrgId);
        } else if (HRStringUtils.equals(key, "adminorg")) {
            final DynamicObject newAdminOrg = (DynamicObject) changeSet[0].getNewValue();
            // A cleared org gives null, which maps to 0 so that no org filter is added.
            final long newValue = newAdminOrg == null ? 0 : newAdminOrg.getLong("id");
            final String assessPlanIdStr = this.getModel().getDataEntity().getString("assessplan");
            final long assessPlanId = HRStringUtils.isEmpty(assessPlanIdStr)? 0 : Long.parseLong(assessPlanIdStr);
            updateNum(assessPlanId, newValue);
        }
    }

    /**
     * The current user id is read once and shared by all five node counts. Each call passes the
     * count label key, its no-permission twin and the node value.
     */
    private void updateNum(long assessPlanId, long adminOrgId) {
        final long userId = RequestContext.get().getCurrUserId();
        // 待发起认证申请
        this.setControl(assessPlanId, adminOrgId, userId, "applynum", "applynumnoperm", AssessNodeEnum.EMPAPPLY.getValue());
        // 待初审
        this.setControl(assessPlanId, adminOrgId, userId, "rechecknum", "rechecknumnoperm", AssessNodeEnum.DATAREVIEW.getValue());
        // 待复审安排
        this.setControl(assessPlanId, adminOrgId, userId, "arrangenum", "arrangenumnoperm", AssessNodeEnum.REVIEW_ARRANGE.getValue());
        // 待复审
        this.setControl(assessPlanId, adminOrgId, userId, "examinenum", "examinenumnoperm", AssessNodeEnum.REVIEW.getValue());
        // 待结果审批
        this.setControl(assessPlanId, adminOrgId, userId, "approvalnum", "approvalnumnoperm", AssessNodeEnum.RESULT_APPROVAL.getValue());
    }

    /**
     * Shows either the count label or its no-permission twin, then counts applications at the
     * given node within the selected plan and org scope.
     */
    private void setControl(long assessPlanId,
                            long adminOrgId,
                            long userId,
                            String permField,
                            String noPermField,
                            String assessNode) {
        // 校验权限
        final boolean permission = PermissionServiceHelper.checkPermission(userId, "326PLYR3VT8A", "tjga_cerapply", "47150e89000000ac");
        // Without permission the count label is hidden and no query runs, which leaves the
        // no-permission label as the visible one.
        if(!permission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{permField});
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{noPermField});
        final QFilter status = new QFilter("assessnode", "=", assessNode);
        // A plan id of 0 means no plan is chosen, so the count covers every plan still in
        // ASSESSING status instead.
        if (assessPlanId != 0 ) {
            // 添加考核计划 qfilter
            final QFilter planQFilter = new QFilter("assessplan", "=", assessPlanId);
            status.and(planQFilter);
        } else {
            final QFilter planStatus = new QFilter("assessplan.planstatus", "=", AssessPlanStatusEnum.ASSESSING.getValue());
            status.and(planStatus);
        }
        // The org filter matches the admin org on the application's talent file. It is skipped
        // when the id is 0.
        if(adminOrgId != 0) {
            final QFilter orgFilter = new QFilter("talentfileid.adminorg", "=", adminOrgId);
            status.and(orgFilter);
        }
        // 获取数据规则权限的行权限过滤条件
        final QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_cerapply", "47150e89000000ac");
        // 获取业务组织权限的行权限过滤条件
        final QFilter orgPermissionQFilter = PermissionApplicationService.bosOrgQFilter("tjga", "tjga_cerapply", "47150e89000000ac", "org");

        // Only ids are fetched, and the array length is the count. The node, plan and org filter
        // is ANDed with the data-rule and business-org row-permission filters, so users see only
        // counts for rows they may access.
        final int num = JobRankApplyRepository.queryJobRankApply("id", new QFilter[]{status, dataRuleQFilter, orgPermissionQFilter}).length;
        final Label label = this.getControl(permField);
        label.setText(String.valueOf(num));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为文本添加点击事件
        this.addClickListeners(new String[]{"applynum", "rechecknum", "arrangenum", "examinenum", "approvalnum",
                "applynumnoperm", "rechecknumnoperm", "arrangenumnoperm", "examinenumnoperm", "approvalnumnoperm"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Stripping "noperm" maps each no-permission label onto its count label, for example
        // "rechecknumnoperm" becomes "rechecknum", so both share one case. Keys that match no case
        // do nothing.
        key = key.replace("noperm", "");
        switch (key) {
            case "applynum":
                this.switch2Form(AssessNodeEnum.EMPAPPLY.getValue());
                break;
            case "rechecknum":
                this.switch2Form(AssessNodeEnum.DATAREVIEW.getValue());
                break;
            case "arrangenum":
                this.switch2Form(AssessNodeEnum.REVIEW_ARRANGE.getValue());
                break;
            case "examinenum":
                this.switch2Form(AssessNodeEnum.REVIEW.getValue());
                break;
            case "approvalnum":
                this.switch2Form(AssessNodeEnum.RESULT_APPROVAL.getValue());
                break;
        }
    }

    /**
     * Opens the tjga_cerapply list in a new main tab and hands the current filters over as custom
     * parameters.
     */
    private void switch2Form(String assessNode) {
        final ListShowParameter listShowParameter = new ListShowParameter();
        // 设置表单编号
        listShowParameter.setBillFormId("tjga_cerapply");
        // 设置打开的方式
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        final Map<String, Object> params = new HashMap<>(16);
        //标记从桌面跳转列表
        params.put("fromWorktop", "1");
        // The stored combo value is passed as is, so choosing "all" sends "0".
        params.put("assessplan.name", this.getModel().getDataEntity().getString("assessplan"));
        // The admin org id is passed as a string, and no org gives "0".
        params.put("adminorg", this.getModel().getDataEntity().getString("adminorg.id"));
        params.put("assessnode", assessNode);
        listShowParameter.setCustomParams(params);
        this.getView().showForm(listShowParameter);
    }

}
