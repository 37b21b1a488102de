package kd.tdc.tjga.formplugin.web.rankstandard;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.service.hbjm.IHbjmDomainService;
import kd.tdc.tjga.common.entity.JobLevelGradeRangeInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

/**
 * 职级标准编辑插件
 */
public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);
	private static final FormCommonService FORM_COMMON_SERVICE =
		(FormCommonService) ServiceFactory.getService(FormCommonService.class);

	private static final String JOBSEQFCLASSTXT = "jobseqfclasstxt";
	private static final String LEVELGRADERANGETXT = "levelgraderangetxt";
	private static final String SHOWSTDENTRYENTITY = "showstdentryentity";
	private static final String ENTRYFIELD_CAPACITYGROUP = "capacitygroup";
	private static final String ENTRYFIELD_CAPACITYITEM = "capacityitem";
	private static final String ENTRYFIELD_GRADENW = "gradenw";
	private static final String ENTRYFIELD_GRADE = "grade";
	private static final String ENTRYFIELD_WEIGHTSHOW = "weightshow";
	private static final String ENTRYFIELD_ENTRYFIELDGROUPAP = "entryfieldgroupap";
	private static final String OP_SHOWCAPACITYDETAIL = "showcapacitydetail";
	private static final String CACHEKEY_LEVELGRADENUM = "levelgradenum";
	private static final String ENTRYJOBGRADE = "entryjobgrade";
	private static final String OP_PREVIEWSCM = "previewscm";
	private static final String FLEXPANEL_BASEINFO = "baseinfoflexpanel";
	private static final String FLEXPANEL_JOB = "jobflexpanel";
	private static final String FLEXPANEL_STAD = "stadflexpanel";
	private static final String FLEXPANEL_REVIEW = "reviewflexpanel";
	private static final String FLEXPANEL_ELIGILIBITY = "eligilibityflexpanel";
	private static final String BTN_ADDITEM = "btnadditem";
	private static final String BTN_DELETEITEM = "btndeleteitem";
	private static final String CAPACITY_ITEM_CONTROL = "capacityitemcontrol";
	private static final int STDENTRY_GRADE_MAXNUM = 20;
	private static final String BTN_PREPAGE = "btn_prepage";
	private static final String BTN_NEXTPAGE = "btn_nextpage";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_INSERTDATA = "btn_insertdata";
	private static final String BTN_CONFIRMCHANGE = "btn_confirmchange";
	private static final String BTN_HISVERSION = "btn_hisversion";
	private static final String FLEXAP_ELIGILIBITY = "eligilibityflexap";
	private static final String CACHE_KEY_CAPITEMROWCLEAR = "capitemRowClear";
	private static final String CACHE_KEY_ELIGILIBITYCHANGETYPE = "eligilibityChangeType";
	private static final String CACHE_KEY_JOBOLDVALUE = "joboldvalue";
	private static final String CACHE_KEY_CURRENPAGENO = "currenPageNo";

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);

		FormShowParameter showParameter = (FormShowParameter) args.getSource();
		OperationStatus status = showParameter.getStatus();
		long boid = TjgaObjectUtils.getLongValOfObject(showParameter.getCustomParam("boid"));
		long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter) showParameter).getPkId());

		// 新增
		if (OperationStatus.ADDNEW.equals(status) && boid == 0L) {
			showParameter.setCaption(
				ResManager.loadKDString("职级标准", "RankStandardInfoEdit_3", "tdc-tjga-formplugin"));
		} else {
			long pkid = id == 0L ? boid : id;
			DynamicObject rankStandard =
				IRankStandardDomainService.getInstance().queryRankStandardById("name", pkid);
			String prefix =
				ResManager.loadKDString("职级标准", "RankStandardInfoEdit_3", "tdc-tjga-formplugin");
			showParameter.setCaption(prefix + "-" + rankStandard.getString("name"));
		}
	}

	@Override
	public void afterLoadData(EventObject eventObject) {
		BillOperationStatus billOpStatus =
			((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
		String status = this.getModel().getDataEntity().getString("status");
		if (billOpStatus.getValue() != BillOperationStatus.VIEW.getValue()
			&& billOpStatus.getValue() != BillOperationStatus.AUDIT.getValue() && !HRStringUtils.equals(status, "A")) {
		}
		String afterSave = (String) this.getView().getFormShowParameter().getCustomParam("afterSave");
		if (HRStringUtils.isNotEmpty(afterSave)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
				"RankStandardInfoEdit_27", "tdc-tjga-formplugin"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object his_action = customParams.get("his_action");
		Object option = customParams.get("option");
		Object fromPage = customParams.get("fromPage");
		// 从历史版本打开的插入数据页面
		if ("open_insert_data_page".equals(his_action) && "insertdata_his".equals(option)
			&& "fromHisAction".equals(fromPage)) {
			String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga", "basedon"));
			DynamicObject dataEntity = getModel().getDataEntity(true);
			if (ObjectUtils.nullSafeEquals(basedon, dataEntity.getString("basedon"))) {
				// 职级/职等一致，不做处理
				return;
			}

			// 以下职级/职等将要修改
			DynamicObject job = dataEntity.getDynamicObject("job");
			if (null == job) {
				return;
			}

			// 缓存原始职位
			IPageCache pageCache = this.getPageCache();
			String originjobid = pageCache.get("originjobid");
			if (null == originjobid) {
				pageCache.put("originjobid", job.getString("id"));
			}

			// 根据适用职位构造评价维度
			buildEvalDimByJob();
			// 设置基于
			this.getModel().setValue("basedon", basedon);
			// 删除分录数据
			this.getModel().deleteEntryData("rankstdablentry");
			this.getModel().deleteEntryData("rankstdrentry");
			// 是否加权评分
			ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
			// 是否适用资格审查
			ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
			// 界面刷新
			this.getView().updateView("rankstdablentry");
			this.getView().updateView("rankstdrentry");
			// 根据<适用职位>获取最新的职级职等范围
			List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(buildCurrBaseOn());

			if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
				return;
			}
			// 生成职级等级范围文字
			setGradeRangeTxt(jobLevelGradeRanges);
			// 按职级职等范围初始化评审分录
			initReviewEntryWithGrade(jobLevelGradeRanges);
			// 将分录中所有行的状态标记为已变更
			DynamicObjectCollection rankstdablentry =
				getModel().getEntryEntity("rankstdablentry");
			rankstdablentry.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});
			// 将分录中所有行的状态标记为已变更
			DynamicObjectCollection rankstdrentrys =
				getModel().getEntryEntity("rankstdrentry");
			rankstdrentrys.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});
		}
		Object status = getModel().getDataEntity().get("status");
		if ("B".equals(status)) {
			getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit"});
			getView().updateView("tbmain");
		}
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		// 1.去掉初始化Tab标签已完成标记
		this.getPageCache().remove("initTabPageFinished");

		// 得到打开界面的基于
		String currBaseOn = buildCurrBaseOn();
		// 根据职位 显示/隐藏
		showAndHiddenByJob();
		// 初始化评价维度相关信息
		initEvalDimAboutInfo();
		// 生成职级职等Tab页
		buildJobLevelGradeTab(null, currBaseOn);
		// 缓存<职级等级>的值
		cacheJobLevelGradeInfos();
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		// 职位为空时的处理
		if (job == null) {
			doSomthingWhenJobNull();
		}
		// 初始化 rankstdrentry 分录
		initRankstdrEntry();
		// 4. 设置实体模型数据为未变更
		getModel().setDataChanged(false);
		// 5. 判断状态是否为 'B'
		Object status = getModel().getDataEntity().get("status");
		if ("B".equals(status)) {
			// 5.1显示按钮 <提交' 'bar_submit'> <撤销' 'bar_unsubmit'><审核' 'bar_audit'>
			getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit"});
			// 5.2 更新工具栏视图
			getView().updateView("tbmain");
		}

		// 5. 获取实体模型数据
		DynamicObject dataEntity = getModel().getDataEntity();
		// 5.1 获取 jobscm
		DynamicObject jobscm = dataEntity.getDynamicObject("jobscm");
		if (null != jobscm) {
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				// 5.2 基于职级
				ControlUtil.setValueNoChangedEvent(getView(), "joblevelscmv",
					dataEntity.getLong("jobscm.joblevelscm.id"));
			} else {
				// 5.3 基于职等
				ControlUtil.setValueNoChangedEvent(getView(), "jobgradescmv",
					dataEntity.getLong("jobscm.jobgradescm.id"));
			}
		}
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);

		// 1.获取当前的页面状态
		BillOperationStatus billOpStatus =
			((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
		// 1.1 页面状态为新增或修改情况下
		if (BillOperationStatus.ADDNEW.equals(billOpStatus) || BillOperationStatus.EDIT.equals(billOpStatus)) {
			// 1.2 隐藏资格审查面板、上一页、插入数据、历史版本按钮
			this.getView().setVisible(Boolean.FALSE,
				new String[] {FLEXPANEL_ELIGILIBITY, BTN_PREPAGE, BTN_INSERTDATA, BTN_HISVERSION});
			// 1.3 显示<'下一页' 'btn_nextpage'>按钮
			this.getView().setVisible(Boolean.TRUE, new String[] {BTN_NEXTPAGE});
			// 1.4 判断是否切换页面
			if (isChangingPage()) {
				// 1.5 将<'适用职位' 'job'>字段置灰
				this.getView().setEnable(Boolean.FALSE, new String[] {"job"});
				// 1.6 将<'保存' 'btn_save'>按钮隐藏
				this.getView().setVisible(Boolean.FALSE, new String[] {BTN_SAVE});
				// 1.7 标记跳过版本变更校验
				this.getPageCache().put("skipValidateVersionChange", "1");
				// 1.8 得到基于字段 <职级/职等>
				String currBaseOn = buildCurrBaseOn();
				// 1.9 校验处理
				doValidate("insertdata_his", currBaseOn);
			}
		} else { // 新增或修改外的其他状态
			// 1.2 设置为只读
			setVisibleOnlyRead();
			String option = (String) getView().getFormShowParameter().getCustomParam("option");
			// 1.3 查看历史版本时隐藏插入数据、历史版本按钮
			if (HRStringUtils.equals("showhisversion", option)) {
				this.getView().setVisible(Boolean.FALSE, new String[] {BTN_INSERTDATA, BTN_HISVERSION});
			}
		}
	}

	/**
	 * 根据变更的字段名分别处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		// 1、获取触发事件的字段
		// 1.1 获得<字段>名称
		String name = args.getProperty().getName();
		// 2. 得到<基于> 字段 即：职级|职等
		String currBaseOn = buildCurrBaseOn();

		if (HRStringUtils.equals("realevaldim", name)) {
			// b. 适用评估维度改变：
			changeByRealEvalDim(args, currBaseOn);
		}
		// a. 评价维度改变
		if (HRStringUtils.equals("evaldim", name)) {
			changeEvalDim(args);
			Object oldValue = args.getChangeSet()[0].getOldValue();
			if (null == oldValue || ",,".equals(oldValue)) {
				// 原值为空时，刷新Tab页签
				showAndHiddenByJob();
				List<DynamicObject> latestJobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
				if (!CollectionUtils.isEmpty(latestJobLevelGradeRanges)) {
					rebuildJobLevelGradeTab(latestJobLevelGradeRanges, currBaseOn);
				}
			}

		}
		// c. 适用职位改变
		if (HRStringUtils.equals("job", name)) {
			changeByJob(args, currBaseOn);
		} // d. 是否加权评分改变
		else if ("isweighton".equals(name)) {
			boolean dataLoadFinished = checkChildDataLoadFinished(currBaseOn);
			if (dataLoadFinished) {
				changeByIsWeighton(args, currBaseOn);
			}
		} // e. 是否适用资格审查改变
		else if ("eligilibityv".equals(name)) {
			changeByEligilibityv();
			buildJobLevelGradeTab(args, currBaseOn);
		} else if ("reviewformv".equals(name)) {
			changeReviewFormv(args);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String actionId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult resultValue = messageBoxClosedEvent.getResult();

		if (HRStringUtils.equals("isweighton", actionId)) {
			handleWeightByAction(resultValue);
		} else if (HRStringUtils.equals("job", actionId)) {
			handleJobByAction(resultValue);
		}
	}

	// =============操作逻辑================
	/**
	 * 主要机制是根据 <按钮名称opKey>，执行不同的逻辑处理
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 1.获取操作的按钮 operateKey 比如 save
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		String currBaseOn = dataEntity.getString("basedon");
		// 已取消直接返回
		if (args.isCancel()) {
			LOGGER.info("args isCancel, opKey:{}", opKey);
			return;
		}
		// 2. 查看职位信息
		if ("viewjobinfo".equals(opKey)) {
			DynamicObject rankStandardInfo = getModel().getDataEntity(true);
			DynamicObject job = rankStandardInfo.getDynamicObject("job");
			if (null == job) {
				getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。",
					"RankStandardInfoEdit_29", "tdc-tjga-formplugin"));
				args.setCancel(true);
				return;
			}
			return;
		}
		// 3. 预览评估方案
		if (OP_PREVIEWSCM.equals(opKey)) {
			// 根据职级职等Tab页构造职级标准分录
			buildRankStdEntryByGradeTab(currBaseOn);
			// 预览评估方案
			previewEvalScm(currBaseOn);
			// 设置数据为未变更
			getModel().setDataChanged(Boolean.FALSE);
			// 将分录中所有行的状态标记为已变更
			DynamicObjectCollection rankstdablentry =
				getModel().getEntryEntity("rankstdablentry");
			rankstdablentry.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});
			// 将分录中所有行的状态标记为已变更
			DynamicObjectCollection rankstdrentrys =
				getModel().getEntryEntity("rankstdrentry");
			rankstdrentrys.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});
			// 不执行后续校验
			return;
		}

		// 5.插入历史数据、保存、确认变更、提交
		if ((HRStringUtils.equals("insertdata_his", opKey))
			|| HRStringUtils.equals("save", opKey)
			|| HRStringUtils.equals("confirmchange", opKey)
			|| HRStringUtils.equals("confirmchangenoaudit", opKey)
			|| HRStringUtils.equals("submit", opKey)) {

			// 6.检查基于是否发生改变
			boolean checkPass = checkBaseDonChange(opKey);
			if (!checkPass) {
				getPageCache().remove("joblevelgradeinfo");
				args.setCancel(Boolean.TRUE);
				// 7.设置重新打开插入数据页面的标志
				if (HRStringUtils.equals("insertdata_his", opKey)) {
					getPageCache().put("reopenInsertdataHisPage", "yes");
				}
				return;
			}
		}
		// 7.存在重新打开插入数据页面的标志时
		String reopenInsertdataHisPage = this.getPageCache().get("reopenInsertdataHisPage");
		if (null != reopenInsertdataHisPage) {
			// 取消提交、保存操作
			if (HRStringUtils.equals("submit", opKey) || HRStringUtils.equals("save", opKey)) {
				args.setCancel(true);
			}
			return;
		}
		// 8.插入历史数据操作的校验
		if (HRStringUtils.equals("insertdata_his", opKey)) {
			if (!checkUseOrg()) {
				args.setCancel(true);
				return;
			}
			DynamicObject rankStandardInfo = getModel().getDataEntity(true);
			long jobId = rankStandardInfo.getLong("job.id");
			// 获取对应职位的职级范围、职等范围
			JobLevelGradeRangeInfo jobLevelGradeRangeInfo =
				IHbjmDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(jobId);

			// 按<基于>判断提示
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				if (jobLevelGradeRangeInfo != null
					&& CollectionUtils.isEmpty(jobLevelGradeRangeInfo.getJoblevelRanges())) {
					CommonFormService.showDialogTip(
						ResManager.loadKDString("检测到职位的最新“职级范围”为空，请先维护职位的“职级范围”，再变更职级标准。",
							"RankStandardInfoEdit_38", "tdc-tjga-formplugin"),
						this, "insertdata_his");
					args.setCancel(true);
					return;
				}
			} else {
				if (jobLevelGradeRangeInfo != null
					&& CollectionUtils.isEmpty(jobLevelGradeRangeInfo.getJobgradeRanges())) {
					CommonFormService.showDialogTip(
						ResManager.loadKDString("检测到职位的最新“职等范围”为空，请先维护职位的“职等范围”，再变更职级标准。",
							"RankStandardInfoEdit_23", "tdc-tjga-formplugin"),
						this, "insertdata_his");
					args.setCancel(true);
					return;
				}
			}
		}
		// 9. 校验处理
		boolean ifValidatePass = doValidate(opKey, currBaseOn);

		// 10.保存、确认变更、提交时构造职级标准分录
		if (HRStringUtils.equals("save", opKey)
			|| HRStringUtils.equals("confirmchange", opKey)
			|| HRStringUtils.equals("confirmchangenoaudit", opKey)
			|| HRStringUtils.equals("submit", opKey)) {
			// 11.根据职级职等Tab页构造职级标准分录
			buildRankStdEntryByGradeTab(currBaseOn);
			if (ifValidatePass) {
				getModel().setValue("bsed", new Date());
			}
		}
		// 插入历史数据操作不在此取消
		if (!HRStringUtils.equals("insertdata_his", opKey)) {
			args.setCancel(!ifValidatePass);
		}

	}

	// =============操作逻辑================

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 1.按钮的名称
		String operateKey = args.getOperateKey();
		// 2.基于<职级/职等>
		String currBaseOn = buildCurrBaseOn();
		AbstractOperate operate = (AbstractOperate) args.getSource();
		operate.getOperateKey();
		if ((HRStringUtils.equals("confirmchange", operateKey))
			|| HRStringUtils.equals("confirmchangenoaudit", operateKey)) {
			if (args.getOperationResult().isSuccess()) {
				// 确认职级标准的操作
				confirmChangeAfterOpHandle(currBaseOn);
			}
		} else if ("save".equals(operateKey)) {
			if (args.getOperationResult().isSuccess()) {
				saveAfterOpHandle(currBaseOn);
			} else {
				// 重新构造职级标准分录
				buildRankStdEntryByGradeTab(currBaseOn);
			}
		}

		// 查看职位信息
		if ("viewjobinfo".equals(operateKey)) {
			showRankStdJobInfo();
		}
		if (("submit".equals(operateKey)
			|| "unsubmit".equals(operateKey)
			|| "unaudit".equals(operateKey))
			&& args.getOperationResult().isSuccess()) {
			refreshJobLevelGradeTabPageStatus(operateKey, currBaseOn);
			if ("unaudit".equals(operateKey)) {
				this.getView().setVisible(true, new String[] {"bar_save"});
			}
		}
	}

}
