/*
 * Runs a dialog that collects arrangement settings (certification group, examiner and decider
 * fields, review mode, start time, duration, interval, venue) and hands them back to the parent
 * form as a map. When no certification group is chosen, the form shows the
 * bos_examinermul/bos_decider pair; when one is chosen, it shows examinermul/decider instead.
 * Changing the group asks whether to clear the chosen people. The page cache keys "changeCerGroup"
 * and "cerGroupOldValue" carry state between propertyChanged and confirmCallBack, so that a cancel
 * can restore the old group without prompting again. On the btnok operation, buildReturnMap is
 * checked against the parent's rows passed in "entry_info", and a conflict routes through a
 * "btnok" confirm before the data is returned and the form closed.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.formplugin.formservice.arrange.ArrangeService;

/**
 * 快速安排
 **/
public class QuickArrangePlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, ExamArrangeConstants {
    private final static Log LOG = LogFactory.getLog(QuickArrangePlugin.class);
    /**
     * Obtained once per class and used only in beforeClosed to mark the person fields as not
     * data-changed.
     */
    private final static FormCommonService FORM_COMMON_SERVICE = (FormCommonService) ServiceFactory.getService(FormCommonService.class);

    /**
     * Routes F7 selection on six basedata fields to beforeF7Select, with this plugin as the single
     * listener. It also registers click listeners for the cancel and OK buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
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
        BasedataEdit reviewMode = this.getControl("reviewmode");
        reviewMode.addBeforeF7SelectListener(this);
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.setFieldVisible();
    }

    /**
     * Keeps exactly one examiner/decider pair visible. With cergroup null, the bos_ pair shows and
     * the other hides; with any group set, the reverse. Called after binding and after every
     * cergroup change.
     */
    private void setFieldVisible() {
        DynamicObject dy = this.getModel().getDataEntity().getDynamicObject("cergroup");
        boolean isNull = Objects.isNull(dy);
        this.getView().setVisible(isNull, "bos_examinermul", "bos_decider");
        this.getView().setVisible(!isNull, "examinermul", "decider");
    }


    /**
     * The model already holds the new cergroup when this runs, so a cancelled confirm must write
     * the old value back. That write re-enters this method.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String changeName = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        if ("cergroup".equals(changeName)) {
            IPageCache pageCache = this.getPageCache();
            String changeCerGroup = pageCache.get("changeCerGroup");
            // The rollback flag is "false" only right after confirmCallBack restored the old
            // group. Setting it back to "true" lets that re-entrant change pass without a second
            // prompt, while later real changes still prompt.
            boolean isRollBack = !Objects.isNull(changeCerGroup) && changeCerGroup.equals("false");
            if (isRollBack) {
                pageCache.put("changeCerGroup", "true");
            } else {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                Object oldValue = changeData.getOldValue();
                // A null old value means the bos_ pair was the active one, so only those fields
                // are checked. "0" is stored as the marker for "no previous group".
                if (Objects.isNull(oldValue)) {
                    DynamicObjectCollection dtColl = dataEntity.getDynamicObjectCollection("bos_examinermul");
                    DynamicObject dy = dataEntity.getDynamicObject("bos_decider");
                    // No prompt is shown, and nothing is cached, when the active pair is already
                    // empty.
                    if (!Objects.isNull(dy) || HRCollUtil.isNotEmpty(dtColl)) {
                        String msg = ResManager.loadKDString("调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？", "QuickArrangePlugin_0", "tdc-tjga-formplugin", new Object[0]);
                        pageCache.put("cerGroupOldValue", "0");
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel
                                , new ConfirmCallBackListener("changeCerGroup", this));
                    }
                } else {
                    DynamicObjectCollection dtColl = dataEntity.getDynamicObjectCollection("examinermul");
                    DynamicObject dy = dataEntity.getDynamicObject("decider");
                    if (!Objects.isNull(dy) || HRCollUtil.isNotEmpty(dtColl)) {
                        String msg = ResManager.loadKDString("调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？", "QuickArrangePlugin_0", "tdc-tjga-formplugin", new Object[0]);
                        // The previous group id is stored as a string so that a cancel can set it
                        // back.
                        pageCache.put("cerGroupOldValue", String.valueOf(((DynamicObject) oldValue).getLong("id")));
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel
                                , new ConfirmCallBackListener("changeCerGroup", this));
                    }
                }
            }
            this.setFieldVisible();
        }
        // Caps both multi-select examiner fields at 20 entries. A larger selection shows a tip and
        // puts the previous collection back.
        if (("examinermul".equals(changeName) || "bos_examinermul".equals(changeName))
                && ((MulBasedataDynamicObjectCollection) changeData.getNewValue()).size() > 20) {
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("最多可以选择{0}名评委。", "QuickArrangePlugin_1", "tdc-tjga-formplugin", new Object[0]), 20));
            this.getModel().setValue(changeName, changeData.getOldValue());
        }
    }

    /**
     * Handles two callbacks. "changeCerGroup" comes from propertyChanged and either restores the
     * old group or clears all four person fields. "btnok" comes from afterDoOperation's conflict
     * prompts.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int value = messageBoxClosedEvent.getResult().getValue();
        if ("changeCerGroup".equals(callBackId)) {
            if (value == MessageBoxResult.Cancel.getValue()) {
                IPageCache pageCache = this.getPageCache();
                String cerGroupOldValue = pageCache.get("cerGroupOldValue");
                // Marks the next cergroup change as a rollback, so propertyChanged skips its
                // prompt.
                pageCache.put("changeCerGroup", "false");
                // The marker "0" becomes null, which empties the group again. Any other cached id
                // string is set back as the group value.
                this.getModel().setValue("cergroup", !Objects.isNull(cerGroupOldValue)
                        && "0".equals(cerGroupOldValue) ? null : cerGroupOldValue);
            } else {
                ControlUtil.clearFiledValue(this.getModel(), "decider", "bos_decider", "examinermul", "bos_examinermul");
            }
        }
        if ("btnok".equals(callBackId) && value == MessageBoxResult.Yes.getValue()) {
            // The map is rebuilt from the current model rather than carried over from
            // afterDoOperation.
            Map<String, Object> returnDataMap = buildReturnMap();
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }

    /**
     * Restricts reviewmode and cergroup choices with the base-data filter for the current
     * request's organization. Member pickers for examinermul and decider open only when a group is
     * set.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter fsp = beforeF7SelectEvent.getFormShowParameter();
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String fieldName = basedataEdit.getKey();
        if ("reviewmode".equals(fieldName)) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("tjga_reviewmode", RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(baseDataFilter);
        }
        if ("cergroup".equals(fieldName)) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("tdcs_certificationgroup", RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(baseDataFilter);
        }
        if ("examinermul".equals(fieldName) || "decider".equals(fieldName)) {
            DynamicObject cerGroupDy = this.getModel().getDataEntity().getDynamicObject("cergroup");
            if (Objects.isNull(cerGroupDy)) {
                // Without a group, there are no members to list, so the picker is cancelled.
                beforeF7SelectEvent.setCancel(true);
            } else {
                // Replaces any other custom filters with the member filter from ArrangeService.
                // The field key becomes the close-callback action id that closedCallBack switches
                // on.
                beforeF7SelectEvent.setCustomQFilters(ArrangeService.filterCertMemberNotIncludeCurr(this.getView()));
                fsp.setCloseCallBack(new CloseCallBack(this, fieldName));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Marks all four person fields as not data-changed, via the common service, before the
        // form closes.
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), "decider", "bos_decider", "bos_examinermul", "examinermul");
    }

    /**
     * Receives the member picker's result, a map whose "btn" is "btnok" on confirmation and whose
     * "pkIds" holds the chosen ids. Any other outcome leaves the fields untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("examinermul".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            if (!CollectionUtils.isEmpty(returnData)) {
                Object[] pkIds = (Object[]) returnData.get("pkIds");
                // Over 20 picked ids only shows the tip; examinermul keeps its previous value.
                if (pkIds.length > 20) {
                    this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("最多可以选择{0}名评委。", "QuickArrangePlugin_1", "tdc-tjga-formplugin", new Object[0]), 20));
                    return;
                }
                this.getView().getModel().setValue("examinermul", pkIds);
            }
        }
        if ("decider".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            if (!CollectionUtils.isEmpty(returnData)) {
                // decider holds one value, so only the first picked id is used. For example, ids
                // [7, 9] set decider to 7.
                Object[] pkIdArray = (Object[]) returnData.get("pkIds");
                if (HRArrayUtils.isNotEmpty(pkIdArray)) {
                    this.getView().getModel().setValue("decider", pkIdArray[0]);
                }
            }
        }
    }

    /**
     * After a successful btnok operation, validates that something was filled in. It then compares
     * the choice with the parent's selected rows and either asks for confirmation or returns the
     * data and closes at once.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            Map<String, Object> returnDataMap = buildReturnMap();
            // An empty map means every arrangement field was left blank or at zero.
            if (CollectionUtils.isEmpty(returnDataMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写至少一项安排信息。", "QuickArrangePlugin_2", "tdc-tjga-formplugin", new Object[0]));
                return;
            }
            String entryInfo = (String)this.getView().getFormShowParameter().getCustomParam("entry_info");
            // "entry_info" is a Base64-serialized list of maps, one per row in the parent. Each
            // map may carry "cergroup", "all_examer_entry" and "all_resoer_entry".
            List<Map<String,Object>> compareInfo = (List<Map<String,Object>>) SerializationUtils.deSerializeFromBase64(entryInfo);
            LOG.info("entryInfo:{}###returnDataMap:{}", String.valueOf(compareInfo), String.valueOf(returnDataMap));
            // 0L stands for "no certification group", both here and for rows that lack the key.
            Long cerGroupId = (Long)returnDataMap.getOrDefault("cergroup", 0L);
            //选取认证组信息为空时
            if (cerGroupId == 0){
                // The no-group check only applies when a bos_ decider or examiner was chosen.
                // Choosing only times or venue skips it.
                if (!Objects.isNull(returnDataMap.getOrDefault("bos_decider", null)) || !Objects.isNull(returnDataMap.getOrDefault("bos_examinermul",null))){
                    // Any row that has a group conflicts. For example, rows with cergroup 0 and 15
                    // trigger the prompt, because 15 differs from 0.
                    boolean anyMatch = compareInfo.stream().anyMatch(map -> !cerGroupId.equals(map.getOrDefault("cergroup",0L)));
                    if (anyMatch){
                        this.getView().showConfirm(ResManager.loadKDString("当前选择了非认证组的评委，将清空已选数据的认证组信息，是否确认继续？", "QuickArrangePlugin_3", "tdc-tjga-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("btnok", this));
                        return;
                    }
                }
            }else{
                //选取认证组信息不为空时
                boolean anyMatch = compareInfo.stream().anyMatch(map -> {
                    Long selectInfoCerGroupId = (Long)map.getOrDefault("cergroup",0L);
                    if (!selectInfoCerGroupId.equals(cerGroupId)){
                        String selectBosExaminer = (String)map.getOrDefault("all_examer_entry","");
                        String selectBosDecider = (String)map.getOrDefault("all_resoer_entry","");
                        return HRStringUtils.isNotEmpty(selectBosExaminer) || HRStringUtils.isNotEmpty(selectBosDecider);
                    }
                    return false;
                });
                if (anyMatch){
                    this.getView().showConfirm(ResManager.loadKDString("调整认证组后，将清空替换已选数据的评议评委、决议评委信息，是否确认继续？", "QuickArrangePlugin_4", "tdc-tjga-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("btnok", this));
                    return;
                }
            }
            // Reached only when no conflicting row was found, so no confirm is needed.
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }


    /**
     * Builds the map passed to the parent, adding a key only for a filled value. Group-dependent
     * keys come from whichever pair is active. Ids go under the field keys, and display names
     * under "all_examer_entry" and "all_resoer_entry".
     */
    private Map<String, Object> buildReturnMap() {
        Map<String, Object> returnDataMap = new HashMap<>(8);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject cerGroup = dataEntity.getDynamicObject("cergroup");
        if (Objects.isNull(cerGroup)) {
            DynamicObject bosDecider = dataEntity.getDynamicObject("bos_decider");
            if (!Objects.isNull(bosDecider)) {
                returnDataMap.put("bos_decider", bosDecider.getLong("id"));
                // Without a group, names come from the user's "name". The group branch below reads
                // "membername" from group members instead.
                returnDataMap.put("all_resoer_entry", bosDecider.getString("name"));
            }
            MulBasedataDynamicObjectCollection bosExaminers = (MulBasedataDynamicObjectCollection) this.getModel().getValue("bos_examinermul");
            if (HRCollUtil.isNotEmpty(bosExaminers)) {
                StringBuilder examinersName = new StringBuilder();
                bosExaminers.forEach(bosUser -> {
                    // The first name is appended bare and each later one after a comma. For
                    // example, names A, B and C give "A,B,C".
                    if (HRStringUtils.isEmpty(examinersName.toString())) {
                        examinersName.append(bosUser.getDynamicObject("fbasedataid").getString("name"));
                    } else {
                        examinersName.append(",").append(bosUser.getDynamicObject("fbasedataid").getString("name"));
                    }
                });
                // Ids are read through "fbasedataid.id" of each multi-basedata row and returned as
                // an Object array.
                returnDataMap.put("bos_examinermul", bosExaminers.stream().map(item -> item.getLong("fbasedataid.id")).toArray());
                returnDataMap.put("all_examer_entry", examinersName.toString());
            }
        } else {
            returnDataMap.put("cergroup", cerGroup.getLong("id"));
            DynamicObject decider = dataEntity.getDynamicObject("decider");
            if (!Objects.isNull(decider)) {
                returnDataMap.put("decider", decider.getLong("id"));
                returnDataMap.put("all_resoer_entry", decider.getString("membername"));
            }
            MulBasedataDynamicObjectCollection examiners = (MulBasedataDynamicObjectCollection) this.getModel().getValue("examinermul");
            if (HRCollUtil.isNotEmpty(examiners)) {
                returnDataMap.put("examinermul", examiners.stream().map(item -> item.getLong("fbasedataid.id")).toArray());
                StringBuilder examinersName = new StringBuilder();
                examiners.forEach(cerGroupMemDy -> {
                    if (HRStringUtils.isEmpty(examinersName.toString())) {
                        examinersName.append(cerGroupMemDy.getDynamicObject("fbasedataid").getString("membername"));
                    } else {
                        examinersName.append(",").append(cerGroupMemDy.getDynamicObject("fbasedataid").getString("membername"));
                    }
                });
                returnDataMap.put("all_examer_entry", examinersName.toString());
            }
        }
        //评议方式，评议开始时间，评议时长，每次间隔时间，评议地点
        DynamicObject reviewMode = dataEntity.getDynamicObject("reviewmode");
        if (!Objects.isNull(reviewMode)) {
            returnDataMap.put("reviewmode", reviewMode.getLong("id"));
        }
        Object value = dataEntity.get("reviewstarttime");
        if (!Objects.isNull(value)) {
            returnDataMap.put("reviewstarttime", value);
        }
        // Zero or negative durations and intervals are treated as unset and omitted from the map.
        int reviewDuration = dataEntity.getInt("reviewduration");
        if (reviewDuration > 0) {
            returnDataMap.put("reviewduration", reviewDuration);
        }
        int eachIntervalTime = dataEntity.getInt("eachintervaltime");
        if (eachIntervalTime > 0) {
            returnDataMap.put("eachintervaltime", eachIntervalTime);
        }
        String reviewVenue = dataEntity.getString("reviewvenue");
        if (HRStringUtils.isNotEmpty(reviewVenue)) {
            returnDataMap.put("reviewvenue", reviewVenue);
        }
        return returnDataMap;
    }


}
