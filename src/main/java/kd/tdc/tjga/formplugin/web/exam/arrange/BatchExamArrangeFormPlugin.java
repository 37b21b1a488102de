/*
 * Lets the current user arrange reviews for many exam-arrangement bills at once, one
 * "examerentity" row per bill, filled by initAndAddEntryData from ids passed in at creation or
 * picked later. Each row draws its review panel either from a certification group (examinermul,
 * decider) or from business users (bos_examinermul, bos_decider), while all_examer_entry and
 * all_resoer_entry hold the joined display names that validation checks. Save and start pass
 * validation in beforeDoOperation, then a confirm box, then saveModifyInfo or startArrangeInfo,
 * which write bills and linked applications in one transaction. The page cache keeps a row's
 * previous group between F7 open and confirm answer.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.CommOrgApplicationService;
import kd.tdc.tdcs.bussiness.application.FieldMapMangerApplicationService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.arrange.ExamArrangeApplicationService;
import kd.tdc.tjga.business.application.jobassessapply.JobAssessApplicationService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.repository.tdcs.CerGroupRepository;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.formplugin.formservice.arrange.ArrangeService;

/**
 * Form plugin for the batch arrangement page; it is both the F7 before-select and after-select
 * listener for its own fields, and it handles every dialog and confirm callback it opens by
 * matching the action id or callback id string it set when opening them.
 */
@SuppressWarnings("java:S1192")
public class BatchExamArrangeFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, ExamArrangeConstants, AfterF7SelectListener {
    private static final Log LOG = LogFactory.getLog(BatchExamArrangeFormPlugin.class);
    /**
     * Service handles are resolved once per class and shared by every form instance; the form
     * service comes from a different ServiceFactory than the application services above it.
     */
    private static final ExamArrangeApplicationService EXAM_ARRANGE_APPLICATION_SERVICE = ServiceFactory.getService(ExamArrangeApplicationService.class);
    private static final JobAssessApplicationService JOB_ASSESS_APPLICATION_SERVICE = ServiceFactory.getService(JobAssessApplicationService.class);
    private static final CommOrgApplicationService COMM_ORG_APPLICATION_SERVICE = ServiceFactory.getService(CommOrgApplicationService.class);
    private static final HrpiService hrpiService = ServiceFactory.getService(HrpiService.class);
    private static final FormCommonService FORM_COMMON_SERVICE = kd.tdc.tdcs.bussiness.ServiceFactory.getService(FormCommonService.class);
    /**
     * Upper bound on grid rows, enforced when rows are added through the selection dialog:
     * existing rows plus newly picked bills must not exceed it, so 480 rows plus 30 picked gives
     * 510 and the whole pick is rejected with a tip.
     */
    private static final int BATCH_MAX_NUM = 500;

    /**
     * Registers this plugin on each F7 field whose dialog needs a filter or a close callback;
     * cergroup also gets the after-select hook so the value cached before the dialog opens can be
     * compared with the value chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit mulBaseArrangeItems = this.getControl("mulbasearrange");
        mulBaseArrangeItems.addBeforeF7SelectListener(this);
        MulBasedataEdit mulBasedataEdit = this.getControl("muladdarrangeemp");
        mulBasedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit examinerMul = this.getControl("examinermul");
        examinerMul.addBeforeF7SelectListener(this);
        BasedataEdit bosExaminerMul = this.getControl("bos_examinermul");
        bosExaminerMul.addBeforeF7SelectListener(this);
        BasedataEdit decider = this.getControl("decider");
        decider.addBeforeF7SelectListener(this);
        BasedataEdit bosDecider = this.getControl("bos_decider");
        bosDecider.addBeforeF7SelectListener(this);
        BasedataEdit cerGroup = this.getControl("cergroup");
        cerGroup.addBeforeF7SelectListener(this);
        cerGroup.addAfterF7SelectListener(this);
        BasedataEdit reviewMode = this.getControl("reviewmode");
        reviewMode.addBeforeF7SelectListener(this);

        // Toolbar item clicks for quick arrange and add arrange are routed to the operation
        // handlers, where afterDoOperation reacts to their operation keys.
        this.addItemClickListeners("quickarrange","addarrange");
    }

    /**
     * 新建时根据传入的安排单id初始化分录
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller may pass arrangement bill ids as strings under "exambillmul"; each is parsed
        // with Long.parseLong, so a non-numeric entry throws. The multi-select is set before rows
        // are built so it already lists the loaded bills.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        List<String> ids = (List<String>) customParams.get("exambillmul");
        if (HRCollUtil.isNotEmpty(ids)) {
            List<Long> billIds = ids.stream().map(Long::parseLong).collect(Collectors.toList());
            this.getModel().setValue("mulbasearrange", billIds.toArray());
            this.initAndAddEntryData(billIds);
        }
    }

    /**
     * Dispatches on the field key; several keys can share one branch, and fields not named here
     * open their dialog without extra filters or callbacks.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String fieldName = basedataEdit.getKey();
        ListShowParameter fsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //构造认证组过滤条件
        if ("cergroup".equals(fieldName)) {
            // Certification groups are limited to base data visible to the current request's
            // organisation. The row's present group id is cached as a string, or "0" when the row
            // has none, so afterF7Select and confirmCallBack can detect and undo a change.
            QFilter cerGroupFilter = BaseDataServiceHelper.getBaseDataFilter("tdcs_certificationgroup", RequestContext.get().getOrgId());
            //设置缓存值
            int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject cerGroupDy = (DynamicObject) this.getModel().getValue("cergroup", currentRow);
            this.getPageCache().put("cerGroupOldValue", Objects.isNull(cerGroupDy) ? "0" : String.valueOf(cerGroupDy.getLong("id")));
            beforeF7SelectEvent.addCustomQFilter(cerGroupFilter);
        }
        //评审方式
        if ("reviewmode".equals(fieldName)) {
            // Review modes are limited to the base data allowed for the current organisation.
            QFilter reviewModeFilter = BaseDataServiceHelper.getBaseDataFilter("tjga_reviewmode", RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(reviewModeFilter);
        }
        //添加安排
        if ("muladdarrangeemp".equals(fieldName)) {
            // The picker hides bills already in the grid (setMulArrangeValue returns their ids and
            // also resyncs mulbasearrange), shows only not-started or not-arranged bills whose
            // application is past the wait-apply status, and only bills where the current user is
            // one of the arrange handlers.
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(new QFilter("id", "not in", this.setMulArrangeValue()));
            List<String> canExamStatus = Lists.newArrayList(
                    ExamArrangeStatusEnum.NOT_START.getStatus(),
                    ExamArrangeStatusEnum.NOT_ARRANGED.getStatus());
            customQFilters.add(new QFilter("examinestatus", "in", canExamStatus));
            customQFilters.add(new QFilter("assessapply.assessstatus", "!=", AssessStatusEnum.WAITAPPLY.getValue()));
            customQFilters.add(new QFilter("arrangehandlers.fbasedataid", "in", RequestContext.get().getCurrUserId()));
            // The close callback makes the chosen rows arrive in closedCallBack under
            // "muladdarrangeemp" instead of being written straight into the field.
            fsp.setCloseCallBack(new CloseCallBack(this, "muladdarrangeemp"));
        }
        // Both group-based pickers need the current row's certification group: cerGroup is
        // dereferenced without a null check, so this path relies on afterDoOperation opening these
        // pickers only when the row has a group.
        if ("examinermul".equals(fieldName) || "decider".equals(fieldName)) {
            //设置认证组过滤条件
            int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject cerGroup = (DynamicObject) this.getModel().getValue("cergroup", currentRow);
            Long cerGroupId = cerGroup.getLong("id");
            if ("examinermul".equals(fieldName)) {
                //按认证组过滤评议评委
                filterExam(cerGroupId, fsp);
            }
            if ("decider".equals(fieldName)) {
                filterExam(cerGroupId, fsp);
            }
            fsp.setCloseCallBack(new CloseCallBack(this, fieldName));
        }
        // Business-user pickers need no filter; only the close callback is set so the selection is
        // handled in closedCallBack.
        if ("bos_examinermul".equals(fieldName) || "bos_decider".equals(fieldName)) {
            fsp.setCloseCallBack(new CloseCallBack(this, fieldName));
        }
    }
    @Override
    public void afterF7Select(AfterF7SelectEvent event){
        BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
        String actionId = basedataEdit.getKey();
        // Compares the group just chosen with the id cached in beforeF7Select. A prompt appears
        // only when the id changed and the row already shows examiner or decider names; for
        // example old "0", new "123" with names "A,B" asks for confirmation, while a change on a
        // row without names is kept silently.
        if ("cergroup".equals(actionId)){
            IPageCache pageCache = this.getPageCache();
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject value = (DynamicObject) this.getModel().getValue("cergroup", entryCurrentRowIndex);
            String newValue = Objects.isNull(value) ? "0" : String.valueOf(value.get("id"));
            String oldValue = pageCache.get("cerGroupOldValue");
            String allExamName = (String) this.getModel().getValue("all_examer_entry",entryCurrentRowIndex);
            String allDeciderName = (String) this.getModel().getValue("all_resoer_entry",entryCurrentRowIndex);
            if (!HRStringUtils.equals(newValue,oldValue) &&
                    (HRStringUtils.isNotEmpty(allExamName) || HRStringUtils.isNotEmpty(allDeciderName))){
                this.getView().showConfirm(ResManager.loadKDString("调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？",
                        "QuickArrangePlugin_0",
                        "tdc-tjga-formplugin"), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("changeCerGroup",this));

            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each branch handles the result of one dialog opened by this plugin; the action id equals
        // the field key or operation key used when the close callback was created.
        String actionId = closedCallBackEvent.getActionId();
        if ("muladdarrangeemp".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (!Objects.isNull(returnData)) {
                // Primary keys are converted through their string form, so both numeric and string
                // keys become longs; an empty selection leaves the grid untouched.
                List<Long> primaryIds = returnData.stream().map(item -> Long.parseLong(String.valueOf(item.getPrimaryKeyValue()))).collect(Collectors.toList());
                if (HRCollUtil.isEmpty(primaryIds)) {
                    return;
                }
                DynamicObjectCollection coll = getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
                // Counts rows already in the grid plus the new pick against BATCH_MAX_NUM before
                // anything is added, so a rejected pick changes nothing.
                if (coll.size() + primaryIds.size() > BATCH_MAX_NUM) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多可以同时为{0}人进行评审安排。", "BatchExamArrangeFormPlugin_4",
                            "tdc-tjga-formplugin", BATCH_MAX_NUM));
                    return;
                }
                // Rows are built first and the grid refreshed; then the new ids are merged with
                // ids already in mulbasearrange, new ids first, and written back so the
                // multi-select lists every bill in the grid.
                this.initAndAddEntryData(primaryIds);
                this.getView().updateView("examerentity");
                DynamicObjectCollection arrangeEmpMulInfo = getModel().getDataEntity(true).getDynamicObjectCollection("mulbasearrange");
                if (HRCollUtil.isNotEmpty(arrangeEmpMulInfo)) {
                    List<Long> existsArrangeBillIds = arrangeEmpMulInfo.stream().map(arr -> arr.getLong("fbasedataid.id")).collect(Collectors.toList());
                    primaryIds.addAll(existsArrangeBillIds);
                }
                this.getModel().setValue("mulbasearrange", primaryIds.toArray(new Object[0]));
                //清空已选人员
                this.getModel().setValue("muladdarrangeemp", new Object[0]);
            }
        }
        if ("examinermul".equals(actionId)) {
            // The group-member dialog returns a map with the clicked button under "btn" and chosen
            // keys under "pkIds"; anything other than "btnok", or no map at all, leaves the row
            // unchanged.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            if (!CollectionUtils.isEmpty(returnData)) {
                Object[] pkIds = (Object[]) returnData.get("pkIds");
                // More than 20 examiners is refused with a tip and nothing is written to the row.
                if (isExceedExamMaxNum(pkIds.length)) {
                    return;
                }
                int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
                this.getView().getModel().setValue("examinermul", pkIds, currentRow);
                // The value is read back after setting the ids so the loaded member objects supply
                // names, joined with commas; for members X and Y the row shows "X,Y".
                MulBasedataDynamicObjectCollection examiners = (MulBasedataDynamicObjectCollection) this.getModel().getValue("examinermul", currentRow);
                StringBuilder examinersName = new StringBuilder();
                examiners.forEach(bosUser -> {
                    if (HRStringUtils.isEmpty(examinersName.toString())) {
                        examinersName.append(bosUser.getDynamicObject("fbasedataid").getString("membername"));
                    } else {
                        examinersName.append(",").append(bosUser.getDynamicObject("fbasedataid").getString("membername"));
                    }
                });
                this.getView().getModel().setValue("all_examer_entry", examinersName.toString(), currentRow);

            }
        }
        // Business-user examiners come back as list rows. An empty selection clears both the field
        // and its display name, so a row can be emptied here; otherwise names come from the user's
        // "name" property.
        if ("bos_examinermul".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (!Objects.isNull(returnData)) {
                List<Object> primaryIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
                if (HRCollUtil.isEmpty(primaryIds)) {
                    this.getView().getModel().setValue("bos_examinermul", new Object[0], currentRow);
                    this.getView().getModel().setValue("all_examer_entry", "", currentRow);
                    return;
                }
                if (isExceedExamMaxNum(primaryIds.size())) {
                    return;
                }
                this.getView().getModel().setValue("bos_examinermul", primaryIds.toArray(), currentRow);
                MulBasedataDynamicObjectCollection bosExaminers = (MulBasedataDynamicObjectCollection) this.getModel().getValue("bos_examinermul", currentRow);
                StringBuilder examinersName = new StringBuilder();
                bosExaminers.forEach(bosUser -> {
                    if (HRStringUtils.isEmpty(examinersName.toString())) {
                        examinersName.append(bosUser.getDynamicObject("fbasedataid").getString("name"));
                    } else {
                        examinersName.append(",").append(bosUser.getDynamicObject("fbasedataid").getString("name"));
                    }
                });
                this.getView().getModel().setValue("all_examer_entry", examinersName.toString(), currentRow);
            }
        }
        if ("decider".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            if (!CollectionUtils.isEmpty(returnData)) {
                // Only one decider is kept: the first key of the returned array is written, any
                // others are ignored, and the display name is taken from the member's
                // "membername".
                Object[] pkIdArray = (Object[]) returnData.get("pkIds");
                if (HRArrayUtils.isNotEmpty(pkIdArray)) {
                    int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
                    this.getView().getModel().setValue("decider", pkIdArray[0], currentRow);
                    DynamicObject decider = (DynamicObject) this.getModel().getValue("decider", currentRow);
                    if (!Objects.isNull(decider)) {
                        this.getView().getModel().setValue("all_resoer_entry", decider.getString("membername"), currentRow);
                    }
                }

            }
        }
        // The business-user decider also keeps only the first selected key; an empty or missing
        // result returns without clearing the current decider.
        if ("bos_decider".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (HRCollUtil.isNotEmpty(returnData)) {
                List<Object> primaryIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                if (HRCollUtil.isEmpty(primaryIds)) {
                    return;
                }
                int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
                getView().getModel().setValue("bos_decider", primaryIds.get(0), currentRow);
                DynamicObject bosDecider = (DynamicObject) this.getModel().getValue("bos_decider", currentRow);
                if (!Objects.isNull(bosDecider)) {
                    this.getView().getModel().setValue("all_resoer_entry", bosDecider.getString("name"), currentRow);
                }

            }
        }
        // The quick-arrange dialog returns a map of values to apply to the selected rows; a
        // missing or empty map applies nothing.
        if ("quickarrange".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (!CollectionUtils.isEmpty(returnData)) {
                this.quickArrangeInfo(returnData);
            }
        }
        // Fires when the save or start result form closes, so the batch page closes after the user
        // has read the per-row outcome.
        if ("confirm_close".equals(actionId)){
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Deleting a row resets the "changeCerGroup" page cache entry to "false" before the
        // deletion runs.
        if ("deleteentry".equals(operateKey)) {
            this.getPageCache().put("changeCerGroup","false");
        }
        // Save and start share one check: every row needs both a decider name and an examiner
        // name. The check reads the display-name fields, so it passes whenever those strings are
        // filled.
        if ("do_save_arrange".equals(operateKey) || "do_start".equals(operateKey)) {
            DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if (HRCollUtil.isNotEmpty(coll)) {
                List<String> errorInfo = Lists.newArrayListWithExpectedSize(coll.size());
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject entryDy = coll.get(i);
                    String allDeciderName = entryDy.getString("all_resoer_entry");
                    String allExaminerName = entryDy.getString("all_examer_entry");
                    // One message per incomplete row, numbered from 1: a row at index 1 with only
                    // examiners shows "row 2: decider"; a row missing both gets the combined
                    // message instead of two separate ones.
                    if (HRStringUtils.isEmpty(allDeciderName) && HRStringUtils.isEmpty(allExaminerName)) {
                        errorInfo.add(ResManager.loadKDString("请填写“安排信息”第{0}行：“评议评委、决议评委”。",
                                "BatchExamArrangeFormPlugin_17", "tdc-tjga-formplugin",
                                i + 1));
                    } else if (HRStringUtils.isEmpty(allDeciderName)) {
                        errorInfo.add(ResManager.loadKDString("请填写“安排信息”第{0}行：“决议评委”。",
                                "BatchExamArrangeFormPlugin_18", "tdc-tjga-formplugin",
                                i + 1));
                    } else if (HRStringUtils.isEmpty(allExaminerName)) {
                        errorInfo.add(ResManager.loadKDString("请填写“安排信息”第{0}行：“评议评委”。",
                                "BatchExamArrangeFormPlugin_19", "tdc-tjga-formplugin",
                                i + 1));
                    }
                }
                // Any error cancels the operation and shows all messages together in the platform
                // result form, so afterDoOperation does not report success and no confirm box
                // appears.
                if (HRCollUtil.isNotEmpty(errorInfo)) {
                    args.setCancel(true);
                    FormShowParameter fsp = FORM_COMMON_SERVICE.buildBosDefaultOperationResult(
                            ResManager.loadKDString("保存失败", "BatchExamArrangeFormPlugin_20", "tdc-tjga-formplugin"),
                            errorInfo);
                    this.getView().showForm(fsp);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Add arrange simply opens the bill picker by clicking the field, which runs the
        // "muladdarrangeemp" branch of beforeF7Select.
        if ("addarrange".equals(operateKey)) {
            BasedataEdit mulAddArrangeEmp = this.getControl("muladdarrangeemp");
            mulAddArrangeEmp.click();
        }
        // After rows are deleted, the multi-select is rebuilt from the remaining rows so deleted
        // bills drop out of the picker's "not in" filter and can be picked again.
        if ("deleteentry".equals(operateKey)) {
            this.setMulArrangeValue();
        }
        // 快速安排
        if ("quickarrange".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("examerentity");
            // Quick arrange needs at least one selected grid row; with none selected only a tip is
            // shown and no dialog opens.
            int[] selectRows = entryGrid.getSelectRows();
            int selectRowSize = selectRows.length;
            if (selectRowSize == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要快速安排的数据。",
                        "BatchExamArrangeFormPlugin_0", "tdc-tjga-formplugin"));
            } else {
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setFormId("tjga_quickarrange");
                fsp.setCloseCallBack(new CloseCallBack(this, "quickarrange"));
                // For each selected row the dialog receives its group id (omitted when empty) and
                // the two name strings, in row order; the list is serialized to Base64 and passed
                // as "entry_info".
                List<Map<String, Object>> arrangeInfoList = Lists.newArrayListWithCapacity(selectRows.length);
                for (int selectRow : selectRows) {
                    Map<String, Object> arrangeInfoMap = Maps.newHashMap();
                    DynamicObject cerGroupDy = (DynamicObject) this.getModel().getValue("cergroup", selectRow);
                    if (!Objects.isNull(cerGroupDy)) {
                        arrangeInfoMap.put("cergroup", cerGroupDy.getLong("id"));
                    }
                    arrangeInfoMap.put("all_examer_entry", this.getModel().getValue("all_examer_entry", selectRow));
                    arrangeInfoMap.put("all_resoer_entry", this.getModel().getValue("all_resoer_entry", selectRow));
                    arrangeInfoList.add(arrangeInfoMap);
                }
                fsp.setCustomParam("entry_info", SerializationUtils.serializeToBase64(arrangeInfoList));
                this.getView().showForm(fsp);
            }
        }
        // The confirm box opens only when the operation succeeded, which means beforeDoOperation
        // validation passed; the actual saving happens in confirmCallBack under "save_confirm".
        if ("do_save_arrange".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().showConfirm(ResManager.loadKDString("将保存当前页面所有员工的评审安排，并关闭当前页面，确定继续吗？",
                                "BatchExamArrangeFormPlugin_16", "tdc-tjga-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("save_confirm", this));
            }
        }
        // Starting follows the same pattern: after a successful operation the user confirms, and
        // startArrangeInfo runs from confirmCallBack under "start_confirm".
        if ("do_start".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().showConfirm(ResManager.loadKDString("将为当前页面所有员工启动评审安排，确定继续吗？",
                                "BatchExamArrangeFormPlugin_8", "tdc-tjga-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("start_confirm", this));
            }
        }
        //评议评委：认证组为空时，打开业务用户选择框，否则打开认证组成员选择框
        if ("addexamerbtn".equals(operateKey)) {
            // The row's group decides which picker opens: without a group the business-user
            // picker, with a group the member picker, whose beforeF7Select branch reads the group
            // id.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
                DynamicObject groupValue = (DynamicObject) this.getModel().getValue("cergroup", entryCurrentRowIndex);
                if (HRObjectUtils.isEmpty(groupValue)) {
                    BasedataEdit bosExaminer = this.getControl("bos_examinermul");
                    bosExaminer.click();
                } else {
                    BasedataEdit examiner = this.getControl("examinermul");
                    examiner.click();
                }
            }
        }
        //决议评委
        if ("addresoerbtn".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
                DynamicObject groupValue = (DynamicObject) this.getModel().getValue("cergroup", entryCurrentRowIndex);
                if (HRObjectUtils.isEmpty(groupValue)) {
                    BasedataEdit bosDecider = this.getControl("bos_decider");
                    bosDecider.click();
                } else {
                    BasedataEdit decider = this.getControl("decider");
                    decider.click();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int value = messageBoxClosedEvent.getResult().getValue();
        //取消时恢复原认证组，确认时清空评委信息
        if ("changeCerGroup".equals(callBackId)){
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
            if (value == MessageBoxResult.Cancel.getValue()){
                IPageCache pageCache = this.getPageCache();
                String cerGroupOldValue = pageCache.get("cerGroupOldValue");
                // A cached "0" means the row had no group before, so null is written; any other
                // cached value is the old id string written back. Setting the value again restores
                // the group shown before the picker opened.
                boolean isNullOrZero = !Objects.isNull(cerGroupOldValue) && "0".equals(cerGroupOldValue);
                getModel().setValue("cergroup",isNullOrZero ? null : cerGroupOldValue,entryCurrentRowIndex);
            }
            else {
                // Confirming the new group drops every examiner and decider field of the row, both
                // group-based and business-user ones, with their display names, because the old
                // panel may not belong to the new group.
                this.clearFiledValue(this.getModel(),entryCurrentRowIndex,"examinermul","bos_examinermul","all_examer_entry",
                        "decider", "bos_decider","all_resoer_entry");
            }
            // The cached old id is removed after either answer so a later selection caches a fresh
            // value.
            this.getPageCache().remove("cerGroupOldValue");
        }
        if ("start_confirm".equals(callBackId)) {
            // Only a Yes result starts the bills; any other answer leaves the page as it is.
            if (value == MessageBoxResult.Yes.getValue()) {
                this.startArrangeInfo();
            }
        }
        if ("save_confirm".equals(callBackId)) {
            // Only a Yes result saves; any other answer leaves the page open with its edits.
            if (value == MessageBoxResult.Yes.getValue()) {
                this.saveModifyInfo();
            }
        }
    }

    private void initAndAddEntryData(List<Long> billIds) {
        // Builds one grid row per loaded arrangement bill, in the order the query returns them; an
        // empty query result adds nothing.
        DynamicObject[] arrangeBills = this.queryArrangeByIds(billIds);
        if (HRArrayUtils.isEmpty(arrangeBills)) {
            return;
        }
        //初始化认证组信息
        List<Long> assessApplyIds = Arrays.stream(arrangeBills).map(item -> item.getLong("assessapply.id")).collect(Collectors.toList());
        // Only bills with a positive group id contribute, so bills without a group need no group
        // query.
        List<Long> cerGroupIds = Lists.newArrayListWithCapacity(billIds.size());
        Arrays.stream(arrangeBills).forEach(item -> {
            long cerGroupId = item.getLong("cergroup.id");
            if (cerGroupId > 0L) {
                cerGroupIds.add(cerGroupId);
            }
        });
        // Maps each group id to its "certcentry" member rows; if ids repeat, the first group
        // object wins. Bills without a group never read this map.
        Map<Long, DynamicObjectCollection> cerGroupIdDyMapping = Maps.newHashMapWithExpectedSize(billIds.size());
        if (HRCollUtil.isNotEmpty(cerGroupIds)) {
            DynamicObject[] cerGroupDys = CerGroupRepository.queryByIds(cerGroupIds);
            cerGroupIdDyMapping = Arrays.stream(cerGroupDys)
                    .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getDynamicObjectCollection("certcentry"), (v1, v2) -> v1));
        }
        //初始化评委信息
        String selectFields = "id,resoluteperson,resoluteuser,resolutemem,reviewevaluateentry, reviewevaluateentry.personid,reviewevaluateentry.examsysuser,reviewevaluateentry.exammem";
        // Loads the linked applications with their decider fields and examiner entry rows, keyed
        // by id, so each bill finds its application's current panel.
        DynamicObject[] assessApplyBills = ApplyBillRepository.queryApplyBillByIds(selectFields, assessApplyIds);
        Map<Long, DynamicObject> assessBillMap = Arrays.stream(assessApplyBills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        //初始化页面信息
        IDataModel model = this.getModel();
        // Values are set inside beginInit so field-change handlers do not run for every cell while
        // rows are filled.
        model.beginInit();
        // The returned row indexes line up with arrangeBills by position, so arrangeBills[i] fills
        // row rowIndexes[i].
        int[] rowIndexes = model.batchCreateNewEntryRow("examerentity", arrangeBills.length);
        for (int i = 0; i < rowIndexes.length; i++) {
            model.setValue("arrangeinfo_entry", arrangeBills[i].get("id"), rowIndexes[i]);
            long assessApplyId = arrangeBills[i].getLong("assessapply.id");
            DynamicObject assessBill = assessBillMap.get(assessApplyId);
            //评委信息初始化
            StringBuilder examUserName = new StringBuilder();
            List<Long> examinerIds = Lists.newArrayList();
            Object cerGroup = arrangeBills[i].get("cergroup");
            // Without a group, the application's examiner entries supply business users directly:
            // each examsysuser id goes to bos_examinermul and its name is appended to a
            // comma-joined list, e.g. users A and B give "A,B".
            if (Objects.isNull(cerGroup)) {
                //若认证组为空，则获取评议评委
                assessBill.getDynamicObjectCollection("reviewevaluateentry").forEach(item -> {
                    examinerIds.add(item.getLong("examsysuser.id"));
                    if (HRStringUtils.isEmpty(examUserName.toString())) {
                        examUserName.append(item.getString("examsysuser.name"));
                    } else {
                        examUserName.append(",").append(item.getString("examsysuser.name"));
                    }
                });
                //设置评委名
                model.setValue("all_examer_entry", HRStringUtils.isEmpty(examUserName.toString()) ? "" : examUserName.toString(), rowIndexes[i]);
                //设置评委服务字段
                model.setValue("bos_examinermul", examinerIds.toArray(), rowIndexes[i]);
                //决议层
                model.setValue("bos_decider", assessBill.get("resoluteuser"), rowIndexes[i]);
                String resUserName = assessBill.getString("resoluteuser.name");
                model.setValue("all_resoer_entry", HRStringUtils.isEmpty(resUserName) ? "" : resUserName, rowIndexes[i]);
            } else {
                // With a group, application entries are matched against the group's member rows to
                // find the member ids the group-based fields expect.
                long cerGroupId = ((DynamicObject) cerGroup).getLong("id");
                DynamicObjectCollection cerGroupEntry = cerGroupIdDyMapping.get(cerGroupId);
                //根据人员状态过滤人员信息
                cerGroupEntry.removeIf(item -> "0".equals(item.getString("userstatus")));
                //认证组不为空，获取真实的评议评委
                assessBill.getDynamicObjectCollection("reviewevaluateentry").forEach(item -> {
                    DynamicObject findCerGroupEntry;
                    // An entry naming a committee member is matched on the member's ctteeper id;
                    // otherwise it is matched on the person id. Entries with neither are skipped,
                    // and entries without a matching member add no examiner.
                    if (item.getLong("exammem.id") != 0L) {
                        //按认证组成员匹配
                        findCerGroupEntry = cerGroupEntry.stream().filter(cerGroupEntryDy ->
                                cerGroupEntryDy.getLong("ctteeper.id") == item.getLong("exammem.id")).findFirst().orElse(null);
                    } else {
                        if (item.getLong("personid.id") == 0L) {
                            return;
                        }
                        //按人员匹配
                        findCerGroupEntry = cerGroupEntry.stream().filter(cerGroupEntryDy ->
                                cerGroupEntryDy.getLong("person.person.id") == item.getLong("personid.id")).findFirst().orElse(null);
                    }
                    if (!Objects.isNull(findCerGroupEntry)) {
                        examinerIds.add(findCerGroupEntry.getLong("id"));
                        if (HRStringUtils.isEmpty(examUserName.toString())) {
                            examUserName.append(findCerGroupEntry.getString("membername"));
                        } else {
                            examUserName.append(",").append(findCerGroupEntry.getString("membername"));
                        }
                    }
                });
                model.setValue("examinermul", examinerIds.toArray(), rowIndexes[i]);
                model.setValue("all_examer_entry", HRStringUtils.isEmpty(examUserName.toString()) ? "" : examUserName.toString(), rowIndexes[i]);
                //决议层
                long resoluteMemId = assessBill.getLong("resolutemem.id");
                long perId = assessBill.getLong("resoluteperson.id");
                DynamicObject deciderDy = cerGroupEntry.stream().filter(dy -> {
                    if (resoluteMemId != 0L) {
                        return dy.getLong("ctteeper.id") == resoluteMemId;
                    }
                    return dy.getLong("person.person.id") == perId;
                }).findFirst().orElse(null);
                if (!Objects.isNull(deciderDy)) {
                    model.setValue("decider", deciderDy.getLong("id"), rowIndexes[i]);
                    String resMemName = deciderDy.getString("membername");
                    model.setValue("all_resoer_entry", HRStringUtils.isEmpty(resMemName) ? "" : resMemName, rowIndexes[i]);
                }
                // The group is written after the panel fields for the row.
                model.setValue("cergroup", cerGroup, rowIndexes[i]);
            }
            //更新其他字段
            model.setValue("reviewmode", arrangeBills[i].get("reviewmode"), rowIndexes[i]);
            model.setValue("reviewstarttime", arrangeBills[i].get("reviewstarttime"), rowIndexes[i]);
            model.setValue("reviewduration", arrangeBills[i].get("reviewduration"), rowIndexes[i]);
            model.setValue("reviewvenue", arrangeBills[i].get("reviewvenue"), rowIndexes[i]);
            model.setValue("promoentry", arrangeBills[i].get("promoentry"), rowIndexes[i]);
            model.setValue("talentfileid", arrangeBills[i].get("talentfileid"), rowIndexes[i]);
            model.endInit();
        }
    }

    private void saveModifyInfo() {
        // Reloads the bills behind the grid and splits them by current status: only not-arranged
        // and not-started bills may be saved. Rows sharing a bill id collapse to the first row.
        DynamicObjectCollection empCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isNotEmpty(empCollection)) {
            int allDataSize = empCollection.size();
            Map<Long, DynamicObject> arrangeInfoMapping = empCollection.stream().collect(Collectors.toMap(item -> item.getLong("arrangeinfo_entry.id"), item -> item, (v1, v2) -> v1));
            DynamicObject[] arrangeBillDys = ExamArrangeRepository.load(arrangeInfoMapping.keySet().toArray());
            Map<String, List<DynamicObject>> groupByExamStatus = Arrays.stream(arrangeBillDys).collect(Collectors.groupingBy(item -> item.getString("examinestatus")));
            List<DynamicObject> notArrangeBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_ARRANGED.getStatus(), Lists.newArrayList());
            List<DynamicObject> notStartBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_START.getStatus(), Lists.newArrayList());
            // successSize counts eligible bills; for example 10 rows with 7 eligible and 3 already
            // arranged gives 7, which takes the partial path below.
            int successSize = notArrangeBill.size() + notStartBill.size();
            TXHandle txHandle = TX.required();
            try {
                // When every row is eligible, applications are updated first, then each bill gets
                // the row's edits and status, all bills are saved, dirty flags cleared and the
                // transaction committed before the page closes.
                if (successSize > 0 && allDataSize == successSize) {
                    this.updateApplyArranged(empCollection.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW_ARRANGE);
                    Arrays.stream(arrangeBillDys).forEach(arrangeBillDy -> this.buildArrangeInfo(arrangeInfoMapping, arrangeBillDy));
                    ExamArrangeRepository.save(arrangeBillDys);
                    FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), "examerentity");
                    txHandle.commit();
                    // The success notice goes to the parent view because this view closes next;
                    // the form action then refreshes the parent page.
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BatchExamArrangeFormPlugin_2",
                            "tdc-tjga-formplugin"));
                    this.getView().close();
                    this.getView().sendFormAction(getView().getParentView());
                } else {
                    // On the partial path only eligible bills are saved and only their rows update
                    // applications, with the commit inside this branch; with no eligible bill
                    // nothing is written and only the result form appears.
                    if (successSize > 0) {
                        notArrangeBill.addAll(notStartBill);
                        notArrangeBill.forEach(arrangeBillDy -> this.buildArrangeInfo(arrangeInfoMapping, arrangeBillDy));
                        ExamArrangeRepository.save(notArrangeBill.toArray(new DynamicObject[0]));
                        List<DynamicObject> entryColl = Lists.newArrayListWithCapacity(successSize);
                        notArrangeBill.forEach(item -> {
                            DynamicObject dy = arrangeInfoMapping.get(item.getLong("id"));
                            if (!Objects.isNull(dy)) {
                                entryColl.add(dy);
                            }
                        });
                        this.updateApplyArranged(entryColl.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW_ARRANGE);
                        txHandle.commit();
                    }
                    // The result form lists counts and one line per refused bill; for 10 rows with
                    // 7 eligible it reads "10 in total, 7 saved, 3 failed". Closing it triggers
                    // "confirm_close", which closes this page.
                    List<String> errorInfo = buildSaveTip(groupByExamStatus);
                    FormShowParameter fsp = FORM_COMMON_SERVICE.buildBosDefaultOperationResult(
                            ResManager.loadKDString("共{0}条数据，保存成功{1}条，失败{2}条。", "BatchExamArrangeFormPlugin_5",
                                    "tdc-tjga-formplugin", allDataSize, successSize, allDataSize - successSize),
                            errorInfo);
                    fsp.setCloseCallBack(new CloseCallBack(this,"confirm_close"));
                    this.getView().showForm(fsp);
                }
            } catch (Exception exception) {
                // Any failure logs the exception, marks the transaction for rollback and reports a
                // save failure; finally closes the handle on every path.
                LOG.error(exception);
                txHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "BatchExamArrangeFormPlugin_20", "tdc-tjga-formplugin"));
            } finally {
                txHandle.close();
            }

        }

    }

    private void buildArrangeInfo(Map<Long, DynamicObject> arrangeInfoMapping, DynamicObject arrangeBillDy) {
        // Saving moves a bill to not-started whatever its previous eligible status was; the five
        // review fields are copied from the row edited for that bill and the review time is
        // recalculated from them.
        arrangeBillDy.set("examinestatus", ExamArrangeStatusEnum.NOT_START.getStatus());
        DynamicObject currModifyDy = arrangeInfoMapping.get(arrangeBillDy.getLong("id"));
        if (!Objects.isNull(currModifyDy)) {
            arrangeBillDy.set("cergroup", currModifyDy.get("cergroup"));
            arrangeBillDy.set("reviewduration", currModifyDy.get("reviewduration"));
            arrangeBillDy.set("reviewmode", currModifyDy.get("reviewmode"));
            arrangeBillDy.set("reviewstarttime", currModifyDy.get("reviewstarttime"));
            arrangeBillDy.set("reviewvenue", currModifyDy.get("reviewvenue"));
            ArrangeService.countReviewTime(arrangeBillDy);
        }
    }

    private void startExamArrange(DynamicObject[] arrangeBillDys, Map<Long, DynamicObject> arrangeInfoMapping) {
        // All bills started in one call share the same handler and the same timestamp object.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        Arrays.stream(arrangeBillDys).forEach(arrangeBillDy -> {
            // Unlike buildArrangeInfo, this marks bills as arranged, records who handled them, and
            // saves them itself.
            arrangeBillDy.set("examinestatus", ExamArrangeStatusEnum.ARRANGED.getStatus());
            arrangeBillDy.set("handler", currUserId);
            arrangeBillDy.set("handletime", currDate);
            DynamicObject currModifyDy = arrangeInfoMapping.get(arrangeBillDy.getLong("id"));
            if (!Objects.isNull(currModifyDy)) {
                arrangeBillDy.set("cergroup", currModifyDy.get("cergroup"));
                arrangeBillDy.set("reviewduration", currModifyDy.get("reviewduration"));
                arrangeBillDy.set("reviewmode", currModifyDy.get("reviewmode"));
                arrangeBillDy.set("reviewstarttime", currModifyDy.get("reviewstarttime"));
                arrangeBillDy.set("reviewvenue", currModifyDy.get("reviewvenue"));
                ArrangeService.countReviewTime(arrangeBillDy);
            }
        });
        ExamArrangeRepository.save(arrangeBillDys);
    }

    private List<Long> setMulArrangeValue() {
        // Returns the bill ids of the current rows and writes them into mulbasearrange at the same
        // time; with no rows it returns an empty list and empties the field.
        List<Long> existsArrangeInfoIds = new ArrayList<>();
        DynamicObjectCollection empBatchEntry = getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isNotEmpty(empBatchEntry)) {
            existsArrangeInfoIds = empBatchEntry.stream().map(arr -> arr.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            getModel().setValue("mulbasearrange", existsArrangeInfoIds.toArray());
        } else {
            getModel().setValue("mulbasearrange", new Long[0]);
        }
        return existsArrangeInfoIds;
    }

    private DynamicObject[] queryArrangeByIds(List<Long> billIds) {
        // Selects only the fields needed to build rows, including the application and group links
        // used for the panel lookups.
        return ExamArrangeRepository.queryExamArranges(
                "id,person,assessapply,promoentry,talentfileid,cergroup,examinestatus,reviewmode,reviewstarttime,reviewduration,reviewvenue",
                new QFilter[]{
                        new QFilter("id", "in", billIds)
                });
    }

    private List<String> buildStartTip(Map<String, List<DynamicObject>> groupByExamStatus) {
        // Produces one line per refused bill, "name number: reason", for bills in arranged,
        // completed or terminated status, grouped in that order.
        List<String> errorInfo = Lists.newArrayList();
        List<DynamicObject> arrangedBill = groupByExamStatus.get(ExamArrangeStatusEnum.ARRANGED.getStatus());
        if (HRCollUtil.isNotEmpty(arrangedBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为进行中，仅可启动“待安排/待启动”的数据。",
                    "BatchExamArrangeFormPlugin_9", "tdc-tjga-formplugin");
            arrangedBill.forEach(
                    dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr)
            );
        }
        List<DynamicObject> completeBill = groupByExamStatus.get(ExamArrangeStatusEnum.COMPLETED.getStatus());
        if (HRCollUtil.isNotEmpty(completeBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为已完成，仅可启动“待安排/待启动”的数据。",
                    "BatchExamArrangeFormPlugin_11", "tdc-tjga-formplugin");
            completeBill.forEach(
                    dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr)
            );
        }
        List<DynamicObject> terminatedBill = groupByExamStatus.get(ExamArrangeStatusEnum.TERMINATED.getStatus());
        if (HRCollUtil.isNotEmpty(terminatedBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为已终止，仅可启动“待安排/待启动”的数据。",
                    "BatchExamArrangeFormPlugin_12", "tdc-tjga-formplugin");
            terminatedBill.forEach(
                    dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr)
            );
        }
        return errorInfo;
    }

    private List<String> buildSaveTip(Map<String, List<DynamicObject>> groupByExamStatus) {
        // Same as buildStartTip but with save wording, used in the save result form.
        List<String> errorInfo = Lists.newArrayList();
        List<DynamicObject> arrangedBill = groupByExamStatus.get(ExamArrangeStatusEnum.ARRANGED.getStatus());
        if (HRCollUtil.isNotEmpty(arrangedBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为进行中，仅可保存“待安排/待启动”的数据。",
                    "BatchExamArrangeFormPlugin_13", "tdc-tjga-formplugin");
            arrangedBill.forEach(
                    dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr)
            );
        }
        List<DynamicObject> completeBill = groupByExamStatus.get(ExamArrangeStatusEnum.COMPLETED.getStatus());
        if (HRCollUtil.isNotEmpty(completeBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为已完成，仅可保存“待安排/待启动”的数据。",
                    "BatchExamArrangeFormPlugin_14", "tdc-tjga-formplugin");
            completeBill.forEach(
                    dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr)
            );
        }
        List<DynamicObject> terminatedBill = groupByExamStatus.get(ExamArrangeStatusEnum.TERMINATED.getStatus());
        if (HRCollUtil.isNotEmpty(terminatedBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为已终止，仅可保存“待安排/待启动”的数据。",
                    "BatchExamArrangeFormPlugin_15", "tdc-tjga-formplugin");
            terminatedBill.forEach(
                    dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr)
            );
        }
        return errorInfo;
    }


    private void quickArrangeInfo(Map<String, Object> returnData) {
        // Applies the quick-arrange result to the selected rows inside beginInit; a null duration,
        // mode or venue leaves that field unchanged in every row.
        IDataModel model = this.getView().getModel();
        model.beginInit();
        EntryGrid entryGrid = this.getControl("examerentity");
        int[] selectRows = entryGrid.getSelectRows();
        Date reviewStartTime = (Date) returnData.get("reviewstarttime");
        Object eachIntervalTime = returnData.get("eachintervaltime");
        Object reviewDuration = returnData.get("reviewduration");
        Object reviewMode = returnData.get("reviewmode");
        Object reviewVenue = returnData.get("reviewvenue");

        // Start times are chained across rows: the first row gets the chosen start and each later
        // row starts after the previous one's duration plus interval.
        Date nextReviewStartTime = reviewStartTime;

        Long cerGroupId = (Long) returnData.getOrDefault("cergroup", null);
        //评议决议字段
        Long deciderId = (Long) returnData.getOrDefault("decider", null);
        Long bosDeciderId = (Long) returnData.getOrDefault("bos_decider", null);
        Object examiners = returnData.get("examinermul");
        Object bosExaminers = returnData.get("bos_examinermul");
        String allDeciderName = (String) returnData.getOrDefault("all_resoer_entry", "");
        String allExaminerName = (String) returnData.getOrDefault("all_examer_entry", "");

        for (int selectRow : selectRows) {
            if (!Objects.isNull(reviewDuration)) {
                this.getModel().setValue("reviewduration", reviewDuration, selectRow);
            }
            if (!Objects.isNull(reviewMode)) {
                this.getModel().setValue("reviewmode", reviewMode, selectRow);
            }
            if (!Objects.isNull(reviewVenue)) {
                this.getModel().setValue("reviewvenue", reviewVenue, selectRow);
            }
            // A missing or zero group id means the dialog chose business users. The row changes
            // only if the dialog supplied at least one name; it then receives the supplied
            // business-user decider and examiners, and all group fields are cleared.
            if (Objects.isNull(cerGroupId) || cerGroupId == 0L) {
                //认证组为空时，使用快速安排返回的业务用户评委信息，并清空认证组相关字段
                if (HRStringUtils.isNotEmpty(allDeciderName) || HRStringUtils.isNotEmpty(allExaminerName)) {
                        //使用快速安排的服务对象进行赋值
                        DynamicObject cerGroupDy = (DynamicObject) this.getModel().getValue("cergroup", selectRow);
                    // When a name is not supplied but the row had a group, its group-based name is
                    // blanked because the group is cleared below; a row without a group keeps its
                    // existing business-user name.
                    if (HRStringUtils.isNotEmpty(allDeciderName)){
                        this.getModel().setValue("bos_decider",bosDeciderId,selectRow);
                        this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);
                    }else if (!Objects.isNull(cerGroupDy)){
                        this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);
                    }
                    if (HRStringUtils.isNotEmpty(allExaminerName)){
                        this.getModel().setValue("bos_examinermul",bosExaminers,selectRow);
                        this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                    }else if (!Objects.isNull(cerGroupDy)){
                        this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                    }
                    this.getModel().setValue("cergroup", null,selectRow);
                    this.getModel().setValue("decider", null,selectRow);
                    this.getModel().setValue("examinermul", null,selectRow);
                }
            } else {
                // With a group chosen and both names empty, every panel field of the row is
                // cleared, group-based and business-user alike.
                if (HRStringUtils.isEmpty(allDeciderName) && HRStringUtils.isEmpty(allExaminerName)) {
                    //说明评议评委、决议评委两个字段都为空
                    //清空评议评委、决议评委服务字段
                    this.clearFiledValue(this.getModel(), selectRow, "decider", "bos_decider", "examinermul", "bos_examinermul",
                            "all_resoer_entry", "all_examer_entry");
                } else {
                    DynamicObject cerGroupDy = (DynamicObject) this.getModel().getValue("cergroup", selectRow);
                    //如果认证组不为空并且组信息与当前组信息一致
                    if (!Objects.isNull(cerGroupDy) && cerGroupDy.getLong("id") == cerGroupId) {
                        if (HRStringUtils.isNotEmpty(allDeciderName)) {
                            this.getModel().setValue("decider", deciderId, selectRow);
                            this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);

                        }
                        if (HRStringUtils.isNotEmpty(allExaminerName)) {
                            this.getModel().setValue("examinermul", examiners, selectRow);
                            this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                        }
                    } else {
                        this.getModel().setValue("decider", deciderId, selectRow);
                        this.getModel().setValue("bos_decider", bosDeciderId, selectRow);
                        this.getModel().setValue("examinermul", examiners, selectRow);
                        this.getModel().setValue("bos_examinermul", bosExaminers, selectRow);
                        this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);
                        this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                    }
                }
                // The dialog's group is written last for every row on this branch.
                this.getModel().setValue("cergroup", cerGroupId, selectRow);
            }
            // Worked example: start 09:00, duration 30, interval 10 gives rows 09:00, 09:40,
            // 10:20; without an interval 09:00, 09:30, 10:00; without a duration every row gets
            // 09:00. Duration and interval are cast to int and must hold integers.
            if (!Objects.isNull(reviewStartTime)) {
                if (Objects.isNull(reviewDuration)) {
                    this.getModel().setValue("reviewstarttime", reviewStartTime, selectRow);
                } else {
                    this.getModel().setValue("reviewstarttime", nextReviewStartTime, selectRow);
                    if (Objects.isNull(eachIntervalTime)) {
                        nextReviewStartTime = HRDateTimeUtils.addMinute(nextReviewStartTime, (int) reviewDuration);
                    } else {
                        nextReviewStartTime = HRDateTimeUtils.addMinute(nextReviewStartTime, (int) reviewDuration);
                        nextReviewStartTime = HRDateTimeUtils.addMinute(nextReviewStartTime, (int) eachIntervalTime);
                    }
                }
            }
        }
        // endInit closes the init block opened above and updateView redraws the grid with the new
        // values.
        model.endInit();
        this.getView().updateView("examerentity");
    }


    private void startArrangeInfo() {
        // Mirrors saveModifyInfo but starts bills: only not-arranged and not-started bills are
        // eligible, and rows sharing a bill id collapse to the first row.
        DynamicObjectCollection empCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isNotEmpty(empCollection)) {
            int allDataSize = empCollection.size();
            Map<Long, DynamicObject> arrangeInfoMapping = empCollection.stream().collect(Collectors.toMap(item -> item.getLong("arrangeinfo_entry.id"), item -> item, (v1, v2) -> v1));
            DynamicObject[] arrangeBillDys = ExamArrangeRepository.load(arrangeInfoMapping.keySet().toArray());
            Map<String, List<DynamicObject>> groupByExamStatus = Arrays.stream(arrangeBillDys).collect(Collectors.groupingBy(item -> item.getString("examinestatus")));
            List<DynamicObject> notArrangeBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_ARRANGED.getStatus(), Lists.newArrayList());
            List<DynamicObject> notStartBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_START.getStatus(), Lists.newArrayList());

            int successSize = notArrangeBill.size() + notStartBill.size();
            // Collects the bills whose handlers get a message; it is filled inside the transaction
            // and read only after the handle is closed.
            List<DynamicObject> beSendMessageList = Lists.newArrayListWithCapacity(successSize);
            TXHandle txHandle = TX.required();
            try {
                // With every row eligible, bills are marked arranged, applications move to the
                // review node, examiner and decider assessment bills are created, and the
                // transaction commits before the page closes.
                if (successSize > 0 && allDataSize == successSize) {
                    this.startExamArrange(arrangeBillDys, arrangeInfoMapping);
                    this.updateApplyArranged(empCollection.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW);
                    this.genExamAndDecider(empCollection.toArray(new DynamicObject[0]),arrangeBillDys);
                    Collections.addAll(beSendMessageList, arrangeBillDys);
                    txHandle.commit();
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("启动成功。", "BatchExamArrangeFormPlugin_6",
                            "tdc-tjga-formplugin"));
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().close();
                } else {
                    // On the partial path only eligible bills are started and only their rows
                    // update applications and get assessment bills; the full bill map is passed so
                    // each row still finds its bill.
                    if (successSize > 0) {
                        notArrangeBill.addAll(notStartBill);
                        this.startExamArrange(notArrangeBill.toArray(new DynamicObject[0]), arrangeInfoMapping);
                        List<DynamicObject> entryColl = Lists.newArrayListWithCapacity(successSize);
                        notArrangeBill.forEach(item -> {
                            DynamicObject dy = arrangeInfoMapping.get(item.getLong("id"));
                            if (!Objects.isNull(dy)) {
                                entryColl.add(dy);
                            }
                        });
                        this.updateApplyArranged(entryColl.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW);
                        this.genExamAndDecider(entryColl.toArray(new DynamicObject[0]),arrangeBillDys);
                        beSendMessageList.addAll(notArrangeBill);
                    }
                    // The result form counts all rows against eligible ones, e.g. "10 in total, 7
                    // started, 3 failed", and the transaction is committed after the form is
                    // shown.
                    List<String> errorInfo = buildStartTip(groupByExamStatus);
                    FormShowParameter fsp = FORM_COMMON_SERVICE.buildBosDefaultOperationResult(
                            ResManager.loadKDString("共{0}条数据，启动成功{1}条，失败{2}条。", "BatchExamArrangeFormPlugin_7",
                                    "tdc-tjga-formplugin", allDataSize, successSize, allDataSize - successSize),
                            errorInfo);
                    fsp.setCloseCallBack(new CloseCallBack(this,"confirm_close"));
                    this.getView().showForm(fsp);
                    txHandle.commit();
                }
            } catch (Exception exception) {
                // On failure the transaction is marked for rollback and the message list emptied,
                // so no messages go out for work that was rolled back.
                LOG.error(exception);
                txHandle.markRollback();
                beSendMessageList.clear();
                this.getView().showErrorNotification(ResManager.loadKDString("启动失败", "BatchExamArrangeFormPlugin_21", "tdc-tjga-formplugin"));
            } finally {
                txHandle.close();
            }
            //发送推送消息
            if (HRCollUtil.isNotEmpty(beSendMessageList)) {
                EXAM_ARRANGE_APPLICATION_SERVICE.startSendMessage(beSendMessageList.toArray(new DynamicObject[0]));
            }
        }
    }


    private boolean isExceedExamMaxNum(int examNum) {
        // Caps the examiner count at 20; for 21 selected a tip is shown and true is returned so
        // callers skip writing the selection.
        if (examNum > 20) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}名评委。", "BatchExamArrangeFormPlugin_3",
                    "tdc-tjga-formplugin", 20));
            return true;
        }
        return false;
    }

    /**
     * 限定为认证组内的员工成员，或已关联业务用户的成员
     */
    public static void filterExam(Long cerGroupId, ListShowParameter lsp) {
        // Appends to the list filter, not the custom filters: members must belong to the group
        // (boid equals the id) and either be employees ("isemp" in "1") or have a linked business
        // user on ctteeper.
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        QFilter cerGroupQFilter = new QFilter("boid", "=", cerGroupId);
        QFilter isEmployeeQFilter = new QFilter("isemp", "in", "1");
        QFilter isOuterInSystem = new QFilter("ctteeper.bosuser", "!=", 0L);
        qFilters.addAll(Arrays.asList(cerGroupQFilter, isEmployeeQFilter.or(isOuterInSystem)));
    }

    /**
     * 生成评议评委、决议评委的评审单
     */
    private void genExamAndDecider(DynamicObject[] dys,DynamicObject[] arrangeBillDys) {
        // Indexes the arrangement bills by id so each row finds its bill through
        // "arrangeinfo_entry". Builds one examiner assessment per chosen examiner per row and one
        // decider assessment per row, then saves both lists.
        Map<Long, DynamicObject> idDyMapping = Arrays.stream(arrangeBillDys).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));

        List<DynamicObject> examineAssess = formatExamineAssess(dys, idDyMapping);
        List<DynamicObject> deciderAssess = formatDeciderAssess(dys, idDyMapping);

        ExamArrangeRepository.save(examineAssess.toArray(new DynamicObject[0]));
        DeciderAssessRepository.save(deciderAssess.toArray(new DynamicObject[0]));
    }

    private List<DynamicObject> formatExamineAssess(DynamicObject[] dys, Map<Long, DynamicObject> idDyMapping) {
        // Each new assessment is filled from its arrangement bill through the field-map
        // configuration between "tjga_examschedule" and "tjga_examineassess", then set to
        // waiting-exam, saved bill and audit status.
        List<DynamicObject> examAssessBills = Lists.newArrayListWithCapacity(dys.length);
        for (DynamicObject dataEntity : dys) {
            DynamicObject cerGroupDy = dataEntity.getDynamicObject("cergroup");
            // Without a group, each chosen business user gets one assessment with that user id as
            // "secuser".
            if (Objects.isNull(cerGroupDy)) {
                List<Long> examinerCertIds = dataEntity.getDynamicObjectCollection("bos_examinermul").stream().map(row -> {
                    return row.getLong("fbasedataid.id");
                }).collect(Collectors.toList());
                List<DynamicObject> examAssessItems = examinerCertIds.stream().map(row -> {
                    DynamicObject examAssess = ExamineAssessRepository.generateEmptyDynamicObject();
                    DynamicObjectCollection fieldMapCollection = FieldMapMangerApplicationService.getInstance()
                            .getFieldCollectionByFieldMap("tjga_examschedule",
                                    "tjga_examineassess", 1736348729138714624L);
                    FieldMapMangerApplicationService.getInstance()
                            .copyByFieldMap(idDyMapping.get(dataEntity.getLong("arrangeinfo_entry.id")), examAssess, fieldMapCollection);
                    examAssess.set("examinestatus", ExamStatusEnum.WAIT_EXAM.getValue());
                    examAssess.set("billstatus", AuditStatusEnum.STATUS_SAVE.getCode());
                    examAssess.set("secuser", row);
                    examAssess.set("auditstatus", AuditStatusEnum.STATUS_SAVE.getCode());
                    return examAssess;
                }).collect(Collectors.toList());
                examAssessBills.addAll(examAssessItems);
            } else {
                // With a group, the group's members are loaded once per row and indexed by member
                // id so each chosen examiner id finds its member row.
                long cerGroupId = cerGroupDy.getLong("id");
                //认证组id-认证组实体信息
                DynamicObjectCollection cerGroupMembers = COMM_ORG_APPLICATION_SERVICE.getCertificationGroupMember(cerGroupId);
                Map<Long, DynamicObject> cerMap = cerGroupMembers.stream().collect((Collectors.toMap(row -> row.getLong("id"), row -> row)));

                List<Long> examinerCertIds = dataEntity.getDynamicObjectCollection("examinermul").stream().map(row -> {
                    return row.getLong("fbasedataid.id");
                }).collect(Collectors.toList());
                List<DynamicObject> cerAssessItems = examinerCertIds.stream().map(row -> {
                    DynamicObject examAssess = ExamineAssessRepository.generateEmptyDynamicObject();
                    DynamicObjectCollection fieldMapCollection = FieldMapMangerApplicationService.getInstance()
                            .getFieldCollectionByFieldMap("tjga_examschedule",
                                    "tjga_examineassess", 1736348729138714624L);
                    FieldMapMangerApplicationService.getInstance()
                            .copyByFieldMap(idDyMapping.get(dataEntity.getLong("arrangeinfo_entry.id")), examAssess, fieldMapCollection);
                    examAssess.set("examinestatus", ExamStatusEnum.WAIT_EXAM.getValue());
                    examAssess.set("billstatus", AuditStatusEnum.STATUS_SAVE.getCode());
                    examAssess.set("auditstatus", AuditStatusEnum.STATUS_SAVE.getCode());
                    // 认证组构造相关字段属性
                    DynamicObject cerDyn = cerMap.get(row);
                    // Employee and person links prefer the committee member's values and fall back
                    // to the member row's own person; a chosen id missing from the group leaves
                    // these fields unset.
                    if (cerDyn != null) {
                        examAssess.set("empresoer", cerDyn.get("ctteeper.person") == null ? cerDyn.get("person") : cerDyn.get("ctteeper.person"));
                        examAssess.set("resoer", cerDyn.get("ctteeper.person.person") == null ? cerDyn.get("person.person") : cerDyn.get("ctteeper.person.person"));
                        examAssess.set("secuser", cerDyn.get("ctteeper.bosuser"));
                        examAssess.set("cttresoer", cerDyn.get("ctteeper"));
                        // Without a business user on the committee member, the first user id found
                        // for the employee becomes "secuser"; if none is found, "secuser" stays as
                        // set just above.
                        if (cerDyn.get("ctteeper.bosuser") == null) {
                            // 评议评委无对应业务用户时，根据评议评委员工查找业务用户
                            List<Long> sysIds = hrpiService.getUserIdFromPersonId(examAssess.getLong("empresoer.id"), "employee");
                            if (HRCollUtil.isNotEmpty(sysIds)) {
                                long sysId = sysIds.get(0);
                                examAssess.set("secuser", sysId);
                            }
                        }
                    }
                    return examAssess;
                }).collect(Collectors.toList());
                examAssessBills.addAll(cerAssessItems);
            }

        }
        return examAssessBills;
    }

    private List<DynamicObject> formatDeciderAssess(DynamicObject[] dys, Map<Long, DynamicObject> idDyMapping) {
        // Exactly one decider assessment is produced per row, filled through the field map between
        // "tjga_examschedule" and "tjga_deciderassess" and given the same initial statuses as
        // examiner assessments.
        List<DynamicObject> deciderAssessBills = Lists.newArrayListWithCapacity(dys.length);
        for (DynamicObject dataEntity : dys) {
            DynamicObject deciderAssess = DeciderAssessRepository.generateEmptyDynamicObject();
            DynamicObjectCollection fieldMapCollection = FieldMapMangerApplicationService.getInstance()
                    .getFieldCollectionByFieldMap("tjga_examschedule",
                            "tjga_deciderassess", 1736982481401520128L);
            FieldMapMangerApplicationService.getInstance()
                    .copyByFieldMap(idDyMapping.get(dataEntity.getLong("arrangeinfo_entry.id")), deciderAssess, fieldMapCollection);
            deciderAssess.set("examinestatus", ExamStatusEnum.WAIT_EXAM.getValue());
            deciderAssess.set("billstatus", AuditStatusEnum.STATUS_SAVE.getCode());
            deciderAssess.set("auditstatus", AuditStatusEnum.STATUS_SAVE.getCode());
            DynamicObject cerGroupDy = dataEntity.getDynamicObject("cergroup");
            if (Objects.isNull(cerGroupDy)) {
                // Without a group the business-user decider's id becomes "secuser"; the row's
                // bos_decider is read directly here.
                deciderAssess.set("secuser", dataEntity.getDynamicObject("bos_decider").getLong("id"));
            } else {
                long cerGroupId = cerGroupDy.getLong("id");
                //认证组id-认证组实体信息
                DynamicObjectCollection cerGroupMembers = COMM_ORG_APPLICATION_SERVICE.getCertificationGroupMember(cerGroupId);
                Map<Long, DynamicObject> cerMap = cerGroupMembers.stream().collect((Collectors.toMap(row -> row.getLong("id"), row -> row)));

                // 认证组构造相关字段属性
                DynamicObject cerDyn = cerMap.get(dataEntity.getDynamicObject("decider").getLong("id"));
                if (cerDyn != null) {
                    deciderAssess.set("empresoer", cerDyn.get("ctteeper.person") == null ? cerDyn.get("person") : cerDyn.get("ctteeper.person"));
                    deciderAssess.set("resoer", cerDyn.get("ctteeper.person.person") == null ? cerDyn.get("person.person") : cerDyn.get("ctteeper.person.person"));
                    deciderAssess.set("secuser", cerDyn.get("ctteeper.bosuser"));
                    deciderAssess.set("cttresoer", cerDyn.get("ctteeper"));

                    // Falls back to the first business user of the decider's employee when the
                    // committee member has no business user.
                    if (cerDyn.get("ctteeper.bosuser") == null) {
                        // 决议评委无对应业务用户时，根据决议评委员工查找业务用户
                        List<Long> sysIds = hrpiService.getUserIdFromPersonId(deciderAssess.getLong("empresoer.id"), "employee");
                        if (HRCollUtil.isNotEmpty(sysIds)) {
                            deciderAssess.set("secuser", sysIds.get(0));
                        }
                    }
                }
            }
            deciderAssessBills.add(deciderAssess);
        }
        return deciderAssessBills;
    }

    private void updateApplyArranged(DynamicObject[] dys, AssessNodeEnum assessNodeEnum) {
        // Each row updates its own application with one call to examArranged, passing the decider
        // map, the examiner list and the node, REVIEW_ARRANGE for save or REVIEW for start.
        for (DynamicObject dataEntity : dys) {
            DynamicObject cerGroupDy = dataEntity.getDynamicObject("cergroup");
            long applyBillId = dataEntity.getLong("arrangeinfo_entry.assessapply.id");
            //决议评委字段-id映射
            Map<String, Long> deciderPersonMap = new HashMap<>(16);
            List<Map<String, Long>> examinerPersons;
            // Without a group, each business-user examiner becomes one map holding only
            // "examsysuser", and the decider is passed as "resoluteuser".
            if (Objects.isNull(cerGroupDy)) {
                //获取评审人员信息
                List<Long> examinerCertIds = dataEntity.getDynamicObjectCollection("bos_examinermul").stream().map(row -> {
                    return row.getLong("fbasedataid.id");
                }).collect(Collectors.toList());
                //评议评委设置值
                examinerPersons = examinerCertIds.stream().map(row -> {
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("examsysuser", row);
                    return map;
                }).collect(Collectors.toList());
                //决议评委
                deciderPersonMap.put("resoluteuser",dataEntity.getLong("bos_decider.id"));
            } else {
                List<Long> examinerCertIds = dataEntity.getDynamicObjectCollection("examinermul").stream().map(row -> {
                    return row.getLong("fbasedataid.id");
                }).collect(Collectors.toList());
                long cerGroupId = cerGroupDy.getLong("id");
                //认证组id-认证组实体信息
                DynamicObjectCollection cerGroupMembers = COMM_ORG_APPLICATION_SERVICE.getCertificationGroupMember(cerGroupId);
                Map<Long, DynamicObject> cerMap = cerGroupMembers.stream().collect((Collectors.toMap(row -> row.getLong("id"), row -> row)));
                //评议评委设置值，跳过认证组中不存在的成员
                examinerPersons = examinerCertIds.stream().filter(row -> cerMap.get(row) != null).map(row -> {
                    Map<String, Long> map = new HashMap<>(16);
                    DynamicObject entryDy = cerMap.get(row);
                    if ("0".equals(entryDy.getString("source"))) {
                        map.put("exammem", entryDy.getLong("ctteeper.id"));
                        long bosUserId = entryDy.getLong("ctteeper.bosuser.id");
                        if (bosUserId == 0L) {
                            //无业务用户时，根据员工获取业务用户ID、员工ID、人员ID
                            long empId = entryDy.getLong("ctteeper.person.id");
                            if (empId != 0L) {
                                List<Long> sysIds = hrpiService.getUserIdFromPersonId(empId, "employee");
                                if (HRCollUtil.isNotEmpty(sysIds)) {
                                    bosUserId = sysIds.get(0);
                                }
                                map.put("employeeid", empId);
                                map.put("personid", entryDy.getLong("ctteeper.person.person.id"));
                            }
                        }
                        map.put("examsysuser", bosUserId);
                    } else {
                        // Other members are treated as employees: employee and person ids are
                        // stored, and "examsysuser" is set only when a user is found for the
                        // employee.
                        long empId = entryDy.getLong("person.id");
                        if (empId != 0L) {
                            map.put("employeeid", empId);
                            map.put("personid", entryDy.getLong("person.person.id"));
                            List<Long> sysIds = hrpiService.getUserIdFromPersonId(empId, "employee");
                            if (kd.bos.util.CollectionUtils.isNotEmpty(sysIds)) {
                                map.put("examsysuser", sysIds.get(0));
                            }
                        }
                    }
                    return map;
                }).collect(Collectors.toList());
                //决议评委分开获取
                long deciderCertId = dataEntity.getLong("decider.id");
                DynamicObject entryDy = cerMap.get(deciderCertId);
                if (!Objects.isNull(entryDy)) {
                    if ("0".equals(entryDy.getString("source"))) {
                        //决议评委
                        long perId = entryDy.getLong("ctteeper.person.person.id");
                        long bosUserId = entryDy.getLong("ctteeper.bosuser.id");
                        // For committee members without a business user, the user is looked up by
                        // person rather than employee, and only when a person id exists; the
                        // member id, user id and person id are stored.
                        if (bosUserId == 0 && perId != 0) {
                            //无业务用户时，根据人员获取业务用户
                            List<Long> sysIds = hrpiService.getUserIdFromPersonId(perId, "person");
                            if (HRCollUtil.isNotEmpty(sysIds)) {
                                bosUserId = sysIds.get(0);
                            }
                        }
                        deciderPersonMap.put("resolutemem", entryDy.getLong("ctteeper.id"));
                        deciderPersonMap.put("resoluteuser", bosUserId);
                        deciderPersonMap.put("resoluteperson", perId);
                    } else {
                        // For employee members the person id is always stored, and the resolute
                        // user only when the lookup by person finds one.
                        long perId = entryDy.getLong("person.person.id");
                        //根据人员获取业务用户
                        List<Long> sysIds = hrpiService.getUserIdFromPersonId(perId, "person");
                        if (HRCollUtil.isNotEmpty(sysIds)) {
                            deciderPersonMap.put("resoluteuser", sysIds.get(0));
                        }
                        deciderPersonMap.put("resoluteperson", perId);
                    }
                }
            }
            JOB_ASSESS_APPLICATION_SERVICE.examArranged(Lists.newArrayList(applyBillId), deciderPersonMap, examinerPersons, assessNodeEnum);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Before the page closes, these fields are marked as unchanged so their edits are not
        // reported as pending changes when the page closes.
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(),
                "examerentity", "mulbasearrange", "promoentry", "arrangeinfo_entry", "muladdarrangeemp");
    }

    /**
     * 清空字段值
     */
    public void clearFiledValue(IDataModel model,int entryRow,String... fields){
        // Writes null to each named field on the given row; with no field names nothing changes.
        Arrays.stream(fields).forEach(field ->
                model.setValue(field,null,entryRow));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //根据评定依据参数隐藏职级或职等字段
        String basedOn = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String hiddenField = isBasedOnGrade ? "joblevel" : "jobgrade";
        this.getView().setVisible(Boolean.FALSE, hiddenField);
    }
}
