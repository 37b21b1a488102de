package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * Rank standard edit form plugin: previews the evaluation scheme for a selected row and
 * reloads or rebuilds the job level/grade tab and its detail views.
 */
public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * 预览评价方案
     *
     * @param currBaseOn 当前基于标准
     */
    private void previewEvalScm(String currBaseOn) {
        // 当前数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // '职级Tab'
        Tab ranktab = this.getControl("ranktab");
        // 职级分录
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        // 当前职级tab的key
        String currLevelGradeId = ranktab.getCurrentTab();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            String joblevelgradeid = joblevelgradev.getString("id");
            if (ObjectUtils.nullSafeEquals(currLevelGradeId, joblevelgradeid)) {
                currentRowIndex = i;
                break;
            }
        }
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        // 当前职级
        DynamicObject jobLevelGrade;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            jobLevelGrade = rowData.getDynamicObject("joblevelv");
        } else {
            jobLevelGrade = rowData.getDynamicObject("jobgradev");
        }
        if (jobLevelGrade == null) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                this.getView().showTipNotification(ResManager.loadKDString("职级数据已被删除。", "RankStandardInfoEdit_44", "tdc-tjga-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("职等数据已被删除。", "RankStandardInfoEdit_24", "tdc-tjga-formplugin", new Object[0]));
            }
            this.getModel().deleteEntryRow("rankstdrentry", currentRowIndex);
            return;
        }
        // 评议形式
        DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
        if (reviewformv == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“评议形式”。", "RankStandardInfoEdit_15", "tdc-tjga-formplugin", new Object[0]));
            return;
        }
        // 是否计算总分
        String issumscore = rowData.getString("issumscore");
        if (HRStringUtils.equals(reviewformv.getString("isscore"), ReviewFormIsScoreEnum.SCORE.getValue()) && HRStringUtils.isEmpty(issumscore)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“是否计算总分”。", "RankStandardInfoEdit_16", "tdc-tjga-formplugin", new Object[0]));
            return;
        }
        // 是否开启权重
        boolean isweighton = this.getModel().getDataEntity(true).getBoolean("isweighton");
        // 当前职级/职等id
        Long currJobLevelGradeId = jobLevelGrade.getLong("id");
        // 收集当前职级/职等下的能力项评价参数
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>();
        DynamicObjectCollection rankstdablentry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        for (DynamicObject rankstdabl : rankstdablentry) {
            DynamicObject joblevelgrade;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = rankstdabl.getDynamicObject("joblevel");
            } else {
                joblevelgrade = rankstdabl.getDynamicObject("jobgrade");
            }
            Long jobgrageid = joblevelgrade.getLong("id");
            if (ObjectUtils.nullSafeEquals(currJobLevelGradeId, jobgrageid)) {
                // 能力项目
                DynamicObject capacityItem = rankstdabl.getDynamicObject("capitemv");
                // 权重
                Integer weight = isweighton ? rankstdabl.getInt("weight") : -1;
                // 能力等级
                DynamicObject caprankv = rankstdabl.getDynamicObject("caprankv");
                // 评价参数信息
                capItemEvalParamInfos.add(new CapItemEvalParamInfo(Long.valueOf(capacityItem.getLong("id")),
                        capacityItem.getString("name"),
                        Long.valueOf(rankstdabl.getLong("rootgroup.id")),
                        rankstdabl.getString("rootgroup.name"),
                        Long.valueOf(caprankv == null ? 0L : caprankv.getLong("id")),
                        caprankv == null ? "" : caprankv.getString("rankname"),
                        caprankv == null ? "" : caprankv.getString("groupsubdefinition"),
                        weight));
            }
        }
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("caption", jobLevelGrade.getString("name") + "-" + reviewformv.getString("name"));
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("isweighton", isweighton);
        customParams.put("issumscore", issumscore);
        customParams.put("reviewformv", reviewformv.getString("id"));
        customParams.put("judgeevalway", rowData.getString("judgeevalway"));
        customParams.put("fromPage", this.getView().getEntityId());
        // 缓存预览评价方案的参数
        IRankStandardAppService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));
        // 侧滑打开评价方案预览页
        ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", customParams, true);
    }

    /**
     * 重载职位职级序列标签信息
     * 1、保存各标签子页面中已有的数据
     * 2、重建职级/职等标签
     * 3、重建之后将原有数据恢复进去
     */
    private void reloadJobLevelGradeTabData(String currBaseOn) {
        // 获取当前数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 岗位
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // 根据职位匹配出能匹配到的职级/职等范围
        List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            Tab rankTab = this.getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container) rankTabAp.buildRuntimeControl()).getItems());
            this.getView().updateControlMetadata("ranktab", rankTabAp.createControl());
            this.getView().setVisible(true, "emptytipsflex");
            this.getView().setVisible(false, "leveldimtab");
            Label emptytipslabel = this.getControl("emptytipslabel");
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
            } else {
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
            }
            return;
        }
        // 评估维度
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            Tab rankTab = this.getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container) rankTabAp.buildRuntimeControl()).getItems());
            this.getView().updateControlMetadata("ranktab", rankTabAp.createControl());
            this.getView().setVisible(true, "emptytipsflex");
            this.getView().setVisible(false, "leveldimtab");
            Label emptytipslabel = this.getControl("emptytipslabel");
            emptytipslabel.setText(ResManager.loadKDString("请选择评估维度。", "RankStandardInfoEdit_47", "tdc-tjga-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        // 1、把之前的值保存到recoveryrankstdablentrymap中，便于重载时能恢复
        Map<Long, Map<String, Object>> beforerecoveryrankstdablentrymap = new HashMap<>(8);
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        for (int i = 0; i < rankstdrentry.size(); i++) {
            Map<String, Object> joblevelgradetabinfo = new HashMap<>(rankstdrentry.size());
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            Long joblevelgradevid = joblevelgradev.getLong("id");
            Map<Long, Map<String, Object>> dimrefitemmap = new HashMap<>(8);
            DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
            for (int j = 0; j < realevaldim.size(); j++) {
                DynamicObject dynamicObject = realevaldim.get(j);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + joblevelgradevid + rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = this.getView().getView(currbehandlevelentrypageId);
                // 子页面尚未加载时跳过
                if (null != currbehandlevelentryview) {
                    IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                    Map<String, Object> itemmap = new HashMap<>(8);
                    itemmap.put("mulcapacityitem", currbehandlevelentrymodel.getValue("mulcapacityitem"));
                    itemmap.put("rootgroup", currbehandlevelentrymodel.getValue("rootgroup"));
                    itemmap.put("weightpercent", currbehandlevelentrymodel.getValue("weightpercent"));
                    DynamicObjectCollection entryentity = currbehandlevelentrymodel.getDataEntity(true).getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        itemmap.put("entryentity", entryentity);
                        dimrefitemmap.put(rootgroupid, itemmap);
                    }
                }
            }
            joblevelgradetabinfo.put("dimrefitemmap", dimrefitemmap);
            // 评价方案
            String currevalschCacheKey = "rankstdevalsch_" + joblevelgradevid;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview = this.getView().getView(currevalschpageId);
            if (null != currevalschview) {
                IDataModel currevalschmodel = currevalschview.getModel();
                Map<String, Object> rankstdevalschmap = new HashMap<>(8);
                rankstdevalschmap.put("reviewformv", currevalschmodel.getValue("reviewformv"));
                rankstdevalschmap.put("issumscore", currevalschmodel.getValue("issumscore"));
                rankstdevalschmap.put("judgeevalway", currevalschmodel.getValue("judgeevalway"));
                rankstdevalschmap.put("isweighton", currevalschmodel.getValue("isweighton"));
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    rankstdevalschmap.put("currlevel", currevalschmodel.getValue("currlevel"));
                } else {
                    rankstdevalschmap.put("currgrade", currevalschmodel.getValue("currgrade"));
                }
                joblevelgradetabinfo.put("rankstdevalschmap", rankstdevalschmap);
                beforerecoveryrankstdablentrymap.put(joblevelgradevid, joblevelgradetabinfo);
            }
        }
        pageCache.put("recoveryrankstdablentrymap", SerializationUtils.serializeToBase64(beforerecoveryrankstdablentrymap));
        // 2、重新对模板进行渲染
        this.getView().showLoading(new LocaleString());
        rebuildJobLevelGradeTab(jobLevelGradeRanges, currBaseOn);
        this.getView().hideLoading();
        // 3、重载之后进行值恢复
        String recoveryrankstdablentrymapobj = pageCache.get("recoveryrankstdablentrymap");
        if (null == recoveryrankstdablentrymapobj) {
            return;
        }
        Map<Long, Map<String, Object>> recoveryrankstdablentrymap = (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(recoveryrankstdablentrymapobj);
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            Long joblevelgradevid = joblevelgradev.getLong("id");
            if (recoveryrankstdablentrymap.containsKey(joblevelgradevid)) {
                Map<String, Object> joblevelgradetabinfo = recoveryrankstdablentrymap.get(joblevelgradevid);
                Map<Long, Map<String, Object>> dimrefitemmap = (Map<Long, Map<String, Object>>) joblevelgradetabinfo.get("dimrefitemmap");
                DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
                for (int k = 0; k < realevaldim.size(); k++) {
                    DynamicObject dynamicObject = realevaldim.get(k);
                    DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                    Long rootgroupid = rootgroup.getLong("id");
                    Map<String, Object> curriteminfomap = dimrefitemmap.get(rootgroupid);
                    if (null != curriteminfomap) {
                        String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + joblevelgradevid + rootgroupid;
                        String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                        IFormView currbehandlevelentryview = this.getView().getView(currbehandlevelentrypageId);
                        IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                        currbehandlevelentrymodel.setValue("mulcapacityitem", curriteminfomap.get("mulcapacityitem"));
                        currbehandlevelentrymodel.setValue("rootgroup", curriteminfomap.get("rootgroup"));
                        currbehandlevelentrymodel.setValue("weightpercent", curriteminfomap.get("weightpercent"));
                        DynamicObjectCollection entryentity = (DynamicObjectCollection) curriteminfomap.get("entryentity");
                        if (!CollectionUtils.isEmpty(entryentity)) {
                            currbehandlevelentrymodel.deleteEntryData("entryentity");
                            int newEntryRowCount = entryentity.size();
                            if (newEntryRowCount > 0) {
                                currbehandlevelentrymodel.batchCreateNewEntryRow("entryentity", newEntryRowCount);
                                currbehandlevelentrymodel.beginInit();
                                int idx = 0;
                                for (int j = 0; j < entryentity.size(); j++) {
                                    DynamicObject entryrow = entryentity.get(j);
                                    if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                                        currbehandlevelentrymodel.setValue("joblevel", entryrow.get("joblevel"), idx);
                                    } else {
                                        currbehandlevelentrymodel.setValue("jobgrade", entryrow.get("jobgrade"), idx);
                                    }
                                    currbehandlevelentrymodel.setValue("showcapacitydimname", entryrow.get("showcapacitydimname"), idx);
                                    currbehandlevelentrymodel.setValue("capacityitem", entryrow.get("capacityitem"), idx);
                                    currbehandlevelentrymodel.setValue("weight", entryrow.get("weight"), idx);
                                    currbehandlevelentrymodel.setValue("rootgroup", entryrow.get("currrootgroup"), idx);
                                    currbehandlevelentrymodel.setValue("groupinheritpath", entryrow.get("groupinheritpath"), idx);
                                    DynamicObject capacityitem = entryrow.getDynamicObject("capacityitem");
                                    String type = capacityitem.getString("type");
                                    if ("1".equals(type)) {
                                        currbehandlevelentrymodel.setValue("caprankv", entryrow.get("caprankv"), idx);
                                        currbehandlevelentrymodel.setValue("keyword", entryrow.get("keyword"), idx);
                                        currbehandlevelentrymodel.setValue("groupsubdefinition", entryrow.get("groupsubdefinition"), idx);
                                    } else {
                                        currbehandlevelentrymodel.setValue("keyword", entryrow.get("keyword"), idx);
                                        currbehandlevelentrymodel.setValue("definition", entryrow.get("definition"), idx);
                                        currbehandlevelentrymodel.setValue("nagbehavior", entryrow.get("nagbehavior"), idx);
                                    }
                                    idx++;
                                }
                                currbehandlevelentrymodel.endInit();
                                currbehandlevelentryview.updateView("entryentity");
                                this.getModel().setDataChanged(Boolean.FALSE);
                            }
                        }
                        this.getView().sendFormAction(currbehandlevelentryview);
                    }
                }
                String currevalschCacheKey = "rankstdevalsch_" + joblevelgradevid;
                String currevalschpageId = pageCache.get(currevalschCacheKey);
                IFormView currevalschview = this.getView().getView(currevalschpageId);
                IDataModel currevalschmodel = currevalschview.getModel();
                Map<String, Object> rankstdevalschmap = (Map<String, Object>) joblevelgradetabinfo.get("rankstdevalschmap");
                currevalschmodel.setValue("reviewformv", rankstdevalschmap.get("reviewformv"));
                currevalschmodel.setValue("issumscore", rankstdevalschmap.get("issumscore"));
                if (null != rankstdevalschmap.get("judgeevalway")) {
                    currevalschmodel.setValue("judgeevalway", rankstdevalschmap.get("judgeevalway"));
                }
                currevalschmodel.setValue("isweighton", rankstdevalschmap.get("isweighton"));
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    currevalschmodel.setValue("currlevel", rankstdevalschmap.get("currlevel"));
                } else {
                    currevalschmodel.setValue("currgrade", rankstdevalschmap.get("currgrade"));
                }
                this.getView().sendFormAction(currevalschview);
            }
        }
    }

    /**
     * 构建职位职级序列标签
     * 非岗位字段变更时按变更属性更新已有标签，否则重建标签
     *
     * @param args 属性值变更
     */
    private void buildJobLevelGradeTab(PropertyChangedArgs args, String currBaseOn) {
        // 获取当前数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 岗位
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // 根据职位匹配出能匹配到的职级/职等范围
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        // 评估维度
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        if (null != args) {
            String proName = args.getProperty().getName();
            // 变更的不是岗位时，按变更的属性更新职级/职等信息
            if (null != args && !"job".equals(proName)) {
                updateJobLevelGradeInfoByChangeProp(args, jobLevelGradeRanges, realEvalDimS, job.getString("id"));
                return;
            }
        }
        this.getView().showLoading(new LocaleString());
        rebuildJobLevelGradeTab(jobLevelGradeRanges, currBaseOn);
        this.getView().hideLoading();
    }

}
