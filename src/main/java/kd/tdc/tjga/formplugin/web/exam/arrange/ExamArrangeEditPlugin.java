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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tdcs.bussiness.queryhelper.BosQueryHelper;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.common.SendMessageService;
import kd.tdc.tjga.business.application.exam.DeciderAssessApplicationService;
import kd.tdc.tjga.business.application.exam.ExamAssessApplicationService;
import kd.tdc.tjga.business.application.jobassessapply.JobAssessApplicationService;
import kd.tdc.tjga.business.application.rankstd.RankStdService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.repository.MsgMaintainRepository;
import kd.tdc.tjga.business.domain.repository.tdcs.CerGroupRepository;
import kd.tdc.tjga.business.formservice.TjgaFormService;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.formplugin.formservice.arrange.ArrangeService;

/**
 * 功能描述: 评审安排编辑插件
 */
public class ExamArrangeEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, ExamArrangeConstants {
    private static final Log LOG = LogFactory.getLog(ExamArrangeEditPlugin.class);
    /**
     * Service handles are looked up once when the class loads and are shared by every instance.
     * The three tjga services perform the examiner and decider changes inside the transactions of
     * confirmChangeExam and confirmChangeDecider.
     */
    private static final JobAssessApplicationService JOB_ASSESS_APPLICATION_SERVICE = ServiceFactory.getService(JobAssessApplicationService.class);
    private static final ExamAssessApplicationService EXAM_ASSESS_APPLICATION_SERVICE = ServiceFactory.getService(ExamAssessApplicationService.class);
    private static final DeciderAssessApplicationService DECIDER_ASSESS_APPLICATION_SERVICE = ServiceFactory.getService(DeciderAssessApplicationService.class);
    /**
     * Comes from the tdcs ServiceFactory rather than the tjga one, hence the full package name and
     * the cast. It is used only in beforeClosed.
     */
    private static final FormCommonService FORM_COMMON_SERVICE = (FormCommonService) kd.tdc.tdcs.bussiness.ServiceFactory.getService(FormCommonService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The cast assumes the form is opened as a bill. The null check lets the caption step be
        // skipped when no show parameter is present.
        BillShowParameter bsp = (BillShowParameter) args.getFormShowParameter();
        if (null != bsp) {
            Object pkIdObj = bsp.getPkId();
            Long pkId;
            // The primary key may arrive as a String or a Long. Any other type, including null, is
            // treated as 0. For example, "1024" becomes 1024L, while an Integer 1024 becomes 0.
            if (pkIdObj instanceof String) {
                pkId = Long.valueOf(String.valueOf(pkIdObj));
            } else if (pkIdObj instanceof Long) {
                pkId = (Long) pkIdObj;
            } else {
                pkId = 0L;
            }
            // A key of 0 means there is no stored arrangement to read, so the form keeps its
            // default caption.
            if (0L == pkId) {
                return;
            }
            // Only id and assessapply are loaded, which is enough to follow the link to the apply
            // bill.
            DynamicObject examineScheduleDy = ExamArrangeRepository.queryExamArrangeById("id,assessapply", pkId);
            if (HRObjectUtils.isEmpty(examineScheduleDy)) {
                return;
            }
            // Only the apply bill's secuser is read. A missing bill or an empty user name leaves
            // the caption unchanged.
            DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("secuser", examineScheduleDy.get("assessapply.id"));
            if (HRObjectUtils.isEmpty(applyBillDy)) {
                return;
            }
            String applySecUserName = applyBillDy.getString("secuser.name");
            // For a secuser named X, the caption is built through the localized template as the
            // arrangement title followed by X.
            if (HRStringUtils.isNotEmpty(applySecUserName)) {
                String caption = ResManager.loadKDString("评审安排-{0}",
                        "ExamArrangeEditPlugin_0", "tdc-tjga-formplugin", applySecUserName);
                bsp.setCaption(caption);
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // All eight basedata fields report to beforeF7Select on this plugin. That method tells
        // them apart by property name or control key, then adds filters and close callbacks.
        BasedataEdit deciderEdit = getControl("certmember");
        deciderEdit.addBeforeF7SelectListener(this);

        BasedataEdit bosUserF7 = getControl("bos_user_f7");
        bosUserF7.addBeforeF7SelectListener(this);

        BasedataEdit examinerMul = getControl("examinermul");
        examinerMul.addBeforeF7SelectListener(this);

        BasedataEdit decider = getControl("decider");
        decider.addBeforeF7SelectListener(this);

        BasedataEdit bosExaminerMul = getControl("bos_examinermul");
        bosExaminerMul.addBeforeF7SelectListener(this);

        BasedataEdit bosDecider = getControl("bos_decider");
        bosDecider.addBeforeF7SelectListener(this);

        BasedataEdit cerGroup = getControl("cergroup");
        cerGroup.addBeforeF7SelectListener(this);

        BasedataEdit reviewMode = getControl("reviewmode");
        reviewMode.addBeforeF7SelectListener(this);

        // These six containers, vectors and labels make up the add-examiner and add-decider areas.
        // Their clicks all reach click(), which opens the matching hidden picker.
        Container addexamer = getView().getControl("add_examiner_flex");
        Container addresoer = getView().getControl("add_decider_flex");
        Vector examerVector = getView().getControl("examiner_vector");
        Vector resoerVector = getView().getControl("decider_vector");
        Label addExamerLabel = getView().getControl("add_examiner_label");
        Label addResoerLabel = getView().getControl("add_decider_label");
        addexamer.addClickListener(this);
        addresoer.addClickListener(this);
        examerVector.addClickListener(this);
        resoerVector.addClickListener(this);
        addExamerLabel.addClickListener(this);
        addResoerLabel.addClickListener(this);
    }

    @Override
    public void initialize() {
        // Installs row-level listeners on the two result entries that show or hide the view and
        // change items of each row's operation column according to that row's status. The
        // arguments are, in order: entry, status field, operation column, view operation key and
        // change operation key.
        initEntryOption("reviewevaluateentry", "examstatus",
                "operate", "viewdetails", "do_changeexaminer");
        initEntryOption("deciderentry", "deciderstatus",
                "operatedecider", "do_viewdecider", "do_changedecider");

        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        // showLoadData also runs from afterBindData, so tabs, edit status and the rebuilt entries
        // are applied again after every bind, not only after the first load.
        showLoadData();
    }

    private void showLoadData() {
        // 隐藏右侧面板
        getView().setVisible(false, "rightflexap");
        // The arrangement status alone decides which tab is shown, whether the form is editable
        // and whether the examiner and decider entries are rebuilt.
        String arrangeStatus = (String) getModel().getValue("examinestatus");
        // 当安排状态为“已安排，已完成”，显示“评审结果”
        boolean arrangedAndCompleted = (ExamArrangeStatusEnum.ARRANGED.getStatus().equals(arrangeStatus)
                || ExamArrangeStatusEnum.COMPLETED.getStatus().equals(arrangeStatus));
        getView().setVisible(arrangedAndCompleted, "assrecord");

        // 当状态为“未安排，未开始”，显示“安排信息”
        boolean beArrangeOrStart = ExamArrangeStatusEnum.NOT_ARRANGED.getStatus().equals(arrangeStatus)
                || ExamArrangeStatusEnum.NOT_START.getStatus().equals(arrangeStatus);
        // Both checks can be false at once, for example for a null or unknown status. Then neither
        // tab page is shown, and the branch below treats the status like an arranged one.
        getView().setVisible(beArrangeOrStart, "arrangeinfotabpage");

        Tab tab = getControl("tabap");
        // Any status outside NOT_ARRANGED and NOT_START puts the form in view mode, hides both
        // save buttons and shows the stored review mode, venue, duration and time as read-only
        // labels.
        if (!beArrangeOrStart) {
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(false, "save", "saveandstart");
            showArrangeInfo();
            tab.activeTab("assrecord");
        } else {
            // 安排信息为可编辑状态
            tab.activeTab("arrangeinfotabpage");
            getView().setStatus(OperationStatus.EDIT);
            // While editable, the examiner and decider entries are rebuilt from the apply bill on
            // every load or bind. Rows entered since are replaced whenever the apply bill yields
            // any matches.
            setExaminerInfo();
        }
        // The header card is filled from the apply bill number and the organization name in both
        // branches.
        TjgaFormService.showHeadBillCard(getView(), "assessapply.billno", "org.name");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showLoadData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        String clickKey = sControl.getKey();
        String lock = sControl.getLock();
        // The status the form was opened with is compared with the control's lock setting. A lock
        // string containing that status name, ignoring case, blocks both add actions below.
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        String opStatus = "";
        boolean isLock = false;
        if (!HRObjectUtils.isEmpty(operationStatus)) {
            opStatus = operationStatus.toString();
        }
        if (StringUtils.containsIgnoreCase(lock, opStatus)) {
            isLock = true;
        }
        // Whether a certification group is set decides which picker opens. A group with a non-zero
        // id opens the group member pickers examinermul or decider; otherwise the platform user
        // pickers bos_examinermul or bos_decider open.
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("cergroup");
        if (("add_examiner_flex".equals(clickKey) || "examiner_vector".equals(clickKey)
                || "add_examiner_label".equals(clickKey)) && !isLock) {
            if (!Objects.isNull(dynamicObject) && dynamicObject.getLong("id") != 0) {
                BasedataEdit cttExamer = getView().getControl("examinermul");
                cttExamer.click();
            } else {
                BasedataEdit bosExamer  = getView().getControl("bos_examinermul");
                bosExamer.click();
            }
        }
        if (("add_decider_flex".equals(clickKey) || "decider_vector".equals(clickKey)
                || "add_decider_label".equals(clickKey)) && !isLock) {
            if (!Objects.isNull(dynamicObject) && dynamicObject.getLong("id") != 0) {
                BasedataEdit cttResoer = getView().getControl("decider");
                cttResoer.click();
            } else {
                BasedataEdit bosResoer  = getView().getControl("bos_decider");
                bosResoer.click();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        // cergroup and reviewmode are restricted to base data visible to the current request's
        // organization. These filters are added to the event rather than replacing what it already
        // holds.
        if ("cergroup".equals(fieldName)) {
            QFilter cerGroupFilter = BaseDataServiceHelper.getBaseDataFilter("tdcs_certificationgroup",
                    RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(cerGroupFilter);
        }
        if ("reviewmode".equals(fieldName)) {
            QFilter reviewModeFilter = BaseDataServiceHelper.getBaseDataFilter("tjga_reviewmode", RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(reviewModeFilter);
        }
        // For the remaining pickers the control key doubles as the close callback action id, which
        // closedCallBack uses to find the handler.
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String field = basedataEdit.getKey();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Filters are set here rather than added, so the member picker shows only what
        // ArrangeService returns for this view.
        if ("examinermul".equals(field)) {
            beforeF7SelectEvent.setCustomQFilters(ArrangeService.filterCertMemberNotIncludeCurr(getView()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }
        if ("decider".equals(field)) {
            beforeF7SelectEvent.setCustomQFilters(ArrangeService.filterCertMemberNotIncludeCurr(getView()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }

        // The platform user multi-select and single-select pickers get no extra filter, only the
        // close callback.
        if ("bos_examinermul".equals(field) || "bos_decider".equals(field)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }
        // This picker is used to change an examiner or decider when no certification group is set.
        // Users already present in the entry cached by cacheCurrExaminer are excluded.
        if ("bos_user_f7".equals(field)) {
            setUserIdsFilter(beforeF7SelectEvent);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }

        // This picker is used to change a member inside a certification group. buildIdQFilter
        // limits the list to eligible group entries.
        if ("certmember".equals(field)) {
            buildIdQFilter(beforeF7SelectEvent);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }
    }

    private void buildIdQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a certification group no filter is set, and the picker keeps whatever filters it
        // already has.
        DynamicObject cerGroup = (DynamicObject) getModel().getValue("cergroup");
        if (Objects.isNull(cerGroup)) {
            return;
        }
        List<QFilter> customQFilters = Lists.newArrayList();
        long cerGroupId = cerGroup.getLong("id");
        // boid ties the member list to the chosen certification group.
        QFilter cerGroupQFilter = new QFilter("boid", "=", cerGroupId);
        customQFilters.add(cerGroupQFilter);

        // cacheCurrExaminer writes cacheCurrEntry just before the picker opens, so it names the
        // entry whose row is being changed. Any value other than reviewevaluateentry is read with
        // the decider field names.
        String cacheCurrEntry = getPageCache().get("cacheCurrEntry");
        DynamicObjectCollection collection = getModel()
                .getDataEntity().getDynamicObjectCollection(cacheCurrEntry);
        List<Long> perIds;
        List<Long> memIds;
        List<Long> userIds;
        // Collects the ids of people, committee members and users already in that entry. Zero ids
        // from rows that lack that kind of link are skipped.
        if ("reviewevaluateentry".equals(cacheCurrEntry)) {
            perIds = collection.stream().filter(item -> item.getLong("personid.id")
                            > 0).map(item -> item.getLong("personid.id"))
                    .collect(Collectors.toList());
            memIds = collection.stream().filter(item -> item.getLong("exammem.id")
                    > 0).map(item -> item.getLong("exammem.id"))
                    .collect(Collectors.toList());
            userIds = collection.stream().filter(item -> item.getLong("examsysuser.id")
                    > 0).map(item -> item.getLong("examsysuser.id"))
                    .collect(Collectors.toList());
        } else {
            perIds = collection.stream().filter(item -> item.getLong("deciderperson.id")
                            > 0).map(item -> item.getLong("deciderperson.id"))
                    .collect(Collectors.toList());
            memIds = collection.stream().filter(item -> item.getLong("decidermem.id")
                    > 0).map(item -> item.getLong("decidermem.id"))
                    .collect(Collectors.toList());
            userIds = collection.stream().filter(item -> item.getLong("decidersysuser.id")
                    > 0).map(item -> item.getLong("decidersysuser.id"))
                    .collect(Collectors.toList());
        }

        // The group is read again from the repository so its member entry can be filtered. If the
        // group is not found, only the boid filter applies.
        DynamicObject queryCerGroupDy = CerGroupRepository.queryById(cerGroupId);
        if (!Objects.isNull(queryCerGroupDy)) {
            DynamicObjectCollection cerTcEntry = queryCerGroupDy.getDynamicObjectCollection("certcentry");
            // Members whose userstatus is "0" are removed from the queried collection before any
            // other check.
            cerTcEntry.removeIf(item -> "0".equals(item.getString("userstatus")));
            // A group entry is excluded when its committee member, its own person, the committee
            // member's person or the committee member's platform user is already used in the
            // entry. For example, with perIds [7], an entry whose person.person.id is 7 is
            // removed.
            List<Long> examinerIds = cerTcEntry.stream().filter((entryDy) -> {
                if (HRCollUtil.isNotEmpty(memIds) && memIds.contains(entryDy.getLong("ctteeper.id"))) {
                    return false;
                }
                if (HRCollUtil.isNotEmpty(perIds)) {
                    if (perIds.contains(entryDy.getLong("person.person.id"))) {
                        return false;
                    }
                    if (perIds.contains(entryDy.getLong("ctteeper.person.person.id"))) {
                        return false;
                    }
                }
                if (HRCollUtil.isNotEmpty(userIds) && userIds.contains(
                        entryDy.getLong("ctteeper.bosuser.id"))) {
                    return false;
                }
                // Of the remaining entries, one with isemp "0" is kept only when its committee
                // member has a non-zero platform user id.
                return !"0".equals(entryDy.getString("isemp")) || entryDy.getLong("ctteeper.bosuser.id") != 0L;
            }).map(entryDy -> entryDy.getLong("id")).collect(Collectors.toList());
            // The final filter is the list of surviving certification group entry ids, added next
            // to the boid filter.
            customQFilters.add(new QFilter("id", "in", examinerIds));
        }

        beforeF7SelectEvent.setCustomQFilters(customQFilters);
    }

    private void setUserIdsFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Reads the entry cached by cacheCurrExaminer. For reviewevaluateentry the examiner user
        // ids are collected; otherwise the decider user ids are.
        String cacheCurrEntry = getPageCache().get("cacheCurrEntry");
        DynamicObjectCollection collection = getModel()
                .getDataEntity().getDynamicObjectCollection(cacheCurrEntry);
        List<Long> userIds;
        if ("reviewevaluateentry".equals(cacheCurrEntry)) {
            userIds = collection.stream().filter(item -> item.getLong("examsysuser.id")
                    > 0).map(item -> item.getLong("examsysuser.id"))
                    .collect(Collectors.toList());
        } else {
            userIds = collection.stream().filter(item -> item.getLong("decidersysuser.id")
                            > 0).map(item -> item.getLong("decidersysuser.id"))
                    .collect(Collectors.toList());
        }
        // With no users in the entry the picker is left unfiltered. For example, rows with user
        // ids 101, 0 and 102 give the filter id not in [101, 102].
        if (HRCollUtil.isNotEmpty(userIds)) {
            beforeF7SelectEvent.setCustomQFilters(Lists.newArrayList(new QFilter[]{new QFilter("id",
                    "not in", userIds)}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String changeName = args.getProperty().getName();
        // Only the first change in the set is used. Its old value is what a cancel restores.
        ChangeData changeData = args.getChangeSet()[0];
        if ("cergroup".equals(changeName)) {
            IPageCache pageCache = getPageCache();
            String changeCerGroup = pageCache.get("changeCerGroup");
            // A "false" flag means this change is the rollback that confirmCallBack wrote after a
            // cancel. It is accepted silently, and the flag is reset to "true" for the next real
            // change.
            boolean isRollBack = !Objects.isNull(changeCerGroup) && changeCerGroup.equals("false");
            if (isRollBack) {
                pageCache.put("changeCerGroup", "true");
            } else {
                // Confirmation is asked only when the examiner or decider entry already has rows.
                // With both entries empty, the new group is taken without a prompt.
                DynamicObject dataEntity = getModel().getDataEntity(true);
                DynamicObjectCollection deciderEntry = dataEntity.getDynamicObjectCollection("decider_entry");
                DynamicObjectCollection examinerEntry = dataEntity.getDynamicObjectCollection("examiner_entry");
                if (HRCollUtil.isNotEmpty(deciderEntry) || HRCollUtil.isNotEmpty(examinerEntry)) {
                    String msg = ResManager.loadKDString("调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？",
                            "QuickArrangePlugin_0", "tdc-tjga-formplugin");
                    // The old group is cached as its id string, or "0" when there was none, so a
                    // cancel can set it back.
                    Object oldValue = changeData.getOldValue();
                    String value = Objects.isNull(oldValue) ? "0" : String.valueOf
                            (((DynamicObject) oldValue).getLong("id"));
                    pageCache.put("cerGroupOldValue", value);
                    // The callback id changeCerGroup routes both answers to the matching branches
                    // of confirmCallBack.
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeCerGroup", this));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation stops here. A missing result is treated as a success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        // Each operation key maps to one follow-up. The two change keys start the change flow by
        // caching the entry and row, delereso empties the decider, and deleexam resyncs the
        // examiner pickers from the rows left in the entry.
        switch (operateKey) {
            case "do_changeexaminer":
                cacheCurrExaminer("reviewevaluateentry");
                break;
            case "do_changedecider":
                cacheCurrExaminer("deciderentry");
                break;
            case "delereso":
                deleteDecider();
                break;
            case "deleexam":
                deleteExaminer();
                break;
            case "viewstdinfo":
                RankStdService.viewRankStdInfo(getView());
                break;
            // After either save the form is refreshed, so the stored state is shown again through
            // the load and bind handlers.
            case "save":
            case "saveandstart":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int value = messageBoxClosedEvent.getResult().getValue();
        // Only a cancel on the certification group prompt needs undoing. Cancelling an examiner or
        // decider change leaves everything as it was.
        if (value == MessageBoxResult.Cancel.getValue()) {
            if ("changeCerGroup".equals(callBackId)) {
                IPageCache pageCache = getPageCache();
                String cerGroupOldValue = pageCache.get("cerGroupOldValue");
                // The flag must be written before setValue, because that setValue reaches
                // propertyChanged again and the flag keeps it from asking once more.
                pageCache.put("changeCerGroup", "false");
                // A cached "0" stands for no previous group and becomes null. Any other id string
                // is set back as the group.
                getModel().setValue("cergroup", !Objects.isNull(cerGroupOldValue)
                        && "0".equals(cerGroupOldValue) ? null : cerGroupOldValue);
            }
            return;
        }
        switch (callBackId) {
            // certMemSelected used the entry name as the callback id, so this branch confirms an
            // examiner change. The form is refreshed whether or not the change succeeded.
            case "reviewevaluateentry":
                boolean res = confirmChangeExam();
                if (res) {
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                            "ExamArrangeEditPlugin_11", "tdc-tjga-formplugin"));
                }
                this.getView().invokeOperation("refresh");
                break;
            case "deciderentry":
                boolean resDecider = confirmChangeDecider();
                if (resDecider) {
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                            "ExamArrangeEditPlugin_11", "tdc-tjga-formplugin"));
                }
                this.getView().invokeOperation("refresh");
                break;
            // Confirming a new group clears all four pickers and both generated entries, then
            // shows the add-examiner area again because the entry is now empty.
            case "changeCerGroup":
                clearFiledValue(getModel(), "examinermul", "bos_examinermul", "decider",
                        "bos_decider");
                getModel().deleteEntryData("decider_entry");
                getModel().deleteEntryData("examiner_entry");
                setAddLapView();
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action ids are the control keys given to CloseCallBack in beforeF7Select. Both
        // change pickers share certMemSelected, which tells them apart by action id.
        Map<String, Consumer<ClosedCallBackEvent>> actionMap = Maps.newHashMap();
        actionMap.put("certmember", this::certMemSelected);
        actionMap.put("bos_user_f7", this::certMemSelected);
        actionMap.put("examinermul", this::addExaminer);
        actionMap.put("bos_examinermul", this::addBosExaminer);
        actionMap.put("decider", this::addDecider);
        actionMap.put("bos_decider", this::addBosDecider);
        // Callbacks with any other action id are ignored.
        Consumer<ClosedCallBackEvent> consumer = actionMap.get(actionId);
        if (!Objects.isNull(consumer)) {
            consumer.accept(closedCallBackEvent);
        }
    }

    /**
     * 更新界面多选控件
     */
    private void updateEntryMaterials(DynamicObjectCollection matchItemEntry, String updateControlName,
                                      String selectControlName) {
        // 多选控件回显
        List<Long> list = matchItemEntry.stream()
                .map(o -> o.getLong(selectControlName))
                .collect(Collectors.toList());

        // An empty entry gives null, so the field is cleared. For example, remaining rows with ids
        // 5 and 7 set the field to [5, 7].
        Long[] ids = HRCollUtil.isEmpty(list) ? null : list.toArray(new Long[0]);
        getModel().setValue(updateControlName, ids);
    }

    private void cacheCurrExaminer(String entry) {
        getPageCache().put("cacheCurrEntry", entry);
        EntryGrid entryGrid = getControl(entry);
        // The first selected row of the grid is taken as the row being changed. Its index is
        // cached for certMemSelected and for the confirm methods.
        int index = entryGrid.getSelectRows()[0];
        getPageCache().put("cacheCurrIndex", String.valueOf(index));
        // The change picker follows the same rule as click(): platform users when no certification
        // group is set, group members when one is.
        Object cerGroup = getModelVal("cergroup");
        if (Objects.isNull(cerGroup)) {
            BasedataEdit bosUserF7 = getControl("bos_user_f7");
            bosUserF7.click();
        } else {
            BasedataEdit certMember = getControl("certmember");
            certMember.click();
        }
    }

    private void setExaminerInfo() {
        // 申请单中的评议评委/决议评委：根据认证组、认证组成员转为对应成员
        long assessApplyId = getModel().getDataEntity().getLong("assessapply.id");
        // The apply bill is read with both its user-based and member-based examiner and decider
        // fields, because either set may be used below.
        String selectFields = "resoluteuser,resolutemem,resoluteperson,reviewevaluateentry,reviewevaluateentry.examsysuser,reviewevaluateentry.exammem,reviewevaluateentry.personid";
        DynamicObject assessApplyBill = ApplyBillRepository.queryApplyBillById(selectFields, assessApplyId);
        DynamicObjectCollection reviewEvaluateEntry = assessApplyBill.getDynamicObjectCollection("reviewevaluateentry");
        Object cerGroup = getModelVal("cergroup");
        // Without a group, the apply bill's platform users are shown directly in bos_decider,
        // bos_examinermul and both entries.
        if (Objects.isNull(cerGroup)) {
            // 回显表格数据
            long resoluteUserId = assessApplyBill.getLong("resoluteuser.id");
            setModelVal("bos_decider", resoluteUserId);

            // Produces one id per examiner row of the apply bill, taken from examsysuser.
            Object[] ids = reviewEvaluateEntry.stream().map((dy) -> dy.getLong("examsysuser.id")).toArray();
            setModelVal("bos_examinermul", ids);
            buildDeciderEntry((DynamicObject) assessApplyBill.get("resoluteuser"));
            buildExaminerEntry(reviewEvaluateEntry, "examsysuser");
        } else {
            DynamicObject cerGroupDy = (DynamicObject) cerGroup;
            // The group is queried again so its member entry, minus rows whose userstatus is "0",
            // can be matched against the apply bill.
            DynamicObject queryCerGroupDy = CerGroupRepository.queryById(cerGroupDy.getLong("id"));
            if (!Objects.isNull(queryCerGroupDy)) {
                DynamicObjectCollection cerTcEntry = queryCerGroupDy.getDynamicObjectCollection("certcentry");
                cerTcEntry.removeIf(item -> "0".equals(item.getString("userstatus")));

                long resoluteMemId = assessApplyBill.getLong("resolutemem.id");
                long perId = assessApplyBill.getLong("resoluteperson.id");

                List<Map<String, Object>> examinerInfoList = Lists.newArrayList();
                List<Map<String, Object>> deciderInfoList = Lists.newArrayList();
                // The decider is matched by committee member id when the apply bill has one,
                // otherwise by person id. The first matching group entry wins; with no match, the
                // decider fields and entry are left as they are.
                DynamicObject deciderDy = cerTcEntry.stream()
                        .filter(dy -> {
                            if (resoluteMemId != 0L) {
                                return dy.getLong("ctteeper.id") == resoluteMemId;
                            }
                            return dy.getLong("person.person.id") == perId;
                        }).findFirst().orElse(null);
                if (!Objects.isNull(deciderDy)) {
                    setModelVal("decider", deciderDy.getLong("id"));
                    getModel().setValue("emp_decider", deciderDy.get("person.id"));

                    Map<String, Object> deciderInfoMap = new HashMap<>(16);
                    deciderInfoMap.put("decider_ctteeper", deciderDy.get("ctteeper.id"));
                    deciderInfoMap.put("decider_cer_id", deciderDy.get("id"));
                    deciderInfoMap.put("decider_name", deciderDy.get("membername"));
                    deciderInfoMap.put("decider_number", deciderDy.get("membernumber"));
                    deciderInfoMap.put("decider_employee", deciderDy.get("person.id"));
                    deciderInfoMap.put("decider_person", deciderDy.get("person.person.id"));
                    deciderInfoMap.put("decider_is_emp", deciderDy.get("isemp"));
                    deciderInfoMap.put("decider_user", deciderDy.get("ctteeper.bosuser.id"));
                    deciderInfoList.add(deciderInfoMap);
                }
                List<Long> perIds = Lists.newArrayList();
                List<Long> examMemIds = Lists.newArrayList();
                // Each apply bill examiner row contributes its committee member id when set,
                // otherwise its person id, so no row is counted in both lists.
                reviewEvaluateEntry.forEach(dy -> {
                    if (dy.getLong("exammem.id") != 0L) {
                        examMemIds.add(dy.getLong("exammem.id"));
                    } else if (dy.getLong("personid.id") != 0L) {
                        perIds.add(dy.getLong("personid.id"));
                    }
                });
                List<Long> cerGroupEmpIds = Lists.newArrayListWithExpectedSize(reviewEvaluateEntry.size());
                // When the apply bill lists no examiners, the examinermul field is not touched.
                if (HRCollUtil.isNotEmpty(perIds) || HRCollUtil.isNotEmpty(examMemIds)) {
                    for (DynamicObject examinerDy : cerTcEntry) {
                        Map<String, Object> examinerInfoMap = new HashMap<>(16);
                        // A committee member match carries the member and its platform user. A
                        // person match carries only person, employee and name data. Group entries
                        // matching neither are skipped.
                        if (examMemIds.contains(examinerDy.getLong("ctteeper.id"))) {
                            long cerGroupEmpId = examinerDy.getLong("id");
                            cerGroupEmpIds.add(cerGroupEmpId);
                            examinerInfoMap.put("examiner_cer_id", cerGroupEmpId);
                            examinerInfoMap.put("examiner_ctteeper", examinerDy.get("ctteeper.id"));
                            examinerInfoMap.put("examiner_person", examinerDy.get("person.person.id"));
                            examinerInfoMap.put("examiner_employee", examinerDy.get("person.id"));
                            examinerInfoMap.put("examiner_is_emp", examinerDy.get("isemp"));
                            examinerInfoMap.put("examiner_name", examinerDy.get("membername"));
                            examinerInfoMap.put("examiner_number", examinerDy.get("membernumber"));
                            examinerInfoMap.put("examiner_user", examinerDy.get("ctteeper.bosuser.id"));
                        } else if (perIds.contains(examinerDy.getLong("person.person.id"))) {
                            long cerGroupEmpId = examinerDy.getLong("id");
                            cerGroupEmpIds.add(cerGroupEmpId);
                            examinerInfoMap.put("examiner_cer_id", cerGroupEmpId);
                            examinerInfoMap.put("examiner_name", examinerDy.get("membername"));
                            examinerInfoMap.put("examiner_number", examinerDy.get("membernumber"));
                            examinerInfoMap.put("examiner_employee", examinerDy.get("person.id"));
                            examinerInfoMap.put("examiner_person", examinerDy.get("person.person.id"));
                            examinerInfoMap.put("examiner_is_emp", examinerDy.get("isemp"));
                        } else {
                            continue;
                        }
                        examinerInfoList.add(examinerInfoMap);
                    }
                    // examinermul receives the matched group entry ids in the order of the group's
                    // member entry.
                    setModelVal("examinermul", cerGroupEmpIds.toArray());
                }
                // The entry is replaced only when at least one match was found. The add area is
                // then shown or hidden by the row count.
                if (HRCollUtil.isNotEmpty(examinerInfoList)) {
                    setDataForEntry(getView(), "examiner_entry", new String[]
                            {"examiner_cer_id", "examiner_person",
                                    "examiner_employee", "examiner_ctteeper",
                                    "examiner_name", "examiner_number",
                                    "examiner_is_emp", "examiner_user"}, examinerInfoList);
                    setAddLapView();
                }
                if (HRCollUtil.isNotEmpty(deciderInfoList)) {
                    setDataForEntry(getView(), "decider_entry",
                            new String[]{
                                    "decider_cer_id",
                                    "decider_person",
                                    "decider_employee",
                                    "decider_ctteeper",
                                    "decider_name",
                                    "decider_number", "decider_is_emp",
                                    "decider_user"},
                            deciderInfoList);
                }
            }
        }
    }

    private void showArrangeInfo() {
        // Each label is set only when its value is present, so an empty field keeps the label's
        // designed text.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject reviewMode = dataEntity.getDynamicObject("reviewmode");
        if(!Objects.isNull(reviewMode)) {
            Label reviewModeLabel = getControl("reviewmode_show");
            reviewModeLabel.setText(reviewMode.getString("name"));
        }
        String reviewVenue = dataEntity.getString("reviewvenue");
        if (HRStringUtils.isNotEmpty(reviewVenue)) {
            Label reviewVenueShowLabel = getControl("reviewvenue_show");
            reviewVenueShowLabel.setText(reviewVenue);
        }
        // Durations are shown in minutes through a localized template; for example, 90 becomes
        // 90分钟. Zero or negative values leave the label unchanged.
        int reviewDuration = dataEntity.getInt("reviewduration");
        if (reviewDuration > 0) {
            Label reviewDurationShow = getControl("reviewduration_show");
            reviewDurationShow.setText(ResManager.loadKDString("{0}分钟",
                    "ExamArrangeEditPlugin_4", "tdc-tjga-formplugin", reviewDuration));
        }
        String reviewTime = dataEntity.getString("reviewtime");
        if (HRStringUtils.isNotEmpty(reviewTime)) {
            Label label = getControl("reviewtime_show");
            label.setText(reviewTime);
        }
    }

    private void buildDeciderEntry(DynamicObject deciderDy) {
        // Takes a platform user object and replaces the entry with a single row of name, number
        // and user id. A null user leaves the entry as it is.
        if (!Objects.isNull(deciderDy)) {
            List<Map<String, Object>> deciderList = new ArrayList<>(8);
            Map<String, Object> deciderInfoMap = new HashMap<>(3);
            deciderInfoMap.put("decider_name", deciderDy.getString("name"));
            deciderInfoMap.put("decider_number", deciderDy.getString("number"));
            deciderInfoMap.put("decider_user", deciderDy.getLong("id"));
            deciderList.add(deciderInfoMap);
            setDataForEntry(getView(), "decider_entry", new String[]{"decider_name",
                    "decider_number", "decider_user"}, deciderList);
        }
    }

    private void buildExaminerEntry(DynamicObjectCollection bosExaminerColl, String userField) {
        List<Map<String, Object>> newExaminerList = new ArrayList<>(8);
        for (DynamicObject dynamicObject : bosExaminerColl) {
            Map<String, Object> examinerInfoMap = new HashMap<>(3);
            // userField names the user reference inside each row: examsysuser for apply bill rows,
            // fbasedataid for rows of the bos_examinermul multi-select.
            DynamicObject bosUserDy = dynamicObject.getDynamicObject(userField);
            examinerInfoMap.put("examiner_user", bosUserDy.getLong("id"));
            examinerInfoMap.put("examiner_name", bosUserDy.getString("name"));
            examinerInfoMap.put("examiner_number", bosUserDy.getString("number"));
            newExaminerList.add(examinerInfoMap);
        }
        // An empty input leaves the current examiner entry in place.
        if (HRCollUtil.isNotEmpty(newExaminerList)) {
            setDataForEntry(getView(), "examiner_entry", new String[]
                    {"examiner_name", "examiner_number", "examiner_user"}, newExaminerList);
            setAddLapView();
        }
    }

    private void deleteDecider() {
        // The decider pickers, emp_decider and the decider entry are emptied together.
        clearFiledValue(getModel(), "decider", "bos_decider", "emp_decider");
        getModel().deleteEntryData("decider_entry");
    }

    private void deleteExaminer() {
        // Runs after the delete operation, so the entry already lacks the removed rows. The add
        // area is shown again once the count drops below 20.
        setAddLapView();

        DynamicObjectCollection matchItemEntry = getModel().getDataEntity(true).getDynamicObjectCollection(
                "examiner_entry");
        // With a group, the member multi-select is rebuilt from the rows' group entry ids;
        // otherwise the user multi-select is rebuilt from their user ids.
        long groupId = getModel().getDataEntity().getLong("cergroup.id");
        if (groupId != 0) {
            updateEntryMaterials(matchItemEntry, "examinermul", "examiner_cer_id.id");
        } else {
            updateEntryMaterials(matchItemEntry, "bos_examinermul", "examiner_user.id");
        }
    }

    private void addBosDecider(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the list was closed without confirming, and nothing changes.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        List<Object> primaryIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());

        // Confirming with nothing selected clears both the decider entry and the field.
        if (HRCollUtil.isEmpty(primaryIds)) {
            getView().getModel().deleteEntryData("decider_entry");
            getModel().setValue("bos_decider", null);
            return;
        }
        // Only the first selected user becomes the decider. The entry row is then built from the
        // user object the field now references.
        getModel().setValue("bos_decider", primaryIds.get(0));
        buildDeciderEntry(getModel().getDataEntity().getDynamicObject("bos_decider"));
    }

    private void addDecider(ClosedCallBackEvent closedCallBackEvent) {
        // The member picker returns a map. Any button other than btnok leaves the form unchanged.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
            return;
        }
        // Only the first employee and the first committee member are read, so at most two rows are
        // built.
        List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
        List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
        List<Map<String, Object>> newDeciderList = new ArrayList<>();
        // An employee is marked is_emp "1" and is also set as emp_decider.
        if (!HRCollUtil.isEmpty(employeeList)) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("decider_employee", employeeList.get(0).get("employee"));
            map.put("decider_person", employeeList.get(0).get("personId"));
            map.put("decider_name", employeeList.get(0).get("empLoyeeName"));
            map.put("decider_number", employeeList.get(0).get("empLoyeeNum"));
            map.put("decider_cer_id", employeeList.get(0).get("entryid"));
            map.put("decider_is_emp", "1");
            getModel().setValue("emp_decider", employeeList.get(0).get("employee"));
            newDeciderList.add(map);
        }
        // A committee member with an employee id counts as an employee. One without an employee id
        // gets is_emp "0" and carries its platform user id instead.
        if (!HRCollUtil.isEmpty(ctteeperList)) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("decider_ctteeper", ctteeperList.get(0).get("ctteeper"));
            map.put("decider_name", ctteeperList.get(0).get("ctteeperName"));
            map.put("decider_number", ctteeperList.get(0).get("ctteeperNumber"));
            map.put("decider_cer_id", ctteeperList.get(0).get("entryid"));

            String ctteePerEmpId = ctteeperList.get(0).get("ctteeperEmpId");
            if (HRStringUtils.isNotEmpty(ctteePerEmpId)) {
                map.put("decider_is_emp", "1");
                map.put("decider_person", ctteeperList.get(0).get("personId"));
                map.put("decider_employee", ctteePerEmpId);
                getModel().setValue("emp_decider", ctteePerEmpId);
            } else {
                map.put("decider_is_emp", "0");
                map.put("decider_user", ctteeperList.get(0).get("ctteeperBosUserId"));
            }
            getModel().setValue("decider", ctteeperList.get(0).get("ctteeper"));
            newDeciderList.add(map);
        }
        // When pkIds are returned, the first of them overwrites the decider value set from the
        // committee member, and resoer is set to the same id.
        Object[] pkIdArray = (Object[]) returnData.get("pkIds");
        if (!ArrayUtils.isEmpty(pkIdArray)) {
            getModel().setValue("resoer", pkIdArray[0]);
            getModel().setValue("decider", pkIdArray[0]);
        }
        // The entry is replaced with the built rows. If neither list is present, this empties the
        // decider entry.
        setDataForEntry(getView(), "decider_entry", new String[]
                {"decider_cer_id", "decider_person",
                        "decider_employee", "decider_ctteeper",
                        "decider_name", "decider_number",
                        "decider_is_emp", "decider_user"}, newDeciderList);

    }

    private void addBosExaminer(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        List<Object> primaryIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        if (HRCollUtil.isEmpty(primaryIds)) {
            getView().getModel().deleteEntryData("examiner_entry");
            getModel().setValue("bos_examinermul", null);
            return;
        }
        // More than 20 users are rejected with a notice, and neither the field nor the entry
        // changes. The limit of 20 matches the cap in setAddLapView.
        if (primaryIds.size() > 20) {
            getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}名评委。",
                    "ExamArrangeEditPlugin_10", "tdc-tjga-formplugin", 20));
            return;
        }
        // The field is set first so its collection can be read back with a user object in each
        // row's fbasedataid.
        getView().getModel().setValue("bos_examinermul", primaryIds.toArray(new Object[0]));

        DynamicObjectCollection bosExaminerColl =
                getModel().getDataEntity().getDynamicObjectCollection("bos_examinermul");
        buildExaminerEntry(bosExaminerColl, "fbasedataid");
    }

    private void addExaminer(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
            return;
        }
        List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
        List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
        List<Map<String, Object>> examinerList = new ArrayList<>();
        // Each returned employee becomes one row with is_emp "1".
        employeeList.forEach(employee -> {
            Map<String, Object> map = new HashMap<>(16);
            map.put("examiner_person", employee.get("personId"));
            map.put("examiner_employee", employee.get("employee"));
            map.put("examiner_name", employee.get("empLoyeeName"));
            map.put("examiner_number", employee.get("empLoyeeNum"));
            map.put("examiner_cer_id", employee.get("entryid"));
            map.put("examiner_is_emp", "1");
            examinerList.add(map);
        });
        // Each committee member becomes one row. With an employee id it is treated as an employee;
        // otherwise it carries its platform user id with is_emp "0".
        ctteeperList.forEach(ctteeper -> {
            Map<String, Object> map = new HashMap<>();
            map.put("examiner_ctteeper", ctteeper.get("ctteeper"));
            map.put("examiner_name", ctteeper.get("ctteeperName"));
            map.put("examiner_number", ctteeper.get("ctteeperNum"));
            map.put("examiner_cer_id", ctteeper.get("entryid"));
            String ctteePerEmpId = ctteeper.get("ctteeperEmpId");
            if (HRStringUtils.isNotEmpty(ctteePerEmpId)) {
                map.put("examiner_is_emp", "1");
                map.put("examiner_person", ctteeper.get("personId"));
                map.put("examiner_employee", ctteePerEmpId);
            } else {
                map.put("examiner_is_emp", "0");
                map.put("examiner_user", ctteeper.get("ctteeperBosUserId"));
            }
            examinerList.add(map);
        });
        // The cap counts both lists together. For example, 15 employees and 6 committee members
        // give 21 rows, and the whole selection is refused.
        if (examinerList.size() > 20) {
            getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}名评委。",
                    "ExamArrangeEditPlugin_10", "tdc-tjga-formplugin", 20));
            return;
        }

        List<String> empNames = employeeList.stream()
                .filter(emp -> !HRStringUtils.isEmpty(emp.get("empLoyeeName")))
                .map(emp -> emp.get("empLoyeeName")).collect(Collectors.toList());
        List<String> cttNames = ctteeperList.stream()
                .filter(ctt -> !HRStringUtils.isEmpty(ctt.get("ctteeperName")))
                .map(ctteeper -> ctteeper.get("ctteeperName")).collect(Collectors.toList());
        empNames.addAll(cttNames);

        // examinermul takes the pkIds list from the picker, and the entry is then replaced with
        // the built rows.
        getView().getModel().setValue("examinermul", returnData.get("pkIds"));
        setDataForEntry(getView(), "examiner_entry", new String[]
                {"examiner_cer_id", "examiner_person",
                        "examiner_employee", "examiner_ctteeper",
                        "examiner_name", "examiner_number",
                        "examiner_is_emp", "examiner_user"}, examinerList);
        setAddLapView();
    }

    /**
     * @param entryName 表格标志
     * @param mapList   数据
     */
    public void setDataForEntry(IFormView view, String entryName, String[] fields, List<Map<String, Object>> mapList) {
        // The cast needs the view's model to be an AbstractFormDataModel, which provides the batch
        // row methods used here.
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Existing rows are deleted first, so each call replaces the entry rather than adding to
        // it.
        model.deleteEntryData(entryName);
        model.beginInit();
        // Row values follow the order of fields, and a key missing from a map gives null. For
        // example, fields {decider_name, decider_number, decider_user} and the map
        // {decider_name=A, decider_user=9} make the row [A, null, 9].
        TableValueSetter vs = new TableValueSetter(fields);
        mapList.forEach(stringObjectMap -> vs.addRow(Stream.of(fields)
                .map(stringObjectMap::get).toArray()));
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        // The grid is refreshed by entry name so the new rows appear.
        view.updateView(entryName);
    }

    private void setAddLapView() {
        DynamicObjectCollection personColl = getModel()
                .getDataEntity(true).getDynamicObjectCollection("examiner_entry");
        // At 20 or more examiner rows the add area is hidden, matching the 20-person cap of the
        // pickers. Below that it is shown, including for an empty entry.
        if (!HRCollUtil.isEmpty(personColl) && personColl.size() >= 20) {
            getView().setVisible(Boolean.FALSE, "add_examiner_info");
        } else {
            getView().setVisible(Boolean.TRUE, "add_examiner_info");
        }
    }

    private boolean confirmChangeExam() {
        // oldId comes from cacheOldPersonOrUserId and newId from certMemSelected. A missing value
        // counts as 0, and a 0 in either ends the change without touching any data.
        long oldId = Objects.isNull(getPageCache().get("oldId")) ? 0L : Long.parseLong(getPageCache().get("oldId"));
        long newId = Objects.isNull(getPageCache().get("newId")) ? 0L : Long.parseLong(getPageCache().get("newId"));
        if (oldId == 0L || newId == 0L) {
            return false;
        }
        long applyBillId = ((DynamicObject) getModel().getValue("assessapply")).getLong("id");
        long memId = Objects.isNull(getPageCache().get("memId")) ? 0L : Long.parseLong(getPageCache().get("memId"));
        long perId = Objects.isNull(getPageCache().get("perId")) ? 0L : Long.parseLong(getPageCache().get("perId"));
        long empId = Objects.isNull(getPageCache().get("empId")) ? 0L : Long.parseLong(getPageCache().get("empId"));
        long userId = Objects.isNull(getPageCache().get("userId")) ? 0L : Long.parseLong(getPageCache().get("userId"));
        // Requires cacheCurrIndex from cacheCurrExaminer. Here it only selects the row named in
        // the error message.
        int index = Integer.parseInt(getPageCache().get("cacheCurrIndex"));

        String selectFields = "examinestatus,resoer,empresoer,secuser,cttresoer";
        // The assess record is found by apply bill plus the old examiner. The examiner is matched
        // as a platform user when no group is set, as a committee member when oldIdType is memId,
        // and otherwise as the employee's person.
        List<QFilter> qFilters= Lists.newArrayList(new QFilter[]{new QFilter("assessapply", "=", Long.valueOf(applyBillId))});
        // 根据认证组及旧的评委id得到对应的评审评估表单
        Object cerGroup = getModelVal("cergroup");
        String oldIdType = getPageCache().get("oldIdType");
        if (Objects.isNull(cerGroup)) {
            qFilters.add(new QFilter("secuser", "=", Long.valueOf(oldId)));
            // Without a group, the new examiner is the picked platform user itself, so its id is
            // taken from newId.
            userId = newId;

        } else if ("memId".equals(oldIdType)) {
            qFilters.add(new QFilter("cttresoer", "=", Long.valueOf(oldId)));
        } else {
            qFilters.add(new QFilter("empresoer.person", "=", Long.valueOf(oldId)));
        }
        DynamicObject dyn = ExamineAssessRepository.queryOneExamineAssess(selectFields, qFilters.toArray(new QFilter[0]));
        if ( dyn  == null) {
            return false;
        }
        // An examiner who has already evaluated, or a terminated record, cannot be changed. The
        // error names the old examiner from the cached row.
        if (HRStringUtils.equals(dyn.getString("examinestatus"),
                ExamStatusEnum.ALREADY_EXAM.getValue())) {
            String errorInfo = ResManager.loadKDString("评委变更失败，“%s”已评议。",
                    "ExamArrangeEditPlugin_5", "tdc-tjga-formplugin");
            String oldPerson = getModel().getEntryEntity("reviewevaluateentry").get(index).getString("examername");
            getView().showErrorNotification(String.format(Locale.ROOT, errorInfo, oldPerson));
            return false;
        }
        if (HRStringUtils.equals(dyn.getString("examinestatus"),
                ExamStatusEnum.ALREADY_TERMINATE.getValue())) {
            String errorInfo = ResManager.loadKDString("评委变更失败，单据已终止。",
                    "ExamArrangeEditPlugin_9", "tdc-tjga-formplugin");
            getView().showErrorNotification(errorInfo);
            return false;
        }

        // When no user id was cached, the person id is resolved to a platform user through the HR
        // person service. A failed call leaves it at 0.
        if (userId == 0L) {
            Map<String, Long> personInfo = getPersonIdByEmployee(perId);
            userId = personInfo.getOrDefault("user", 0L);
        }

        long billId = dyn.getLong("id");
        // The apply bill and the assess record are changed in one transaction. Any exception marks
        // it for rollback and is rethrown to the caller.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 修改职级评议申请单中的评委信息
                JOB_ASSESS_APPLICATION_SERVICE.changeExaminer(applyBillId, oldId, oldIdType, perId, empId, userId, memId);
                // 修改评审评估表单评委信息
                EXAM_ASSESS_APPLICATION_SERVICE.changeExaminer(dyn, perId, empId, userId, memId);
            } catch (Exception exception) {
                txHandle.markRollback();
                throw exception;
            }
        }
        // Without a user, the data change stands, but no message is sent and no success notice
        // follows.
        if (userId == 0L) {
            return false;
        }
        Date startTime = (Date) getModelVal("reviewstarttime");
        Date handleTime = (Date) getModelVal("handletime");
        String examineTemplate;
        // The detailed template is used only when both times are set and the review start is later
        // than the handle time. For example, start 10:00 and handle 09:00 picks
        // tjga_evaluation_info.
        if (Objects.isNull(startTime) || Objects.isNull(handleTime) || !startTime.after(handleTime)) {
            examineTemplate = "tjga_evaluation";
        } else {
            examineTemplate = "tjga_evaluation_info";
        }
        // The message goes to the single new user and is bound to the assess record. Its id is
        // passed on so the message bookkeeping can point at it.
        long messageId = SendMessageService.sendTemplateMessage(billId,
                examineTemplate, billId, "tjga_examineassess",
                Collections.singletonList(userId), null);
        // 撤回消息，先生成新的消息，再撤回旧的消息
        recallMessage(messageId, billId, "tjga_examineassess");
        return true;
    }

    private boolean confirmChangeDecider() {
        long oldId = Objects.isNull(getPageCache().get("oldId")) ? 0L : Long.parseLong(getPageCache().get("oldId"));
        long newId = Objects.isNull(getPageCache().get("newId")) ? 0L : Long.parseLong(getPageCache().get("newId"));
        // This is the same gate as in confirmChangeExam: both cached ids must be non-zero.
        if (oldId == 0L || newId == 0L) {
            return false;
        }
        long applyBillId = ((DynamicObject) getModel().getValue("assessapply")).getLong("id");
        String selectFields = "examinestatus,resoer,secuser,empresoer,cttresoer";
        QFilter applyQFilter = new QFilter("assessapply", "=", applyBillId);
        // 根据申请单得到对应的结果决议表单
        DynamicObject dyn = DeciderAssessRepository.queryOne(selectFields, new QFilter[]{applyQFilter});
        // The decider record is looked up by apply bill alone, so whichever record the repository
        // returns for the bill is the one changed.
        if (dyn == null) {
            return false;
        }
        // The error names the first row of the decider entry, not the cached row.
        if (HRStringUtils.equals(dyn.getString("examinestatus"),
                ExamStatusEnum.ALREADY_EXAM.getValue())) {
            String errorInfo = ResManager.loadKDString("评委变更失败，“%s”已决议。",
                    "ExamArrangeEditPlugin_6", "tdc-tjga-formplugin");
            // 评委取决议评委表格第一个
            String deciderName = getModel()
                    .getEntryEntity("deciderentry").get(0).getString("decidername");
            getView().showErrorNotification(String.format(Locale.ROOT, errorInfo, deciderName));
            return false;
        }
        if (HRStringUtils.equals(dyn.getString("examinestatus"), ExamStatusEnum.ALREADY_TERMINATE.getValue())) {
            String errorInfo = ResManager.loadKDString("评委变更失败，单据已终止。",
                    "ExamArrangeEditPlugin_9", "tdc-tjga-formplugin");
            getView().showErrorNotification(errorInfo);
            return false;
        }
        long memId = Objects.isNull(getPageCache().get("memId")) ? 0L : Long.parseLong(getPageCache().get("memId"));
        long perId = Objects.isNull(getPageCache().get("perId")) ? 0L : Long.parseLong(getPageCache().get("perId"));
        long empId = Objects.isNull(getPageCache().get("empId")) ? 0L : Long.parseLong(getPageCache().get("empId"));
        long userId = Objects.isNull(getPageCache().get("userId")) ? 0L : Long.parseLong(getPageCache().get("userId"));
        // 判断是否有认证组
        if (Objects.isNull(getModelVal("cergroup"))) {
            userId = newId;
        }
        // Without a group, userId has already been replaced by newId. Otherwise a missing cached
        // user is resolved from the person id.
        if (userId == 0L) {
            Map<String, Long> personInfo = getPersonIdByEmployee(perId);
            userId = personInfo.getOrDefault("user", 0L);
        }
        long billId = dyn.getLong("id");

        // This change opens its transaction with TX.requiresNew, while the examiner change uses
        // TX.required. As there, an exception rolls back both service calls and is rethrown.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 修改职级评议申请单中的评委信息
                JOB_ASSESS_APPLICATION_SERVICE.changeDecider(applyBillId, perId, userId, memId);
                // 修改结果决议表单评委信息
                DECIDER_ASSESS_APPLICATION_SERVICE.changeDecider(dyn, perId, empId, userId, memId);
            } catch (Exception exception) {
                txHandle.markRollback();
                throw exception;
            }
        }

        if (userId == 0L) {
            return false;
        }
        Date startTime = (Date) getModelVal("reviewstarttime");
        Date handleTime = (Date) getModelVal("handletime");
        String deciderTemplate;
        // The template follows the same time rule as for examiners, using the overallevaluation
        // templates.
        if (Objects.isNull(startTime) || Objects.isNull(handleTime) || !startTime.after(handleTime)) {
            deciderTemplate = "tjga_overallevaluation";
        } else {
            deciderTemplate = "tjga_overallevaluation_info";
        }

        long messageId = SendMessageService.sendTemplateMessage(billId,
                deciderTemplate, billId, "tjga_deciderassess",
                Collections.singletonList(userId), null);
        // 撤回消息
        recallMessage(messageId, billId, "tjga_deciderassess");
        return true;
    }

    private void recallMessage(long newMessageId, long billId, String entity) {
        // The message bookkeeping record is keyed by entity name and bill id.
        DynamicObject oldMsg = MsgMaintainRepository.queryMsg(entity, billId);
        // When an earlier record exists, its message is retracted and a copy pointing at the new
        // message id is saved beside it. The old record's status is set to "20".
        if (!Objects.isNull(oldMsg)) {
            MessageCenterServiceHelper.retractMessage(oldMsg.getLong("msgid"));
            DynamicObject newMsg = MsgMaintainRepository.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldMsg, newMsg);
            newMsg.set("msgid", newMessageId);
            oldMsg.set("status", "20");
            MsgMaintainRepository.save(new DynamicObject[]{oldMsg, newMsg});
        } else {
            // With no earlier record, a fresh one is created for the new message with status "10".
            DynamicObject newMsg = MsgMaintainRepository.generateEmptyDynamicObject();
            newMsg.set("msgid", newMessageId);
            newMsg.set("billid", billId);
            newMsg.set("entityname", entity);
            newMsg.set("status", "10");
            MsgMaintainRepository.save(new DynamicObject[]{newMsg});
        }

    }

    private Map<String, Long> getPersonIdByEmployee(long id) {
        // The HR service takes a map from "person" to a list of person ids. Only the one id passed
        // in is sent.
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        List<Long> pids = new ArrayList<>();
        pids.add(id);
        idMaps.put("person", pids);
        Map<String, Object> userInfo = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hrpi","IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        // An unsuccessful call gives an empty map, so callers that read "user" with a default get
        // 0.
        if (!(boolean) userInfo.get("success")) {
            return Collections.emptyMap();
        }
        // The data map is keyed by person id, and the entry for this id holds the user id under
        // "user".
        return ((HashMap<Long, Map<String, Long>>) userInfo.get("data")).get(id);
    }

    private void certMemSelected(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object dataReturned = closedCallBackEvent.getReturnData();
        String newPersonName;
        // The certmember picker returns a map whose allMembers list holds the chosen group member.
        // A button other than btnok, or an empty list, ends the change flow here.
        if ("certmember".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) dataReturned;
            if (returnData == null) {
                return;
            }
            String btn = (String) returnData.get("btn");
            List<Map<String, String>> allMembers = (List<Map<String, String>>) returnData.get("allMembers");

            if (!"btnok".equals(btn) || HRCollUtil.isEmpty(allMembers)) {
                return;
            }
            // Only the first member is used. Its person, employee, committee member, platform user
            // and group entry ids are cached for the confirm step, with the group entry id as
            // newId.
            Map<String, String> cerGroupInfo = allMembers.get(0);
            getPageCache().put("perId", cerGroupInfo.get("personId"));
            getPageCache().put("empId", cerGroupInfo.get("employee"));
            getPageCache().put("memId", cerGroupInfo.get("ctteeper"));
            getPageCache().put("userId", cerGroupInfo.get("ctteeperBosUserId"));
            // 保存变更后评委的认证组分录id
            getPageCache().put("newId", cerGroupInfo.get("entryid"));
            newPersonName = cerGroupInfo.getOrDefault("memberName", "");
        } else {
            // For bos_user_f7, the first selected user is loaded and its id becomes newId. A user
            // that cannot be loaded gives an empty name and a null newId.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            List<Object> primaryIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            DynamicObject bosUserDy = BosQueryHelper.queryBosUser(primaryIds.get(0));
            newPersonName = Objects.isNull(bosUserDy) ? "" : bosUserDy.getString("name");
            getPageCache().put("newId", Objects.isNull(bosUserDy) ? null : String.valueOf(bosUserDy.getLong("id")));
        }
        // The entry and row cached by cacheCurrExaminer decide whether an examiner or a decider is
        // being changed.
        String entry = getPageCache().get("cacheCurrEntry");
        int index = Integer.parseInt(getPageCache().get("cacheCurrIndex"));
        if (HRStringUtils.equals(entry, "reviewevaluateentry")) {
            // 评议评委变更
            String oldPerson = getModel().getEntryEntity(entry).get(index).getString("examername");
            // The old person's id and its kind are cached before the prompt so confirmChangeExam
            // can find the existing assess record.
            cacheOldPersonOrUserId(entry, index, "examsysuser.id",
                    "exammem.id", "personid.id");
            String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("变更后，将取消%1$s的评审评议处理权限，并向%2$s推送评审评议待处理消息，确认变更吗？",
                            "ExamArrangeEditPlugin_2", "tdc-tjga-formplugin"), oldPerson, newPersonName);
            // The callback id is the entry name, which confirmCallBack uses to pick
            // confirmChangeExam or confirmChangeDecider.
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(entry, this));
        } else {
            // 决议评委变更
            String oldPerson = getModel().getEntryEntity(entry).get(index).getString("decidername");
            cacheOldPersonOrUserId(entry, index, "decidersysuser.id", "decidermem.id", "deciderperson.id");
            String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("变更后，将取消%1$s的结果决议处理权限，并向%2$s推送结果决议待处理消息，确认变更吗？",
                            "ExamArrangeEditPlugin_3", "tdc-tjga-formplugin"), oldPerson, newPersonName);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(entry, this));
        }

    }

    private void cacheOldPersonOrUserId(String entry, int index, String userIdField, String memIdField,
                                        String personIdField) {
        // Reads the row being changed and caches its old id, with a type tag that
        // confirmChangeExam uses to build its filter.
        DynamicObject entryRow = getModel().getEntryEntity(entry).get(index);
        Object cerGroupDy = getModelVal("cergroup");
        String oldId;
        // Without a group, the row's platform user id is the old id, tagged userId.
        if (Objects.isNull(cerGroupDy)) {
            // 使用用户
            oldId = entryRow.getString(userIdField);
            getPageCache().put("oldIdType", "userId");
        } else {
            oldId = entryRow.getString(memIdField);
            // With a group, a non-zero member id is used and tagged memId; otherwise the person id
            // is used and tagged perId. For example, a row with decidermem.id "0" and
            // deciderperson.id "55" caches oldId 55 as perId.
            if (HRStringUtils.isEmpty(oldId) || "0".equals(oldId)) {
                // 成员为空说明是人员
                oldId = entryRow.getString(personIdField);
                getPageCache().put("oldIdType", "perId");
            } else {
                getPageCache().put("oldIdType", "memId");
            }
        }
        getPageCache().put("oldId", oldId);
    }


    private void initEntryOption(String entry, String statusField, String operateField, String viewDetail, String change) {
        EntryGrid entryGrid = getControl(entry);
        // The listener runs while each row's data is packaged for the grid, so visibility is
        // decided row by row.
        entryGrid.addPackageDataListener((evt) -> {
            // statusField is examstatus or deciderstatus, depending on which entry this listener
            // was installed on.
            String examStatus = (String) evt.getRowData().get(statusField);
            // 查看操作仅已安排时可见，变更操作仅未安排时可见
            if (evt.getSource() instanceof OperationColumn && operateField.equalsIgnoreCase(((OperationColumn)
                    evt.getSource()).getKey())) {
                // Only the configured operation column is touched, and its items are hidden and
                // locked one by one.
                List<OperationColItem> operationColItems = (List<OperationColItem>) evt.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // The view item stays only for rows whose status equals ALREADY_EXAM of
                    // ExamStatusEnum.
                    if (viewDetail.equalsIgnoreCase(operationColItem.getOperationKey())
                            && !HRStringUtils.equals(examStatus, ExamStatusEnum.ALREADY_EXAM.getValue())) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                    // The change item stays only for rows whose status equals the NOT_ARRANGED
                    // status of ExamArrangeStatusEnum.
                    if (change.equalsIgnoreCase(operationColItem.getOperationKey())
                            && !HRStringUtils.equals(examStatus, ExamArrangeStatusEnum.NOT_ARRANGED.getStatus())) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Passes the pickers, display labels and entries this plugin fills itself, together with
        // the assignee fields, to the common service before the form closes.
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(getModel(),
                new String[] {"bos_examinermul", "examinermul", "bos_decider",
                "decider", "emp_decider", "reviewvenue_show", "empresoer",
                "secuser", "cttresoer", "reviewmode_show", "examiner_entry",
                        "decider_entry", "reviewevaluateentry",
                        "deciderentry"});
    }

    /**
     * 清空字段值
     */
    public void clearFiledValue(IDataModel model, String... fields) {
        // Each field is set to null through the model, in the order given.
        Arrays.stream(fields).forEach(field -> {
            model.setValue(field, null);
        });
    }

}
