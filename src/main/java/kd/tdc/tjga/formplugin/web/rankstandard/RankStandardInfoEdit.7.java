package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.application.capacity.CapacityService;
import kd.tdc.tjga.business.domain.service.config.IEligibilityDomainService;
import kd.tdc.tjga.business.domain.service.hrti.IHrtiDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final FormCommonService FORM_COMMON_SERVICE = (FormCommonService) ServiceFactory.getService(FormCommonService.class);

    private void handleJobByAction(MessageBoxResult resultValue) {
        // 基职务发生变更：确认后清除相关缓存并重置页面数据，否则恢复原基职务
        if (MessageBoxResult.Yes == resultValue) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject job = dataEntity.getDynamicObject("job");
            Long createOrdId = dataEntity.getLong("createorg.id");
            String currjobid = dataEntity.getString("job.id");
            IPageCache pageCache = this.getPageCache();
            String originjobid = pageCache.get("originjobid");
            if (!ObjectUtils.nullSafeEquals(currjobid, originjobid)) {
                List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(this.buildCurrBaseOn());
                List<Long> allCapacityItemIds = IHrtiDomainService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrdId);
                List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
                if (!CollectionUtils.isEmpty(jobLevelGradeRanges)) {
                    // 清除各职务职级分组在页面缓存中的数据
                    for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
                        DynamicObject joblevelgradev = jobLevelGradeRanges.get(i);
                        Long jobLevelGradeId = joblevelgradev.getLong("id");
                        pageCache.remove("rankstdcapentry_" + jobLevelGradeId);
                        pageCache.remove("eligibilityflexshow_" + jobLevelGradeId);
                        pageCache.remove("rankstdevalsch_" + jobLevelGradeId);
                        for (int j = 0; j < allFirstDimIds.size(); j++) {
                            Long firstDimId = allFirstDimIds.get(j);
                            pageCache.remove("rankstdbehandlevelentry_" + jobLevelGradeId + firstDimId);
                        }
                    }
                }
                this.cacheJobLevelGradeInfos();
            }
            if (null == job) {
                // 处理评估维度
                MulComboEdit mulEdit = (MulComboEdit) this.getView().getControl("evaldim");
                mulEdit.setComboItems(null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "allevaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "realevaldim", null);
                // 处理能力管理
                ControlUtil.setValueNoChangedEvent(this.getView(), "mulcapacityitem", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
                // 处理体系信息
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobscm", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobseqfclasstxt", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "levelgraderangetxt", null);
                // 处理能力
                this.getModel().deleteEntryData("rankstdablentry");
                this.getModel().deleteEntryData("rankstdrentry");
                this.getView().updateView("rankstdablentry");
                this.getView().updateView("rankstdrentry");
                // 重新布局页面
                this.showAndHiddenByJob();
                this.getModel().setDataChanged(false);
            } else {
                // 资格准入
                ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
                this.getModel().deleteEntryData("rankstdablentry");
                this.getView().updateView("rankstdablentry");
                String currBaseOn = this.buildCurrBaseOn();
                List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(currBaseOn);
                // 审议方式，模板
                this.initReviewEntryWithGrade(jobLevelGradeRanges);
                // 评估维度部分
                this.buildEvalDimByJob();
                // 重新布局页面
                this.showAndHiddenByJob();
                // 重新组装职务职级分组的扩展Tab
                this.buildJobLevelGradeTab(null, currBaseOn);
            }
            this.cacheJobLevelGradeInfos();
        } else {
            Long jobOldValue = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get("joboldvalue"));
            ControlUtil.setValueNoChangedEvent(this.getView(), "job", jobOldValue);
        }
    }

    private boolean checkIsChangeEvalDim(List<String> dialogTipMsg) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        if (CollectionUtils.isEmpty(allEvalDimS)) {
            return false;
        }
        List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        boolean isChangeEvalDim = false;
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject dyn = realEvalDimS.get(i);
            DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
            Long realEvalDimId = realEvalDim.getLong("id");
            if (!allFirstDimIds.contains(realEvalDimId)) {
                isChangeEvalDim = true;
                dialogTipMsg.add(ResManager.loadKDString("检测到勾选的“评估维度”发生变更，将会取消勾选发生变更的评估维度，请重新确认评估维度信息。",
                        "RankStandardInfoEdit_32", "tdc-tjga-formplugin"));
                break;
            }
        }
        return isChangeEvalDim;
    }

    private void cancelEvalDim(Boolean dataChange) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        this.getModel().setValue("allevaldim", allFirstDimIds.toArray());
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
        this.getView().updateView("allevaldim");
        MulComboEdit mulEdit = (MulComboEdit) this.getView().getControl("evaldim");
        // 重新构建下多选下拉控件
        ArrayList<ComboItem> comboItems = new ArrayList<>(realEvalDimS.size());
        for (int i = 0; i < allevaldims.size(); i++) {
            DynamicObject dyn = allevaldims.get(i);
            DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf((Object) dim.getPkValue()));
            item.setCaption(new LocaleString(dim.getString("name")));
            comboItems.add(item);
        }
        mulEdit.setComboItems(comboItems);

        StringBuilder evaldimvalue = new StringBuilder();
        boolean isChangeEvalDim = false;
        List<Long> latestEvalDimIds = new ArrayList<>(realEvalDimS.size());
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject dyn = realEvalDimS.get(i);
            DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
            Long realEvalDimId = realEvalDim.getLong("id");
            if (!allFirstDimIds.contains(realEvalDimId)) {
                isChangeEvalDim = true;
            } else {
                latestEvalDimIds.add(realEvalDimId);
            }
        }
        if (isChangeEvalDim) {
            if (CollectionUtils.isEmpty(latestEvalDimIds)) {
                if (dataChange) {
                    this.getModel().setValue("evaldim", null);
                    this.getModel().setValue("realevaldim", null);
                } else {
                    ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", null);
                    ControlUtil.setValueNoChangedEvent(this.getView(), "realevaldim", null);
                }
            } else {
                for (int i = 0; i < latestEvalDimIds.size(); i++) {
                    Long realEvalDimId = latestEvalDimIds.get(i);
                    if (StringUtils.isEmpty(evaldimvalue.toString())) {
                        evaldimvalue.append(",").append(realEvalDimId).append(",");
                    } else {
                        evaldimvalue.append(realEvalDimId).append(",");
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(evaldimvalue)) {
            if (dataChange) {
                this.getModel().setValue("evaldim", evaldimvalue.toString());
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", evaldimvalue.toString());
            }
            // 评估维度设为必录
            MulComboEdit mulComboEdit = (MulComboEdit) this.getControl("evaldim");
            mulComboEdit.setMustInput(true);
            this.getView().updateView("evaldim");
            if (dataChange) {
                this.getModel().setValue("realevaldim", latestEvalDimIds.toArray());
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "realevaldim", latestEvalDimIds.toArray());
            }
            realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
            this.getView().updateView("realevaldim");
        }
    }

    private void setPropertyNotShowChangeNotify() {
        List<String> propertyNameList = new ArrayList<>(32);
        // 评估维度相关
        propertyNameList.add("realevaldim");
        propertyNameList.add("allevaldim");
        // 胜任力相关
        propertyNameList.add("mulcapacityitem");
        // 体系相关
        propertyNameList.add("jobscm");
        propertyNameList.add("jobseqfclasstxt");
        propertyNameList.add("jobgradescmv");
        propertyNameList.add("levelgraderangetxt");
        // 添加岗位
        propertyNameList.add("jobseq");
        propertyNameList.add("jobfamily");
        propertyNameList.add("jobclass");
        for (int i = 0; i < 20; i++) {
            propertyNameList.add("entryjobgrade" + i);
        }
        // 单据头基于职级/基于职务分组的相关字段
        propertyNameList.add("basedon");
        propertyNameList.add("joblevelscmv");
        propertyNameList.add("jobgrade");
        propertyNameList.add("joblevel");
        // 胜任力/关系分组/评估维度/一筛多分组信息相关的属性
        propertyNameList.add("capitemv");
        propertyNameList.add("type");
        propertyNameList.add("caprankv");
        propertyNameList.add("weight");
        propertyNameList.add("rootgroup");
        propertyNameList.add("groupinheritpath");
        // 资格准入相关
        propertyNameList.add("jobgradev");
        propertyNameList.add("joblevelv");
        // 默认审议模板相关
        propertyNameList.add("reviewformv");
        propertyNameList.add("issumscore");
        propertyNameList.add("employeeevalway");
        propertyNameList.add("judgeevalway");
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    private void callBackByJobLevelGrade(String actionId, String currBaseOn) {
        if ("levelGradeDimCapacityCallBack".equals(actionId)
                || "joblevelgradescm".equals(actionId)
                || "joblevelgraderange".equals(actionId)
                || "levelGradeDimCallBack".equals(actionId)
                || "levelGradeCapacityCallBack".equals(actionId)) {
            // 资格准入
            this.getModel().setValue("eligilibityv", null);
        }
        this.reloadJobLevelGradeTabData(currBaseOn);
        // 删除能力
        this.getModel().deleteEntryData("rankstdablentry");
        this.getView().updateView("rankstdablentry");
        // 删除审议详情
        this.getModel().deleteEntryData("rankstdrentry");
        this.getView().updateView("rankstdrentry");
        // 重置主表上的职务职级引用记录
        this.getModel().setValue("jobgradescmv", null);
        this.getModel().setValue("joblevelscmv", null);
        this.getModel().setValue("levelgraderangetxt", null);
        // 重新设置
        this.setValueWithJob(currBaseOn);
    }

    private void callBackByCapacity(String currBaseOn) {
        // 查询是否有新版本
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IPageCache pageCache = this.getPageCache();
        Map<Long, Long> capacityItemIdMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("capacityItemIdMap"));
        Map<Long, Map<Long, List<Long>>> jobrefdimrefitem = (Map<Long, Map<Long, List<Long>>>) SerializationUtils.deSerializeFromBase64(pageCache.get("jobrefdimrefitem"));
        if (CollectionUtils.isEmpty(jobrefdimrefitem)) {// 缓存中没有职务职级与能力的引用关系，无需处理
            return;
        }
        DynamicObjectCollection rankstdablentry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        for (int i = 0; i < rankstdablentry.size(); i++) {
            DynamicObject row = rankstdablentry.get(i);
            DynamicObject joblevelgrade;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = row.getDynamicObject("joblevel");
            } else {
                joblevelgrade = row.getDynamicObject("jobgrade");
            }
            if (null == joblevelgrade) {
                continue;
            }
            Long joblevelgradeid = joblevelgrade.getLong("id");
            if (jobrefdimrefitem.containsKey(joblevelgradeid)) {
                Map<Long, List<Long>> dimrefitem = jobrefdimrefitem.get(joblevelgradeid);
                if (null == dimrefitem) {// 没有能力信息，不需要处理
                    continue;
                }
                DynamicObject rootgroup = row.getDynamicObject("rootgroup");
                Long rootgroupid = rootgroup.getLong("id");
                if (dimrefitem.containsKey(rootgroupid)) {
                    DynamicObject capitemv = row.getDynamicObject("capitemv");
                    long capItemVidPage = capitemv.getBoolean("iscurrentversion") ? capitemv.getLong("sourcevid") : capitemv.getLong("id");
                    List<Long> itemids = dimrefitem.get(rootgroupid);
                    if (itemids.contains(capItemVidPage)) {// 此时能力数据源有变化
                        Long capitemboid = capitemv.getLong("boid");
                        Long latestitemid = capacityItemIdMap.get(capitemboid);
                        this.getModel().setValue("capitemv", latestitemid, i);
                        String type = capitemv.getString("type");
                        if ("1".equals(type)) {
                            // 重置等级
                            this.getModel().setValue("caprankv", null, i);
                        }
                    }
                }
            }
        }
        this.getView().updateView("rankstdablentry");
        this.buildJobLevelGradeTab(null, currBaseOn);
    }

    private void callBackByEligilibity() {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        // 页面上选择的资格准入
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        if (TjgaObjectUtils.isEmpty(eligibilityPage)) {
            return;
        }
        // 当前页面上所选择的本版数据
        long sourcevidPage = HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "1") ?
                eligibilityPage.getLong("sourcevid") : eligibilityPage.getLong("id");
        String properties = "sourcevid,jobgradescmhr,eligibilityentry,eligibilityentry.jobgradevid";
        DynamicObject eligibilityLast = IEligibilityDomainService.getInstance().queryEligibilityByBoId(properties, eligibilityPage.getLong("boid"));
        // 查询到的最新版本数据
        Long eligibilityLastId = eligibilityLast.getLong("sourcevid");
        if (sourcevidPage != eligibilityLastId) {
            // 不一致，说明有变化
            this.getModel().setValue("eligilibityv", eligibilityLastId);
            this.getView().updateView("eligilibityv");
        }
    }

    private void callBackByGradeDimCapacity() {
        // 预留的
    }

    private void callBackByDimCapacity() {
        // 预留的
    }

    private void callBackByGradeCapacity() {
        // 预留的
    }

    private void callBackByGradeDim() {
        // 预留的
    }

    private void updateJobLevelGradeInfoByChangeProp(PropertyChangedArgs args, List<DynamicObject> jobLevelGradeRanges,
                                                     DynamicObjectCollection realEvalDimS, String currjobid) {
        String proName = args.getProperty().getName();
        // 是否启用权重
        if ("isweighton".equals(proName)) {
            this.showAndHiddenWeightCol(jobLevelGradeRanges, realEvalDimS);
            this.showAndHiddenWeightPercent(jobLevelGradeRanges, realEvalDimS);
            return;
        }
        // 资格准入管理模式
        if ("eligilibityv".equals(proName)) {
            this.changeEligilibityvInfo(jobLevelGradeRanges);
            return;
        }
        // 更新显示在一筛多下面的评估维度
        if ("realevaldim".equals(proName)) {
            IPageCache pageCache = this.getPageCache();
            String originjobid = pageCache.get("originjobid");
            if (ObjectUtils.nullSafeEquals(currjobid, originjobid)) {
                this.changeRealEvalDim(args, jobLevelGradeRanges);
                return;
            }
        }
    }
}
