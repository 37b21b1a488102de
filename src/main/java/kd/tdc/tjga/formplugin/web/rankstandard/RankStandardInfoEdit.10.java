package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.business.domain.repository.HbssRepository;
import kd.tdc.tjga.business.domain.repository.RankStandardRepository;
import kd.tdc.tjga.business.domain.service.config.IEligibilityDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.EmployeeEvalWayEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

	/**
	 * 判断当前页面的职级范围是否与申请资格最新的职级范围一致，若不一致，则返回true
	 */
	private boolean ifRangeSameWithJobAndEligibility(Map<Integer, DynamicObject> jobLevelGradeIndexMap,
			List<DynamicObject> levelGradesLastest) {
		int jobLevelGradeNum = jobLevelGradeIndexMap.size();
		boolean rangeChanged = jobLevelGradeNum > levelGradesLastest.size();
		if (!rangeChanged) {
			if (jobLevelGradeNum == 0) {
				return true;
			}
			LOGGER.info("levelGradesSort:{}, jobLevelGradeIndexMap:{}", TjgaObjectUtils.toJSONString(levelGradesLastest),
					TjgaObjectUtils.toJSONString(jobLevelGradeIndexMap));
			Set<Long> jobLevelGradeIds = jobLevelGradeIndexMap.values().stream().map(
					(dy) -> dy.getLong("id")).collect(Collectors.toSet());
			List<DynamicObject> gradeRangeEli = new ArrayList<>();
			for (DynamicObject dynamicObject : levelGradesLastest) {
				if (jobLevelGradeIds.contains(dynamicObject.getLong("id"))) {
					gradeRangeEli.add(dynamicObject);
				}
			}
			// 两个range里有jobrangeid不在申请资格最新的range内
			if (gradeRangeEli.size() < jobLevelGradeNum) {
				return true;
			}
			String currBaseOn = buildCurrBaseOn();
			String seqFlag = "";
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				seqFlag = "joblevelseq";
			} else {
				seqFlag = "jobgradeseq";
			}
			for (int i = 0; i < jobLevelGradeNum; i++) {
				DynamicObject jobGradeLast = gradeRangeEli.get(i);
				DynamicObject jobGradePage = jobLevelGradeIndexMap.get(i);
				if (jobGradeLast.getLong("id") != jobGradePage.getLong("id")
						|| jobGradeLast.getInt(seqFlag) != jobGradePage.getInt(seqFlag)) {
					rangeChanged = true;
					return rangeChanged;
				}
			}
		}
		return rangeChanged;
	}

	/**
	 * 判断能力素质项是否发生版本变更
	 */
	private boolean checkIfChangeCapacityItem(List<String> dialogTipMsg, String currBaseOn) {
		DynamicObjectCollection entityData = this.getModel().getEntryEntity("rankstdablentry");
		DynamicObjectCollection rankstdrentry = this.getModel().getEntryEntity("rankstdrentry");
		if (CollectionUtils.isEmpty(entityData) || CollectionUtils.isEmpty(rankstdrentry)) {
			String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga","basedon"));
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObject[] dyns = RankStandardRepository.queryRankStandards("basedon",
					new QFilter[]{new QFilter("number", "=", dataEntity.get("number")),
							new QFilter("iscurrentversion", "=", "1")});
			// 判断基于类型是否已经发生变化，如果发生了变化，则不去判断是否调整了能力要素评定项
			if (dyns.length != 0 && !StringUtils.pathEquals(dyns[0].getString("basedon"), basedon)) {
				return false;
			}
			this.buildRankStdEntryByGradeTab(currBaseOn);
			entityData = this.getModel().getEntryEntity("rankstdablentry");
			if (CollectionUtils.isEmpty(entityData)) {
				return false;
			}

		}
		// 根据boId查询能力要素
		List<Long> itemBoids = entityData.stream().map(
				rowData -> rowData.getDynamicObject("capitemv").getLong("boid")).collect(Collectors.toList());
		DynamicObject[] capacityItemsLast = HbssRepository.queryCapacityItems(itemBoids);

		//能力要素最新idmap    key-boid      value-vid
		Map<Long, Long> capacityItemIdMap = Arrays.stream(capacityItemsLast).collect(
				Collectors.toMap(item -> item.getLong("boid"), item -> item.getLong("sourcevid"),
						(oldValue, newValue) -> newValue));


		//职级-评定项-能力要素   map，若存在，说明这个职级这个评定项下，有能力要素发生了变更
		Map<Long, Map<Long, List<Long>>> jobrefdimrefitem = new HashMap<>(8);
		//职级-评定项 entity
		for (int i = 0; i < entityData.size(); i++) {
			DynamicObject rowData = entityData.get(i);
			DynamicObject joblevelgrade;
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				joblevelgrade = rowData.getDynamicObject("joblevel");
			} else {
				joblevelgrade = rowData.getDynamicObject("jobgrade");
			}
			if (null != joblevelgrade) {
				Long joblevelgradeid = joblevelgrade.getLong("id");
				DynamicObject rootgroup = rowData.getDynamicObject("rootgroup");
				Long rootgroupid = rootgroup.getLong("id");
				DynamicObject capacityItemPage = rowData.getDynamicObject("capitemv");
				long capItemVidPage = capacityItemPage.getBoolean("iscurrentversion") ? capacityItemPage.getLong(
						"sourcevid") : capacityItemPage.getLong("id");
				Long capItemVidLast = capacityItemIdMap.get(capacityItemPage.getLong("boid"));
				if (capItemVidLast != null && capItemVidLast != capItemVidPage) {
					if (jobrefdimrefitem.containsKey(joblevelgradeid)) {
						Map<Long, List<Long>> dimrefitem = jobrefdimrefitem.get(joblevelgradeid);
						if (dimrefitem.containsKey(rootgroupid)) {
							List<Long> itemids = dimrefitem.get(rootgroupid);
							itemids.add(capItemVidPage);
						} else {
							List<Long> itemids = new ArrayList<Long>(8);
							itemids.add(capItemVidPage);
							dimrefitem.put(rootgroupid, itemids);
						}
					} else {
						Map<Long, List<Long>> dimrefitem = new HashMap<Long, List<Long>>(16);
						List<Long> itemids = new ArrayList<Long>(8);
						itemids.add(capItemVidPage);
						dimrefitem.put(rootgroupid, itemids);
						jobrefdimrefitem.put(joblevelgradeid, dimrefitem);
					}
				}
			}
		}
		if (!CollectionUtils.isEmpty(jobrefdimrefitem)) {
			//能力要素最新id map 存入缓存    key-boid      value-vid
			this.getView().getPageCache().put("capacityItemIdMap", SerializationUtils.serializeToBase64(capacityItemIdMap));
			this.getView().getPageCache().put("jobrefdimrefitem", SerializationUtils.serializeToBase64(jobrefdimrefitem));
			dialogTipMsg.add(ResManager.loadKDString("检测到“能力素质项”发生变更，将会更新发生变化的能力素质项，请重新确认能力素质项配置信息。",
					"RankStandardInfoEdit_12", "tdc-tjga-formplugin"));
			return true;
		}
		return false;
	}

	/**
	 * 判断申请资格是不是最新版本的申请资格
	 * 页面申请资格的版本不是最新的时，记录提示信息并返回true
	 */
	private Boolean checkIfChangeEligibility(List<String> dialogTipMsg, String currBaseOn) {
		DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
		DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
		if (TjgaObjectUtils.isEmpty(eligibilityPage)) {
			return false;
		}
		long sourcevidPage = HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "1") ? eligibilityPage.getLong("sourcevid") : eligibilityPage.getLong("id");
		String properties;
		if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
			properties = "sourcevid,joblevelscmhr,eligibilityentry,eligibilityentry.joblevelvid";
		} else {
			properties = "sourcevid,jobgradescmhr,eligibilityentry,eligibilityentry.jobgradevid";
		}
		DynamicObject eligibilityLast = IEligibilityDomainService.getInstance().queryEligibilityByBoId(properties, eligibilityPage.getLong("boid"));
		// check版本号是否相同
		if (sourcevidPage != eligibilityLast.getLong("sourcevid")) {
			DynamicObjectCollection eligibilityentry = eligibilityLast.getDynamicObjectCollection(
					"eligibilityentry");
			List<DynamicObject> levelGradesLastest;
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				levelGradesLastest = eligibilityentry == null ? new ArrayList<>() : eligibilityentry.stream().map(
						(dy) -> dy.getDynamicObject("joblevelvid")).filter(Objects::nonNull).sorted(
						Comparator.comparing((jobGrade) -> {
							return jobGrade.getInt("joblevelseq");
						})).collect(Collectors.toList());
			} else {
				levelGradesLastest = eligibilityentry == null ? new ArrayList<>() : eligibilityentry.stream().map(
						(dy) -> dy.getDynamicObject("jobgradevid")).filter(Objects::nonNull).sorted(
						Comparator.comparing((jobGrade) -> {
							return jobGrade.getInt("jobgradeseq");
						})).collect(Collectors.toList());
			}

			Map<Integer, DynamicObject> jobLevelGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();
			if (!this.ifRangeSameWithJobAndEligibility(jobLevelGradeIndexMap, levelGradesLastest)) {
				//如果需要更新的和页面的范围一致，则提示覆盖
				this.getView().getPageCache().put("eligilibityChangeType", "new");
				dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，将会更新申请资格配置信息。",
						"RankStandardInfoEdit_13", "tdc-tjga-formplugin"));
			} else {
				//如果需要更新的和页面的范围不一致，则直接删除并且提示请调整申请资质
				this.getView().getPageCache().put("eligilibityChangeType", "delete");
				if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
					dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，和当前职位的职级范围不一致，将会删除所选的申请资格，请重新调整申请资格配置信息。",
							"RankStandardInfoEdit_42", "tdc-tjga-formplugin"));
				} else {
					dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，和当前职位的职等范围不一致，将会删除所选的申请资格，请重新调整申请资格配置信息。",
							"RankStandardInfoEdit_14", "tdc-tjga-formplugin"));
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 初始化评定项
	 */
	private void initRankstdrEntry() {
		DynamicObjectCollection rankstdrEntry = this.getModel().getEntryEntity("rankstdrentry");
		String currBaseOn = buildCurrBaseOn();
		//删除没有职级或没有职等的评定项
		List<DynamicObject> errorDatas;
		if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
			errorDatas = rankstdrEntry.stream()
					.filter((rowData) -> rowData.getDynamicObject("joblevelv") == null)
					.collect(Collectors.toList());
		} else {
			errorDatas = rankstdrEntry.stream()
					.filter((rowData) -> rowData.getDynamicObject("jobgradev") == null)
					.collect(Collectors.toList());
		}
		rankstdrEntry.removeAll(errorDatas);
		for (int rowIndex = 0; rowIndex < rankstdrEntry.size(); rowIndex++) {
			DynamicObject rowData = rankstdrEntry.get(rowIndex);
			DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
			if (reviewformv != null && HRStringUtils.equals(reviewformv.getString("isscore"),
					ReviewFormIsScoreEnum.NO_SCORE.getValue())) {
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"issumscore"});
			}
			rowData.set("employeeevalway", EmployeeEvalWayEnum.EVALUATION_ONLY_ITEM.getValue());
		}
	}

	/**
	 * 构造当前基于类型
	 */
	private String buildCurrBaseOn() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String currBaseOn = dataEntity.getString("basedon");
		if (StringUtils.isEmpty(currBaseOn)) {
			String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga","basedon"));
			this.getModel().setValue("basedon", basedon);
		}
		return currBaseOn;
	}

	/**
	 * 检测基于类型是否能够修改
	 */
	private boolean checkBaseDonChange(String opKey) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String currBaseOn = dataEntity.getString("basedon");
		String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga","basedon"));
		if (!ObjectUtils.nullSafeEquals(currBaseOn, basedon)) {
			String closeBackFlag = "";
			//如果是 insertdata_his 操作，关闭提示后走 checkBaseDonChangeHisCallBack 回调
			if (HRStringUtils.equals("insertdata_his", opKey)) {
				closeBackFlag = "checkBaseDonChangeHisCallBack";
			}
			//如果是保存、确认变更、提交 进行判定，关闭提示后走 checkBaseDonChangeCallBack 回调
			if (HRStringUtils.equals("save", opKey)
					|| HRStringUtils.equals("confirmchange", opKey)
					|| HRStringUtils.equals("confirmchangenoaudit", opKey)
					|| HRStringUtils.equals("submit", opKey)) {
				closeBackFlag = "checkBaseDonChangeCallBack";
			}
			String dialogTipMsg;
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				dialogTipMsg = ResManager.loadKDString("检测到职级评定参数设置更改为“基于职等进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。",
						"RankStandardInfoEdit_46", "tdc-tjga-formplugin");
			} else {
				dialogTipMsg = ResManager.loadKDString("检测到职级评定参数设置更改为“基于职级进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。",
						"RankStandardInfoEdit_45", "tdc-tjga-formplugin");
			}
			CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this,
					closeBackFlag);
			return false;
		}
		return true;
	}

	/**
	 * 确认更改基于类型
	 */
	private void callBackByBaseDonChange(String actionId) {
		this.getModel().getDataEntity().getString("basedon");
		String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga","basedon"));
		this.getModel().setValue("basedon", basedon);
		//insertdata_his 操作的回调
		if (HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObject job = dataEntity.getDynamicObject("job");
			if (null == job) {
				return;
			}
			List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(this.buildCurrBaseOn());
			if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
				//判断最新版本的基于
				if (BasedOnEnum.LEVEL.getCode().equals(basedon)) {
					CommonFormService.showDialogTip(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
							"RankStandardInfoEdit_39", "tdc-tjga-formplugin"), this, "");
				} else {
					CommonFormService.showDialogTip(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
							"RankStandardInfoEdit_25", "tdc-tjga-formplugin"), this, "");
				}
				this.getPageCache().put("reopenInsertdataHisPage", "yes");
				this.getView().invokeOperation("insertdata_his");
				return;
			}
			this.getView().invokeOperation("insertdata_his");
		} else {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObject job = dataEntity.getDynamicObject("job");
			if (null == job) {
				return;
			}
			List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(this.buildCurrBaseOn());
			// 在此处清除页面中已有的分录数据
			this.getModel().deleteEntryData("rankstdablentry");
			this.getModel().deleteEntryData("rankstdrentry");
			ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
			ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
			this.getView().updateView("rankstdablentry");
			this.getView().updateView("rankstdrentry");
			//将dataChanged置为false
			this.getModel().setDataChanged(false);
			if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
				// 判断最新版本的基于
				if (BasedOnEnum.LEVEL.getCode().equals(basedon)) {
					this.getView().showErrorNotification(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
							"RankStandardInfoEdit_39", "tdc-tjga-formplugin"));
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
							"RankStandardInfoEdit_25", "tdc-tjga-formplugin"));
				}
				ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", null);
				this.reloadJobLevelGradeTabData(basedon);
				return;
			}

			this.setGradeRangeTxt(jobLevelGradeRanges);
			this.initReviewEntryWithGrade(jobLevelGradeRanges);
			this.getView().showLoading(new LocaleString());
			this.rebuildJobLevelGradeTab(jobLevelGradeRanges, basedon);
			this.getView().hideLoading();
		}

	}
}
