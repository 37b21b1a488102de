/*
 * Runs the employee's job-grade application form. Before binding it sets the title and header
 * card. After binding it registers the page with the approval service, and pageRelease removes
 * that record. Save and submit first re-read the bill and plan status. They then require every
 * cached ability item to be finished and copy each item's summary and value from the page cache
 * into the selfassentry rows. The page cache keys currItemId, itemCache, itemAttach and data are
 * shared state across handlers. Uploads and removals rebuild the current item's attachmentfield
 * rows, refresh the attachmentap panel and write the attachment ids back into itemCache.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.approval.IApprovalManageAppService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.external.BosAttachRepository;
import kd.tdc.tjga.business.formservice.TjgaFormService;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * description: 员工职级申报表插件
 */
public class JobAssessEmpApplyPlugin extends HRDataBaseEdit implements JobAssessApplyConstants, UploadListener {

    /**
     * Key of the terminated-bill panel. afterLoadData hides it unless the bill status is BREAKUP,
     * and clicking the close-warn control also hides it.
     */
    private static final String TERMINATEDAP = "terminatedap";
    /**
     * 关闭提醒
     */
    private static final String CLOSE_WARN = "closewarn";

    /**
     * Registers the click listener for the close-warn control. It also registers this plugin as
     * the upload listener of the attachmentap panel, so that afterUpload and afterRemove fire for
     * that panel.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(CLOSE_WARN);
        AttachmentPanel attachmentPanel = this.getControl("attachmentap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 格式：职级申报-申报人姓名
        initPageTitle();
        // 单据编号不为空时显示单据头卡片
        this.showHeadBillCard();
    }

    /**
     * Returns early when there is no model or data entity. Otherwise it fills the localized
     * "职级申报-{0}" template with secuser.name. The caption is set on both the live view and its show
     * parameter.
     */
    private void initPageTitle() {
        if (this.getModel() == null || this.getModel().getDataEntity() == null) {
            return;
        }
        String applySecUserName = this.getModel().getDataEntity().getString("secuser.name");
        String caption = ResManager.loadKDString("职级申报-{0}", "JobAssessEmpApplyPlugin_5", "tdc-tjga-formplugin",
                applySecUserName);
        this.getView().setFormTitle(new LocaleString(caption));
        this.getView().getFormShowParameter().setCaption(caption);
    }

    /**
     * Shows the header card with bill number, org, submitter and submit time only once billno is
     * non-empty.
     */
    private void showHeadBillCard() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billNo = dataEntity.getString("billno");
        if (StringUtils.isNotEmpty(billNo)) {
            TjgaFormService.showHeadBillCard(this.getView(), "billno", "org.name", "submiter.name", "submiter.number",
                    "submittime");
        }
    }

    /**
     * The flow-chart button is hidden only while the bill is WAITAPPLY. A non-zero pk from the
     * show parameter is registered with the approval service under tjga_empapply and this page id,
     * matching the delete in pageRelease. The attachment panel is then loaded for the cached
     * current item.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String assessStatus = dataEntity.getString("assessstatus");
        if (AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            this.getView().setVisible(Boolean.FALSE, "bar_viewflowchart");
        } else {
            this.getView().setVisible(Boolean.TRUE, "bar_viewflowchart");
        }
        IFormView view = this.getView();
        BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
        long pkId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (pkId != 0) {
            IApprovalManageAppService.getInstance().addDetailPageRecord("tjga_empapply", pkId,
                    view.getPageId());
        }
        // 将创建时附件列表字段值存入附件面板中
        setAttachmentButtonVisible();
    }


    /**
     * Looks up the selfassentry row whose abilityitemid.id equals the cached currItemId. It
     * returns when no row matches, which includes an absent currItemId. The row's attachmentfield
     * is turned into panel data and every entry gets visible "1101". The list is pushed as the
     * panel's "v" property through the client proxy, replacing what the panel shows.
     */
    private void setAttachmentButtonVisible() {
        String itemId = this.getPageCache().get("currItemId");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        // 原始的附件列表字段
        DynamicObject selfRow = entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId))
                .findFirst().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = this.getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentDatas = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);
        for (Map<String, Object> attachmentMap : attachmentDatas) {
            attachmentMap.put("visible", "1101");
        }
        ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        cvp.setFieldProperty("attachmentap", "v", attachmentDatas);
    }

    /**
     * Uses the show parameter's pk first and falls back to the page cache "id" when that is zero.
     * When both are zero, nothing is deleted.
     */
    public void pageRelease(EventObject eventObject) {
        IFormView view = this.getView();
        BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
        long pkId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (pkId == 0) {
            pkId = TjgaObjectUtils.getLongValOfObject(view.getPageCache().get("id"));
        }
        if (pkId != 0) {
            IApprovalManageAppService.getInstance().deleteDetailPageRecord("tjga_empapply", pkId,
                    view.getPageId());
        }
    }

    /**
     * A bill that is not BREAKUP hides the terminated panel. A BREAKUP bill keeps the panel and
     * switches the show parameter to VIEW status.
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String assessStatus = dataEntity.getString("assessstatus");
        if (!HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue())) {
            this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);
        } else {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(CLOSE_WARN, key)) {
            // 关闭提醒
            this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);
        }
    }

    /**
     * Only save and submit are checked. checkAssessAndPlanStatus runs first, and a false result
     * cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            boolean isPass = this.checkAssessAndPlanStatus(operateKey);
            if (!isPass) {
                args.setCancel(Boolean.TRUE);
                return;
            }
            // 能力素质项未全部评估时不允许保存
            // 读取缓存员工在当前身份维度下的申报树,若缓存中未评估该项能力素质项,则不给保存
            String reviewType = this.getPageCache().get("reviewType");
            // When itemCache is empty, the operation goes ahead with no completeness check and no
            // copying into the entry rows.
            String itemCache = this.getView().getPageCache().get("itemCache");
            if (HRStringUtils.isEmpty(itemCache)) {
                return;
            }
            // The cached "data" is a list of groups, each holding a capItems list. A single item
            // with finished false ends both loops. For example, if group 2 has a capItem that is
            // not finished, completed becomes false, a tip is shown and the operation is
            // cancelled.
            String dataStr = this.getPageCache().get("data");
            List<Map<String, Object>> dataList = HRStringUtils.isEmpty(dataStr) ? new ArrayList<>() :
                    SerializationUtils.fromJsonString(dataStr, List.class);
            boolean completed = true;
            for (Map<String, Object> groupInfo : dataList) {
                List<Map<String, Object>> itemInfos = (List<Map<String, Object>>) groupInfo.get("capItems");
                if (!completed) {
                    break;
                }
                for (Map<String, Object> itemDetail : itemInfos) {
                    if (!MapUtils.getBoolean(itemDetail, "finished")) {
                        completed = false;
                        break;
                    }
                }
            }
            if (!completed) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求完成所有能力素质项的评估。",
                        "JobAssessEmpApplyPlugin_7", "tdc-tjga-formplugin"));
                args.setCancel(true);
                return;
            }
            // For the SCORE review type, the cached value goes into selfassresvalue; for any other
            // type it goes into selfassres.
            String valueField =
                    HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ? "selfassresvalue" :
                            "selfassres";

            // Each selfassentry row takes selfsummary and its value from the itemCache entry keyed
            // by its ability item id. Rows with no cache entry keep their current values.
            // updateEntryCache then writes the changed rows back into the model before the
            // operation runs.
            Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
            DynamicObjectCollection selfEntry = this.getModel().getEntryEntity("selfassentry");
            selfEntry.forEach(row -> {
                String itemId = row.getString("abilityitemid.id");
                Map<String, Object> itemDetail = itemsMap.get(itemId);
                if (itemDetail == null) {
                    return;
                }
                row.set("selfsummary", itemDetail.get("selfsum"));
                row.set(valueField, itemDetail.get("value"));
            });

            this.getModel().updateEntryCache(selfEntry);
            return;

        }
    }


    /**
     * A failed result stops here, and a null result is treated as success. Submit refreshes the
     * whole view and returns, so the later save/submit branch only does its work after save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        if (HRStringUtils.equals("submit", operateKey)) {
            this.getView().invokeOperation("refresh");
            return;
        }
        // For updateself, the cached group list is passed back to the custom control as {"data":
        // list}, but only when that list is non-empty. The current item's attachments are then
        // reloaded.
        if (HRStringUtils.equals(operateKey, "updateself")) {
            CustomControl customControl = this.getControl("customcontrolap");
            List<Map<String, Object>> dataList =
                    SerializationUtils.fromJsonString(this.getPageCache().get("data"), List.class);
            if (!CollectionUtils.isEmpty(dataList)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("data", dataList);
                customControl.setData(map);
            }
            String itemId = this.getPageCache().get("currItemId");
            this.showAttachByItem(itemId);
        }
        // After save, the current item's attachments are re-shown and the "save" page-cache key is
        // removed.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            String currentItemId = this.getPageCache().get("currItemId");
            this.showAttachByItem(currentItemId);
            this.getPageCache().remove("save");
        }
    }

    /**
     * Loads the attachmentfield of the row for the given itemId into attachmentap.
     * setAttachmentButtonVisible then re-reads currItemId rather than this itemId, so the two
     * agree only when itemId is the current item.
     */
    private void showAttachByItem(String itemId) {
        DynamicObjectCollection selfEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = selfEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId))
                .findAny().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        AttachmentUtils.fieldEntryToPanel(this, attachmentfield,
                this.getModel().getDataEntity().getString("id"),
                "attachmentap");
        setAttachmentButtonVisible();
    }

    /**
     * Re-queries only assessstatus, the plan name and the plan status by pk. This catches a status
     * changed elsewhere since the page opened. The checks run in order: bill status must be
     * WAITAPPLY, then the plan must not be COMPLETED or BREAKUP. Submit additionally needs a
     * process definition for tjga_empapply and at least one process enabled for this data entity
     * under "submit". The message is chosen by operateKey, and any failure returns false.
     */
    private boolean checkAssessAndPlanStatus(String operateKey) {
        // 重新查询单据评定状态及评估计划状态进行校验
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject applyBill =
                ApplyBillRepository.queryApplyBillById("assessstatus,assessplan.name,assessplan.planstatus",
                        dataEntity.getPkValue());
        String assessStatus = applyBill.getString("assessstatus");
        if (!AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            if ("save".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，该单据评定状态已更新，请重新打开页面。",
                        "JobAssessEmpApplyPlugin_0", "tdc-tjga-formplugin"));
            } else if ("submit".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("提交失败，该单据评定状态已更新，请重新打开页面。",
                        "JobAssessEmpApplyPlugin_1", "tdc-tjga-formplugin"));
            }
            return false;
        }
        String planStatus = applyBill.getString("assessplan.planstatus");
        // A COMPLETED plan names the plan, using its locale value, in the error message.
        if (AssessPlanStatusEnum.COMPLETED.getValue().equals(planStatus)) {
            ILocaleString planNameLocalStr = applyBill.getLocaleString("assessplan.name");
            if ("save".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，{0}已结束。",
                        "JobAssessEmpApplyPlugin_2", "tdc-tjga-formplugin", planNameLocalStr.getLocaleValue()));
            } else if ("submit".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("提交失败，{0}已结束。",
                        "JobAssessEmpApplyPlugin_3", "tdc-tjga-formplugin", planNameLocalStr.getLocaleValue()));
            }
            return false;
        }
        // A BREAKUP plan shows the same message as a changed bill status.
        if (AssessPlanStatusEnum.BREAKUP.getValue().equals(planStatus)) {
            if ("save".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，该单据评定状态已更新，请重新打开页面。",
                        "JobAssessEmpApplyPlugin_0", "tdc-tjga-formplugin"));
            } else if ("submit".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("提交失败，该单据评定状态已更新，请重新打开页面。",
                        "JobAssessEmpApplyPlugin_1", "tdc-tjga-formplugin"));
            }
            return false;
        }
        if ("submit".equals(operateKey)) {
            // 提交需要校验是否有匹配的工作流
            if (!WorkflowServiceHelper.existProcDefByEntityNumber("tjga_empapply") ||
                    CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(), "submit"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配到工作流，请先完成相关流程配置。",
                        "JobAssessEmpApplyPlugin_4", "tdc-tjga-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * When selfsum changes, the model's new value is written into the itemCache entry for
     * currItemId and the cache is re-serialized. beforeDoOperation later copies it into
     * selfsummary. This step expects both itemCache and that entry to already exist.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        if (HRStringUtils.equals(changeName, "selfsum")) {
            String currItemId = this.getPageCache().get("currItemId");
            String itemCache = this.getPageCache().get("itemCache");
            Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
            itemMap.get(currItemId).put("selfsum", this.getModel().getValue("selfsum"));
            this.getPageCache().put("itemCache", SerializationUtils.toJsonString(itemMap));
        }

    }

    /**
     * Does nothing when no urls are returned. The first url's uid is mapped to its ability item
     * through getAttachItemId.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        Object[] urlArr = evt.getUrls();
        if (HRArrayUtils.isEmpty(urlArr)) {
            return;
        }
        // 根据uid获取能力素质项Id
        String uid = MapUtils.getString((Map<String, Object>) urlArr[0], "uid");
        String itemId = this.getAttachItemId(uid);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId))
                .findFirst().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        // 原始的附件列表字段值生成附件面板数据
        String pkId = this.getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield,
                this.getView().getEntityId(), pkId);
        // 将变动的附件添加进去
        for (Object url : urlArr) {
            Map<String, Object> urls = (Map<String, Object>) url;
            attachmentData.add(urls);
        }
        // 将附件面板数据转换成附件列表字段值
        List<DynamicObject> attachDys = AttachmentUtils.panelDataToFieldEntry(this, "tjga_empapply",
                "attachmentfield", attachmentData);
        attachmentfield.clear();
        attachDys.forEach(attachId -> attachmentfield.addNew().set("fbasedataid", attachId));
        // The cache update keys the attachment ids by currItemId, even when the upload was mapped
        // to a different item.
        updateItemDetailCache(selfRow);
        setAttachmentButtonVisible();
    }

    /**
     * Returns early when currItemId is empty. Otherwise it stores the row's fbasedataid_id values
     * as attachIds in that item's itemCache entry and writes the map back. It expects itemCache to
     * hold that entry.
     */
    private void updateItemDetailCache(DynamicObject selfRow) {
        String currItemId = this.getView().getPageCache().get("currItemId");
        if (HRStringUtils.isEmpty(currItemId)) {
            return;
        }
        List<String> attachIds = selfRow.getDynamicObjectCollection("attachmentfield").stream()
                .map(row -> row.getString("fbasedataid_id")).collect(Collectors.toList());
        String itemCache = this.getView().getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(currItemId);
        itemDetail.put("attachIds", attachIds);
        this.getView().getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * itemAttach is a JSON map from upload uid to ability item id. When the map or the uid is
     * missing, the result falls back to currItemId.
     */
    private String getAttachItemId(String uid) {
        String itemAttach = this.getPageCache().get("itemAttach");
        String itemId = "";
        if (HRStringUtils.isNotEmpty(itemAttach)) {
            Map<String, String> itemAttachMap = SerializationUtils.fromJsonString(itemAttach, Map.class);
            itemId = itemAttachMap.get(uid);
        }
        return HRStringUtils.isEmpty(itemId) ? this.getPageCache().get("currItemId") : itemId;
    }

    /**
     * Always targets currItemId rather than mapping the uid to an item. The removed uid is dropped
     * from the rebuilt panel data, so 3 attachments become 2. The field rows are rebuilt and
     * pushed to the model, the temporary attachment is deleted by page id and uid, and then the
     * panel and itemCache are refreshed.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        this.getView().updateView("attachmentpanel");
        // 删除当前能力素质下的附件
        String itemId = this.getPageCache().get("currItemId");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        // 原始的附件列表字段
        DynamicObject selfRow = entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId))
                .findFirst().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        // 原始的附件列表字段值生成附件面板数据
        String pkId = this.getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield,
                this.getView().getEntityId(), pkId);

        // 将变动的附件删除
        Map<String, Object> map = (Map<String, Object>) evt.getUrls()[0];
        String uid = (String) map.get("uid");
        attachmentData.removeIf(row -> HRStringUtils.equals(MapUtils.getString(row, "uid"), uid));

        // 将附件面板数据转换成附件列表字段值
        List<DynamicObject> attachDys = AttachmentUtils.panelDataToFieldEntry(this, "tjga_empapply",
                "attachmentfield", attachmentData);
        attachmentfield.clear();
        attachDys.forEach(attachId -> attachmentfield.addNew().set("fbasedataid", attachId));
        // 更新列表字段值
        this.getModel().updateEntryCache(entryEntity);
        // 删除临时附件
        BosAttachRepository.deleteTempAttachByUid(this.getView().getPageId(), uid);

        // 显示该能力素质项下的附件
        showAttachByItem(itemId);
        // 更新缓存
        updateItemDetailCache(selfRow);
    }
}
