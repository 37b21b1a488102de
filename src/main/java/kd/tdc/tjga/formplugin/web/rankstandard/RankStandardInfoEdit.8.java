package kd.tdc.tjga.formplugin.web.rankstandard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * 按职级/职等范围重建页签，每个页签内嵌一个能力项子页面
	 * 
	 * @param jobLevelGradeRanges
	 * @param currBaseOn
	 */
	private void rebuildJobLevelGradeTab(List<DynamicObject> jobLevelGradeRanges, String currBaseOn) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
		if (CollectionUtils.isEmpty(realEvalDimS)) {
			return;
		}

		DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");

		DynamicObject job = dataEntity.getDynamicObject("job");
		Long createOrgId = dataEntity.getLong("createorg.id");
		boolean isweighton = dataEntity.getBoolean("isweighton");

		// 按编号进行排序
		realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
		// 获取 子单据标准评估信息 业务数据
		DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
		Map<Long, DynamicObject> rankstdrentrymap = new HashMap<>(rankstdrentry.size());
		for (int i = 0; i < rankstdrentry.size(); i++) {
			DynamicObject rankstdrentryrow = rankstdrentry.get(i);
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				DynamicObject joblevelv = rankstdrentryrow.getDynamicObject("joblevelv");
				long levelid = joblevelv.getLong("id");
				if (null != rankstdrentryrow) {
					rankstdrentrymap.put(levelid, rankstdrentryrow);
				}
			} else {
				DynamicObject jobgradev = rankstdrentryrow.getDynamicObject("jobgradev");
				long gradeid = jobgradev.getLong("id");
				if (null != rankstdrentryrow) {
					rankstdrentrymap.put(gradeid, rankstdrentryrow);
				}
			}
		}
		List<Long> realEvalDimIds = new ArrayList<>(realEvalDimS.size());
		Map<Long, RealEvalDimParamInfo> realEvalDimParamInfoMap = new HashMap<>(realEvalDimS.size());
		for (int i = 0; i < realEvalDimS.size(); i++) {
			DynamicObject selectRow = (DynamicObject) realEvalDimS.get(i);
			DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
			realEvalDimIds.add(realEvalDim.getLong("id"));
			RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
			realEvalDimParamInfo.setId(realEvalDim.getLong("id"));
			realEvalDimParamInfo.setName(realEvalDim.getString("name"));
			realEvalDimParamInfo.setType(realEvalDim.getString("type"));
			realEvalDimParamInfoMap.put(realEvalDim.getLong("id"), realEvalDimParamInfo);
		}

		List<Long> allEvalDimIds = new ArrayList<>(allEvalDimS.size());
		Map<Long, RealEvalDimParamInfo> allEvalDimParamInfoMap = new HashMap<>(allEvalDimS.size());
		for (int i = 0; i < allEvalDimS.size(); i++) {
			DynamicObject selectRow = (DynamicObject) allEvalDimS.get(i);
			DynamicObject evalDim = (DynamicObject) selectRow.get("fbasedataid");
			allEvalDimIds.add(evalDim.getLong("id"));
			RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
			realEvalDimParamInfo.setId(evalDim.getLong("id"));
			realEvalDimParamInfo.setName(evalDim.getString("name"));
			realEvalDimParamInfo.setType(evalDim.getString("type"));
			allEvalDimParamInfoMap.put(evalDim.getLong("id"), realEvalDimParamInfo);
		}

		// 查询[岗位标准与职级标准关联能力项]信息
		Map<Long, List<DynamicObject>> levelGradeRefItemMap = buildLevelGradeRefItemMap(currBaseOn);
		IFormView view = this.getView();
		Tab rankTab = (Tab) view.getControl("ranktab");
		TabAp rankTabAp = new TabAp();
		rankTabAp.setId("ranktab");
		rankTabAp.setKey("ranktab");
		rankTabAp.setName(new LocaleString("ranktab"));

		rankTabAp.setTabStyle(4);
		String firstTabPageKey = "";

		for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
			DynamicObject jobLevelGrade = jobLevelGradeRanges.get(i);
			String jobLevelGradeId = String.valueOf(jobLevelGrade.getPkValue());
			String jobGradeName = jobLevelGrade.getString("name");

			TabPageAp rankTabPageAp = new TabPageAp();
			rankTabPageAp.setId(jobLevelGradeId);
			rankTabPageAp.setKey(jobLevelGradeId);
			rankTabPageAp.setName(new LocaleString(jobGradeName));
			rankTabAp.getItems().add(rankTabPageAp);

			if (StringUtils.isEmpty(firstTabPageKey)) {
				firstTabPageKey = jobLevelGradeId;
			}

			Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
			param.put("formId", "tjga_rankstdcapentry");
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);

			getPageCache().put("rankstdcapentry_" + jobLevelGradeId, showParameter.getPageId());

			showParameter.setCustomParam("isweighton", isweighton);

			showParameter.setCustomParam("jobid", job.getString("id"));
			showParameter.setCustomParam("createOrgId", createOrgId);
			Long rankStdId = dataEntity.getLong("id");
			if (null != rankStdId && 0 != rankStdId) {
				showParameter.setCustomParam("rankStdId", dataEntity.getString("id"));
			}
			// 评估维度信息
			showParameter.setCustomParam("realEvalDimIds", SerializationUtils.serializeToBase64(realEvalDimIds));
			showParameter.setCustomParam("allEvalDimIds", SerializationUtils.serializeToBase64(allEvalDimIds));
			showParameter.setCustomParam("realEvalDimS", SerializationUtils.serializeToBase64(realEvalDimS));
			showParameter.setCustomParam("allEvalDimS", SerializationUtils.serializeToBase64(allEvalDimS));
			showParameter.setCustomParam("realEvalDimParamInfoMap", SerializationUtils.serializeToBase64(realEvalDimParamInfoMap));
			showParameter.setCustomParam("allEvalDimParamInfoMap", SerializationUtils.serializeToBase64(allEvalDimParamInfoMap));
			List<DynamicObject> currRankStdAblList = levelGradeRefItemMap.get(jobLevelGrade.getLong("id"));
			if (!CollectionUtils.isEmpty(currRankStdAblList)) {
				showParameter.setCustomParam("currRankStdAblList", SerializationUtils.serializeToBase64(currRankStdAblList));
			}
			showParameter.setCustomParam("jobLevelGradeId", jobLevelGradeId);
			showParameter.setCustomParam("currbasedon", currBaseOn);
			// 设置 子单据标准评估信息 的值根据当前岗位标准的职级/职等标准找到其值
			DynamicObject rankstdrentryrow = rankstdrentrymap.get(jobLevelGrade.getLong("id"));
			if (null != rankstdrentryrow) {
				String issumscore = rankstdrentryrow.getString("issumscore");
				String judgeevalway = rankstdrentryrow.getString("judgeevalway");
				DynamicObject reviewformv = rankstdrentryrow.getDynamicObject("reviewformv");
				if (null != reviewformv) {
					showParameter.setCustomParam("reviewformvid", reviewformv.getString("id"));
				}
				showParameter.setCustomParam("issumscore", issumscore);
				showParameter.setCustomParam("judgeevalway", judgeevalway);
			}
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey(jobLevelGradeId);
			DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
			if (null != eligilibityv) {
				showParameter.setCustomParam("eligilibityvid", eligilibityv.getString("id"));
			}
			TextEdit number = this.getControl("number");

			if (number.checkEditFieldStatus()) {
				showParameter.setStatus(OperationStatus.EDIT);
			} else {
				showParameter.setStatus(OperationStatus.VIEW);
			}

			view.showForm(showParameter);
		}

		rankTab.getItems().addAll(((Container) rankTabAp.buildRuntimeControl()).getItems());
		this.getView().updateControlMetadata("ranktab", rankTabAp.createControl());

		// 设置选中
		rankTab.activeTab(firstTabPageKey);
		// 标记页签初始化完成
		this.getPageCache().put("initTabPageFinished", "yes");
	}

	/**
	 * 在当前页签的能力项子页面中打开能力项多选F7
	 */
	private void openMulCapacityItemF7() {
		Tab ranktab = this.getControl("ranktab");
		String currGradeId = ranktab.getCurrentTab();
		IPageCache pageCache = this.getPageCache();
		String pageId = pageCache.get("rankstdcapentry_" + currGradeId);
		IFormView currGradeView = this.getView().getView(pageId);
		currGradeView.invokeOperation("openmulcapacityitemf7");
		this.getView().sendFormAction(currGradeView);
	}

	/**
	 * 操作后设置状态
	 * 
	 */
	private void refreshJobLevelGradeTabPageStatus(String operateKey, String currBaseOn) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObject job = dataEntity.getDynamicObject("job");
		if (null == job) {
			return;
		}
		List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
		if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
			return;
		}

		IPageCache pageCache = this.getPageCache();

		DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");

		for (int i = 0; i < jobLevelGradeRanges.size(); i++) {

			DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
			String jobLevelGradeId = joblevelgrade.getString("id");
			if (null == jobLevelGradeId) {
				continue;
			}
			// 能力项活页
			String capentryCacheKey = "rankstdcapentry_" + jobLevelGradeId;
			String capentrypageId = pageCache.get(capentryCacheKey);
			IFormView capEntryView = this.getView().getView(capentrypageId);
			if ("submit".equals(operateKey)) {
				capEntryView.setStatus(OperationStatus.VIEW);
			} else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
				capEntryView.setStatus(OperationStatus.EDIT);
			}

			this.getView().sendFormAction(capEntryView);

			// 重点评价考察活页, 对有效的实际评估对象进行循环
			for (int j = 0; j < realevaldim.size(); j++) {
				DynamicObject dynamicObject = (DynamicObject) realevaldim.get(j);
				DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
				Long rootgroupid = rootgroup.getLong("id");

				String behandlevelentryCacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
				String behandlevelentrypageId = pageCache.get(behandlevelentryCacheKey);
				IFormView behandlevelentryview = this.getView().getView(behandlevelentrypageId);
				if ("submit".equals(operateKey)) {
					behandlevelentryview.setStatus(OperationStatus.VIEW);
					behandlevelentryview.setEnable(Boolean.FALSE, new String[] { "entryentity" });
				} else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
					behandlevelentryview.setStatus(OperationStatus.EDIT);
					behandlevelentryview.setEnable(Boolean.TRUE, new String[] { "entryentity" });
				}
				this.getView().sendFormAction(behandlevelentryview);
			}

			// 评估时间活页
			String evalschCacheKey = "rankstdevalsch_" + jobLevelGradeId;
			String evalschpageId = pageCache.get(evalschCacheKey);
			IFormView evalschview = this.getView().getView(evalschpageId);
			if ("submit".equals(operateKey)) {
				evalschview.setStatus(OperationStatus.VIEW);
			} else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
				evalschview.setStatus(OperationStatus.EDIT);
			}
			this.getView().sendFormAction(evalschview);
		}

	}


	// 确认变更
	private void confirmChangeAfterOpHandle(String currBaseOn) {
		setVisibleOnlyRead();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		dataEntity.getDynamicObject("job");
		List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
		if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
			return;
		}
		DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
		if (CollectionUtils.isEmpty(realEvalDimS)) {
			return;
		}
		for (int i = 0; i < jobLevelGradeRanges.size(); i++) {

			DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
			String joblevelgradeid = joblevelgrade.getString("id");

			// 重点评价考察 , 对重点评估实际对象进行循环
			for (int j = 0; j < realEvalDimS.size(); j++) {
				DynamicObject realEvalDimSRow = (DynamicObject) realEvalDimS.get(j);
				DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
				Long rootgrouid = realEvalDim.getLong("id");
				String pageid = getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
				IFormView capacityEntryView = this.getView().getView(pageid);
				// 重点评价考察，仅查看
				capacityEntryView.setStatus(OperationStatus.VIEW);
				capacityEntryView.setEnable(Boolean.FALSE, new String[] { "entryentity" });
				this.getView().sendFormAction(capacityEntryView);
			}

			String currevalschCacheKey = "rankstdevalsch_" + joblevelgradeid;
			String currevalschpageId = getPageCache().get(currevalschCacheKey);
			IFormView currevalschview = this.getView().getView(currevalschpageId);
			// 执行评估时间
			currevalschview.setStatus(OperationStatus.VIEW);
			this.getView().sendFormAction(currevalschview);

		}
	}

	// 保存后在父页面以查看状态重新打开单据并关闭当前页面
	private void saveAfterOpHandle(String currBaseOn) {

		final IFormView parentView = this.getView().getParentView();
		String formId = this.getView().getFormShowParameter().getFormId();
		if (HRBaseDataConfigUtil.getAudit(formId)) {
			return;
		}
		if (null != parentView) {
			Object pkId = this.getModel().getDataEntity(true).getPkValue();
			String pageId = parentView.getPageId() + "_" + "tjga_rankstandardinfo" + "_" + pkId;
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("tjga_rankstandardinfo");
			showParameter.setPkId(pkId);
			showParameter.setPageId(pageId);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setBillStatus(BillOperationStatus.VIEW);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("afterSave", "1");

			parentView.showForm(showParameter);
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}

	}

	// 不能变更非本组织创建的数据
	private boolean checkUseOrg() {
		String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
		DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
		if (null == useOrgID && null != this.getModel().getValue("useorg")) {
			useOrgID = this.getModel().getDataEntity().getDynamicObject("useorg").getPkValue().toString();
		}
		if (null == createorg || HRStringUtils.isEmpty(useOrgID)) {
			return true;
		}
		String createorgId = String.valueOf(createorg.getPkValue());
		if (!createorgId.equals(useOrgID)) {
			this.getView().showTipNotification(ResManager.loadKDString("不能变更非本组织创建的数据。", "RankStandardInfoEdit_22", "tdc-tjga-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 校验
	 */
	private boolean doValidate(String opKey, String currBaseOn) {
		if (!HRStringUtils.equals("save", opKey) && !HRStringUtils.equals("confirmchange", opKey) && !HRStringUtils.equals("confirmchangenoaudit", opKey)
				&& !HRStringUtils.equals("insertdata_his", opKey) && !HRStringUtils.equals("submit", opKey)) {
			return true;
		}
		if (HRStringUtils.equals("save", opKey)) {
			// 分录为空时根据页签重新构建
			DynamicObjectCollection entityData = getModel().getEntryEntity("rankstdablentry");
			// 子单据标准评估信息
			DynamicObjectCollection rankstdrentry = getModel().getEntryEntity("rankstdrentry");
			if (CollectionUtils.isEmpty(entityData) || CollectionUtils.isEmpty(rankstdrentry)) {
				buildRankStdEntryByGradeTab(currBaseOn);
			}
		}
		boolean validResult = true;
		DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
		String checkMandatoryMsg = this.validateFieldMandatory(opKey);
		if (checkMandatoryMsg != null) {
			this.getView().showTipNotification(checkMandatoryMsg);
			validResult = false;
		} else if (IRankStandardAppService.getInstance().checkIfDuplicateByNumber(rankStandardInfo)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("“编码”、“创建组织” 的组合值与其他职级标准重复，请至少修改一项。", "RankStandardInfoEdit_8", "tdc-tjga-formplugin", new Object[0]));
			validResult = false;
		} else if (IRankStandardAppService.getInstance().checkIfDuplicateByJob(rankStandardInfo)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("所选职位已经存在对应的职级标准。", "RankStandardInfoEdit_5", "tdc-tjga-formplugin", new Object[0]));
			validResult = false;
		} else if (!validateJobLevelGradeScmAndEligibility(currBaseOn)) {
			validResult = false;
		} else if (getJobLevelGradeIndexMapFromCache().size() == 0) {
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_41", "tdc-tjga-formplugin", new Object[0]));

			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_9", "tdc-tjga-formplugin", new Object[0]));
			}
			validResult = false;
		}

		return validResult;
	}

	private String validateFieldMandatory(String opKey) {
		String result = null;
		Optional<String> checkMainMandatoryMsg = ControlUtil.validateFieldMandatory(this.getView(), Lists.newArrayList("number", "name", "job"));
		if (checkMainMandatoryMsg.isPresent()) {
			result = checkMainMandatoryMsg.get();
		}

		String entryKey = null;
		if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchange", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey)) {
			entryKey = "rankstdrentry";
		}
		Optional<String> checkEntryMandatoryMsg = ControlUtil.validateEntryFieldMandatory(this.getView(), entryKey);
		if (checkEntryMandatoryMsg.isPresent()) {
			result = result == null ? checkEntryMandatoryMsg.get() : result + System.lineSeparator() + checkEntryMandatoryMsg.get();
		}
		return result;
	}

}
