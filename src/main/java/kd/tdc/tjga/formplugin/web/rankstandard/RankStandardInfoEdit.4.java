package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * 是否显示职位标准配置界面
     */
    private void showAndHiddenByJob() {
        // 获取标准对应的职位
        // 若未关联职位或对应的职级范围，则不允许配置
        Label emptytipslabel = this.getControl("emptytipslabel");
        emptytipslabel.setText(ResManager.loadKDString("暂无数据，请选择适用职位。",
            "RankStandardInfoEdit_48", "tdc-tjga-formplugin", new Object[]{}));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            this.getView().setVisible(true, "emptytipsflex");
            this.getView().setVisible(false, "leveldimtab");
            this.getView().setVisible(false, "viewjobinfo");
        } else {
            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> latestJobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(currBaseOn);
            List<DynamicObject> currJobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
            if (CollectionUtils.isEmpty(latestJobLevelGradeRanges)
                && CollectionUtils.isEmpty(currJobLevelGradeRanges)) {
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                        "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[]{}));
                } else {
                    emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                        "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[]{}));
                }
                this.getView().setVisible(true, "emptytipsflex");
                this.getView().setVisible(false, "leveldimtab");
                this.getView().setVisible(false, "viewjobinfo");
            } else {
                // 存在职级/职等范围时，还需要判断是否存在评估维度
                this.getView().setVisible(false, "emptytipsflex");
                this.getView().setVisible(true, "leveldimtab");
                this.getView().setVisible(true, "viewjobinfo");
                DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
                if (CollectionUtils.isEmpty(realEvalDimS)) {
                    // 若不存在评估维度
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
                    emptytipslabel.setText(ResManager.loadKDString("请选择评估维度。",
                        "RankStandardInfoEdit_47", "tdc-tjga-formplugin", new Object[]{}));
                }
            }
        }
    }

    /**
     * 查看职位
     */
    private void showRankStdJobInfo() {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (null == job) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_rankstdjobinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("jobid", job.getString("id"));
        DynamicObject jobscm = this.getModel().getDataEntity().getDynamicObject("jobscm");
        if (null != jobscm) {
            formShowParameter.setCustomParam("jobscmid", jobscm.getString("id"));
        }
        // 职位序列/职位族/职位类
        DynamicObject jobseq = rankStandardInfo.getDynamicObject("jobseq");
        DynamicObject jobfamily = rankStandardInfo.getDynamicObject("jobfamily");
        DynamicObject jobclass = rankStandardInfo.getDynamicObject("jobclass");
        String jobseqfclasstxt =
            (jobseq == null ? "-" : jobseq.getString("name")) + "/" + (jobfamily == null ? "-" : jobfamily.getString("name")) + "/" +
                (jobclass == null ? "-" : jobclass.getString("name"));
        ControlUtil.setValueNoChangedEvent(this.getView(), "jobseqfclasstxt", jobseqfclasstxt);
        formShowParameter.setCustomParam("jobseqfclasstxt", jobseqfclasstxt);
        // 当前基于：职级/职等
        String currBaseOn = this.buildCurrBaseOn();
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            // 基于职级
            DynamicObject joblevelscmv = rankStandardInfo.getDynamicObject("joblevelscmv");
            if (null != joblevelscmv) {
                Long joblevelScmid = joblevelscmv.getLong("id");
                formShowParameter.setCustomParam("joblevelscmvid", String.valueOf(joblevelScmid));
            }
        } else {
            // 基于职等
            DynamicObject jobgradescmv = rankStandardInfo.getDynamicObject("jobgradescmv");
            if (null != jobgradescmv) {
                Long jobgradeScmid = jobgradescmv.getLong("id");
                formShowParameter.setCustomParam("jobgradescmvid", String.valueOf(jobgradeScmid));
            }
        }
        // 获取当前的职级/职等范围对象
        List<DynamicObject> jobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
        formShowParameter.setCustomParam("currbasedon", currBaseOn);
        if (!CollectionUtils.isEmpty(jobLevelGradeRanges)) {
            // 职级/职等范围：首个名称-末个名称
            String levelgraderangetxt =
                jobLevelGradeRanges.get(0).getString("name") + "-" + jobLevelGradeRanges.get(jobLevelGradeRanges.size() - 1).getString("name");
            formShowParameter.setCustomParam("levelgraderangetxt", levelgraderangetxt);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewjobinfo"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 使用其它标准引用
     */
    private void useotherconfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // 判断是否有其它可引用
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");

        if (1 >= rankstdrentry.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有其他可引用的等级。",
                "RankStandardInfoEdit_34", "tdc-tjga-formplugin", new Object[]{}));
            return;
        }

        // 按当前基于的职级/职等，收集各行对应的对象
        String currBaseOn = dataEntity.getString("basedon");
        List<DynamicObject> jobLevelGradeRanges = new ArrayList<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = (DynamicObject) rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            jobLevelGradeRanges.add(joblevelgradev);
        }

        // 当前页签即当前职级/职等
        Tab ranktab = this.getView().getControl("ranktab");
        String currentTabId = ranktab.getCurrentTab();
        Long currJobLevelGradeId = Long.parseLong(currentTabId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_rankstdrefconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, String>> levelMap = new ArrayList<>(jobLevelGradeRanges.size());
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            // 职级/职等对象
            DynamicObject jobGrade = jobLevelGradeRanges.get(i);
            long jobGradeId = jobGrade.getLong("id");
            if (ObjectUtils.nullSafeEquals(jobGradeId, currJobLevelGradeId)) {
                continue;
            }
            Map<String, String> map = new HashMap<>(2);
            map.put("id", jobGrade.getString("id"));
            map.put("name", jobGrade.getString("name"));
            levelMap.add(map);
        }
        formShowParameter.setCustomParam("rankstdrefconfig", SerializationUtils.toJsonString(levelMap));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "useotherconfig"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 修改合格票
     *
     * @param jobLevelGradeRanges 职级/职等对象集合
     */
    private void changeEligilibityvInfo(List<DynamicObject> jobLevelGradeRanges) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String currbasedon = dataEntity.getString("basedon");
        // 获取合格票
        DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String jobLevelGradeId = joblevelgrade.getString("id");
            IPageCache pageCache = this.getView().getPageCache();
            String rankstdcapentrypageid = pageCache.get("rankstdcapentry_" + jobLevelGradeId);
            IFormView rankstdcapentrypageview = this.getView().getView(rankstdcapentrypageid);
            if (null == rankstdcapentrypageview) {
                continue;
            }

            if (null == eligilibityv) {
                rankstdcapentrypageview.setVisible(false, "eligibilityflex");
            } else {
                Container eligibilityContainer = rankstdcapentrypageview.getControl("eligibilityflex");
                FlexPanelAp eligibilityPanelAp = new FlexPanelAp();
                eligibilityPanelAp.setKey("eligibilityflex");
                eligibilityPanelAp.setDirection("column");
                eligibilityPanelAp.setJustifyContent("flex-start");
                eligibilityPanelAp.setAlignItems("stretch");
                eligibilityPanelAp.setWrap(false);
                // 合格票展示容器
                FlexPanelAp eligibilityflexshow = new FlexPanelAp();
                eligibilityflexshow.setKey("eligibilityflexshow" + jobLevelGradeId);
                eligibilityflexshow.setDirection("column");
                eligibilityflexshow.setJustifyContent("flex-start");
                eligibilityflexshow.setAlignItems("stretch");
                eligibilityflexshow.setWrap(false);
                eligibilityPanelAp.getItems().add(eligibilityflexshow);
                // 合格票展示界面
                BaseShowParameter eligibilityShowParameter = new BaseShowParameter();
                eligibilityShowParameter.setFormId("tjga_eligibilityflexshow");
                this.getView().getPageCache().put("eligibilityflexshow_" + jobLevelGradeId,
                    eligibilityShowParameter.getPageId());
                eligibilityShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                eligibilityShowParameter.setStatus(OperationStatus.VIEW);
                eligibilityShowParameter.getOpenStyle().setTargetKey("eligibilityflexshow" + jobLevelGradeId);
                eligibilityShowParameter.setCustomParam("currbasedon", currbasedon);
                eligibilityShowParameter.setCustomParam("currjoblevelgradeid",jobLevelGradeId);
                if (null != eligilibityv) {
                    eligibilityShowParameter.setPkId(eligilibityv.getPkValue());
                }
                rankstdcapentrypageview.showForm(eligibilityShowParameter);

                eligibilityContainer.getItems().addAll(((Container) eligibilityPanelAp.buildRuntimeControl()).getItems());
                rankstdcapentrypageview.updateControlMetadata("eligibilityflex", eligibilityPanelAp.createControl());
                rankstdcapentrypageview.setVisible(true, "eligibilityflex");
            }

            this.getView().sendFormAction(rankstdcapentrypageview);
        }
    }


    /**
     * 隐藏或显示权重列
     *
     * @param jobLevelGradeRanges 职级/职等对象集合
     * @param realEvalDimS        评估维度集合
     */
    private void showAndHiddenWeightCol(List<DynamicObject> jobLevelGradeRanges, DynamicObjectCollection realEvalDimS) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = (DynamicObject) realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");
                // 获取对应的子页面
                String pageid = this.getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                IFormView capacityEntryView = this.getView().getView(pageid);
                capacityEntryView.setVisible(isweighton, "weight");
                Map<String, Object> behCustomParams = capacityEntryView.getFormShowParameter().getCustomParams();
                behCustomParams.put("isweighton", isweighton);
                this.getView().sendFormAction(capacityEntryView);
            }

        }
    }

    /**
     * 按是否启用权重，刷新评估维度名称上的权重百分比
     *
     * @param jobLevelGradeRanges 职级/职等对象集合
     * @param realEvalDimS        评估维度集合
     */
    private void showAndHiddenWeightPercent(List<DynamicObject> jobLevelGradeRanges,
                                            DynamicObjectCollection realEvalDimS) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = (DynamicObject) realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");
                // 获取对应的子页面
                String pageid = this.getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                IFormView capacityEntryView = this.getView().getView(pageid);
                if (null == capacityEntryView) {
                    continue;
                }
                IDataModel capacityEntryModel = capacityEntryView.getModel();
                String firstdimname = realEvalDim.getString("name");
                Map<String, Object> props = new HashMap<>(2);
                if (isweighton) {
                    String weightpercent = capacityEntryModel.getDataEntity().getString("weightpercent");
                    firstdimname = firstdimname + weightpercent;
                } else {
                    capacityEntryModel.setValue("weightpercent", "（0%）");
                }
                props.put("text", new LocaleString(String.valueOf(firstdimname)));
                capacityEntryView.updateControlMetadata("firstdimnamecontainer", props);
                capacityEntryView.updateView("firstdimnamecontainer");
                Map<String, Object> behCustomParams = capacityEntryView.getFormShowParameter().getCustomParams();
                behCustomParams.put("isweighton", isweighton);
                this.getView().sendFormAction(capacityEntryView);
            }
        }
    }

    /**
     * 构造职级数据，方便获取
     *
     * @param currBaseOn 当前基于：职级/职等
     */
    private Map<Long, List<DynamicObject>> buildLevelGradeRefItemMap(String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rankStdAblEntry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        Map<Long, List<DynamicObject>> rankStdAblMap = new HashMap<>(rankStdAblEntry.size());
        String joblevelgradeflag;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            joblevelgradeflag = "joblevel";
        } else {
            joblevelgradeflag = "jobgrade";
        }
        for (int i = 0; i < rankStdAblEntry.size(); i++) {
            DynamicObject rankStdAbl = (DynamicObject) rankStdAblEntry.get(i);
            DynamicObject joblevelgrade = rankStdAbl.getDynamicObject(joblevelgradeflag);
            Long joblevelgradeid = joblevelgrade.getLong("id");
            if (rankStdAblMap.containsKey(joblevelgradeid)) {
                List<DynamicObject> currRankStdAblList = rankStdAblMap.get(joblevelgradeid);
                currRankStdAblList.add(rankStdAbl);
                rankStdAblMap.put(joblevelgradeid, currRankStdAblList);
            } else {
                List<DynamicObject> currRankStdAblList = new ArrayList<>();
                currRankStdAblList.add(rankStdAbl);
                rankStdAblMap.put(joblevelgradeid, currRankStdAblList);
            }
        }
        return rankStdAblMap;
    }

}
