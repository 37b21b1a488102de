package kd.tdc.tjga.formplugin.web.rankstandard;
import com.google.common.collect.Maps;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.domain.service.hrti.IHrtiDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.EmployeeEvalWayEnum;
import kd.tdc.tjga.common.enums.JudgeEvalWayEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners(new String[]{"btnadditem"});
        addClickListeners(new String[]{"btn_prepage"});
        addClickListeners(new String[]{"btn_nextpage"});
        MulComboEdit mulComboEdit = (MulComboEdit) getControl("evaldim");
        mulComboEdit.addClickListener(this);
        mulComboEdit.addItemClickListener(this);
        addClickListeners(new String[]{"evaldim"});
        // grade columns are generated dynamically, at most 20 of each kind
        for (int i = 0; i < 20; i++) {
            BasedataEdit gradeEdit = (BasedataEdit) getView().getControl("grade" + i);
            Optional.ofNullable(gradeEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
            BasedataEdit gradeNwEdit = (BasedataEdit) getView().getControl("gradenw" + i);
            Optional.ofNullable(gradeNwEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        }
        BasedataEdit eligilibityEdit = (BasedataEdit) getView().getControl("eligilibityv");
        Optional.ofNullable(eligilibityEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        BasedataEdit reviewformvEdit = (BasedataEdit) getView().getControl("reviewformv");
        Optional.ofNullable(reviewformvEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        BasedataEdit jobEdit = (BasedataEdit) getControl("job");
        jobEdit.addBeforeF7SelectListener(this);
        BasedataEdit eligilibityvEdit = (BasedataEdit) getControl("eligilibityv");
        eligilibityvEdit.addBeforeF7SelectListener(this);
        eligilibityvEdit.addAfterF7SelectListener(this);
        addClickListeners(new String[]{"quickadd"});
        addClickListeners(new String[]{"useotherconfig"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            switch (control.getKey()) {
                case "evaldim": {
                    Object job = this.getModel().getValue("job");
                    if (null == job) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                    }
                    break;
                }
                case "quickadd":
                    this.openMulCapacityItemF7();
                    break;
                case "useotherconfig":
                    this.useotherconfig();
                    break;
                default:
                    break;
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("eligilibityv", propertyName)) {
            DynamicObject rankStandardInfo = getModel().getDataEntity(true);
            String currBaseOn = this.buildCurrBaseOn();
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", rankStandardInfo.getLong("jobscm.joblevelscm.id"));
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", rankStandardInfo.getLong("jobscm.jobgradescm.id"));
            }
            DynamicObject job = rankStandardInfo.getDynamicObject("job");
            if (null == job) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject eligilibityv = this.getModel().getDataEntity(true).getDynamicObject("eligilibityv");
            if (null != eligilibityv) {
                Long eligilibityvboid = eligilibityv.getLong("boid");
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setSelectedRow(eligilibityvboid);
            }
            QFilter filter;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                filter = new QFilter("joblevelscmhr.boid", "=", rankStandardInfo.getLong("joblevelscmv.boid"));
            } else {
                filter = new QFilter("jobgradescmhr.boid", "=", rankStandardInfo.getLong("jobgradescmv.boid"));
            }
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        } else if (!HRStringUtils.equals("reviewformv", propertyName)) {
            if (HRStringUtils.equals("job", propertyName)) {
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
            } else if ("mulcapacityitem".equals(propertyName)) {
                List<Long> allCapacityItemIds = getAllCapacityItemIds();
                QFilter capItemIdQFilter = new QFilter("id","in",allCapacityItemIds);
                beforeF7SelectEvent.addCustomQFilter(capItemIdQFilter);
            }
        } else {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
            DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
            long reviewformId = rowData.getLong("reviewformv.boid");
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "!=", reviewformId));
        }

    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // nothing to do after an F7 selection
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        this.setPropertyNotShowChangeNotify();
        TextEdit number = (TextEdit) this.getControl("number");
        if (number.checkEditFieldStatus()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        String currBaseOn = this.buildCurrBaseOn();
        this.showAndHiddenByJob();
        if (HRStringUtils.equals("levelGradeDimCapacityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (!HRStringUtils.equals("joblevelgradescm", actionId)
                && !HRStringUtils.equals("joblevelgraderange", actionId)) {
            if (HRStringUtils.equals("dimCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.cancelEvalDim(true);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("capacityItem", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByCapacity(currBaseOn);
            } else if (HRStringUtils.equals("levelGradeDimCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.cancelEvalDim(false);
                this.callBackByEligilibity();
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("levelGradeCapacityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByCapacity(currBaseOn);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
            } else if (HRStringUtils.equals("dimCapacityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.callBackByCapacity(currBaseOn);
                this.callBackByEligilibity();
                this.cancelEvalDim(false);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("eligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByEligilibity();
            } else if (HRStringUtils.equals("dimCapacityEligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.callBackByEligilibity();
                this.callBackByCapacity(currBaseOn);
                this.cancelEvalDim(false);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("capacityEligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByEligilibity();
                this.callBackByCapacity(currBaseOn);
            } else if (HRStringUtils.equals("dimEligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.cancelEvalDim(true);
                this.callBackByEligilibity();
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("checkBaseDonChangeCallBack", actionId)
                    || HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByBaseDonChange(actionId);
            }
        } else {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        }
        if ("useotherconfig".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            String selectJobLevelGradeId = (String) event.getReturnData();
            if (null != selectJobLevelGradeId) {
                this.buildCurrGradeInfoBySelectGrade(selectJobLevelGradeId);
            }
        }
        if ("isChangeEvalDim".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.cancelEvalDim(true);
            this.getView().invokeOperation("insertdata_his");
        }
    }

    /**
     * Reads the cached job level/grade infos, refreshing the cache when it no longer matches
     * the current ranges, and returns them keyed by their position.
     */
    private Map<Integer, DynamicObject> getJobLevelGradeIndexMapFromCache() {
        String joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
        if (null == joblevelgradeinfoobj) {
            this.cacheJobLevelGradeInfos();
            joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            if (null == joblevelgradeinfoobj) {
                return new HashMap<>(1);
            }
        } else {
            List<DynamicObject> cachejoblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            List<DynamicObject> currjoblevelgradeinfos = this.buildCurrJobLevelGradeRanges(this.buildCurrBaseOn());
            if (cachejoblevelgradeinfos.size() == currjoblevelgradeinfos.size()) {
                for (int i = 0; i < cachejoblevelgradeinfos.size(); ++i) {
                    DynamicObject cachejoblevelgradeinfo = cachejoblevelgradeinfos.get(i);
                    DynamicObject currjoblevelgradeinfo = currjoblevelgradeinfos.get(i);
                    if (cachejoblevelgradeinfo.getLong("id") != currjoblevelgradeinfo.getLong("id")) {
                        this.cacheJobLevelGradeInfos();
                        joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
                        break;
                    }
                }
            } else {
                this.cacheJobLevelGradeInfos();
                joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            }
        }
        Map<Integer, DynamicObject> jobLevelGradeIndexMap;
        if (null == joblevelgradeinfoobj) {
            jobLevelGradeIndexMap = new HashMap<>(1);
        } else {
            List<DynamicObject> joblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            jobLevelGradeIndexMap = Maps.newHashMapWithExpectedSize(joblevelgradeinfos.size());
            for (int i = 0; i < joblevelgradeinfos.size(); ++i) {
                jobLevelGradeIndexMap.put(i, joblevelgradeinfos.get(i));
            }
        }
        return jobLevelGradeIndexMap;
    }

    private void updateStdEntryWithWeightOn(List<DynamicObject> jobLevelGradeRanges) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        if (CollectionUtils.isEmpty(allEvalDimS)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();

        for(int i = 0; i < jobLevelGradeRanges.size(); ++i) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");

            for (int j = 0; j < allEvalDimS.size(); ++j) {
                DynamicObject row = (DynamicObject)allEvalDimS.get(j);
                DynamicObject dim = row.getDynamicObject("fbasedataid");
                String dimid = dim.getString("id");
                String cachepageid = "rankstdbehandlevelentry_" + joblevelgradeid + dimid;
                String pageid = pageCache.get(cachepageid);
                IFormView entryview = this.getView().getView(pageid);
                if (null != entryview) {
                    DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                    DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (int k = 0; k < entryentity.size(); ++k) {
                            DynamicObject entryrow = (DynamicObject)entryentity.get(k);
                            int weight = entryrow.getInt("weight");
                            if (0 != weight) {
                                entryrow.set("weight", null);
                            }
                        }

                        entryview.updateView("entryentity");
                    }
                }
            }
        }

    }

    static class TempRowData {
        private final String capacitygroup;
        private final boolean isNewData;
        private final DynamicObject data;

        TempRowData(DynamicObject data, boolean isNewData, String capacitygroup) {
            this.data = data;
            this.isNewData = isNewData;
            this.capacitygroup = capacitygroup;
        }

        public String getCapacitygroup() {
            return this.capacitygroup;
        }

        public boolean getIsNewData() {
            return this.isNewData;
        }

        public DynamicObject getData() {
            return this.data;
        }
    }

    /**
     * 根据职级或职等范围初始化评审表单录入
     * @param jobLevelGradeRanges 职级或职等范围
     */
    private void initReviewEntryWithGrade(List<DynamicObject> jobLevelGradeRanges) {
        IDataModel dataModel = this.getModel();
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        String currBaseDon = this.buildCurrBaseOn();
        if ("10".equals(currBaseDon)) {
            vs.addField("joblevelv");
        } else {
            vs.addField("jobgradev");
        }
        vs.addField("reviewformv");
        vs.addField("issumscore");
        vs.addField("employeeevalway");
        vs.addField("judgeevalway");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            final DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            vs.addRow(new Object[]{i, joblevelgrade.get("id"), null, null, EmployeeEvalWayEnum.EVALUATION_ONLY_ITEM.getValue(),
                    JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue()});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("rankstdrentry");
        model.beginInit();
        model.batchCreateNewEntryRow("rankstdrentry", vs);
        model.endInit();
        this.getView().updateView("rankstdrentry");
    }

    private List<Long> getAllCapacityItemIds() {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        return IHrtiDomainService.getInstance().queryCapacityItemIds(rankStandardInfo.getLong("job.id"),
                rankStandardInfo.getLong("createorg.id"));
    }

    private void showFormWithEligibility() {

        long eligibilityId = this.getModel().getDataEntity(true).getLong("eligilibityv.id");
        if (eligibilityId == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eligilibityflexap"});
        } else {
            DynamicObject eligibility = this.getModel().getDataEntity(true).getDynamicObject("eligilibityv");
            if (HRStringUtils.equals(eligibility.getString("iscurrentversion"), "true")) {
                eligibilityId = eligibility.getLong("sourcevid");
                this.getModel().beginInit();
                this.getModel().setValue("eligilibityv", eligibilityId);
                this.getModel().endInit();
                this.getView().updateView("eligilibityv");
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{"eligilibityflexap"});
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("eligilibityflexap");
            formShowParameter.setFormId("tjga_eligibilityflexshow");
            formShowParameter.setPkId(eligibilityId);
            formShowParameter.setStatus(OperationStatus.VIEW);
            Map<Integer, DynamicObject> jobGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();
            List<Long> jobGradeIds = jobGradeIndexMap.values().stream().map((dy) -> {
                return dy.getLong("id");
            }).collect(Collectors.toList());
            formShowParameter.setCustomParam("jobGradeIds", TjgaObjectUtils.toJSONString(jobGradeIds));
            this.getView().showForm(formShowParameter);
        }
    }
}
