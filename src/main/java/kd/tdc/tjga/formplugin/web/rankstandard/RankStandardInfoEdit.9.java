package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.service.hbjm.IHbjmDomainService;
import kd.tdc.tjga.common.entity.JobLevelGradeRangeInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

	/**
	 * 校验职级/职等范围、评估维度、能力项及申请资格是否变更，有变更时弹出提示并返回false
	 */
	private boolean validateJobLevelGradeScmAndEligibility(String currBaseOn) {
		List<String> dialogTipMsg = new ArrayList<>(4);

		//  1.本期的职级范围与最新的职级范围相比，有不同则按下面几种情况提示
		boolean isLevelGradeRangeChange = checkIfChangeJobLevelGradeScmAndRange(dialogTipMsg, currBaseOn);
		if (isLevelGradeRangeChange) {
			boolean isPurged = whenLevelGradeRangeIsNull(dialogTipMsg, currBaseOn);
			if (isPurged) {
				return false;
			}
		}
		boolean isEvalDimChange = checkIsChangeEvalDim(dialogTipMsg);
		boolean isCapacityItemChange = checkIfChangeCapacityItem(dialogTipMsg, currBaseOn);

		if (isLevelGradeRangeChange) {
			if (isEvalDimChange || isCapacityItemChange) {
				if (isEvalDimChange && isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
					// 3.评估维度或能力项同时有变更时，弹出提示，直接return false
					CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "levelGradeDimCapacityCallBack");
					return false;
				}
				if (isEvalDimChange && !isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
					CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "levelGradeDimCallBack");
					return false;
				}
				if (isCapacityItemChange && !isEvalDimChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
					CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "levelGradeCapacityCallBack");
					return false;
				}
			} else {
				if (!CollectionUtils.isEmpty(dialogTipMsg)) {
					CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "joblevelgraderange");
				}
				return false;
			}
		} else {
			boolean isEligibilityChange = checkIfChangeEligibility(dialogTipMsg, currBaseOn);
			if (!(isEligibilityChange || isEvalDimChange || isCapacityItemChange)) {
				return true;
			}
			// 2.申请资格、评估维度、能力项有变更时，按变更组合弹出提示，直接return false
			if (isEvalDimChange && isCapacityItemChange && isEligibilityChange) {
				if (!CollectionUtils.isEmpty(dialogTipMsg)) {
					CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "dimCapacityEligibilityCallBack");
					return false;
				}
			} else {
				if (isEvalDimChange && !isCapacityItemChange && isEligibilityChange) {
					if (!CollectionUtils.isEmpty(dialogTipMsg)) {
						CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "dimEligibilityCallBack");
						return false;
					}
				} else if (isEvalDimChange && isCapacityItemChange && !isEligibilityChange) {
					if (!CollectionUtils.isEmpty(dialogTipMsg)) {
						CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "dimCapacityCallBack");
						return false;
					}
				} else if (!isEvalDimChange && isCapacityItemChange && isEligibilityChange) {
					if (!CollectionUtils.isEmpty(dialogTipMsg)) {
						CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "capacityEligibilityCallBack");
						return false;
					}
				} else if (isEvalDimChange && !isLevelGradeRangeChange && !isCapacityItemChange) {
					if (!CollectionUtils.isEmpty(dialogTipMsg)) {
						CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "dimCallBack");
						return false;
					}
				} else if (isCapacityItemChange && !isEvalDimChange) {
					if (!CollectionUtils.isEmpty(dialogTipMsg)) {
						CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "capacityItem");
						return false;
					}
				} else if (isEligibilityChange && !isCapacityItemChange && !isLevelGradeRangeChange && !isEvalDimChange) {
					if (!CollectionUtils.isEmpty(dialogTipMsg)) {
						CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, "eligibilityCallBack");
						return false;
					}
				}
			}
		}

		return true;
	}

	private void setVisibleOnlyRead() {
		getView().setVisible(Boolean.TRUE, "baseinfoflexpanel", "jobflexpanel", "eligilibityflexpanel");
		String enable = getModel().getDataEntity().getString("enable");
		if (HRStringUtils.equals(enable, "1")) {
			getView().setVisible(Boolean.TRUE, "btn_insertdata", "btn_hisversion");
		} else {
			getView().setVisible(Boolean.FALSE, "btn_insertdata", "btn_hisversion");
		}
		getView().setVisible(Boolean.FALSE, "btn_prepage", "btn_nextpage", "btn_save", "btn_confirmchange", "btnadditem");
		// 状态为B时显示提交、撤销和审核按钮
		Object status = getModel().getDataEntity().get("status");
		if ("B".equals(status)) {
			getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit");
			getView().updateView("tbmain");
		}
	}

	private void setEnableWithIssumscore(int currentRowIndex) {
		// 开始修改数据
		getModel().beginInit();
		DynamicObjectCollection rankstdrEntry = getModel().getEntryEntity("rankstdrentry");
		for (int rankstdr = 0; rankstdr < rankstdrEntry.size(); rankstdr++) {
			DynamicObject rankstdrEntryRow = (DynamicObject) rankstdrEntry.get(rankstdr);
			DynamicObject reviewFormV = rankstdrEntryRow.getDynamicObject("reviewformv");
			if (reviewFormV == null) {
				getModel().setValue("issumscore", null, rankstdr);
			} else if (HRStringUtils.equals(reviewFormV.getString("isscore"), ReviewFormIsScoreEnum.NO_SCORE.getValue())) {
				getModel().setValue("issumscore", IsSumScoreEnum.SUM_SCORE_EMPTY.getValue(), rankstdr);
				getView().setEnable(Boolean.FALSE, rankstdr, "issumscore");
			} else {
				if (currentRowIndex == rankstdr) {
					getModel().setValue("issumscore", null, rankstdr);
				}
			}
		}
		getModel().endInit();
		getView().updateView("rankstdrentry");
	}

	// 是否从历史版本中插入数据打开的页面
	private boolean isChangingPage() {
		String option = (String) getView().getFormShowParameter().getCustomParam("option");
		String fromPage = (String) getView().getFormShowParameter().getCustomParam("fromPage");
		return HRStringUtils.equals("insertdata_his", option) && HRStringUtils.equals("fromHisAction", fromPage);
	}

	/***
	 *
	 * 切换职位时需要做的事情
	 * 校验职位是否已有职级标准，查找职位对应的职级/职等范围，有范围时带出职位信息或提示确认切换
	 *
	 * @param oldValue 切换前的职位
	 */
	private void propertyChangeWithJob(DynamicObject oldValue) {
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		if (job == null) {
			getView().getPageCache().put("joboldvalue", oldValue.getString("id"));
			getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u804c\u4f4d\u540e\uff0c\u5c06\u6e05\u9664\u5df2\u586b\u5199\u7684\u6807\u51c6\u914d\u7f6e\u4fe1\u606f\uff0c\u662f\u5426\u786e\u8ba4\u5207\u6362\uff1f",
					"RankStandardInfoEdit_18", "tdc-tjga-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("job"));
		} else {
			LOGGER.info("oldValue:{}", oldValue);
			// 检查所选职位是否已经存在对应的职级标准
			if (IRankStandardAppService.getInstance().checkIfDuplicateByJob(rankStandardInfo)) {
				getView().showErrorNotification(ResManager.loadKDString("\u6240\u9009\u804c\u4f4d\u5df2\u7ecf\u5b58\u5728\u5bf9\u5e94\u7684\u804c\u7ea7\u6807\u51c6\u3002",
						"RankStandardInfoEdit_5", "tdc-tjga-formplugin", new Object[0]));
				ControlUtil.setValueNoChangedEvent(getView(), "job", oldValue);
			} else {
				// 检查当前选择的职位能否找到对应的职级或职等范围，找不到则提示并恢复原职位
				String currBaseOn = buildCurrBaseOn();
				List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
				if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
					if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
						getView().showErrorNotification(ResManager.loadKDString("\u627e\u4e0d\u5230\u6240\u9009\u804c\u4f4d\u5bf9\u5e94\u7684\u804c\u7ea7\u8303\u56f4\uff0c\u65e0\u6cd5\u8fdb\u884c\u804c\u7ea7\u6807\u51c6\u914d\u7f6e\uff0c\u8bf7\u5148\u7ef4\u62a4\u804c\u4f4d\u7684\u804c\u7ea7\u8303\u56f4\u3002",
								"RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
					} else {
						getView().showErrorNotification(ResManager.loadKDString("\u627e\u4e0d\u5230\u6240\u9009\u804c\u4f4d\u5bf9\u5e94\u7684\u804c\u7b49\u8303\u56f4\uff0c\u65e0\u6cd5\u8fdb\u884c\u804c\u7ea7\u6807\u51c6\u914d\u7f6e\uff0c\u8bf7\u5148\u7ef4\u62a4\u804c\u4f4d\u7684\u804c\u7b49\u8303\u56f4\u3002",
								"RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
					}
					ControlUtil.setValueNoChangedEvent(getView(), "job", oldValue);
				} else {
					if (oldValue == null) {
						setValueWithJob(currBaseOn);
					} else {
						getView().getPageCache().put("joboldvalue", oldValue.getString("id"));
						getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u804c\u4f4d\u540e\uff0c\u5c06\u6e05\u9664\u5df2\u586b\u5199\u7684\u6807\u51c6\u914d\u7f6e\u4fe1\u606f\uff0c\u662f\u5426\u786e\u8ba4\u5207\u6362\uff1f",
								"RankStandardInfoEdit_18", "tdc-tjga-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("job"));
					}
				}
			}
		}
	}

	private void setValueWithJob(String currBaseOn) {
		//  根据职位带出职位体系、职位序列、职位族、职位类，以及职级方案或职等方案(不触发联动事件)
		//  再设置序列/族/类文本、职级/职等范围文本，并初始化评审分录
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		if (job == null) {
			doSomthingWhenJobNull();
		} else {
			JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IHbjmDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
			List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
			if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
				doSomthingWhenJobNull();
			} else {
				ControlUtil.setValueNoChangedEvent(getView(), "jobscm", jobLevelGradeRangeInfo.getJobscm());
				DynamicObject jobseq = jobLevelGradeRangeInfo.getJobseq();
				ControlUtil.setValueNoChangedEvent(getView(), "jobseq", jobseq);

				DynamicObject jobfamily = jobLevelGradeRangeInfo.getJobfamily();
				ControlUtil.setValueNoChangedEvent(getView(), "jobfamily", jobfamily);

				DynamicObject jobclass = jobLevelGradeRangeInfo.getJobclass();
				ControlUtil.setValueNoChangedEvent(getView(), "jobclass", jobclass);
				if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
					ControlUtil.setValueNoChangedEvent(getView(), "joblevelscmv", jobLevelGradeRangeInfo.getJoblevelScmid());
				} else {
					ControlUtil.setValueNoChangedEvent(getView(), "jobgradescmv", jobLevelGradeRangeInfo.getJobgradeScmid());
				}
				setJobSeqfclassTxt();
				setGradeRangeTxt(jobLevelGradeRanges);
				initReviewEntryWithGrade(jobLevelGradeRanges);
			}

		}
	}

	private void setJobSeqfclassTxt() {
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject jobseq = rankStandardInfo.getDynamicObject("jobseq");
		DynamicObject jobfamily = rankStandardInfo.getDynamicObject("jobfamily");
		DynamicObject jobclass = rankStandardInfo.getDynamicObject("jobclass");
		String jobseqfclasstxt = (jobseq == null ? "-" : jobseq.getString("name"))
				+ "/"
				+ (jobfamily == null ? "-" : jobfamily.getString("name"))
				+ "/"
				+ (jobclass == null ? "-" : jobclass.getString("name"));
		ControlUtil.setValueNoChangedEvent(getView(), "jobseqfclasstxt", jobseqfclasstxt);
	}

	private void setGradeRangeTxt(List<DynamicObject> jobLevelGradeRanges) {
		if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
			return;
		}
		String levelgraderangetxt = jobLevelGradeRanges.get(0).getString("name")
				+ "-"
				+ jobLevelGradeRanges.get(jobLevelGradeRanges.size() - 1).getString("name");
		getModel().setValue("levelgraderangetxt", levelgraderangetxt);
	}

	private void doSomthingWhenJobNull() {
		DynamicObject job = getModel().getDataEntity().getDynamicObject("job");
		if (job == null) {
			getModel().setValue("jobscm", null);
			getModel().setValue("jobseq", null);
			getModel().setValue("jobfamily", null);
			getModel().setValue("jobclass", null);
		}
		getModel().setValue("jobgradescmv", null);
		getModel().setValue("joblevelscmv", null);
		ControlUtil.setValueNoChangedEvent(getView(), "jobseqfclasstxt", null);
		getModel().setValue("levelgraderangetxt", null);
		getModel().setValue("eligilibityv", null);
		getView().getPageCache().put("levelgradenum", "0");
		getModel().deleteEntryData("rankstdablentry");
		getView().updateView("rankstdablentry");
		getModel().deleteEntryData("rankstdrentry");
		getView().updateView("rankstdrentry");
	}

	/**
	 * 检查职级范围是否跟当前所选的job对应的最新范围一致
	 *
	 * @param dialogTipMsg 提示的消息文本
	 * @param currBaseOn   当前的基于(职级/职等)
	 * @return 范围是否变更或找不到范围
	 */
	private boolean checkIfChangeJobLevelGradeScmAndRange(List<String> dialogTipMsg, String currBaseOn) {
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		if (job == null) {
			return false;
		}
		List<DynamicObject> levelGradeRangeLastest = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
		if (CollectionUtils.isEmpty(levelGradeRangeLastest)) {
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				dialogTipMsg.add(ResManager.loadKDString("\u627e\u4e0d\u5230\u6240\u9009\u804c\u4f4d\u5bf9\u5e94\u7684\u804c\u7ea7\u8303\u56f4\uff0c\u65e0\u6cd5\u8fdb\u884c\u804c\u7ea7\u6807\u51c6\u914d\u7f6e\uff0c\u8bf7\u5148\u7ef4\u62a4\u804c\u4f4d\u7684\u804c\u7ea7\u8303\u56f4\u3002",
						"RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
			} else {
				dialogTipMsg.add(ResManager.loadKDString("\u627e\u4e0d\u5230\u6240\u9009\u804c\u4f4d\u5bf9\u5e94\u7684\u804c\u7b49\u8303\u56f4\uff0c\u65e0\u6cd5\u8fdb\u884c\u804c\u7ea7\u6807\u51c6\u914d\u7f6e\uff0c\u8bf7\u5148\u7ef4\u62a4\u804c\u4f4d\u7684\u804c\u7b49\u8303\u56f4\u3002",
						"RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
			}
			return true;
		}
		DynamicObjectCollection rankstdrentry = getModel().getDataEntity(true).getDynamicObjectCollection("rankstdrentry");
		boolean rangeChanged = levelGradeRangeLastest.size() != rankstdrentry.size();
		if (!rangeChanged) {
			LOGGER.info("levelGradeRangeLastest:{}, levelGradeRangeLastest:{}", TjgaObjectUtils.toJSONString(levelGradeRangeLastest),
					TjgaObjectUtils.toJSONString(rankstdrentry));
			for (int i = 0; i < rankstdrentry.size(); i++) {
				DynamicObject jobLevelGradeLast = levelGradeRangeLastest.get(i);
				DynamicObject row = (DynamicObject) rankstdrentry.get(i);
				if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
					DynamicObject jobLevelGradePage = row.getDynamicObject("joblevelv");
					if (jobLevelGradeLast.getLong("id") != jobLevelGradePage.getLong("id")
							|| jobLevelGradeLast.getInt("joblevelseq") != jobLevelGradePage.getInt("joblevelseq")) {
						rangeChanged = true;
						break;
					}
				} else {
					DynamicObject jobLevelGradePage = row.getDynamicObject("jobgradev");
					if (jobLevelGradeLast.getLong("id") != jobLevelGradePage.getLong("id")
							|| jobLevelGradeLast.getInt("jobgradeseq") != jobLevelGradePage.getInt("jobgradeseq")) {
						rangeChanged = true;
						break;
					}
				}
			}
		}
		if (rangeChanged) {
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				dialogTipMsg.add(ResManager.loadKDString("\u68c0\u6d4b\u5230\u5f53\u524d\u804c\u4f4d\u5bf9\u5e94\u7684\u201c\u804c\u7ea7\u8303\u56f4\u201d\u53d1\u751f\u53d8\u66f4\uff0c\u5c06\u4f1a\u6e05\u7a7a\u60a8\u5df2\u5f55\u5165\u7684\u90e8\u5206\u4fe1\u606f\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u6807\u51c6\u914d\u7f6e\u53ca\u7533\u8bf7\u8d44\u683c\u4fe1\u606f\u3002",
						"RankStandardInfoEdit_40", "tdc-tjga-formplugin", new Object[0]));
			} else {
				dialogTipMsg.add(ResManager.loadKDString("\u68c0\u6d4b\u5230\u5f53\u524d\u804c\u4f4d\u5bf9\u5e94\u7684\u201c\u804c\u7b49\u8303\u56f4\u201d\u53d1\u751f\u53d8\u66f4\uff0c\u5c06\u4f1a\u6e05\u7a7a\u60a8\u5df2\u5f55\u5165\u7684\u90e8\u5206\u4fe1\u606f\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u6807\u51c6\u914d\u7f6e\u53ca\u7533\u8bf7\u8d44\u683c\u4fe1\u606f\u3002",
						"RankStandardInfoEdit_7", "tdc-tjga-formplugin", new Object[0]));
			}
		}
		return rangeChanged;
	}

}
