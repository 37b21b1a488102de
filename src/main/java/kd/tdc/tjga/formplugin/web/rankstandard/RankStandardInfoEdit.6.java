package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.business.application.capacity.CapacityService;
import kd.tdc.tjga.business.domain.service.hrti.IHrtiDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener  {
    private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);


    /**
     * 评估维度变化
     */
    private void changeEvalDim(PropertyChangedArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject jobDyn = dataEntity.getDynamicObject("job");
        String evalDim = dataEntity.getString("evaldim");

        if (null != jobDyn) {
            if (StringUtils.isEmpty(evalDim)) {
                // 评估维度不可为空
                ChangeData[] changeSet = args.getChangeSet();
                Object oldValue = changeSet[0].getOldValue();
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一项评估维度。",
                        "RankStandardInfoEdit_28", "tdc-tjga-formplugin",
                        new Object[0]));
                this.getModel().setValue("evaldim", oldValue);
            } else {
                ChangeData[] changeSet = args.getChangeSet();
                String oldValue = (String) changeSet[0].getOldValue();
                if (null == oldValue) {
                    return;
                }

                String[] oldevaldims = Arrays.stream(oldValue.split(",")).filter(value -> !value.isEmpty()).toArray(String[]::new);

                String[] currevaldims = Arrays.stream(evalDim.split(",")).filter(value -> !value.isEmpty()).toArray(String[]::new);

                List<Long> currdimids = new ArrayList<>(currevaldims.length);
                for (int i = 0; i < currevaldims.length; i++) {
                    if (!StringUtils.isEmpty(currevaldims[i])) {
                        currdimids.add(Long.parseLong(currevaldims[i]));
                    }
                }

                if (currevaldims.length > oldevaldims.length) {
                    DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
                    // 按照原有维度的顺序进行排序
                    List<Long> sortevaldimids = new ArrayList<>(allevaldims.size());
                    for (int i = 0; i < allevaldims.size(); i++) {
                        DynamicObject dyn = (DynamicObject) allevaldims.get(i);
                        DynamicObject dim = dyn.getDynamicObject("fbasedataid");
                        Long dimid = dim.getLong("id");
                        if (currdimids.contains(dimid)) {
                            sortevaldimids.add(dimid);
                        }
                    }
                    StringBuilder evaldimvalue = new StringBuilder();
                    for (int i = 0; i < sortevaldimids.size(); i++) {
                        Long dimid = sortevaldimids.get(i);
                        if (StringUtils.isEmpty(evaldimvalue.toString())) {
                            evaldimvalue.append(",").append(dimid).append(",");
                        } else {
                            evaldimvalue.append(dimid).append(",");
                        }
                    }
                    this.getModel().setValue("evaldim", evaldimvalue.toString());
                    this.getModel().setValue("realevaldim", currdimids.toArray());
                } else {
                    this.getModel().setValue("realevaldim", currdimids.toArray());
                }
                this.getView().updateView("evaldim");
            }
        }
    }

    /**
     * 初始化评估维度信息
     */
    private void initEvalDimAboutInfo() {
        boolean isChangeEvalDim = checkIsChangeEvalDim(new ArrayList<>(1));
        if (isChangeEvalDim) {
            this.cancelEvalDim(true);
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // 按照维度编码从小到大排序
        realEvalDimS.sort(Comparator.comparing(dynamicObject-> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
        // 维度信息
        this.getView().updateView("realevaldim");

        List<Long> allCapacityItemIds = getAllCapacityItemIds();
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject dyn = (DynamicObject) realEvalDimS.get(i);
            DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
            Long realEvalDimId = realEvalDim.getLong("id");
            // 保证全部评估维度中包含评估维度
            if (!allFirstDimIds.contains(realEvalDimId)) {
                allFirstDimIds.add(realEvalDimId);
            }
        }
        this.getModel().setValue("allevaldim", allFirstDimIds.toArray());
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        // 按照维度编码从小到大排序
        allevaldims.sort(Comparator.comparing(dynamicObject-> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
        this.getView().updateView("allevaldim");

        // 评估维度
        MulComboEdit mulEdit = this.getView().getControl("evaldim");
        List<ComboItem> comboItems = new ArrayList<>(realEvalDimS.size());
        for (int i = 0; i < allevaldims.size(); i++) {
            DynamicObject dyn = (DynamicObject) allevaldims.get(i);
            DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(dim.getPkValue()));
            item.setCaption(new LocaleString(dim.getString("name")));
            comboItems.add(item);
        }
        mulEdit.setComboItems(comboItems);

        StringBuilder evaldimvalue = new StringBuilder();
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject dyn = (DynamicObject) realEvalDimS.get(i);
            DynamicObject dim = dyn.getDynamicObject("fbasedataid");
            Long dimid = dim.getLong("id");
            if (StringUtils.isEmpty(evaldimvalue.toString())) {
                evaldimvalue.append(",").append(dimid).append(",");
            } else {
                evaldimvalue.append(dimid).append(",");
            }
        }
        this.getModel().setValue("evaldim", evaldimvalue.toString());
        MulComboEdit mulComboEdit = getControl("evaldim");
        mulComboEdit.setMustInput(true);
        this.getView().updateView("evaldim");
    }

    /**
     * 缓存当前的职务对应的职级/职等范围
     */
    private void cacheJobLevelGradeInfos() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        Long createOrdId = dataEntity.getLong("createorg.id");
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        IPageCache pageCache = this.getPageCache();

        if (rankstdrentry.isEmpty() || job == null) {
            // 没有录入职务宽带标准
            pageCache.remove("joblevelgradeinfo");
            pageCache.remove("levelgradenum");
            if (job == null) {
                pageCache.remove("originjobid");
            }
            return;
        }
        String currBaseOn = buildCurrBaseOn();
        // 获取职务对应的当前职级/职等范围
        List<DynamicObject> joblevelgradeinfos = buildCurrJobLevelGradeRanges(currBaseOn);
        pageCache.put("joblevelgradeinfo", SerializationUtils.serializeToBase64(joblevelgradeinfos));
        pageCache.put("levelgradenum", String.valueOf(joblevelgradeinfos.size()));
        // 缓存职务
        String originjobid = job.getString("id");
        pageCache.put("originjobid", originjobid);

        // 缓存最新的原来设置的最新的职级/职等范围信息
        List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        pageCache.put("originjoblevelgraderanges", SerializationUtils.serializeToBase64(jobLevelGradeRanges));
        // 缓存当前职务下绑定的能力项对应的一级维度
        List<Long> allCapacityItemIds = IHrtiDomainService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrdId);
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        pageCache.put("originallfirstdimids", SerializationUtils.serializeToBase64(allFirstDimIds));
    }

    /**
     * 职务变化处理
     */
    private void changeByJob(PropertyChangedArgs args, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        // 系统参数中的基于与页面不一致时，以系统参数为准
        if (!HRStringUtils.equals(basedon, currBaseOn)) {
            ControlUtil.setValueNoChangedEvent(this.getView(), "basedon", basedon);
            currBaseOn = basedon;
        }


        DynamicObject jobDyn = dataEntity.getDynamicObject("job");
        ChangeData[] changeSet = args.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();

        // << 关联变化信息
        propertyChangeWithJob((DynamicObject) oldValue);
        // 关联变化信息 >>
        if (null != jobDyn) {
            ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", dataEntity.getLong("jobscm.joblevelscm.id"));
            ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", dataEntity.getLong("jobscm.jobgradescm.id"));
        } else {
            ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", null);
            ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", null);
        }

        // 未选择职务状态下执行就是 null
        if (null == oldValue) {
            // 选择新的职务且变化时执行
            if (null != jobDyn) {
                // 评估维度回写
                buildEvalDimByJob();
                // 根据是否选择职务处理控件的显示和隐藏
                showAndHiddenByJob();
                // 构建职级/职等页签内容
                buildJobLevelGradeTab(args, currBaseOn);
                // 缓存条目数据
                cacheJobLevelGradeInfos();
            }
        } else {
            if (null == jobDyn) {
                DynamicObject job = dataEntity.getDynamicObject("job");
                if (null == job) {
                    this.getView().setVisible(false, "viewjobinfo");
                } else {
                    this.getView().setVisible(true,"viewjobinfo");
                }
            }
        }
    }

    /**
     * 权重开关变化处理，关闭且已填写权重时先确认
     */
    private void changeByIsWeighton(PropertyChangedArgs args, String currBaseOn) {
        DynamicObject data = this.getModel().getDataEntity(true);
        boolean isweighton = data.getBoolean("isweighton");
        boolean isChangeWeight = checkIsChangeWeight();
        if (!isweighton && isChangeWeight) {
            this.getView()
                    .showConfirm(ResManager.loadKDString("关闭后，将清空已填写的权重信息，是否确认关闭？", "RankStandardInfoEdit_17",
                                    "tdc-tjga-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isweighton"));
        } else {
            this.buildJobLevelGradeTab(args, currBaseOn);
        }
    }

    /**
     * 评估维度变化处理
     */
    private void changeByRealEvalDim(PropertyChangedArgs args, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
        // 重新按照number进行排序
        realevaldim.sort(Comparator.comparing(dynamicObject-> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
        this.getView().updateView("realevaldim");

        IPageCache pageCache = this.getPageCache();
        // 缓存的原职务信息
        String originjobid = pageCache.get("originjobid");
        // 现在选择的职务信息
        String currjobid = dataEntity.getString("job.id");

        if (CollectionUtils.isEmpty(realevaldim) || !ObjectUtils.nullSafeEquals(originjobid, currjobid)) {
            // 未选择评估维度不管
            // 职务变化
            return;
        }
        // 构建职级/职等页签内容
        buildJobLevelGradeTab(args, currBaseOn);
    }

    /**
     * 申请资格变化时，校验职级/职等范围并切换为对应的源版本
     */
    private void changeByEligilibityv() {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // 获取最新的准入条件
        if (eligibilityPage != null
                && HRStringUtils.equals((String) eligibilityPage.getString("iscurrentversion"), "true")) {
            HRBaseServiceHelper eligibeilityHelper = new HRBaseServiceHelper("tjga_eligibility");
            DynamicObject eligibilityLastest = eligibeilityHelper.queryOne(eligibilityPage.getLong("id"));
            DynamicObjectCollection eligibilityentry = eligibilityLastest.getDynamicObjectCollection("eligibilityentry");
            // 最新的职级/职等
            List<DynamicObject> levelGradesLastest = new ArrayList<>(eligibilityentry.size());
            String currBaseOn = buildCurrBaseOn();
            for (int i = 0; i < eligibilityentry.size(); i++) {
                DynamicObject row = (DynamicObject) eligibilityentry.get(i);
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    levelGradesLastest.add(row.getDynamicObject("joblevelvid"));
                } else {
                    levelGradesLastest.add(row.getDynamicObject("jobgradevid"));
                }
            }
            // 缓存的当前职务职级/职等信息
            Map<Integer, DynamicObject> jobLevelGradeIndexMap = getJobLevelGradeIndexMapFromCache();
            if (this.ifRangeSameWithJobAndEligibility(jobLevelGradeIndexMap, levelGradesLastest)) {
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    this.getView().showErrorNotification(
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("当前“%s”的职级范围不在所选申请资格的职级范围内。", "RankStandardInfoEdit_43",
                                            "tdc-tjga-formplugin", new Object[0]),
                                    rankStandardInfo.getString("job.name")));
                } else {
                    this.getView().showErrorNotification(
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("当前“%s”的职等范围不在所选申请资格的职等范围内。", "RankStandardInfoEdit_20",
                                            "tdc-tjga-formplugin", new Object[0]),
                                    rankStandardInfo.getString("job.name")));
                }
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
            } else {
                this.getModel().setValue("eligilibityv", eligibilityPage.getLong("sourcevid"));
            }
        }
    }

    /**
     * 评审表单变化时，当前版本切换为对应的源版本
     */
    private void changeReviewFormv(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
        LOGGER.info("currentRowIndex:{}", currentRowIndex);
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
        if (reviewformv != null && HRStringUtils.equals((String) reviewformv.getString("iscurrentversion"), "true")) {
            this.getModel().beginInit();
            this.getModel().setValue(name, reviewformv.getLong("sourcevid"), currentRowIndex);
            this.getModel().endInit();
        }

        setEnableWithIssumscore(currentRowIndex);
        this.getView().updateView("rankstdrentry", currentRowIndex);
    }

    /***
     * 判断是否已填写权重
     */
    private boolean checkIsChangeWeight() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            // 未选职务，不管
            return false;
        }
        // 当前的职级职等范围
        String currBaseOn = buildCurrBaseOn();
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (null == jobLevelGradeRanges || jobLevelGradeRanges.isEmpty()) {
            return false;
        }
        // 现在选择评估维度
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return false;
        }
        IPageCache pageCache = this.getPageCache();
        // 判断各条目页面中是否有非零权重
        boolean isChangeWeight = false;
        for (int i = 0; i < jobLevelGradeRanges.size() && !(isChangeWeight); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < realEvalDimS.size() && !(isChangeWeight); j++) {
                DynamicObject row = (DynamicObject) realEvalDimS.get(j);
                DynamicObject realevaldim = row.getDynamicObject("fbasedataid");
                String realevaldimid = realevaldim.getString("id");
                String cachepageid = "rankstdbehandlevelentry_" + joblevelgradeid + realevaldimid;
                String pageid = pageCache.get(cachepageid);
                IFormView entryview = this.getView().getView(pageid);
                DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentity)) {
                    continue;
                }

                for (int k = 0; k < entryentity.size(); k++) {
                    DynamicObject entryrow = (DynamicObject) entryentity.get(k);
                    int weight = entryrow.getInt("weight");
                    if (0 != weight) {
                        isChangeWeight = true;
                        break;
                    }
                }
            }
        }
        return isChangeWeight;
    }

    /**
     * 根据权重开启是否执行后续操作
     */
    private void handleWeightByAction(MessageBoxResult resultValue) {
        if (MessageBoxResult.Yes == resultValue) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (null == job) {
                // 未选职务，不管
                return;
            }
            // 原有的最新的职级职等维度
            String currBaseOn = buildCurrBaseOn();
            List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
            if (null == jobLevelGradeRanges || jobLevelGradeRanges.isEmpty()) {
                return;
            }
            // 更新页面数据
            updateStdEntryWithWeightOn(jobLevelGradeRanges);

            DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
            if (CollectionUtils.isEmpty(realEvalDimS)) {
                // 未填写评估维度，不管
                return;
            }
            // 1.展示隐藏权重相关列信息
            showAndHiddenWeightCol(jobLevelGradeRanges, realEvalDimS);

            // 2.更新权重比例信息
            showAndHiddenWeightPercent(jobLevelGradeRanges, realEvalDimS);
        } else {
            ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", Boolean.TRUE);
        }
    }
}
