package kd.tdc.tjga.formplugin.web.rankstandard;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.capacity.CapacityService;
import kd.tdc.tjga.business.domain.service.hbjm.IHbjmDomainService;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;
import kd.tdc.tjga.common.entity.JobLevelGradeRangeInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);
    private void allDimChange(List<Long> oldRealEvalDimIdS) {
        String currBaseOn = buildCurrBaseOn();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection newRealEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");

        //若生效维度设置项为空，且当前评估维度列表不为空，需要将依据逻辑再次进行处理
        if(CollectionUtils.isEmpty(newRealEvalDimS) && !CollectionUtils.isEmpty(oldRealEvalDimIdS)){
            List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
            IPageCache pageCache = this.getView().getPageCache();

            for(int i = 0 ; i < jobLevelGradeRanges.size() ; i++){
                DynamicObject currleveljobgrade =  jobLevelGradeRanges.get(i);
                Long currleveljobgradeid = currleveljobgrade.getLong("id");
                for(int j = 0 ; j < oldRealEvalDimIdS.size() ; j++){
                    Long dimId = oldRealEvalDimIdS.get(j);

                    String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_"+currleveljobgradeid+dimId);
                    IFormView behandlevelentryview =  this.getView().getView(behandlevelentrypageid);
                    if(null != behandlevelentryview){
                        behandlevelentryview.getModel().deleteEntryData("entryentity");
                        behandlevelentryview.getModel().setValue("mulcapacityitem",null);
                        behandlevelentryview.updateView("entryentity");
                        behandlevelentryview.setVisible(false, new String[]{"firstdimnamecontainer"});
                        this.getView().sendFormAction(behandlevelentryview);
                    }
                }
            }
        }
    }

    private List<Long> buildOldRealEvalDimIdS() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection oldRealEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        List<Long> oldRealEvalDimIdS = new ArrayList<>(oldRealEvalDimS.size());
        for(int i = 0 ; i < oldRealEvalDimS.size() ; i++){
            DynamicObject dyn = oldRealEvalDimS.get(i);
            DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
            oldRealEvalDimIdS.add(dim.getLong("id"));
        }
        return oldRealEvalDimIdS;
    }
    /***
     * 检查子表单数据加载完成
     */
    private boolean checkChildDataLoadFinished(String currBaseOn){
        boolean dataLoadFinished = isDataLoadFinished(currBaseOn);
        while (!dataLoadFinished){
            this.getView().showLoading(new LocaleString());
            try {
                Thread.sleep(500);
            }catch (InterruptedException interruptedException){
                LOGGER.error("checkChildDataLoadFinished",interruptedException);
            }
            dataLoadFinished = isDataLoadFinished(currBaseOn);
        }
        this.getView().hideLoading();
        return dataLoadFinished;
    }

    private boolean isDataLoadFinished(String currBaseOn){
        boolean dataLoadFinished = true;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IPageCache pageCache = this.getPageCache();

//        #1，遍历每个职级/职等行
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        for(int i = 0 ; i < rankstdrentry.size() ; i++){
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev = null;
            if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
                //职务 职级
                 joblevelgradev =  row.getDynamicObject("joblevelv");
            }else {
                //职务 职等
                joblevelgradev =  row.getDynamicObject("jobgradev");
            }

            Long joblevelgradevid = joblevelgradev.getLong("id");
            //        #2，检查各评估维度子表单及评估方案子表单的数据是否已加载完成

            DynamicObjectCollection realevaldim =  dataEntity.getDynamicObjectCollection("realevaldim");
            for(int j = 0 ; j < realevaldim.size() ; j++){
                DynamicObject dynamicObject  = realevaldim.get(j);
                DynamicObject rootgroup = (DynamicObject) dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_"+joblevelgradevid+rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview =  this.getView().getView(currbehandlevelentrypageId);

                if(null != currbehandlevelentryview){
                    IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                    boolean dataLoaded = currbehandlevelentrymodel.isDataLoaded();
                    if(!dataLoaded){
                        dataLoadFinished = false;
                        break;
                    }
                }

            }

            if(!dataLoadFinished){
                return dataLoadFinished;
            }

            String currevalschCacheKey  = "rankstdevalsch_"+joblevelgradevid;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview =  this.getView().getView(currevalschpageId);
            if(null != currevalschview){
                IDataModel currevalschmodel = currevalschview.getModel();
                boolean dataLoaded = currevalschmodel.isDataLoaded();
                if(!dataLoaded){
                    dataLoadFinished = false;
                }

                if(!dataLoadFinished){
                    return dataLoadFinished;
                }
            }
        }

        return dataLoadFinished;
    }

    /**
     * 校验当前职位是否未找到对应的职级范围
     * @return true则表示未找到对应的职级范围，则校验不通过
     * */
    private boolean whenLevelGradeRangeIsNull(List<String> dialogTipMsg,String currBaseOn){
        List<DynamicObject> currLevelGradeRange = buildCurrJobLevelGradeRanges(buildCurrBaseOn());
        List<DynamicObject> levelGradeRangeLastest = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
        if(CollectionUtils.isEmpty(currLevelGradeRange) && CollectionUtils.isEmpty(levelGradeRangeLastest)){
            if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
                //                ##提示 找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围
                this.getView().showErrorNotification(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。","RankStandardInfoEdit_39","tdc-tjga-formplugin"));
            }else {

                this.getView().showErrorNotification(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。","RankStandardInfoEdit_25","tdc-tjga-formplugin"));
            }

            return true;
        }

        if(CollectionUtils.isEmpty(levelGradeRangeLastest)){
            if(!CollectionUtils.isEmpty(dialogTipMsg)){
                CommonFormService.showDialogTip(String.join(System.lineSeparator(),dialogTipMsg),this,"joblevelgraderange");
            }

            return true;
        }

        return false;

    }

    private List<DynamicObject> buildCurrJobLevelGradeRanges(String currBaseOn){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        List<DynamicObject> jobLevelGradeRanges = new ArrayList<>(rankstdrentry.size());

        for(int i = 0 ; i < rankstdrentry.size() ; i++){
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev = null;
            if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
                //职务 职级
                joblevelgradev =  row.getDynamicObject("joblevelv");
            }else {
                //职务 职等
                joblevelgradev =  row.getDynamicObject("jobgradev");
            }

            jobLevelGradeRanges.add(joblevelgradev);
        }

        return jobLevelGradeRanges;
    }

    private List<DynamicObject> buildLatestJobLevelGradeRanges(String currBaseOn){
        //        用最新的职位，获取所属职级范围下的所有职级
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if(null == job){
            return new ArrayList<>(1);
        }

        JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IHbjmDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        List<DynamicObject> levelGradeRangeLastest;
        if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
            //职务 职级
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJoblevelRanges();
        }else {
            //职务 职等
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJobgradeRanges();
        }

        if(null == levelGradeRangeLastest){
            levelGradeRangeLastest = new ArrayList<>(1);
        }
        return levelGradeRangeLastest;
    }


    private boolean checkAllEvalDimIsChange(){
        boolean  isChange = false;
        List<Long> allCapacityItemIds = getAllCapacityItemIds();
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);

        //获取原维度数据
        List<Long> currAllEvalDimIds = buildCurrAllEvalDimIds();
        for(int i = 0 ;i < allFirstDimIds.size() ; i++){
            Long firstDimIds =allFirstDimIds.get(i);
            if(!currAllEvalDimIds.contains(firstDimIds)){
                isChange = true;
                break;
            }
        }

        return  isChange;
    }

    private List<Long> buildCurrRealEvalDimIds(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        List<Long> realEvalDimIdS = new ArrayList<>(realEvalDimS.size());
        for(int i = 0 ; i < realEvalDimS.size() ; i++){
            DynamicObject dyn = realEvalDimS.get(i);
            DynamicObject evaldim = dyn.getDynamicObject("fbasedataid");
            Long evalDimId = evaldim.getLong("id");
            realEvalDimIdS.add(evalDimId);
        }

        return realEvalDimIdS;
    }


    private List<Long> buildCurrAllEvalDimIds(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        List<Long> allevaldimids = new ArrayList<>(allevaldims.size());
        for(int i = 0 ; i < allevaldims.size() ; i++){
            DynamicObject dyn = allevaldims.get(i);
            DynamicObject evaldim = dyn.getDynamicObject("fbasedataid");
            Long evalDimId = evaldim.getLong("id");
            allevaldimids.add(evalDimId);
        }

        return allevaldimids;
    }


    /***
     * 更新当前标签页
     */
    private void updateCurrRankStdTab() {
        IFormView view = this.getView();
        String selectmulcapacityitemidsobj = (String)view.getPageCache().get("selectmulcapacityitemids");
        List<Long> selectmulcapacityitemids = null;
        if (null != selectmulcapacityitemidsobj) {
            selectmulcapacityitemids = (List)SerializationUtils.deSerializeFromBase64(selectmulcapacityitemidsobj);
        } else {
            selectmulcapacityitemids = new ArrayList(1);
        }

        if (CollectionUtils.isEmpty(selectmulcapacityitemids)) {
            return;
        } else {
            List<Long> allItemIds = new ArrayList(selectmulcapacityitemids.size());

            for(int i = 0; i < selectmulcapacityitemids.size(); ++i) {
                Long itemid = (Long)selectmulcapacityitemids.get(i);
                allItemIds.add(itemid);
            }

            Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allItemIds);
            List<Long> firstLevelDimIds = new ArrayList(itemRefParamInfos.size());

            for(int i = 0; i < selectmulcapacityitemids.size(); ++i) {
                Long itemid = (Long)selectmulcapacityitemids.get(i);
                ItemRefParamInfo itemRefParamInfo = (ItemRefParamInfo)itemRefParamInfos.get(itemid);
                DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                Long firstLevelDimId = dimParamInfo.getFirstLevelDimId();
                if (!firstLevelDimIds.contains(firstLevelDimId)) {
                    firstLevelDimIds.add(firstLevelDimId);
                }
            }

            StringBuilder evaldimvalue = new StringBuilder();
            view.getModel().setValue("realevaldim", firstLevelDimIds.toArray());
            DynamicObjectCollection realEvalDimS = view.getModel().getDataEntity(true).getDynamicObjectCollection("realevaldim");
            realEvalDimS.sort(Comparator.comparing(dynamicObject ->
                    ((DynamicObject) dynamicObject).getDynamicObject("fbasedataid").getString("number")));
            this.getView().updateView("realevaldim");

            for(int i = 0; i < realEvalDimS.size(); ++i) {
                DynamicObject selectRow = (DynamicObject)realEvalDimS.get(i);
                DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
                if (StringUtils.isEmpty(evaldimvalue.toString())) {
                    evaldimvalue.append(",").append(realEvalDim.getString("id")).append(",");
                } else {
                    evaldimvalue.append(realEvalDim.getString("id")).append(",");
                }
            }

            view.getModel().setValue("evaldim", evaldimvalue.toString());
            view.updateView("evaldim");
            this.updateCurrRankStdTabItemEntry(selectmulcapacityitemids);
        }
    }

    private void updateCurrRankStdTabItemEntry(List<Long> selectmulcapacityitemids) {
        IFormView view = this.getView();
        if (null == view) {
        } else {
            List<Long> capaicityItemIds = new ArrayList(selectmulcapacityitemids.size());

            for (int i = 0; i < selectmulcapacityitemids.size(); ++i) {
                Long capaicityItem = (Long) selectmulcapacityitemids.get(i);
                capaicityItemIds.add(capaicityItem);
            }

            Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(capaicityItemIds);
            Map<Long, List<Long>> firstDimRefItemIds = new HashMap(16);

            for (int i = 0; i < capaicityItemIds.size(); ++i) {
                Long capacityItemId = (Long) capaicityItemIds.get(i);
                ItemRefParamInfo itemRefParamInfo = (ItemRefParamInfo) itemRefParamInfos.get(capacityItemId);
                if (null != itemRefParamInfo) {
                    DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                    if (null != itemRefParamInfo.getDimParamInfo()) {
                        Long firstDimId;
                        if (null != dimParamInfo.getFirstLevelDimId()) {
                            firstDimId = dimParamInfo.getFirstLevelDimId();
                        } else {
                            firstDimId = dimParamInfo.getDimId();
                        }

                        List<Long> currItems;
                        if (firstDimRefItemIds.containsKey(firstDimId)) {
                            currItems = (List) firstDimRefItemIds.get(firstDimId);
                            currItems.add(capacityItemId);
                        } else {
                            currItems = new ArrayList(16);
                            currItems.add(capacityItemId);
                            firstDimRefItemIds.put(firstDimId, currItems);
                        }
                    }
                }
            }

            Tab ranktab = this.getControl("ranktab");
            String jobLevelGradeId = ranktab.getCurrentTab();
            IPageCache pageCage = view.getPageCache();
            //        先判断基于逻辑，是职级还是职等
            String currBaseOn = buildCurrBaseOn();
            IDataModel model = view.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection realevaldim = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection("realevaldim");
            List<Long> mulcapacityitemids = new ArrayList(16);

            for (int k = 0; k < realevaldim.size(); ++k) {
                DynamicObject dyn = (DynamicObject) realevaldim.get(k);
                DynamicObject evalDim = dyn.getDynamicObject("fbasedataid");
                Long rootgroupid = evalDim.getLong("id");
                List<Long> selectItemIds = (List) firstDimRefItemIds.get(rootgroupid);
                if (null != selectItemIds) {
                    String cacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
                    String pageId = (String) pageCage.get(cacheKey);
                    if (null != pageId) {
                        IFormView entryView = view.getView(pageId);
                        DynamicObjectCollection entityEntity = (DynamicObjectCollection) entryView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

                        //               #0 先删除其他子表单作用域之外的数据

                        Iterator<DynamicObject> iterator = entityEntity.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject row = iterator.next();
                            Long itemId = row.getLong("capacityitem.id");
                            if (!selectItemIds.contains(itemId)) {
                                iterator.remove();
                            }
                        }


                        //                 #1 更新
                        //            #1.1 更新表体数据
                        List<Long> entryItemIdList = Lists.newArrayListWithCapacity(entityEntity.size());
                        entityEntity.forEach(currEntry -> entryItemIdList.add(currEntry.getDynamicObject("capacityitem").getLong("id")));
                        int newEntryRowCount = selectItemIds.size() - entityEntity.size();
                        if (newEntryRowCount > 0) {
                            int idx = entityEntity.size();
                            entryView.getModel().batchCreateNewEntryRow("entryentity", newEntryRowCount);
                            entryView.getModel().beginInit();

                            for (int i = 0; i < selectItemIds.size(); ++i) {
                                Long itemId = (Long) selectItemIds.get(i);
                                if (!entryItemIdList.contains(itemId)) {
                                    entryView.getModel().setValue("capacityitem", itemId, idx);
                                    //关键字
                                    if ("tjga_rankstdbehentry".equals(entryView.getEntityId())) {
                                        DynamicObject capacityitem = (DynamicObject) entryView.getModel().getValue("capacityitem", idx);
                                        String mainkeyword = capacityitem.getString("mainkeyword");
                                        if (StringUtils.isEmpty(mainkeyword)) {
                                            entryView.getModel().setValue("keyword", "-", idx);
                                        } else {
                                            entryView.getModel().setValue("keyword", mainkeyword, idx);
                                        }

                                        //定义
                                        String definition = capacityitem.getString("definition");
                                        if (StringUtils.isEmpty(definition)) {
                                            entryView.getModel().setValue("definition", "-", idx);
                                        } else {
                                            entryView.getModel().setValue("definition", definition, idx);
                                        }
                                        //负面清单
                                        String nagbehavior = capacityitem.getString("nagbehavior");
                                        if (StringUtils.isEmpty(nagbehavior)) {
                                            entryView.getModel().setValue("nagbehavior", "-", idx);
                                        } else {
                                            entryView.getModel().setValue("nagbehavior", nagbehavior, idx);
                                        }
                                    }

                                    if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                                        entryView.getModel().setValue("joblevel", jobLevelGradeId, idx);
                                    } else {
                                        entryView.getModel().setValue("jobgrade", jobLevelGradeId, idx);
                                    }

                                    entryView.getModel().setValue("currrootgroup", rootgroupid, idx);
                                    ItemRefParamInfo itemRefParamInfo = (ItemRefParamInfo) itemRefParamInfos.get(itemId);
                                    if (null != itemRefParamInfo) {
                                        DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                                        if (null != dimParamInfo) {
                                            entryView.getModel().setValue("groupinheritpath", dimParamInfo.getDimPath(), idx);
                                            entryView.getModel().setValue("showcapacitydimname", dimParamInfo.getShowCapacityDimName(), idx);
                                        }
                                    }

                                    ++idx;
                                }
                            }

                            entryView.getModel().endInit();
                        }

                        entryView.getModel().updateEntryCache(entityEntity);
                        entryView.updateView(entityEntity.getDynamicObjectType().getName());
                        List<Long> itemIds = new ArrayList(entityEntity.size());

                        for (int i = 0; i < entityEntity.size(); ++i) {
                            DynamicObject row = (DynamicObject) entityEntity.get(i);
                            Long itemId = row.getLong("capacityitem.id");
                            itemIds.add(itemId);
                            mulcapacityitemids.add(itemId);
                        }

                        entryView.getModel().setValue("mulcapacityitem", (Object) null);
                        entryView.getModel().setValue("mulcapacityitem", itemIds.toArray());
                        entryView.updateView("mulcapacityitem");
                        this.getView().sendFormAction(entryView);
                    }

                    this.getModel().setValue("mulcapacityitem", mulcapacityitemids.toArray());
                    this.getView().updateView("mulcapacityitem");
                }

            }

        }
    }
}
