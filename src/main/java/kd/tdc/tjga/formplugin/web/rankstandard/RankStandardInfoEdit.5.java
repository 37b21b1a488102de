package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.capacity.CapacityService;
import kd.tdc.tjga.business.domain.repository.HbssRepository;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.EvalSchParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;

/**
 * 职级标准单据
 */
public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * 引用所选职级（等级）的数据到当前职级（等级）
     *
     * @param selectJobLevelGradeId 所选职级（等级）ID
     */
    private void buildCurrGradeInfoBySelectGrade(String selectJobLevelGradeId) {
        // 获取当前 tab 页签Key ID
        Tab ranktab = this.getView().getControl("ranktab");
        String currentTabId = ranktab.getCurrentTab();
        Long currJobLevelGradeId = Long.parseLong(currentTabId);
        // 缓存到自动生成到视图中的 rankstdcapentry
        String currcapentrycacheKey = "rankstdcapentry_" + currJobLevelGradeId;
        IPageCache pageCache = this.getView().getPageCache();
        String currcapentrypageId = pageCache.get(currcapentrycacheKey);
        IFormView currcapentryView = getView().getView(currcapentrypageId);
        IDataModel currcapentryModel = currcapentryView.getModel();
        if (null != selectJobLevelGradeId) {
            //------------------------------ 重置维度相关 开始 ------------------------------------------
            // 重置能力项集合选择器 mulcapacityitem
            String selectcapentryCacheKey = "rankstdcapentry_" + selectJobLevelGradeId;
            String selectcapentrypageId = pageCache.get(selectcapentryCacheKey);
            IFormView selectcapEntryView = getView().getView(selectcapentrypageId);
            IDataModel selectcapEntrymodel = selectcapEntryView.getModel();
            currcapentryModel.setValue("mulcapacityitem", selectcapEntrymodel.getValue("mulcapacityitem"));
            this.getView().sendFormAction(currcapentryView);
            // 开始执行从所选职级（等级） 带出 依赖于对应分组维度集合的相关页签内容
            DynamicObjectCollection realevaldim = this.getModel().getDataEntity(true).getDynamicObjectCollection("realevaldim");
            String currBaseOn = this.getModel().getDataEntity(true).getString("basedon");
            for (int i = 0; i < realevaldim.size(); i++) {
                DynamicObject dynamicObject = realevaldim.get(i);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                //------------------------------ 开始执行行权重相关页签 ------------------------------------------

                // 获取所选职级（等级）对应页签 rankstdbehandlevelentry_ 的ID
                String selectbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + selectJobLevelGradeId + rootgroupid;
                String selectbehandlevelentrypageId = pageCache.get(selectbehandlevelentryCacheKey);
                IFormView selectbehandlevelentryview = getView().getView(selectbehandlevelentrypageId);
                IDataModel selectbehandlevelentrymodel = selectbehandlevelentryview.getModel();
                // 获取当前职级（等级）对应页签 rankstdbehandlevelentry_ 的ID
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + currJobLevelGradeId + rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = getView().getView(currbehandlevelentrypageId);
                IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                // 带出 能力项（分组）集合
                currbehandlevelentrymodel.setValue("mulcapacityitem", selectbehandlevelentrymodel.getValue("mulcapacityitem"));
                // 带出 第一主维度
                currbehandlevelentrymodel.setValue("rootgroup", selectbehandlevelentrymodel.getValue("rootgroup"));
                // 带出 权重率
                currbehandlevelentrymodel.setValue("weightpercent", selectbehandlevelentrymodel.getValue("weightpercent"));
                // 先删除行权重分录 entryentity 再按所选职级（等级）重新生成
                DynamicObjectCollection selectbehandlevelentryentryentity =
                        selectbehandlevelentrymodel.getDataEntity(true).getDynamicObjectCollection("entryentity");
                // 需要创建的行数
                int newEntryRowCount = selectbehandlevelentryentryentity.size();
                // 先删除已有行
                currbehandlevelentrymodel.deleteEntryData("entryentity");
                if (newEntryRowCount > 0) {
                    currbehandlevelentrymodel.batchCreateNewEntryRow("entryentity", newEntryRowCount);
                    currbehandlevelentrymodel.beginInit();
                    for (int j = 0; j < selectbehandlevelentryentryentity.size(); j++) {
                        DynamicObject row = selectbehandlevelentryentryentity.get(j);
                        long itemId = row.getLong("capacityitem.id");
                        String entityId = currbehandlevelentryview.getEntityId();
                        // 等级类分录带出分级维度值及分组子维度定义
                        if ("tjga_rankstdlevelentry".equals(entityId)) {
                            DynamicObject caprankv = row.getDynamicObject("caprankv");
                            currbehandlevelentrymodel.setValue("caprankv", caprankv, j);
                            currbehandlevelentrymodel.setValue("groupsubdefinition", row.get("groupsubdefinition"), j);
                        } else {
                            currbehandlevelentrymodel.setValue("definition", row.get("definition"), j);
                            currbehandlevelentrymodel.setValue("nagbehavior", row.get("nagbehavior"), j);
                        }
                        currbehandlevelentrymodel.setValue("keyword", row.get("keyword"), j);
                        currbehandlevelentrymodel.setValue("capacityitem", itemId, j);
                        currbehandlevelentrymodel.setValue("weight", row.get("weight"), j);
                        // 给出当前等级或职级值
                        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn))
                            currbehandlevelentrymodel.setValue("joblevel", currJobLevelGradeId, j);
                        else
                            currbehandlevelentrymodel.setValue("jobgrade", currJobLevelGradeId, j);
                        // 带出当前根分组、继承路径及维度显示名称
                        currbehandlevelentrymodel.setValue("currrootgroup", row.get("currrootgroup"), j);
                        currbehandlevelentrymodel.setValue("groupinheritpath", row.get("groupinheritpath"), j);
                        currbehandlevelentrymodel.setValue("showcapacitydimname", row.get("showcapacitydimname"), j);
                    }
                    currbehandlevelentrymodel.endInit();
                }
                currbehandlevelentrymodel.setDataChanged(Boolean.TRUE); // 标记为已修改
                // 根据是否开启行权重控制权重列显示
                DynamicObject dataEntity = this.getModel().getDataEntity();
                boolean isweighton = dataEntity.getBoolean("isweighton");
                currbehandlevelentryview.setVisible(isweighton, new String[]{"weight"});
                currbehandlevelentryview.updateView("entryentity"); // 更新界面
                this.getView().sendFormAction(currbehandlevelentryview);
                //------------------------------ 结束执行行权重相关页签 ------------------------------------------
            }
            //------------------------------ 结束执行维度相关 结束 ------------------------------------------
            //------------------------------ 开始执行评价计划参数页签 ------------------------------------------
            String selectevalschCacheKey = "rankstdevalsch_" + selectJobLevelGradeId;
            String selectevalschpageId = pageCache.get(selectevalschCacheKey);
            IFormView selectevalschview = getView().getView(selectevalschpageId);
            IDataModel selectevalschmodel = selectevalschview.getModel();
            String currevalschCacheKey = "rankstdevalsch_" + currJobLevelGradeId;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview = getView().getView(currevalschpageId);
            IDataModel currevalschmodel = currevalschview.getModel();
            currevalschmodel.setValue("reviewformv", selectevalschmodel.getValue("reviewformv")); // 评价表单
            currevalschmodel.setValue("issumscore", selectevalschmodel.getValue("issumscore")); // 是否只汇总得分
            if (null != selectevalschmodel.getValue("judgeevalway"))
                currevalschmodel.setValue("judgeevalway", selectevalschmodel.getValue("judgeevalway")); // 等级判定方式
            currevalschmodel.setValue("isweighton", selectevalschmodel.getValue("isweighton")); //是否开启行权重
            this.getView().sendFormAction(currevalschview);
            //------------------------------ 结束执行评价计划参数页签 ------------------------------------------
            this.getView().showSuccessNotification(ResManager.loadKDString("引用成功。", "RankStandardInfoEdit_30", "tdc-tjga-formplugin", new Object[0]));
        }
    }

    /**
     * 从各页签中读取行，构造职级标准分录
     * @param currBaseOn 基准（职级或职等）
     */
    private void buildRankStdEntryByGradeTab(String currBaseOn) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        /*** 职务不存在直接返回 */
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) return;
        DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
        /*** 分组维度不存在直接返回 */
        if (CollectionUtils.isEmpty(realevaldim)) return;
        /*** 获取当前职级（等级）范围 */
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) return;
        IPageCache pageCache = getView().getPageCache();
        /*** 行权重分录数据 */
        List<DynamicObjectCollection> behandlevelentryentryentitys = new ArrayList<>(jobLevelGradeRanges.size() + realevaldim.size());
        /*** 评价计划参数页签数据 */
        List<EvalSchParamInfo> evalSchParamInfos = new ArrayList<>(jobLevelGradeRanges.size());
        boolean allJobLevelGradeTabDataLoaded = true;
        for (int i = 0; i < jobLevelGradeRanges.size() && allJobLevelGradeTabDataLoaded; i++) {
            DynamicObject jobLevelGradeDyn = jobLevelGradeRanges.get(i);
            Long currJobLevelGradeId = jobLevelGradeDyn.getLong("id");
            for (int j = 0; j < realevaldim.size(); j++) {
                DynamicObject dynamicObject = realevaldim.get(j);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                /*** 读取行权重分录数据 */
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_"
                        + currJobLevelGradeId + rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = getView().getView(currbehandlevelentrypageId);
                IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                DynamicObjectCollection currbehandlevelentryentryentity =
                        currbehandlevelentrymodel.getDataEntity(true).getDynamicObjectCollection("entryentity");
                behandlevelentryentryentitys.add(currbehandlevelentryentryentity);
            }
            /*** 执行读取评价计划参数页签数据 */
            String currstdevalschkey = "rankstdevalsch_" + currJobLevelGradeId;
            String currstdevalschpageid = pageCache.get(currstdevalschkey);
            IFormView currstdevalschview = getView().getView(currstdevalschpageid);
            IDataModel currstdevalschviewmodel = currstdevalschview.getModel();
            EvalSchParamInfo evalSchParamInfo = new EvalSchParamInfo();
            DynamicObject currstdevalschdataEntity = currstdevalschviewmodel.getDataEntity();
            evalSchParamInfo.setReviewFormvId(currstdevalschdataEntity.getLong("reviewformv.id"));
            evalSchParamInfo.setIsSumScore(currstdevalschdataEntity.getString("issumscore"));
            evalSchParamInfo.setJudgeEvalWay(currstdevalschdataEntity.getString("judgeevalway"));
            evalSchParamInfo.setCurrGradeId(currJobLevelGradeId);
            evalSchParamInfo.setWeightOn(currstdevalschdataEntity.getBoolean("isweighton"));
            evalSchParamInfos.add(evalSchParamInfo);
        }
        IDataModel model = getModel();
        if (!CollectionUtils.isEmpty(behandlevelentryentryentitys)) {
            model.deleteEntryData("rankstdablentry");
            int newEntryRowCount = 0;
            for (int i = 0; i < behandlevelentryentryentitys.size(); i++) {
                DynamicObjectCollection entry = behandlevelentryentryentitys.get(i);
                for (int j = 0; j < entry.size(); j++) {
                    newEntryRowCount++;
                }
            }
            if (newEntryRowCount > 0) {
                model.batchCreateNewEntryRow("rankstdablentry", newEntryRowCount);
                model.beginInit();
                int idx = 0;
                for (int i = 0; i < behandlevelentryentryentitys.size(); i++) {
                    DynamicObjectCollection entry = behandlevelentryentryentitys.get(i);
                    for (int j = 0; j < entry.size(); j++) {
                        DynamicObject row = entry.get(j);
                        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn))
                            model.setValue("joblevel", row.get("joblevel"), idx);
                        else
                            model.setValue("jobgrade", row.get("jobgrade"), idx);
                        DynamicObject capacityitem = row.getDynamicObject("capacityitem");
                        model.setValue("capitemv", capacityitem.getBoolean("iscurrentversion") ?
                                capacityitem.getLong("sourcevid") : capacityitem.getLong("id"), idx);
                        model.setValue("weight", row.get("weight"), idx);
                        String type = capacityitem.getString("type");
                        if ("1".equals(type))
                            model.setValue("caprankv", row.get("caprankv"), idx);
                        model.setValue("rootgroup", row.get("currrootgroup"), idx);
                        model.setValue("groupinheritpath", row.get("groupinheritpath"), idx);
                        idx++;
                    }
                }
                model.endInit();
                getView().updateView("rankstdablentry");
                getModel().setDataChanged(Boolean.TRUE);
            }
        }
        if (!CollectionUtils.isEmpty(evalSchParamInfos)) {
            model.beginInit();
            for (int i = 0; i < evalSchParamInfos.size(); i++) {
                EvalSchParamInfo evalSchParamInfo = evalSchParamInfos.get(i);
                model.setValue("jobgradev", evalSchParamInfo.getCurrGradeId(), i);
                model.setValue("issumscore", evalSchParamInfo.getIsSumScore(), i);
                model.setValue("reviewformv", evalSchParamInfo.getReviewFormvId(), i);
                if (null != evalSchParamInfo.getJudgeEvalWay())
                    model.setValue("judgeevalway", evalSchParamInfo.getJudgeEvalWay(), i);
            }
            model.endInit();
            getView().updateView("rankstdrentry");
            getModel().setDataChanged(Boolean.TRUE);
        }
    }

    /**
     * 评价维度变更后同步各职级（等级）页签
     * @param args the args
     * @param jobLevelGradeRanges 职级（等级）范围
     */
    private void changeRealEvalDim(PropertyChangedArgs args, List<DynamicObject> jobLevelGradeRanges) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection oldevaldims = (DynamicObjectCollection) args.getChangeSet()[0].getOldValue();
        if (CollectionUtils.isEmpty(oldevaldims))
            return;
        DynamicObjectCollection currevaldims = dataEntity.getDynamicObjectCollection("realevaldim");
        List<Long> needhiddendims = new ArrayList<>(currevaldims.size());
        List<Long> needshowdims = new ArrayList<>(currevaldims.size());
        List<Long> currevaldimids = new ArrayList<>(currevaldims.size());
        for (int i = 0; i < currevaldims.size(); i++) {
            DynamicObject dyn = currevaldims.get(i);
            DynamicObject dim = dyn.getDynamicObject("fbasedataid");
            currevaldimids.add(dim.getLong("id"));
        }
        List<Long> oldevaldimids = new ArrayList<>(oldevaldims.size());
        for (int i = 0; i < oldevaldims.size(); i++) {
            DynamicObject dyn = oldevaldims.get(i);
            DynamicObject dim = dyn.getDynamicObject("fbasedataid");
            Long olddimid = dim.getLong("id");
            oldevaldimids.add(olddimid);
            if (!currevaldimids.contains(olddimid))
                needhiddendims.add(olddimid);
        }
        for (int i = 0; i < currevaldims.size(); i++) {
            DynamicObject dyn = currevaldims.get(i);
            DynamicObject dim = dyn.getDynamicObject("fbasedataid");
            Long dimid = dim.getLong("id");
            if (!oldevaldimids.contains(dimid))
                needshowdims.add(dimid);
        }
        // 能力项
        List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
        // 最近一次基准
        buildCurrBaseOn();
        // 获取所有相关能力项的目前最新版本
        DynamicObject[] capacityItemsLast = HbssRepository.queryCapacityItems(allCapacityItemIds);
        // 获取各版本能力项维度信息
        List<Long> allVerItemIds = new ArrayList<>(allCapacityItemIds.size());
        for (int i = 0; i < capacityItemsLast.length; i++) {
            DynamicObject capacityItem = capacityItemsLast[i];
            Long sourcevid = capacityItem.getLong("sourcevid");
            allVerItemIds.add(sourcevid);
        }
        Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allVerItemIds);
        IPageCache pageCache = this.getView().getPageCache();
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject currleveljobgrade = jobLevelGradeRanges.get(i);
            Long currleveljobgradeid = currleveljobgrade.getLong("id");
            // 隐藏相关页签
            for (int j = 0; j < needhiddendims.size(); j++) {
                Long dimId = needhiddendims.get(j);
                String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_" + currleveljobgradeid + dimId);
                IFormView behandlevelentryview = getView().getView(behandlevelentrypageid);
                if (null != behandlevelentryview) {
                    behandlevelentryview.getModel().deleteEntryData("entryentity");
                    behandlevelentryview.getModel().setValue("mulcapacityitem", null);
                    behandlevelentryview.updateView("entryentity");
                    behandlevelentryview.setVisible(false, new String[]{"firstdimnamecontainer"});
                    getView().sendFormAction(behandlevelentryview);
                }
            }
            // 显示新增维度对应页签
            for (int j = 0; j < needshowdims.size(); j++) {
                Long dimId = needshowdims.get(j);
                String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_" + currleveljobgradeid + dimId);
                IFormView behandlevelentryview = getView().getView(behandlevelentrypageid);
                if (null != behandlevelentryview) {
                    behandlevelentryview.setVisible(true, new String[]{"firstdimnamecontainer"});
                    getView().sendFormAction(behandlevelentryview);
                }
            }
            // 反写维度
            String capentrycachekey = "rankstdcapentry_" + currleveljobgradeid;
            String capentrypageid = pageCache.get(capentrycachekey);
            if (null == capentrypageid)
                continue;
            IFormView capentryview = this.getView().getView(capentrypageid);
            if (null == capentryview)
                return;
            IDataModel capentrymodel = capentryview.getModel();
            DynamicObject capentrydataEntity = capentrymodel.getDataEntity();
            DynamicObjectCollection capentrymulcapacityitem = capentrydataEntity.getDynamicObjectCollection("mulcapacityitem");
            // 移除第一主维度已不在评价维度中的能力项
            Iterator<DynamicObject> iterator = capentrymulcapacityitem.iterator();
            while (iterator.hasNext()) {
                DynamicObject dyn = iterator.next();
                DynamicObject item = dyn.getDynamicObject("fbasedataid");
                Long itemId = item.getLong("id");
                ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
                if (null != itemRefParamInfo) {
                    DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                    if (null != dimParamInfo) {
                        Long rootgroupid = dimParamInfo.getFirstLevelDimId();
                        if (!currevaldimids.contains(rootgroupid))
                            iterator.remove();
                    }
                }
            }
            capentryview.updateView("mulcapacityitem");
            getView().sendFormAction(capentryview);
        }
    }

    /**
     * 构造评价维度集 realevaldim allevaldim evaldim
     */
    private void buildEvalDimByJob() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取当前职务的全部能力项
        List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
        // 获取能力项对应的第一主维度ID
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        // 覆盖真实评价维度集
        this.getModel().setValue("realevaldim", null);
        this.getModel().setValue("realevaldim", allFirstDimIds.toArray());
        // 覆盖评价维度集
        this.getModel().setValue("allevaldim", allFirstDimIds.toArray());
        // 真实评价维度按编码排序
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")
                .getString("number")));
        this.getView().updateView("realevaldim");
        // 评价维度集按编码排序
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")
                .getString("number")));
        this.getView().updateView("allevaldim");
        // 以真实评价维度构造 evaldim 下拉项及值
        MulComboEdit mulEdit = (MulComboEdit) this.getView().getControl("evaldim");
        ArrayList<ComboItem> comboItems = new ArrayList<>(realEvalDimS.size());
        StringBuilder evaldimvalue = new StringBuilder();
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject selectRow = realEvalDimS.get(i);
            DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(realEvalDim.getPkValue()));
            item.setCaption(new LocaleString(realEvalDim.getString("name")));
            comboItems.add(item);
            if (StringUtils.isEmpty(evaldimvalue.toString()))
                evaldimvalue.append(",").append(realEvalDim.getString("id")).append(",");
            else
                evaldimvalue.append(realEvalDim.getString("id")).append(",");
        }
        mulEdit.setComboItems(comboItems);
        this.getModel().setValue("evaldim", evaldimvalue.toString());
        this.getView().updateView("evaldim");
    }
}
