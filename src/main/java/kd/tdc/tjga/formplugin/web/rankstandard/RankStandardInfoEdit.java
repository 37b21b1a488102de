/*
 * Drives the edit form of a rank standard. It takes the level or grade range of the chosen job and
 * builds one tab per level or grade, each holding embedded sub-forms where capacity items, weights
 * and the evaluation scheme are edited. The entity's basedon field picks level or grade mode; when
 * empty it is filled from a system parameter, and most helpers branch on it. Sub-form page ids are
 * kept in the page cache under keys made of a prefix, the level/grade id and, for per-dimension
 * pages, the dimension id, and values are read from and written back to those child views by these
 * keys. Before preview, save, submit or change confirmation, the tab contents are copied back into
 * the rankstdablentry and rankstdrentry entries. Checks against the job's latest ranges,
 * dimensions, capacity item versions and eligibility open dialogs, and the close callbacks of
 * those dialogs repair the form.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.application.capacity.CapacityService;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.repository.HbssRepository;
import kd.tdc.tjga.business.domain.repository.RankStandardRepository;
import kd.tdc.tjga.business.domain.service.config.IEligibilityDomainService;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.service.hbjm.IHbjmDomainService;
import kd.tdc.tjga.business.domain.service.hrti.IHrtiDomainService;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.EvalSchParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;
import kd.tdc.tjga.common.entity.JobLevelGradeRangeInfo;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.EmployeeEvalWayEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.JudgeEvalWayEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

/**
 * 职级标准编辑插件
 * Rank standard edit form plugin: previews the evaluation scheme for a selected row and
 * reloads or rebuilds the job level/grade tab and its detail views.
 * 职级标准单据
 */
public class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);
	/**
	 * Shared service that setPropertyNotShowChangeNotify uses during beforeClosed to mark a list
	 * of properties as not changing the model's data state.
	 */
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
	/**
	 * Page cache key holding the number of levels/grades as a string. cacheJobLevelGradeInfos
	 * writes the list size, doSomethingWhenJobNull writes "0", and the key is removed when there
	 * is no job or no review row.
	 */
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
	/**
	 * Upper bound for the indexed controls and properties. registerListener probes grade0..grade19
	 * and gradenw0..gradenw19, and setPropertyNotShowChangeNotify lists
	 * entryjobgrade0..entryjobgrade19. An index with no control gets no listener because the
	 * lookups are wrapped in Optional.
	 */
	private static final int STDENTRY_GRADE_MAXNUM = 20;
	private static final String BTN_PREPAGE = "btn_prepage";
	private static final String BTN_NEXTPAGE = "btn_nextpage";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_INSERTDATA = "btn_insertdata";
	private static final String BTN_CONFIRMCHANGE = "btn_confirmchange";
	private static final String BTN_HISVERSION = "btn_hisversion";
	private static final String FLEXAP_ELIGILIBITY = "eligilibityflexap";
	/**
	 * Cache keys shared by several handlers. The job-old-value key holds the job id saved before a
	 * switch confirm, so a Cancel can restore that job. The eligibility change-type key is set to
	 * "new" or "delete" by checkIfChangeEligibility.
	 */
	private static final String CACHE_KEY_CAPITEMROWCLEAR = "capitemRowClear";
	private static final String CACHE_KEY_ELIGILIBITYCHANGETYPE = "eligilibityChangeType";
	private static final String CACHE_KEY_JOBOLDVALUE = "joboldvalue";
	private static final String CACHE_KEY_CURRENPAGENO = "currenPageNo";

	/**
	 * Sets the window caption before the form opens. A brand new record (ADDNEW status with a zero
	 * boid custom parameter) gets the plain caption. Every other case loads the stored record's
	 * name and appends it after a hyphen. The record is looked up by primary key, or by boid when
	 * the primary key is zero.
	 */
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
			// Example: opened with pkId 0 and boid 88, the caption name is read from record 88;
			// with pkId 42, record 42 is used whatever boid holds.
			long pkid = id == 0L ? boid : id;
			DynamicObject rankStandard =
				IRankStandardDomainService.getInstance().queryRankStandardById("name", pkid);
			String prefix =
				ResManager.loadKDString("职级标准", "RankStandardInfoEdit_3", "tdc-tjga-formplugin");
			showParameter.setCaption(prefix + "-" + rankStandard.getString("name"));
		}
	}

	/**
	 * After stored data loads, shows the saved toast when the afterSave custom parameter is
	 * present. saveAfterOpHandle sets that parameter when it reopens the saved record in view
	 * mode, so the message appears in the newly opened tab.
	 */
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

	/**
	 * Handles a new record created from the history action's insert-data page. When the copied
	 * basedon differs from the live system parameter, the record is realigned: dimensions are
	 * rebuilt from the job, both entries and the weight and eligibility fields are cleared, and
	 * review rows are regenerated from the job's latest ranges. When basedon already matches, or
	 * no job is set, the copy stays as it is. In every case a record with status B gets its
	 * submit, unsubmit and audit buttons shown.
	 */
	@Override
	public void afterCreateNewData(EventObject event) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object his_action = customParams.get("his_action");
		Object option = customParams.get("option");
		Object fromPage = customParams.get("fromPage");
		// 从历史版本打开的插入数据页面
		if ("open_insert_data_page".equals(his_action) && "insertdata_his".equals(option)
			&& "fromHisAction".equals(fromPage)) {
			// The live mode is read from the tjga system parameter basedon and compared as a
			// string with the copied record's basedon.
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
			// Only the first job seen is stored as originjobid. changeByRealEvalDim and
			// updateJobLevelGradeInfoByChangeProp sync dimensions only while the current job still
			// equals it. handleJobByAction compares against it to decide whether old sub-page
			// cache keys must be dropped.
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

			// The ranges come from the job itself through buildLatestJobLevelGradeRanges, not from
			// the review entry just emptied. With no range, the record keeps cleared entries and
			// gets no review rows or range text.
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
			// Flags every regenerated capacity row as business-changed, dirty and push-changed in
			// its entity state. The review rows below get the same marking, as does the previewscm
			// branch of beforeDoOperation.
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
		// Status B records show the submit, unsubmit and audit toolbar buttons.
		// afterCreateNewData, beforeBindData and setVisibleOnlyRead repeat this rule for their own
		// paths.
		Object status = getModel().getDataEntity().get("status");
		if ("B".equals(status)) {
			getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit"});
			getView().updateView("tbmain");
		}
	}

	/**
	 * Prepares the form before fields bind, and the order matters. Visibility and dimension
	 * options are settled first. The tabs are then built from the review rows; null args force a
	 * full rebuild. Only afterwards is the level/grade cache filled, because
	 * cacheJobLevelGradeInfos reads the same rows. initRankstdrEntry then drops rows without a
	 * level/grade. The changed flag is cleared after these programmatic writes, so opening a
	 * record does not leave it marked as modified.
	 */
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
			// With no job, doSomethingWhenJobNull clears the scheme, sequence and range fields,
			// the eligibility, and both entries.
			doSomethingWhenJobNull();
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
		// The scheme version field of the active mode is refreshed from the job scheme without a
		// change event, so propertyChanged is not re-entered while binding.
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

	/**
	 * Sets panels and buttons for the bill status. In add or edit mode the eligibility panel and
	 * the previous, insert and history buttons are hidden and only Next shows. When the page was
	 * opened from a history insert-data action, the job is locked, Save is hidden,
	 * skipValidateVersionChange is cached and the insert-data validation runs at once, so any
	 * change dialog appears as the page opens. Any other status switches to the read-only layout.
	 */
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
			// The option custom parameter showhisversion marks a history version being viewed; the
			// insert and history buttons that setVisibleOnlyRead may have shown are hidden again.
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
		// Dispatches a field change by property name. realevaldim and evaldim are tested with
		// separate ifs; job, isweighton, eligilibityv and reviewformv form one else-if chain.
		// buildCurrBaseOn runs first and fills an empty basedon from the system parameter, so
		// every handler below sees a mode. The weight handler runs only after all embedded
		// sub-forms report their data loaded, since it reads and clears weights inside them.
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
			// An old value of null or ",," counts as no earlier selection, so no tabs were built
			// before. The layout is re-evaluated and the tabs are built from the job's latest
			// ranges instead of being updated in place. An empty latest range builds nothing.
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
			// changeByJob receives currBaseOn but may override it with the system parameter before
			// using it.
			changeByJob(args, currBaseOn);
		} // d. 是否加权评分改变
		else if ("isweighton".equals(name)) {
			boolean dataLoadFinished = checkChildDataLoadFinished(currBaseOn);
			if (dataLoadFinished) {
				changeByIsWeighton(args, currBaseOn);
			}
		} // e. 是否适用资格审查改变
		else if ("eligilibityv".equals(name)) {
			// changeByEligilibityv may swap the chosen eligibility for its sourcevid record or
			// clear it. buildJobLevelGradeTab, given these args, then pushes the result into each
			// tab's capacity sub-page.
			changeByEligilibityv();
			buildJobLevelGradeTab(args, currBaseOn);
		} else if ("reviewformv".equals(name)) {
			// reviewformv lives on the rankstdrentry entry, so changeReviewFormv works on the
			// entry's current row.
			changeReviewFormv(args);
		}
	}

	/**
	 * Routes the OK/Cancel result of the two confirms this class opens: "isweighton" from
	 * changeByIsWeighton and "job" from propertyChangeWithJob. Any other callback id is handled
	 * only by the parent class.
	 */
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
		// Checks and prepares data before toolbar operations, in this order. An operation already
		// cancelled is left alone. viewjobinfo needs a job. previewscm copies the tabs into the
		// entries and opens the preview without validation. The saving operations first verify
		// that basedon still matches the system parameter. insertdata_his checks the organisation
		// and ranges. Finally doValidate runs, the entries are rebuilt for saving operations, and
		// a failed validation cancels every operation except insertdata_his.
		super.beforeDoOperation(args);
		// 1.获取操作的按钮 operateKey 比如 save
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		// basedon is read straight from the entity here, without the default that buildCurrBaseOn
		// would write when it is empty.
		String currBaseOn = dataEntity.getString("basedon");
		// 已取消直接返回
		if (args.isCancel()) {
			LOGGER.info("args isCancel, opKey:{}", opKey);
			return;
		}
		// 2. 查看职位信息
		if ("viewjobinfo".equals(opKey)) {
			// viewjobinfo only needs a job to proceed; the job dialog itself opens in
			// afterDoOperation after the operation completes.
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
			// The preview leaves the model's data-changed flag off but flags each entry row as
			// changed in its entity state, the same marking afterCreateNewData applies.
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
			boolean checkPass = checkBasedOnChange(opKey);
			// A basedon mismatch cancels the operation and drops the cached level/grade list,
			// which was built for the old mode. checkBasedOnChange has already shown the dialog
			// whose callback resets the mode. For insertdata_his the reopen flag is also cached so
			// later operations stop early.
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
		// While the reopen flag is in the cache, save and submit stay cancelled, and every
		// operation returns here, skipping the insert-data checks and doValidate.
		// callBackByBasedOnChange also sets this flag when the new mode finds no range for the
		// job.
		if (null != reopenInsertdataHisPage) {
			// 取消提交、保存操作
			if (HRStringUtils.equals("submit", opKey) || HRStringUtils.equals("save", opKey)) {
				args.setCancel(true);
			}
			return;
		}
		// 8.插入历史数据操作的校验
		if (HRStringUtils.equals("insertdata_his", opKey)) {
			// Insert-data is refused for a record created by another organisation (see
			// checkUseOrg). It is also refused with a dialog when the job's latest range for the
			// active mode is empty. A null range info from the domain service skips the range
			// check.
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
				// Example: in level mode, a job that has a grade range but an empty level range
				// gets the level dialog and the operation is cancelled; in grade mode the check
				// uses the grade range.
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
			// The entries are rebuilt from the tabs even when validation fails. Only a passing
			// save, confirm or submit stamps bsed with the current time.
			if (ifValidatePass) {
				getModel().setValue("bsed", new Date());
			}
		}
		// 插入历史数据操作不在此取消
		if (!HRStringUtils.equals("insertdata_his", opKey)) {
			// Example: a failing save ends with setCancel(true), while a failing insertdata_his is
			// left running, since any dialog doValidate opened drives it.
			args.setCancel(!ifValidatePass);
		}

	}

	// =============操作逻辑================

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Reacts to finished operations. A successful confirm change sets every sub-page to view
		// status. A successful save reopens the record in view mode, and a failed save rebuilds
		// the entries from the tabs. viewjobinfo opens the job dialog. Successful submit, unsubmit
		// or unaudit switch all sub-pages between view and edit status, and unaudit also shows the
		// save button.
		super.afterDoOperation(args);
		// 1.按钮的名称
		String operateKey = args.getOperateKey();
		// 2.基于<职级/职等>
		String currBaseOn = buildCurrBaseOn();
		AbstractOperate operate = (AbstractOperate) args.getSource();
		operate.getOperateKey();
		if ((HRStringUtils.equals("confirmchange", operateKey))
			|| HRStringUtils.equals("confirmchangenoaudit", operateKey)) {
			// Only a successful confirmchange or confirmchangenoaudit locks the sub-pages; a
			// failed one leaves them editable.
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
		// Status refresh runs only on success, so a rejected submit keeps the sub-pages editable.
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

    /**
     * Registers listeners. The evaldim multi-select gets click and item-click listeners. Indexed
     * grade columns are looked up one by one, and only existing controls get a before-F7 listener.
     * The job and eligilibityv edits are fetched with getControl and must exist; eligilibityv also
     * gets an after-F7 listener. quickadd and useotherconfig get click listeners.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners(new String[]{BTN_ADDITEM});
        addClickListeners(new String[]{BTN_PREPAGE});
        addClickListeners(new String[]{BTN_NEXTPAGE});
        MulComboEdit mulComboEdit = getControl("evaldim");
        mulComboEdit.addClickListener(this);
        mulComboEdit.addItemClickListener(this);
        addClickListeners(new String[]{"evaldim"});
        // grade columns are generated dynamically, at most 20 of each kind
        for (int i = 0; i < STDENTRY_GRADE_MAXNUM; i++) {
            // Example: when only grade0 to grade4 exist on the form, indexes 5 to 19 return null
            // and are skipped without error.
            BasedataEdit gradeEdit = getView().getControl(ENTRYFIELD_GRADE + i);
            Optional.ofNullable(gradeEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
            BasedataEdit gradeNwEdit = getView().getControl(ENTRYFIELD_GRADENW + i);
            Optional.ofNullable(gradeNwEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        }
        BasedataEdit eligilibityEdit = getView().getControl("eligilibityv");
        Optional.ofNullable(eligilibityEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        BasedataEdit reviewformvEdit = getView().getControl("reviewformv");
        Optional.ofNullable(reviewformvEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        BasedataEdit jobEdit = getControl("job");
        jobEdit.addBeforeF7SelectListener(this);
        BasedataEdit eligilibityvEdit = getControl("eligilibityv");
        eligilibityvEdit.addBeforeF7SelectListener(this);
        eligilibityvEdit.addAfterF7SelectListener(this);
        addClickListeners(new String[]{"quickadd"});
        addClickListeners(new String[]{"useotherconfig"});
    }

    /**
     * Handles the registered clicks. evaldim only warns when no job is chosen; the drop-down
     * itself is not stopped. quickadd opens the capacity item multi-select in the current tab's
     * sub-form. useotherconfig opens the dialog for copying another level's or grade's
     * configuration into the current tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            switch (control.getKey()) {
                case "evaldim": {
                    Object job = this.getModel().getValue("job");
                    if (null == job) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                    }
                    break;
                }
                case "quickadd":
                    this.openMulCapacityItemF7();
                    break;
                case "useotherconfig":
                    this.useotherconfig();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adjusts lookups before they open. eligilibityv needs a job, preselects the current choice by
     * boid and filters eligibilities to the job's level or grade scheme. reviewformv excludes the
     * form already on the current review row. job shows used entries. mulcapacityitem is limited
     * to the job's capacity items in the creating organisation.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("eligilibityv", propertyName)) {
            DynamicObject rankStandardInfo = getModel().getDataEntity(true);
            String currBaseOn = this.buildCurrBaseOn();
            // The scheme version field of the active mode is written first without a change event,
            // from the job scheme, so the boid filter below can read the scheme that matches the
            // job currently selected.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", rankStandardInfo.getLong("jobscm.joblevelscm.id"));
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", rankStandardInfo.getLong("jobscm.jobgradescm.id"));
            }
            DynamicObject job = rankStandardInfo.getDynamicObject("job");
            if (null == job) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // A chosen eligibility is preselected in the list by its boid, so the list highlights
            // the business object whatever version is chosen.
            DynamicObject eligilibityv = this.getModel().getDataEntity(true).getDynamicObject("eligilibityv");
            if (null != eligilibityv) {
                Long eligilibityvboid = eligilibityv.getLong("boid");
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setSelectedRow(eligilibityvboid);
            }
            QFilter filter;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                filter = new QFilter("joblevelscmhr.boid", "=", rankStandardInfo.getLong("joblevelscmv.boid"));
            } else {
                filter = new QFilter("jobgradescmhr.boid", "=", rankStandardInfo.getLong("jobgradescmv.boid"));
            }
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        } else if (!HRStringUtils.equals("reviewformv", propertyName)) {
            if (HRStringUtils.equals("job", propertyName)) {
                // isShowUsed is a custom parameter passed to the lookup list for jobs and review
                // forms.
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
            } else if ("mulcapacityitem".equals(propertyName)) {
                // The capacity item filter is an "in" condition over the job's item ids from
                // getAllCapacityItemIds.
                List<Long> allCapacityItemIds = getAllCapacityItemIds();
                QFilter capItemIdQFilter = new QFilter("id","in",allCapacityItemIds);
                beforeF7SelectEvent.addCustomQFilter(capItemIdQFilter);
            }
        } else {
            // The current row index of rankstdrentry selects the row whose existing review form is
            // excluded with a boid "!=" condition.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
            DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
            long reviewformId = rowData.getLong("reviewformv.boid");
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "!=", reviewformId));
        }

    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // nothing to do after an F7 selection
    }

    /**
     * Before closing, marks the helper properties as not changing the data. When the number field
     * is editable, the model's changed flag is also cleared.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        this.setPropertyNotShowChangeNotify();
        TextEdit number = this.getControl("number");
        if (number.checkEditFieldStatus()) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Handles closed child dialogs by action id. The layout is re-checked first for every
     * callback. Each change-detection dialog opened by validateJobLevelGradeScmAndEligibility maps
     * to a branch that applies the matching repairs: capacity versions, eligibility version,
     * dropped dimensions and, for range changes, a full tab reload. Dimension ids are captured
     * before cancelEvalDim runs, so allDimChange can clear sub-pages of dimensions that
     * disappeared. Each branch first calls checkChildDataLoadFinished, which also hides the
     * loading mask.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        String currBaseOn = this.buildCurrBaseOn();
        this.showAndHiddenByJob();
        // Range, dimension and capacity all changed. Capacity versions are replaced first, then
        // dimensions the job no longer offers are dropped without change events, and finally the
        // tab reload clears the eligibility and rebuilds from the latest range.
        if (HRStringUtils.equals("levelGradeDimCapacityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (!HRStringUtils.equals("joblevelgradescm", actionId)
                && !HRStringUtils.equals("joblevelgraderange", actionId)) {
            // Dimensions only: cancelEvalDim(true) writes with change events, so propertyChanged
            // handles the new selection before the tabs reload.
            if (HRStringUtils.equals("dimCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.cancelEvalDim(true);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("capacityItem", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByCapacity(currBaseOn);
            } else if (HRStringUtils.equals("levelGradeDimCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.cancelEvalDim(false);
                this.callBackByEligilibity();
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("levelGradeCapacityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByCapacity(currBaseOn);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
            } else if (HRStringUtils.equals("dimCapacityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.callBackByCapacity(currBaseOn);
                this.callBackByEligilibity();
                this.cancelEvalDim(false);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("eligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByEligilibity();
            } else if (HRStringUtils.equals("dimCapacityEligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.callBackByEligilibity();
                this.callBackByCapacity(currBaseOn);
                this.cancelEvalDim(false);
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("capacityEligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByEligilibity();
                this.callBackByCapacity(currBaseOn);
            } else if (HRStringUtils.equals("dimEligibilityCallBack", actionId)) {
                this.checkChildDataLoadFinished(currBaseOn);
                List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
                this.cancelEvalDim(true);
                this.callBackByEligilibity();
                this.callBackByJobLevelGrade(actionId, currBaseOn);
                this.allDimChange(oldRealEvalDimIdS);
            } else if (HRStringUtils.equals("checkBaseDonChangeCallBack", actionId)
                    || HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
                // Both basedon callbacks apply the system basedon through callBackByBasedOnChange,
                // which tells them apart by the action id.
                this.checkChildDataLoadFinished(currBaseOn);
                this.callBackByBasedOnChange(actionId);
            }
        } else {
            // joblevelgradescm and joblevelgraderange reach this else branch and only reload the
            // tabs through callBackByJobLevelGrade, which also clears the eligibility.
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        }
        // The reference dialog returns the chosen level/grade id as a string. A dialog closed
        // without a choice returns null, and nothing is copied.
        if ("useotherconfig".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            String selectJobLevelGradeId = (String) event.getReturnData();
            if (null != selectJobLevelGradeId) {
                this.buildCurrGradeInfoBySelectGrade(selectJobLevelGradeId);
            }
        }
        // isChangeEvalDim drops dimensions the job no longer offers, with change events, then runs
        // insertdata_his again so its checks see the corrected selection.
        if ("isChangeEvalDim".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.cancelEvalDim(true);
            this.getView().invokeOperation("insertdata_his");
        }
    }

    /**
     * Reads the cached job level/grade infos, refreshing the cache when it no longer matches
     * the current ranges, and returns them keyed by their position.
     */
    private Map<Integer, DynamicObject> getJobLevelGradeIndexMapFromCache() {
        // Returns the cached level/grade list keyed by position 0..n-1. With no cache entry it is
        // built first. With a cache entry, it is compared with the review rows' current
        // levels/grades, and a different size or any differing id at the same position forces a
        // rebuild. An empty map means no job or no review rows.
        String joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
        if (null == joblevelgradeinfoobj) {
            this.cacheJobLevelGradeInfos();
            joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            if (null == joblevelgradeinfoobj) {
                return new HashMap<>(1);
            }
        } else {
            // Example: cache [101, 102] against rows [101, 103] differs at position 1, so the
            // cache is rebuilt from the rows; cache [101] against rows [101, 102] differs in size
            // and is rebuilt too.
            List<DynamicObject> cachejoblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            List<DynamicObject> currjoblevelgradeinfos = this.buildCurrJobLevelGradeRanges(this.buildCurrBaseOn());
            if (cachejoblevelgradeinfos.size() == currjoblevelgradeinfos.size()) {
                for (int i = 0; i < cachejoblevelgradeinfos.size(); ++i) {
                    DynamicObject cachejoblevelgradeinfo = cachejoblevelgradeinfos.get(i);
                    DynamicObject currjoblevelgradeinfo = currjoblevelgradeinfos.get(i);
                    if (cachejoblevelgradeinfo.getLong("id") != currjoblevelgradeinfo.getLong("id")) {
                        this.cacheJobLevelGradeInfos();
                        joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
                        break;
                    }
                }
            } else {
                this.cacheJobLevelGradeInfos();
                joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            }
        }
        Map<Integer, DynamicObject> jobLevelGradeIndexMap;
        if (null == joblevelgradeinfoobj) {
            jobLevelGradeIndexMap = new HashMap<>(1);
        } else {
            // The map is filled in list order, so key 0 is the first review row's level/grade;
            // ifRangeSameWithJobAndEligibility compares by these positions.
            List<DynamicObject> joblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            jobLevelGradeIndexMap = Maps.newHashMapWithExpectedSize(joblevelgradeinfos.size());
            for (int i = 0; i < joblevelgradeinfos.size(); ++i) {
                jobLevelGradeIndexMap.put(i, joblevelgradeinfos.get(i));
            }
        }
        return jobLevelGradeIndexMap;
    }

    /**
     * Clears weights after weighting is switched off. For each level/grade and each dimension of
     * allevaldim, the per-dimension sub-page is found through the "rankstdbehandlevelentry_" +
     * gradeId + dimId cache key, and every non-zero weight is set to null. Sub-pages not yet
     * created are skipped. Example: grade 101 and dimension 7 give the key
     * "rankstdbehandlevelentry_1017".
     */
    private void updateStdEntryWithWeightOn(List<DynamicObject> jobLevelGradeRanges) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        if (CollectionUtils.isEmpty(allEvalDimS)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();

        for(int i = 0; i < jobLevelGradeRanges.size(); ++i) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");

            for (int j = 0; j < allEvalDimS.size(); ++j) {
                DynamicObject row = allEvalDimS.get(j);
                DynamicObject dim = row.getDynamicObject("fbasedataid");
                String dimid = dim.getString("id");
                String cacheKey = "rankstdbehandlevelentry_" + joblevelgradeid + dimid;
                String pageid = pageCache.get(cacheKey);
                IFormView entryview = this.getView().getView(pageid);
                if (null != entryview) {
                    DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                    DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                    // Only rows with a non-zero weight are touched, then the whole grid is
                    // refreshed once per sub-page.
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (int k = 0; k < entryentity.size(); ++k) {
                            DynamicObject entryrow = entryentity.get(k);
                            int weight = entryrow.getInt("weight");
                            if (0 != weight) {
                                entryrow.set("weight", null);
                            }
                        }

                        entryview.updateView("entryentity");
                    }
                }
            }
        }

    }

    static class TempRowData {
        private final String capacitygroup;
        private final boolean isNewData;
        private final DynamicObject data;

        TempRowData(DynamicObject data, boolean isNewData, String capacitygroup) {
            this.data = data;
            this.isNewData = isNewData;
            this.capacitygroup = capacitygroup;
        }

        public String getCapacitygroup() {
            return this.capacitygroup;
        }

        public boolean getIsNewData() {
            return this.isNewData;
        }

        public DynamicObject getData() {
            return this.data;
        }
    }

    /**
     * 根据职级或职等范围初始化评审表单录入
     * @param jobLevelGradeRanges 职级或职等范围
     */
    private void initReviewEntryWithGrade(List<DynamicObject> jobLevelGradeRanges) {
        // Replaces the review entry with one row per level/grade, in range order. Batch creation
        // needs the abstract model, so any other model type leaves the entry unchanged. Each row
        // gets its index as seq, the range id in joblevelv or jobgradev, an empty review form and
        // sum-score choice, and the default employee and judge evaluation ways. Example: three
        // ranges give rows with seq 0, 1 and 2.
        IDataModel dataModel = this.getModel();
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        String currBaseOn = this.buildCurrBaseOn();
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            vs.addField("joblevelv");
        } else {
            vs.addField("jobgradev");
        }
        vs.addField("reviewformv");
        vs.addField("issumscore");
        vs.addField("employeeevalway");
        vs.addField("judgeevalway");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            final DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            vs.addRow(new Object[]{i, joblevelgrade.get("id"), null, null, EmployeeEvalWayEnum.EVALUATION_ONLY_ITEM.getValue(),
                    JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue()});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("rankstdrentry");
        // The old rows are deleted and the new ones batch created between beginInit and endInit,
        // the initialisation mode the class uses for bulk writes.
        model.beginInit();
        model.batchCreateNewEntryRow("rankstdrentry", vs);
        model.endInit();
        this.getView().updateView("rankstdrentry");
    }

    /**
     * Capacity item ids bound to the selected job in the creating organisation. The list feeds the
     * first-level dimension lookups and the mulcapacityitem lookup filter.
     */
    private List<Long> getAllCapacityItemIds() {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        return IHrtiDomainService.getInstance().queryCapacityItemIds(rankStandardInfo.getLong("job.id"),
                rankStandardInfo.getLong("createorg.id"));
    }

    private void showFormWithEligibility() {

        long eligibilityId = this.getModel().getDataEntity(true).getLong("eligilibityv.id");
        if (eligibilityId == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEXAP_ELIGILIBITY});
        } else {
            DynamicObject eligibility = this.getModel().getDataEntity(true).getDynamicObject("eligilibityv");
            if (HRStringUtils.equals(eligibility.getString("iscurrentversion"), "true")) {
                eligibilityId = eligibility.getLong("sourcevid");
                this.getModel().beginInit();
                this.getModel().setValue("eligilibityv", eligibilityId);
                this.getModel().endInit();
                this.getView().updateView("eligilibityv");
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{FLEXAP_ELIGILIBITY});
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(FLEXAP_ELIGILIBITY);
            formShowParameter.setFormId("tjga_eligibilityflexshow");
            formShowParameter.setPkId(eligibilityId);
            formShowParameter.setStatus(OperationStatus.VIEW);
            Map<Integer, DynamicObject> jobGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();
            List<Long> jobGradeIds = jobGradeIndexMap.values().stream().map((dy) -> {
                return dy.getLong("id");
            }).collect(Collectors.toList());
            formShowParameter.setCustomParam("jobGradeIds", TjgaObjectUtils.toJSONString(jobGradeIds));
            this.getView().showForm(formShowParameter);
        }
    }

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
        // Previews the evaluation scheme of the current tab. Tab keys are level/grade ids, since
        // rebuildJobLevelGradeTab keys pages by id, so the review row with that id is chosen. If
        // no row matches, the entry's current row index is kept. A row whose level/grade was
        // deleted is removed with a tip. A review form is required, and a sum-score choice is
        // required when that form scores. The parameters are cached through the app service and a
        // side-sliding preview of tjga_evaluation opens.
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
        // rowData is the matched row, or the entry's current row when the tab id matched none.
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        // 当前职级
        DynamicObject jobLevelGrade;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            jobLevelGrade = rowData.getDynamicObject("joblevelv");
        } else {
            jobLevelGrade = rowData.getDynamicObject("jobgradev");
        }
        // A null level/grade means the referenced record is gone. The row is deleted, and the
        // preview is skipped.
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
        // The sum-score choice is checked only for a scoring review form; a non-scoring form may
        // leave it empty.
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
        // Collects evaluation parameters from every capacity row of this level/grade. Weight is -1
        // when weighting is off. A missing capacity rank becomes id 0 with empty name and
        // sub-definition.
        for (DynamicObject rankstdabl : rankstdablentry) {
            DynamicObject joblevelgrade;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = rankstdabl.getDynamicObject("joblevel");
            } else {
                joblevelgrade = rankstdabl.getDynamicObject("jobgrade");
            }
            Long joblevelgradeid = joblevelgrade.getLong("id");
            if (ObjectUtils.nullSafeEquals(currJobLevelGradeId, joblevelgradeid)) {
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
        // The preview caption is level/grade name, hyphen, review form name; for example, level
        // "P5" and form "Panel" give "P5-Panel".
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
        // Rebuilds the tabs against the job's latest ranges while keeping what was typed. Each
        // tab's per-dimension sub-pages (capacity multi-select, root group, weight percent, entry
        // rows) and its scheme page are snapshotted into the page cache under
        // recoveryrankstdablentrymap. The tabs are rebuilt, and the snapshot is written back for
        // every review row whose level/grade has saved data. With no job it does nothing; with no
        // range or no dimension it clears ranktab and shows the matching empty tip.
        if (null == job) {
            return;
        }
        // 根据职位匹配出能匹配到的职级/职等范围
        List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            // ranktab's metadata is replaced by an empty tab definition, so earlier tab pages
            // disappear before the empty tip panel is shown.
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
        // The range is present but no dimension is selected: same reset, with the select-dimension
        // tip.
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
        // Snapshot keyed by level/grade id. A dimension is stored only when its sub-page is open
        // and has entry rows. A level/grade is stored only when its scheme page is open too.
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
                // Example: grade 101 and root group 7 form the cache key
                // "rankstdbehandlevelentry_1017".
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
            // The scheme page also holds issumscore, judgeevalway, isweighton and the currlevel or
            // currgrade of the active mode.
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
        // The snapshot is serialized into the page cache and read back after the rebuild, so the
        // restore works from deserialized copies rather than from the views the rebuild replaces.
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
        // Restore pass over the same review rows taken before the rebuild. A level/grade with no
        // snapshot keeps its fresh sub-pages.
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            Long joblevelgradevid = joblevelgradev.getLong("id");
            // Every level/grade in the snapshot had an open scheme page when it was saved, so its
            // rankstdevalschmap is present below.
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
                        // Only dimensions with saved info are restored; their rebuilt sub-page is
                        // looked up again through the cache key the rebuild's children registered.
                        IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                        currbehandlevelentrymodel.setValue("mulcapacityitem", curriteminfomap.get("mulcapacityitem"));
                        currbehandlevelentrymodel.setValue("rootgroup", curriteminfomap.get("rootgroup"));
                        currbehandlevelentrymodel.setValue("weightpercent", curriteminfomap.get("weightpercent"));
                        DynamicObjectCollection entryentity = (DynamicObjectCollection) curriteminfomap.get("entryentity");
                        if (!CollectionUtils.isEmpty(entryentity)) {
                            // Rows are recreated, not merged: the target entry is emptied, N blank
                            // rows are added, then filled by index inside beginInit/endInit. Items
                            // of type "1" get caprankv, keyword and groupsubdefinition; other
                            // items get keyword, definition and nagbehavior.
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
                                    currbehandlevelentrymodel.setValue("currrootgroup", entryrow.get("currrootgroup"), idx);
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
                        // sendFormAction passes the child view's pending updates along with this
                        // view's response.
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
                // judgeevalway is restored only when it was saved non-null, so an empty saved
                // value leaves the rebuilt default.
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
        // Builds or updates the tabs from the current review rows. It needs a job, at least one
        // review row and one selected dimension. A change event for any property other than job
        // updates the existing sub-pages in place (weights, eligibility or dimensions). Null args
        // or a job change rebuild every tab behind a loading mask.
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
        // Callers pass null from bind and repair paths, which always forces the full rebuild
        // below.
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

    /**
     * 是否显示职位标准配置界面
     */
    private void showAndHiddenByJob() {
        // 获取标准对应的职位
        // 若未关联职位或对应的职级范围，则不允许配置
        Label emptytipslabel = this.getControl("emptytipslabel");
        // Chooses between the tab area and the empty-tips panel. No job: tips with the default
        // text. A job but neither a latest nor a current range: tips naming the missing level or
        // grade range. A range but no selected dimension: ranktab is cleared and the tips ask for
        // a dimension. Otherwise tabs and the view-job button are shown.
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
            // Both sides must be empty. Example: a job whose range now exists only in the saved
            // review rows still shows the tab area.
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
                // Even with tabs visible, an empty dimension selection switches back to the tips
                // panel with an emptied ranktab.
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
        // Opens the read-only job information dialog. It passes job id, job scheme id, the scheme
        // version of the active mode, basedon and the range text. The same sequence/family/class
        // text is also written to this form without a change event.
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
        // Missing parts become "-", so sequence "Tech" without family or class gives "Tech/-/-".
        String jobseqfclasstxt =
            (jobseq == null ? "-" : jobseq.getString("name")) + "/" + (jobfamily == null ? "-" : jobfamily.getString("name")) + "/" +
                (jobclass == null ? "-" : jobclass.getString("name"));
        ControlUtil.setValueNoChangedEvent(this.getView(), JOBSEQFCLASSTXT, jobseqfclasstxt);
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
        // Range text is the first and last current review row names joined by a hyphen, e.g.
        // "P3-P7"; it is omitted when there are no rows.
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
        // Opens tjga_rankstdrefconfig to pick another level or grade whose configuration is copied
        // into the current tab. The current tab key is parsed as a long level/grade id and left
        // out of the list, which is passed as JSON of id/name pairs. The dialog's choice comes
        // back through closedCallBack.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // 判断是否有其它可引用
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");

        // At least two review rows are needed. With one row only the current level/grade exists
        // and there is nothing to copy from.
        if (1 >= rankstdrentry.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有其他可引用的等级。",
                "RankStandardInfoEdit_34", "tdc-tjga-formplugin", new Object[]{}));
            return;
        }

        // 按当前基于的职级/职等，收集各行对应的对象
        String currBaseOn = dataEntity.getString("basedon");
        List<DynamicObject> jobLevelGradeRanges = new ArrayList<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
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
        // The tab key must be a numeric id, which rebuildJobLevelGradeTab guarantees by using the
        // level/grade id as key.
        Long currJobLevelGradeId = Long.parseLong(currentTabId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_rankstdrefconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, String>> levels = new ArrayList<>(jobLevelGradeRanges.size());
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            // 职级/职等对象
            DynamicObject jobGrade = jobLevelGradeRanges.get(i);
            long jobGradeId = jobGrade.getLong("id");
            // Example: rows 101, 102 and 103 with tab 102 active pass only 101 and 103 to the
            // dialog.
            if (ObjectUtils.nullSafeEquals(jobGradeId, currJobLevelGradeId)) {
                continue;
            }
            Map<String, String> map = new HashMap<>(2);
            map.put("id", jobGrade.getString("id"));
            map.put("name", jobGrade.getString("name"));
            levels.add(map);
        }
        formShowParameter.setCustomParam("rankstdrefconfig", SerializationUtils.toJsonString(levels));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "useotherconfig"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 修改合格票
     *
     * @param jobLevelGradeRanges 职级/职等对象集合
     */
    private void changeEligilibityvInfo(List<DynamicObject> jobLevelGradeRanges) {
        // Pushes the eligibility choice into every tab's capacity sub-page; tabs whose sub-page is
        // not open are skipped. Without an eligibility the eligibilityflex panel is hidden. With
        // one, a column flex panel is built holding an inner container keyed "eligibilityflexshow"
        // + id. tjga_eligibilityflexshow opens inside it in view mode for that level/grade, its
        // page id is cached under "eligibilityflexshow_" + id, and the panel metadata is swapped
        // in.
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

            // Reading basedon and the eligibility once outside the loop gives every tab the same
            // choice.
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
                // The child page id is cached before the form is shown, so handleJobByAction can
                // remove the key later when the job changes.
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

            // Each tab's sub-page sends its actions separately, whichever branch ran.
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
        // Shows or hides the weight column on every per-dimension sub-page according to
        // isweighton. The flag is also copied into the sub-page's custom parameters, so the child
        // can read the current state. Every such sub-page must be open; unlike the percent update,
        // there is no skip for missing ones.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgroupid = realEvalDim.getLong("id");
                // 获取对应的子页面
                String pageid = this.getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgroupid);
                IFormView capacityEntryView = this.getView().getView(pageid);
                // The same flag drives the weight column of every level/grade and dimension, so
                // the tabs never disagree.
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
        // Refreshes the dimension caption on every open per-dimension sub-page; missing sub-pages
        // are skipped. With weighting on, the caption is the dimension name followed by the
        // sub-page's weightpercent text. With weighting off, weightpercent is reset to "（0%）" and
        // the caption is the bare name.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgroupid = realEvalDim.getLong("id");
                // 获取对应的子页面
                String pageid = this.getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgroupid);
                IFormView capacityEntryView = this.getView().getView(pageid);
                if (null == capacityEntryView) {
                    continue;
                }
                IDataModel capacityEntryModel = capacityEntryView.getModel();
                String firstdimname = realEvalDim.getString("name");
                Map<String, Object> props = new HashMap<>(2);
                if (isweighton) {
                    // Example: dimension "Skill" with weightpercent "（40%）" shows "Skill（40%）".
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
        // Groups the capacity entry rows by level or grade id. Example: rows for 101, 101 and 102
        // give {101: two rows, 102: one row}. rebuildJobLevelGradeTab passes each group to the
        // matching tab's sub-form. Every row must carry a level or grade.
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
            DynamicObject rankStdAbl = rankStdAblEntry.get(i);
            DynamicObject joblevelgrade = rankStdAbl.getDynamicObject(joblevelgradeflag);
            Long joblevelgradeid = joblevelgrade.getLong("id");
            // The list is updated in place; putting it back under the same key leaves the map
            // unchanged.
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

    /**
     * 引用所选职级（等级）的数据到当前职级（等级）
     *
     * @param selectJobLevelGradeId 所选职级（等级）ID
     */
    private void buildCurrGradeInfoBySelectGrade(String selectJobLevelGradeId) {
        // 获取当前 tab 页签Key ID
        Tab ranktab = this.getView().getControl("ranktab");
        // Copies the configuration of the chosen level or grade into the current tab: the capacity
        // multi-select, each dimension's sub-page (multi-select, root group, weight percent and
        // all entry rows) and the scheme fields. All source and target sub-pages must be open.
        // Copied rows keep item, weight, keyword, root group, path and display name, but their
        // level/grade column is set to the current tab's id.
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
            // The tab-level multi-select is copied first and sent before the per-dimension
            // sub-pages are processed.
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
                // Rows are rebuilt from scratch: delete, add N blank rows, fill each by index in
                // initialisation mode.
                if (newEntryRowCount > 0) {
                    currbehandlevelentrymodel.batchCreateNewEntryRow("entryentity", newEntryRowCount);
                    currbehandlevelentrymodel.beginInit();
                    for (int j = 0; j < selectbehandlevelentryentryentity.size(); j++) {
                        DynamicObject row = selectbehandlevelentryentryentity.get(j);
                        long itemId = row.getLong("capacityitem.id");
                        // The sub-page's entity id decides which columns exist.
                        // tjga_rankstdlevelentry copies caprankv and groupsubdefinition; any other
                        // sub-page copies definition and nagbehavior.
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
                        // The capacity item is copied by id, so the target sub-page loads its own
                        // reference.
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
                // The target sub-page is marked changed, and its weight column follows the
                // parent's isweighton rather than the source's state.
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
            // judgeevalway is copied only when the source has one, so an empty source keeps the
            // current value.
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
        // Collects the tabs back into the parent entries before preview, validation and save. For
        // each current level/grade (read from the review rows, in order) it gathers the entry rows
        // of every dimension's sub-page and reads its scheme page. rankstdablentry is then
        // replaced by one row per gathered sub-page row. Review row i is updated from scheme page
        // i, which lines up because the levels/grades were read from those same rows in order.
        // Needs a job, a dimension and every sub-page open.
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
        // The loop flag never turns false here, so every level/grade is visited.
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
                // Order is level/grade first, then dimension. With grades 101, 102 and dimensions
                // 7, 8 the list holds 101/7, 101/8, 102/7, 102/8.
                behandlevelentryentryentitys.add(currbehandlevelentryentryentity);
            }
            /*** 执行读取评价计划参数页签数据 */
            String currstdevalschkey = "rankstdevalsch_" + currJobLevelGradeId;
            String currstdevalschpageid = pageCache.get(currstdevalschkey);
            IFormView currstdevalschview = getView().getView(currstdevalschpageid);
            // The scheme page gives the review form id, sum-score choice, judge evaluation way and
            // weighting flag for this level/grade.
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
        // The capacity entry is emptied whenever any sub-page collection was gathered, even if all
        // of them are empty; then no rows are added.
        if (!CollectionUtils.isEmpty(behandlevelentryentryentitys)) {
            model.deleteEntryData("rankstdablentry");
            int newEntryRowCount = 0;
            for (int i = 0; i < behandlevelentryentryentitys.size(); i++) {
                DynamicObjectCollection entry = behandlevelentryentryentitys.get(i);
                for (int j = 0; j < entry.size(); j++) {
                    newEntryRowCount++;
                }
            }
            // Example: sub-page row counts 3, 0, 2 and 1 give 6 new rows filled with one running
            // index.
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
                        // A capacity item flagged as current version is stored by its sourcevid,
                        // otherwise by its own id. caprankv is copied only for type "1" items, and
                        // the sub-page's currrootgroup becomes rootgroup.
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
        // Review rows are updated by index, not recreated. issumscore and reviewformv are always
        // overwritten; judgeevalway only when the scheme page has one.
        if (!CollectionUtils.isEmpty(evalSchParamInfos)) {
            model.beginInit();
            for (int i = 0; i < evalSchParamInfos.size(); i++) {
                EvalSchParamInfo evalSchParamInfo = evalSchParamInfos.get(i);
                model.setValue(BasedOnEnum.LEVEL.getCode().equals(currBaseOn) ? "joblevelv" : "jobgradev", evalSchParamInfo.getCurrGradeId(), i);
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
        // Syncs sub-pages after the dimension selection changes. It diffs the old selection from
        // the change set against the current one: removed dimensions get their sub-pages emptied
        // and hidden, and new ones are shown. Each tab's capacity multi-select then loses items
        // whose first-level dimension is no longer selected. Nothing happens when the old
        // selection was empty.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection oldevaldims = (DynamicObjectCollection) args.getChangeSet()[0].getOldValue();
        if (CollectionUtils.isEmpty(oldevaldims))
            return;
        DynamicObjectCollection currevaldims = dataEntity.getDynamicObjectCollection("realevaldim");
        // Example: old {11, 22} and new {22, 33} give hidden [11] and shown [33]; dimension 22 is
        // left alone.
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
        // Dimension info is fetched for the sourcevid of each item's latest record, and the
        // multi-select items are looked up in that map by their own id.
        for (int i = 0; i < capacityItemsLast.length; i++) {
            DynamicObject capacityItem = capacityItemsLast[i];
            Long sourcevid = capacityItem.getLong("sourcevid");
            allVerItemIds.add(sourcevid);
        }
        Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allVerItemIds);
        IPageCache pageCache = this.getView().getPageCache();
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject currJobLevelGrade = jobLevelGradeRanges.get(i);
            Long currJobLevelGradeId = currJobLevelGrade.getLong("id");
            // 隐藏相关页签
            for (int j = 0; j < needhiddendims.size(); j++) {
                Long dimId = needhiddendims.get(j);
                String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_" + currJobLevelGradeId + dimId);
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
                String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_" + currJobLevelGradeId + dimId);
                IFormView behandlevelentryview = getView().getView(behandlevelentrypageid);
                if (null != behandlevelentryview) {
                    behandlevelentryview.setVisible(true, new String[]{"firstdimnamecontainer"});
                    getView().sendFormAction(behandlevelentryview);
                }
            }
            // 反写维度
            String capentrycachekey = "rankstdcapentry_" + currJobLevelGradeId;
            String capentrypageid = pageCache.get(capentrycachekey);
            // A tab with no cached capacity sub-page id is skipped.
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
            // Items with no dimension info are kept; only items whose known first-level dimension
            // was deselected are removed.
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
        // Resets the dimension fields from the job. realevaldim and allevaldim become the
        // first-level dimensions of the job's capacity items, sorted by number. evaldim gets one
        // option per dimension, with all of them selected.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取当前职务的全部能力项
        List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
        // 获取能力项对应的第一主维度ID
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        // 覆盖真实评价维度集
        this.getModel().setValue("realevaldim", null);
        // realevaldim is set to null before the new id array is written.
        this.getModel().setValue("realevaldim", allFirstDimIds.toArray());
        // 覆盖评价维度集
        this.getModel().setValue("allevaldim", allFirstDimIds.toArray());
        // 真实评价维度按编码排序
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // Both collections are sorted by dimension number before the options are built, so option
        // order follows the numbers.
        realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")
                .getString("number")));
        this.getView().updateView("realevaldim");
        // 评价维度集按编码排序
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")
                .getString("number")));
        this.getView().updateView("allevaldim");
        // 以真实评价维度构造 evaldim 下拉项及值
        MulComboEdit mulEdit = this.getView().getControl("evaldim");
        ArrayList<ComboItem> comboItems = new ArrayList<>(realEvalDimS.size());
        StringBuilder evaldimvalue = new StringBuilder();
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject selectRow = realEvalDimS.get(i);
            DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(realEvalDim.getPkValue()));
            item.setCaption(new LocaleString(realEvalDim.getString("name")));
            comboItems.add(item);
            // Only the first id gets a leading comma, so dimensions 11 and 22 give ",11,22,";
            // changeEvalDim drops the empty tokens when splitting.
            if (StringUtils.isEmpty(evaldimvalue.toString()))
                evaldimvalue.append(",").append(realEvalDim.getString("id")).append(",");
            else
                evaldimvalue.append(realEvalDim.getString("id")).append(",");
        }
        mulEdit.setComboItems(comboItems);
        this.getModel().setValue("evaldim", evaldimvalue.toString());
        this.getView().updateView("evaldim");
    }

    /**
     * 评估维度变化
     */
    private void changeEvalDim(PropertyChangedArgs args) {
        // Keeps evaldim and realevaldim aligned when the user edits the multi-select. An empty
        // selection with a job shows a tip and restores the old value. Otherwise the ids are
        // parsed and written to realevaldim. When ids were added, evaldim is rewritten in
        // allevaldim order, so new picks keep the option order. A null old value returns early,
        // and nothing happens without a job.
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
                // Writing the old value back through setValue raises a new change event for
                // evaldim.
                this.getModel().setValue("evaldim", oldValue);
            } else {
                ChangeData[] changeSet = args.getChangeSet();
                String oldValue = (String) changeSet[0].getOldValue();
                if (null == oldValue) {
                    return;
                }

                // Splitting on commas and dropping empty tokens turns ",11,22," into ["11", "22"].
                String[] oldevaldims = Arrays.stream(oldValue.split(",")).filter(value -> !value.isEmpty()).toArray(String[]::new);

                String[] currevaldims = Arrays.stream(evalDim.split(",")).filter(value -> !value.isEmpty()).toArray(String[]::new);

                List<Long> currdimids = new ArrayList<>(currevaldims.length);
                for (int i = 0; i < currevaldims.length; i++) {
                    if (!StringUtils.isEmpty(currevaldims[i])) {
                        currdimids.add(Long.parseLong(currevaldims[i]));
                    }
                }

                // Example: allevaldim 11, 22, 33; old ",11,33,"; new ",11,33,22," becomes
                // ",11,22,33,". A removal keeps the user's string and only updates realevaldim.
                if (currevaldims.length > oldevaldims.length) {
                    DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
                    // 按照原有维度的顺序进行排序
                    List<Long> sortevaldimids = new ArrayList<>(allevaldims.size());
                    for (int i = 0; i < allevaldims.size(); i++) {
                        DynamicObject dyn = allevaldims.get(i);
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
                    // realevaldim is written in the user's order here; changeByRealEvalDim
                    // re-sorts it by number.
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
        // Sets up the dimension fields of an opened record. If any selected dimension no longer
        // belongs to the job's capacity items, cancelEvalDim(true) drops it and this returns.
        // Otherwise realevaldim is sorted. allevaldim becomes the job's current first-level
        // dimensions plus every selected one, so the options never lose a saved choice. evaldim
        // options come from allevaldim and its value from realevaldim, and the field is made
        // mandatory.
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
            DynamicObject dyn = realEvalDimS.get(i);
            DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
            Long realEvalDimId = realEvalDim.getLong("id");
            // 保证全部评估维度中包含评估维度
            if (!allFirstDimIds.contains(realEvalDimId)) {
                // Example: job dimensions [11, 22] and saved selection [22, 40] give allevaldim
                // [11, 22, 40]. That case never reaches here, though, because dimension 40 would
                // have made checkIsChangeEvalDim true.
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
            DynamicObject dyn = allevaldims.get(i);
            DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(dim.getPkValue()));
            item.setCaption(new LocaleString(dim.getString("name")));
            comboItems.add(item);
        }
        mulEdit.setComboItems(comboItems);

        StringBuilder evaldimvalue = new StringBuilder();
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject dyn = realEvalDimS.get(i);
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
        // Mandatory marking lives on the control and is reapplied every time the options are
        // rebuilt.
        mulComboEdit.setMustInput(true);
        this.getView().updateView("evaldim");
    }

    /**
     * 缓存当前的职务对应的职级/职等范围
     */
    private void cacheJobLevelGradeInfos() {
        // Caches the state that later checks compare against: the serialized current level/grade
        // list and its count, the original job id, the job's latest ranges, and the first-level
        // dimensions of the job's capacity items.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        Long createOrgId = dataEntity.getLong("createorg.id");
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        IPageCache pageCache = this.getPageCache();

        // With no job or no review rows, the list and count are dropped, and without a job the
        // original job id too. getJobLevelGradeIndexMapFromCache then returns an empty map.
        if (rankstdrentry.isEmpty() || job == null) {
            // 没有录入职务宽带标准
            pageCache.remove("joblevelgradeinfo");
            pageCache.remove(CACHEKEY_LEVELGRADENUM);
            if (job == null) {
                pageCache.remove("originjobid");
            }
            return;
        }
        String currBaseOn = buildCurrBaseOn();
        // 获取职务对应的当前职级/职等范围
        List<DynamicObject> joblevelgradeinfos = buildCurrJobLevelGradeRanges(currBaseOn);
        // The list is serialized to Base64, so page cache values are strings, and readers
        // deserialize their own copy.
        pageCache.put("joblevelgradeinfo", SerializationUtils.serializeToBase64(joblevelgradeinfos));
        pageCache.put(CACHEKEY_LEVELGRADENUM, String.valueOf(joblevelgradeinfos.size()));
        // 缓存职务
        String originjobid = job.getString("id");
        pageCache.put("originjobid", originjobid);

        // 缓存最新的原来设置的最新的职级/职等范围信息
        List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        // The latest ranges and dimension ids are cached as snapshots of the job at this moment.
        pageCache.put("originjoblevelgraderanges", SerializationUtils.serializeToBase64(jobLevelGradeRanges));
        // 缓存当前职务下绑定的能力项对应的一级维度
        List<Long> allCapacityItemIds = IHrtiDomainService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrgId);
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        pageCache.put("originallfirstdimids", SerializationUtils.serializeToBase64(allFirstDimIds));
    }

    /**
     * 职务变化处理
     */
    private void changeByJob(PropertyChangedArgs args, String currBaseOn) {
        // Handles a job change. basedon is forced to the system parameter first, so everything
        // below uses the live mode. propertyChangeWithJob may revert the job or open a confirm.
        // The scheme version fields follow the job. Only a first selection (old value null) builds
        // dimensions, layout, tabs and cache here; replacing or clearing an existing job waits for
        // the confirm that handleJobByAction handles.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        // 系统参数中的基于与页面不一致时，以系统参数为准
        if (!HRStringUtils.equals(basedon, currBaseOn)) {
            // Written without a change event, so propertyChanged is not entered for basedon; the
            // local currBaseOn is updated to match.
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
            // Both scheme versions are set from the job scheme, whatever the mode, and both are
            // cleared when the job is cleared.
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
            // The job is re-read because propertyChangeWithJob may have restored the old one; the
            // view-job button follows whichever job is now set.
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
        // Switching weighting off while some sub-page holds a non-zero weight asks for
        // confirmation, which handleWeightByAction handles. Any other change goes to
        // buildJobLevelGradeTab, which with these args toggles the weight column and captions in
        // place.
        DynamicObject data = this.getModel().getDataEntity(true);
        boolean isweighton = data.getBoolean("isweighton");
        boolean isChangeWeight = checkIsChangeWeight();
        // Switching on, or off with no weight entered, needs no confirmation.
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
        // Re-sorts the selected dimensions by number, then updates the tabs only when the
        // selection is non-empty and the job still equals the cached original job.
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

        // Example: originjobid "5" and current job "5" with two dimensions continues; current job
        // "6" returns without touching the tabs.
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
        // Runs only when the chosen eligibility is a current-version record. Its latest entry rows
        // are loaded, and their levels/grades are compared with the cached page list;
        // ifRangeSameWithJobAndEligibility returns true on a mismatch. A mismatch shows an error
        // with the job name and clears the choice without an event. A match swaps the field to the
        // record's sourcevid. Any other choice is left as selected.
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // 获取最新的准入条件
        if (eligibilityPage != null
                && HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "true")) {
            // The eligibility is reloaded by id through the HR base service so its entry rows are
            // read from storage.
            HRBaseServiceHelper eligibilityHelper = new HRBaseServiceHelper("tjga_eligibility");
            DynamicObject eligibilityLatest = eligibilityHelper.queryOne(eligibilityPage.getLong("id"));
            DynamicObjectCollection eligibilityentry = eligibilityLatest.getDynamicObjectCollection("eligibilityentry");
            // 最新的职级/职等
            List<DynamicObject> levelGradesLatest = new ArrayList<>(eligibilityentry.size());
            String currBaseOn = buildCurrBaseOn();
            for (int i = 0; i < eligibilityentry.size(); i++) {
                DynamicObject row = eligibilityentry.get(i);
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    levelGradesLatest.add(row.getDynamicObject("joblevelvid"));
                } else {
                    levelGradesLatest.add(row.getDynamicObject("jobgradevid"));
                }
            }
            // 缓存的当前职务职级/职等信息
            Map<Integer, DynamicObject> jobLevelGradeIndexMap = getJobLevelGradeIndexMapFromCache();
            // The entry order is used as loaded here, while checkIfChangeEligibility sorts its
            // list by sequence first.
            if (this.ifRangeSameWithJobAndEligibility(jobLevelGradeIndexMap, levelGradesLatest)) {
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
                // setValue raises a change event, so propertyChanged handles eligilibityv again
                // with the sourcevid record.
                this.getModel().setValue("eligilibityv", eligibilityPage.getLong("sourcevid"));
            }
        }
    }

    /**
     * 评审表单变化时，当前版本切换为对应的源版本
     */
    private void changeReviewFormv(PropertyChangedArgs args) {
        // When the current review row picks a current-version form, the form is replaced by its
        // sourcevid in initialisation mode. The issumscore availability of all rows is then
        // refreshed, and the edited row is redrawn.
        String name = args.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
        LOGGER.info("currentRowIndex:{}", currentRowIndex);
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
        // "iscurrentversion" is compared with the string "true" here.
        if (reviewformv != null && HRStringUtils.equals(reviewformv.getString("iscurrentversion"), "true")) {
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
        // Returns true as soon as any per-dimension sub-page of any current level/grade has a row
        // with a non-zero weight. No job, no range or no dimension returns false. Every such
        // sub-page must be open.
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
        // Both loops stop once a weight is found. Example: grade 101/dimension 7 with weights 0,
        // 0, 30 returns true at the third row.
        for (int i = 0; i < jobLevelGradeRanges.size() && !(isChangeWeight); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < realEvalDimS.size() && !(isChangeWeight); j++) {
                DynamicObject row = realEvalDimS.get(j);
                DynamicObject realevaldim = row.getDynamicObject("fbasedataid");
                String realevaldimid = realevaldim.getString("id");
                String cacheKey = "rankstdbehandlevelentry_" + joblevelgradeid + realevaldimid;
                String pageid = pageCache.get(cacheKey);
                IFormView entryview = this.getView().getView(pageid);
                DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentity)) {
                    continue;
                }

                for (int k = 0; k < entryentity.size(); k++) {
                    DynamicObject entryrow = entryentity.get(k);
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
        // On Yes, clears the weights in the sub-pages, then hides the weight column and resets the
        // percentages; a job and a latest range are needed. Weights are cleared even when no
        // dimension is selected, but the column update needs one.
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
            // Any answer other than Yes puts the switch back on without a change event, so
            // propertyChanged does not run for this restore.
            ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", Boolean.TRUE);
        }
    }

    /**
     * Applies the answer to the job-switch confirm. On Yes with a job other than the original one,
     * the page cache keys of the tab sub-pages are removed and the cache rebuilt. Clearing the job
     * then empties every dependent field and entry. Picking another job resets weights and
     * eligibility, refills job-derived fields and review rows, rebuilds dimensions and tabs. On
     * Cancel the job saved before the confirm is restored without an event.
     */
    private void handleJobByAction(MessageBoxResult resultValue) {
        // 基职务发生变更：确认后清除相关缓存并重置页面数据，否则恢复原基职务
        if (MessageBoxResult.Yes == resultValue) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject job = dataEntity.getDynamicObject("job");
            Long createOrgId = dataEntity.getLong("createorg.id");
            String currjobid = dataEntity.getString("job.id");
            IPageCache pageCache = this.getPageCache();
            String originjobid = pageCache.get("originjobid");
            // Keys are removed for every grade of the latest range and every first-level dimension
            // of the original job's items, matching the key patterns used to register sub-pages.
            if (!ObjectUtils.nullSafeEquals(currjobid, originjobid)) {
                List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(this.buildCurrBaseOn());
                List<Long> allCapacityItemIds = IHrtiDomainService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrgId);
                List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
                if (!CollectionUtils.isEmpty(jobLevelGradeRanges)) {
                    // 清除各职务职级分组在页面缓存中的数据
                    for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
                        DynamicObject joblevelgradev = jobLevelGradeRanges.get(i);
                        Long jobLevelGradeId = joblevelgradev.getLong("id");
                        // Removing the keys means later lookups get null page ids instead of views
                        // from the previous job.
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
            // With no job, every dimension, capacity, scheme and text field is cleared without
            // events, both entries are emptied and the changed flag is reset.
            if (null == job) {
                // 处理评估维度
                MulComboEdit mulEdit = this.getView().getControl("evaldim");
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
                ControlUtil.setValueNoChangedEvent(this.getView(), JOBSEQFCLASSTXT, null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), LEVELGRADERANGETXT, null);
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
                // setValueWithJob writes the review rows and buildEvalDimByJob the dimensions
                // before buildJobLevelGradeTab, because the tab build reads both and returns early
                // when either is empty.
                String currBaseOn = this.buildCurrBaseOn();
                List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(currBaseOn);
                // 审议方式，模板
                this.setValueWithJob(currBaseOn);
                // 评估维度部分
                this.buildEvalDimByJob();
                // 重新布局页面
                this.showAndHiddenByJob();
                // 重新组装职务职级分组的扩展Tab
                this.buildJobLevelGradeTab(null, currBaseOn);
            }
            // The cache is refreshed once more after the tabs and review rows are rebuilt.
            this.cacheJobLevelGradeInfos();
        } else {
            // The saved old id is restored without an event, so propertyChanged does not ask
            // again.
            Long jobOldValue = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get(CACHE_KEY_JOBOLDVALUE));
            ControlUtil.setValueNoChangedEvent(this.getView(), "job", jobOldValue);
        }
    }

    /**
     * True when a selected dimension is no longer a first-level dimension of the job's capacity
     * items; one message is added and the scan stops at the first such dimension. An empty
     * allevaldim means the fields were never set up and returns false.
     */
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
            // Example: job dimensions [11, 22] and selection [22, 40] stop at 40 with one message.
            if (!allFirstDimIds.contains(realEvalDimId)) {
                isChangeEvalDim = true;
                dialogTipMsg.add(ResManager.loadKDString("检测到勾选的“评估维度”发生变更，将会取消勾选发生变更的评估维度，请重新确认评估维度信息。",
                        "RankStandardInfoEdit_32", "tdc-tjga-formplugin"));
                break;
            }
        }
        return isChangeEvalDim;
    }

    /**
     * Drops selected dimensions that the job no longer offers. allevaldim and the evaldim options
     * are always refreshed. When every selected dimension is still offered, the selection is
     * untouched. Otherwise the remaining ids are written back, or both fields are cleared when
     * none remain. dataChange true writes with setValue, raising change events; false writes
     * without events.
     */
    private void cancelEvalDim(Boolean dataChange) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
        // allevaldim is replaced by the job's current dimensions, so saved dimensions the job lost
        // also leave the options.
        this.getModel().setValue("allevaldim", allFirstDimIds.toArray());
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
        this.getView().updateView("allevaldim");
        MulComboEdit mulEdit = this.getView().getControl("evaldim");
        // 重新构建下多选下拉控件
        ArrayList<ComboItem> comboItems = new ArrayList<>(realEvalDimS.size());
        for (int i = 0; i < allevaldims.size(); i++) {
            DynamicObject dyn = allevaldims.get(i);
            DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(dim.getPkValue()));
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
            // Example: selection 11, 22 with job dimensions 22, 33 marks a change and keeps [22],
            // so evaldim becomes ",22,".
            if (!allFirstDimIds.contains(realEvalDimId)) {
                isChangeEvalDim = true;
            } else {
                latestEvalDimIds.add(realEvalDimId);
            }
        }
        if (isChangeEvalDim) {
            // All selected dimensions were dropped, so both fields are emptied and evaldimvalue
            // stays empty, skipping the write-back below.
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
        // Only reached after a change with at least one kept dimension; realevaldim is re-sorted
        // by number after the write.
        if (!StringUtils.isEmpty(evaldimvalue)) {
            if (dataChange) {
                this.getModel().setValue("evaldim", evaldimvalue.toString());
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", evaldimvalue.toString());
            }
            // 评估维度设为必录
            MulComboEdit mulComboEdit = this.getControl("evaldim");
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

    /**
     * Lists helper fields, the twenty indexed entryjobgrade fields and the entry columns that code
     * writes. The common service marks them so edits to them are not counted as data changes when
     * the form closes.
     */
    private void setPropertyNotShowChangeNotify() {
        List<String> propertyNameList = new ArrayList<>(32);
        // 评估维度相关
        propertyNameList.add("realevaldim");
        propertyNameList.add("allevaldim");
        // 胜任力相关
        propertyNameList.add("mulcapacityitem");
        // 体系相关
        propertyNameList.add("jobscm");
        propertyNameList.add(JOBSEQFCLASSTXT);
        propertyNameList.add("jobgradescmv");
        propertyNameList.add(LEVELGRADERANGETXT);
        // 添加岗位
        propertyNameList.add("jobseq");
        propertyNameList.add("jobfamily");
        propertyNameList.add("jobclass");
        // Example: entryjobgrade0 through entryjobgrade19 are added, one per index below the
        // maximum.
        for (int i = 0; i < STDENTRY_GRADE_MAXNUM; i++) {
            propertyNameList.add(ENTRYJOBGRADE + i);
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

    /**
     * Repairs the form after a range change dialog. Range-related callbacks clear the eligibility
     * with a change event. The tabs are reloaded against the latest ranges first, while the old
     * review rows are still present for the snapshot. Only then are both entries, the scheme
     * fields and the range text cleared, and setValueWithJob refills job fields and review rows
     * from the latest ranges.
     */
    private void callBackByJobLevelGrade(String actionId, String currBaseOn) {
        // dimCallBack, dimEligibilityCallBack and dimCapacityCallBack also reach this method but
        // keep the eligibility.
        if ("levelGradeDimCapacityCallBack".equals(actionId)
                || "joblevelgradescm".equals(actionId)
                || "joblevelgraderange".equals(actionId)
                || "levelGradeDimCallBack".equals(actionId)
                || "levelGradeCapacityCallBack".equals(actionId)) {
            // 资格准入
            this.getModel().setValue("eligilibityv", null);
        }
        // The reload must run before the entries are deleted, because its snapshot and restore
        // iterate the existing review rows.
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
        this.getModel().setValue(LEVELGRADERANGETXT, null);
        // 重新设置
        this.setValueWithJob(currBaseOn);
    }

    /**
     * Replaces outdated capacity item versions found by checkIfChangeCapacityItem. It reads the
     * cached boid-to-latest-version map and the level/grade → dimension → old version ids map.
     * Each listed rankstdablentry row gets capitemv set to the latest version, and type "1" items
     * lose their rank. The tabs are then rebuilt, handing the updated rows to the sub-forms. No
     * cached map means nothing to do.
     */
    private void callBackByCapacity(String currBaseOn) {
        // 查询是否有新版本
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IPageCache pageCache = this.getPageCache();
        // Both maps are written by checkIfChangeCapacityItem only when a change was found.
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
                    // Example: a row for 101/7 with item version 600 is replaced when {101: {7:
                    // [600]}} is cached; capitemv becomes the latest version for the item's boid.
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

    /**
     * Moves the eligibility to its latest version. The page version is the sourcevid for a
     * current-version record, otherwise the record's own id; it is compared with the sourcevid of
     * the latest record found by boid, and a difference sets the field with a change event.
     */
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
        // Only the properties needed for the version check are loaded.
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

    /**
     * In-place tab updates for non-job changes. isweighton toggles the weight column and captions,
     * eligilibityv refreshes the eligibility panels, and realevaldim syncs dimension sub-pages
     * only while the job equals the cached original job. Other properties do nothing.
     */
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

	/**
	 * 按职级/职等范围重建页签，每个页签内嵌一个能力项子页面
	 * 
	 * @param jobLevelGradeRanges
	 * @param currBaseOn
	 */
	private void rebuildJobLevelGradeTab(List<DynamicObject> jobLevelGradeRanges, String currBaseOn) {
		// Creates one tab page per level/grade, keyed by its id and titled with its name, and
		// embeds a tjga_rankstdcapentry sub-form in each. Every sub-form receives the job, org,
		// serialized dimension lists and infos, the capacity rows of its level/grade, its saved
		// review settings and the eligibility. The sub-form opens in edit status only when the
		// number field is editable. The first tab is activated and initTabPageFinished is cached.
		// No selected dimension means no rebuild.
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
		// Review rows indexed by level/grade id, so each tab receives its saved review form,
		// sum-score and judge settings; rows without a level/grade are skipped.
		Map<Long, DynamicObject> rankstdrentrymap = new HashMap<>(rankstdrentry.size());
		for (int i = 0; i < rankstdrentry.size(); i++) {
			DynamicObject rankstdrentryrow = rankstdrentry.get(i);
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				DynamicObject joblevelv = rankstdrentryrow.getDynamicObject("joblevelv");
				if (null != joblevelv) {
					long levelid = joblevelv.getLong("id");
					rankstdrentrymap.put(levelid, rankstdrentryrow);
				}
			} else {
				DynamicObject jobgradev = rankstdrentryrow.getDynamicObject("jobgradev");
				if (null != jobgradev) {
					long gradeid = jobgradev.getLong("id");
					rankstdrentrymap.put(gradeid, rankstdrentryrow);
				}
			}
		}
		List<Long> realEvalDimIds = new ArrayList<>(realEvalDimS.size());
		Map<Long, RealEvalDimParamInfo> realEvalDimParamInfoMap = new HashMap<>(realEvalDimS.size());
		for (int i = 0; i < realEvalDimS.size(); i++) {
			DynamicObject selectRow = realEvalDimS.get(i);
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
			DynamicObject selectRow = allEvalDimS.get(i);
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
		Tab rankTab = view.getControl("ranktab");
		TabAp rankTabAp = new TabAp();
		rankTabAp.setId("ranktab");
		rankTabAp.setKey("ranktab");
		rankTabAp.setName(new LocaleString("ranktab"));

		rankTabAp.setTabStyle(4);
		String firstTabPageKey = "";

		for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
			DynamicObject jobLevelGrade = jobLevelGradeRanges.get(i);
			// The primary key as a string serves as tab page id, key and target container key,
			// which is why other methods parse the current tab key as a level/grade id.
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

			// The sub-form's page id is cached under "rankstdcapentry_" + id before it is shown;
			// the rest of the class finds the sub-form through this key.
			getPageCache().put("rankstdcapentry_" + jobLevelGradeId, showParameter.getPageId());

			showParameter.setCustomParam("isweighton", isweighton);

			showParameter.setCustomParam("jobid", job.getString("id"));
			showParameter.setCustomParam("createOrgId", createOrgId);
			Long rankStdId = dataEntity.getLong("id");
			// rankStdId is passed only for a saved record, i.e. a non-null, non-zero id.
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
			// The editable state of the number field decides between edit and view status for
			// every sub-form.
			TextEdit number = this.getControl("number");

			if (number.checkEditFieldStatus()) {
				showParameter.setStatus(OperationStatus.EDIT);
			} else {
				showParameter.setStatus(OperationStatus.VIEW);
			}

			view.showForm(showParameter);
		}

		// The tab definition is built once after the loop and swapped in as runtime items and
		// control metadata, replacing the previous pages.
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
		// Invokes openmulcapacityitemf7 on the current tab's capacity sub-form, found through the
		// "rankstdcapentry_" + tab key cache entry, then sends that sub-form's actions.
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
		// After submit, every sub-page of every current level/grade goes to view status and the
		// per-dimension entry grids are disabled. After unsubmit or unaudit they return to edit
		// status with grids enabled. Needs a job and review rows, and every sub-page must be open.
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
			// A level/grade without an id string is skipped.
			if (null == jobLevelGradeId) {
				continue;
			}
			// 能力项活页
			String capentryCacheKey = "rankstdcapentry_" + jobLevelGradeId;
			String capentrypageId = pageCache.get(capentryCacheKey);
			IFormView capEntryView = this.getView().getView(capentrypageId);
			// The capacity sub-page only changes status; its grid is not touched.
			if ("submit".equals(operateKey)) {
				capEntryView.setStatus(OperationStatus.VIEW);
			} else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
				capEntryView.setStatus(OperationStatus.EDIT);
			}

			this.getView().sendFormAction(capEntryView);

			// 重点评价考察活页, 对有效的实际评估对象进行循环
			for (int j = 0; j < realevaldim.size(); j++) {
				DynamicObject dynamicObject = realevaldim.get(j);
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
		// After a confirmed change, the main form switches to its read-only layout. Every
		// per-dimension and scheme sub-page of the job's latest ranges is set to view status, and
		// each per-dimension grid is disabled. No range or no dimension leaves the sub-pages
		// unchanged.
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
				DynamicObject realEvalDimSRow = realEvalDimS.get(j);
				DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
				Long rootgroupid = realEvalDim.getLong("id");
				String pageid = getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgroupid);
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

		// After a save on a form with no audit configured, opens the saved record in view mode in
		// a new main tab through the parent view and closes this page. Without a parent view
		// nothing happens.
		final IFormView parentView = this.getView().getParentView();
		String formId = this.getView().getFormShowParameter().getFormId();
		// When the form is configured for audit, the saved page stays open as is.
		if (HRBaseDataConfigUtil.getAudit(formId)) {
			return;
		}
		if (null != parentView) {
			Object pkId = this.getModel().getDataEntity(true).getPkValue();
			// Example: parent page "P1" and primary key 42 give the page id
			// "P1_tjga_rankstandardinfo_42". afterSave makes afterLoadData show the saved toast
			// there.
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
		// Allows changes only to records created by the using organisation. The using org comes
		// from the useorgId custom parameter, or from the useorg field when the parameter is
		// absent. No creating org or no using org passes. Example: createorg 10 with useorg 10
		// passes; createorg 10 with useorg 20 fails with a tip.
		String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
		DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
		// getPkValue is converted to a string so it compares with the string custom parameter.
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
		// Validates only save, confirmchange, confirmchangenoaudit, insertdata_his and submit; any
		// other key passes. For save, empty entries are first rebuilt from the tabs. Checks run in
		// order and stop at the first failure: mandatory fields, a duplicate number within the
		// creating org, another standard for the same job, change checks that may open a dialog,
		// and finally an empty level/grade list.
		if (!HRStringUtils.equals("save", opKey) && !HRStringUtils.equals("confirmchange", opKey) && !HRStringUtils.equals("confirmchangenoaudit", opKey)
				&& !HRStringUtils.equals("insertdata_his", opKey) && !HRStringUtils.equals("submit", opKey)) {
			return true;
		}
		if (HRStringUtils.equals("save", opKey)) {
			// 分录为空时根据页签重新构建
			DynamicObjectCollection entityData = getModel().getEntryEntity("rankstdablentry");
			// 子单据标准评估信息
			DynamicObjectCollection rankstdrentry = getModel().getEntryEntity("rankstdrentry");
			// Either entry being empty triggers a rebuild of both from the tabs.
			if (CollectionUtils.isEmpty(entityData) || CollectionUtils.isEmpty(rankstdrentry)) {
				buildRankStdEntryByGradeTab(currBaseOn);
			}
		}
		boolean validResult = true;
		DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
		// The duplicate checks go through the app service with the whole entity.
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
			// The final check uses the cached level/grade list, rebuilt from the review rows if
			// stale, so a job without any range fails here.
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
		// The review entry is checked only for save and the two confirm operations; insertdata_his
		// and submit pass a null entry key.
		if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchange", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey)) {
			entryKey = "rankstdrentry";
		}
		Optional<String> checkEntryMandatoryMsg = ControlUtil.validateEntryFieldMandatory(this.getView(), entryKey);
		if (checkEntryMandatoryMsg.isPresent()) {
			result = result == null ? checkEntryMandatoryMsg.get() : result + System.lineSeparator() + checkEntryMandatoryMsg.get();
		}
		return result;
	}

	/**
	 * 校验职级/职等范围、评估维度、能力项及申请资格是否变更，有变更时弹出提示并返回false
	 */
	private boolean validateJobLevelGradeScmAndEligibility(String currBaseOn) {
		// Detects what changed since the record was configured and shows one dialog. Its callback
		// id tells closedCallBack which repairs to run, and false is returned whenever a dialog is
		// shown. Range changes come first: if the range is gone entirely the check stops there. A
		// range change with dimension or capacity changes picks one of three combined callbacks,
		// otherwise joblevelgraderange. Without a range change, eligibility is also checked and
		// each combination maps to its own callback.
		List<String> dialogTipMsg = new ArrayList<>(4);

		//  1.本期的职级范围与最新的职级范围相比，有不同则按下面几种情况提示
		boolean isLevelGradeRangeChange = checkIfChangeJobLevelGradeScmAndRange(dialogTipMsg, currBaseOn);
		// whenLevelGradeRangeIsNull already showed its own message when it returns true.
		if (isLevelGradeRangeChange) {
			boolean isPurged = whenLevelGradeRangeIsNull(dialogTipMsg, currBaseOn);
			if (isPurged) {
				return false;
			}
		}
		boolean isEvalDimChange = checkIsChangeEvalDim(dialogTipMsg);
		boolean isCapacityItemChange = checkIfChangeCapacityItem(dialogTipMsg, currBaseOn);

		// Dimension and capacity checks run even after a range change, and each adds its own
		// message to the same dialog.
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
			// Example: only the capacity item versions changed, so the dialog uses "capacityItem"
			// and closedCallBack replaces the versions; eligibility alone gives
			// "eligibilityCallBack".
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

	/**
	 * Read-only layout: the base, job and eligibility panels are shown; the insert and history
	 * buttons appear only when enable is "1"; the paging, save, confirm and add buttons are
	 * hidden; status B shows the submit, unsubmit and audit buttons.
	 */
	private void setVisibleOnlyRead() {
		getView().setVisible(Boolean.TRUE, FLEXPANEL_BASEINFO, FLEXPANEL_JOB, FLEXPANEL_ELIGILIBITY);
		String enable = getModel().getDataEntity().getString("enable");
		if (HRStringUtils.equals(enable, "1")) {
			getView().setVisible(Boolean.TRUE, BTN_INSERTDATA, BTN_HISVERSION);
		} else {
			getView().setVisible(Boolean.FALSE, BTN_INSERTDATA, BTN_HISVERSION);
		}
		getView().setVisible(Boolean.FALSE, BTN_PREPAGE, BTN_NEXTPAGE, BTN_SAVE, BTN_CONFIRMCHANGE, BTN_ADDITEM);
		// 状态为B时显示提交、撤销和审核按钮
		Object status = getModel().getDataEntity().get("status");
		if ("B".equals(status)) {
			getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit");
			getView().updateView("tbmain");
		}
	}

	/**
	 * Keeps issumscore consistent with each row's review form. No form clears it. A non-scoring
	 * form sets it to the empty sum-score value and disables it. A scoring form clears it only on
	 * the edited row, so the user chooses again. Writes run in initialisation mode, and the grid
	 * is refreshed once.
	 */
	private void setEnableWithIssumscore(int currentRowIndex) {
		// 开始修改数据
		getModel().beginInit();
		DynamicObjectCollection rankstdrEntry = getModel().getEntryEntity("rankstdrentry");
		for (int rowIndex = 0; rowIndex < rankstdrEntry.size(); rowIndex++) {
			DynamicObject rankstdrEntryRow = rankstdrEntry.get(rowIndex);
			DynamicObject reviewFormV = rankstdrEntryRow.getDynamicObject("reviewformv");
			if (reviewFormV == null) {
				getModel().setValue("issumscore", null, rowIndex);
			} else if (HRStringUtils.equals(reviewFormV.getString("isscore"), ReviewFormIsScoreEnum.NO_SCORE.getValue())) {
				// The non-scoring value is written and the cell locked, so it cannot be edited
				// until the form changes.
				getModel().setValue("issumscore", IsSumScoreEnum.SUM_SCORE_EMPTY.getValue(), rowIndex);
				getView().setEnable(Boolean.FALSE, rowIndex, "issumscore");
			} else {
				// Other scoring rows keep their current choice.
				if (currentRowIndex == rowIndex) {
					getModel().setValue("issumscore", null, rowIndex);
				}
			}
		}
		getModel().endInit();
		getView().updateView("rankstdrentry");
	}

	// 是否从历史版本中插入数据打开的页面
	private boolean isChangingPage() {
		// True only when opened with option insertdata_his and fromPage fromHisAction, the
		// parameters of the history insert-data page.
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
		// Validates a new job before the form adapts. Clearing the job saves the old id and asks
		// for confirmation. A job that already has a standard, or has no latest range, is rejected
		// with an error and the old job put back without an event. A first selection fills
		// job-derived fields at once. Replacing a job saves the old id and asks, and
		// handleJobByAction applies the answer.
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		if (job == null) {
			getView().getPageCache().put(CACHE_KEY_JOBOLDVALUE, oldValue.getString("id"));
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
					// No earlier job means nothing typed can be lost, so the job-derived fields
					// are filled without asking.
					if (oldValue == null) {
						setValueWithJob(currBaseOn);
					} else {
						getView().getPageCache().put(CACHE_KEY_JOBOLDVALUE, oldValue.getString("id"));
						getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u804c\u4f4d\u540e\uff0c\u5c06\u6e05\u9664\u5df2\u586b\u5199\u7684\u6807\u51c6\u914d\u7f6e\u4fe1\u606f\uff0c\u662f\u5426\u786e\u8ba4\u5207\u6362\uff1f",
								"RankStandardInfoEdit_18", "tdc-tjga-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("job"));
					}
				}
			}
		}
	}

	/**
	 * Fills job-derived fields without change events: job scheme, sequence, family, class and the
	 * scheme version of the active mode. It then sets the sequence text, range text and fresh
	 * review rows. Without a job or a latest range it clears them through doSomethingWhenJobNull
	 * instead.
	 */
	private void setValueWithJob(String currBaseOn) {
		//  根据职位带出职位体系、职位序列、职位族、职位类，以及职级方案或职等方案(不触发联动事件)
		//  再设置序列/族/类文本、职级/职等范围文本，并初始化评审分录
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		if (job == null) {
			doSomethingWhenJobNull();
		} else {
			JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IHbjmDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
			List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
			// The range list uses buildCurrBaseOn's reading of basedon, and the scheme version
			// below uses the currBaseOn argument.
			if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
				doSomethingWhenJobNull();
			} else {
				// All four structure fields come from one range info query by job id.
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

	/**
	 * Writes the sequence/family/class names with "-" for missing parts, e.g. "Tech/-/Dev",
	 * without a change event.
	 */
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
		ControlUtil.setValueNoChangedEvent(getView(), JOBSEQFCLASSTXT, jobseqfclasstxt);
	}

	/**
	 * Range text is the first and last names joined by a hyphen; ranges P3, P4, P5 give "P3-P5",
	 * and a single P3 gives "P3-P3". It is written with setValue, so a change event fires. Empty
	 * or null input leaves the field unchanged.
	 */
	private void setGradeRangeTxt(List<DynamicObject> jobLevelGradeRanges) {
		if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
			return;
		}
		String levelgraderangetxt = jobLevelGradeRanges.get(0).getString("name")
				+ "-"
				+ jobLevelGradeRanges.get(jobLevelGradeRanges.size() - 1).getString("name");
		getModel().setValue(LEVELGRADERANGETXT, levelgraderangetxt);
	}

	/**
	 * Clears job-derived data. Scheme, sequence, family and class are cleared only when there is
	 * no job. Scheme versions, texts, eligibility and both entries are always cleared, and the
	 * cached range count becomes "0".
	 */
	private void doSomethingWhenJobNull() {
		DynamicObject job = getModel().getDataEntity().getDynamicObject("job");
		if (job == null) {
			getModel().setValue("jobscm", null);
			getModel().setValue("jobseq", null);
			getModel().setValue("jobfamily", null);
			getModel().setValue("jobclass", null);
		}
		getModel().setValue("jobgradescmv", null);
		getModel().setValue("joblevelscmv", null);
		ControlUtil.setValueNoChangedEvent(getView(), JOBSEQFCLASSTXT, null);
		getModel().setValue(LEVELGRADERANGETXT, null);
		getModel().setValue("eligilibityv", null);
		getView().getPageCache().put(CACHEKEY_LEVELGRADENUM, "0");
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
		// Compares the job's latest levels/grades with the review rows by count and, position by
		// position, by id and sequence. A missing latest range or any difference adds a message
		// and returns true; no job returns false.
		DynamicObject rankStandardInfo = getModel().getDataEntity(true);
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		if (job == null) {
			return false;
		}
		List<DynamicObject> levelGradeRangeLatest = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
		if (CollectionUtils.isEmpty(levelGradeRangeLatest)) {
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
		// Example: latest [101 seq 1, 102 seq 2] against rows [101 seq 1, 102 seq 3] differs in
		// sequence, so it is a change; three latest ranges against two rows differ in count.
		boolean rangeChanged = levelGradeRangeLatest.size() != rankstdrentry.size();
		if (!rangeChanged) {
			LOGGER.info("levelGradeRangeLastest:{}, levelGradeRangeLastest:{}", TjgaObjectUtils.toJSONString(levelGradeRangeLatest),
					TjgaObjectUtils.toJSONString(rankstdrentry));
			// Positions only match when the review rows and the latest range list share one order;
			// a reordered range counts as a change.
			for (int i = 0; i < rankstdrentry.size(); i++) {
				DynamicObject jobLevelGradeLast = levelGradeRangeLatest.get(i);
				DynamicObject row = rankstdrentry.get(i);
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

	/**
	 * 判断当前页面的职级范围是否与申请资格最新的职级范围一致，若不一致，则返回true
	 */
	private boolean ifRangeSameWithJobAndEligibility(Map<Integer, DynamicObject> jobLevelGradeIndexMap,
			List<DynamicObject> levelGradesLatest) {
		// Returns true when the page's levels/grades are not covered by the eligibility's list. It
		// is true if the page has more entries, has none, or any page id is missing from the
		// eligibility list. Otherwise the eligibility entries matching page ids are compared
		// position by position on id and sequence.
		int jobLevelGradeNum = jobLevelGradeIndexMap.size();
		// Example: page [101, 102] and eligibility [100, 101, 102] filter to [101, 102], which
		// match, so the result is false; eligibility [101] alone gives true.
		boolean rangeChanged = jobLevelGradeNum > levelGradesLatest.size();
		if (!rangeChanged) {
			if (jobLevelGradeNum == 0) {
				return true;
			}
			LOGGER.info("levelGradesSort:{}, jobLevelGradeIndexMap:{}", TjgaObjectUtils.toJSONString(levelGradesLatest),
					TjgaObjectUtils.toJSONString(jobLevelGradeIndexMap));
			Set<Long> jobLevelGradeIds = jobLevelGradeIndexMap.values().stream().map(
					(dy) -> dy.getLong("id")).collect(Collectors.toSet());
			List<DynamicObject> gradeRangeEli = new ArrayList<>();
			for (DynamicObject dynamicObject : levelGradesLatest) {
				if (jobLevelGradeIds.contains(dynamicObject.getLong("id"))) {
					gradeRangeEli.add(dynamicObject);
				}
			}
			// 两个range里有jobrangeid不在申请资格最新的range内
			if (gradeRangeEli.size() < jobLevelGradeNum) {
				// A page id missing from the eligibility leaves the filtered list shorter than the
				// page list.
				return true;
			}
			String currBaseOn = buildCurrBaseOn();
			String seqFlag = "";
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				seqFlag = "joblevelseq";
			} else {
				seqFlag = "jobgradeseq";
			}
			// Filtered entries keep the eligibility list's order, so they are compared against
			// page positions 0..n-1.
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
		// Finds capacity rows that point at an outdated item version. Empty entries are first
		// rebuilt from the tabs, unless the stored current version of this number uses a different
		// basedon than the system parameter; then it returns false. Each row's page version is
		// compared with the latest version by boid, and differences are collected as level/grade →
		// dimension → page version ids. The maps are cached for callBackByCapacity.
		DynamicObjectCollection entityData = this.getModel().getEntryEntity("rankstdablentry");
		DynamicObjectCollection rankstdrentry = this.getModel().getEntryEntity("rankstdrentry");
		// Either entry being empty means the record has not been collected from the tabs yet.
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
			// After the rebuild, an entry still empty means there are no capacity rows to check.
			this.buildRankStdEntryByGradeTab(currBaseOn);
			entityData = this.getModel().getEntryEntity("rankstdablentry");
			if (CollectionUtils.isEmpty(entityData)) {
				return false;
			}

		}
		// 根据boId查询能力要素
		List<Long> itemBoids = entityData.stream().map(
				rowData -> rowData.getDynamicObject("capitemv").getLong("boid")).collect(Collectors.toList());
		// The latest records are keyed by boid to their sourcevid; for a duplicate boid, the later
		// record wins.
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
				// The page version is the sourcevid for a current-version item, otherwise its id.
				// Example: row 101/7 at version 600 whose latest is 650 gives {101: {7: [600]}}.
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
		// Both maps are cached only when a change exists, and callBackByCapacity reads them back
		// in closedCallBack.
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
		// Returns true with a message when the chosen eligibility is not the latest version. The
		// latest entry's levels/grades, sorted by sequence, are compared with the cached page
		// list. If they still cover it, the change type is "new" (update); otherwise it is
		// "delete" (remove the eligibility). No eligibility returns false.
		DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
		DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
		if (TjgaObjectUtils.isEmpty(eligibilityPage)) {
			return false;
		}
		// "iscurrentversion" is compared with "1" here, and the page version is taken as sourcevid
		// when it matches, otherwise as the record's own id.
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
			// A null entry collection becomes an empty list, and entries without a level or grade
			// are filtered out before sorting.
			DynamicObjectCollection eligibilityentry = eligibilityLast.getDynamicObjectCollection(
					"eligibilityentry");
			List<DynamicObject> levelGradesLatest;
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				levelGradesLatest = eligibilityentry == null ? new ArrayList<>() : eligibilityentry.stream().map(
						(dy) -> dy.getDynamicObject("joblevelvid")).filter(Objects::nonNull).sorted(
						Comparator.comparing((jobGrade) -> {
							return jobGrade.getInt("joblevelseq");
						})).collect(Collectors.toList());
			} else {
				levelGradesLatest = eligibilityentry == null ? new ArrayList<>() : eligibilityentry.stream().map(
						(dy) -> dy.getDynamicObject("jobgradevid")).filter(Objects::nonNull).sorted(
						Comparator.comparing((jobGrade) -> {
							return jobGrade.getInt("jobgradeseq");
						})).collect(Collectors.toList());
			}

			Map<Integer, DynamicObject> jobLevelGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();
			// The helper returns false when the ranges agree, which is the update case.
			if (!this.ifRangeSameWithJobAndEligibility(jobLevelGradeIndexMap, levelGradesLatest)) {
				//如果需要更新的和页面的范围一致，则提示覆盖
				this.getView().getPageCache().put(CACHE_KEY_ELIGILIBITYCHANGETYPE, "new");
				dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，将会更新申请资格配置信息。",
						"RankStandardInfoEdit_13", "tdc-tjga-formplugin"));
			} else {
				//如果需要更新的和页面的范围不一致，则直接删除并且提示请调整申请资质
				this.getView().getPageCache().put(CACHE_KEY_ELIGILIBITYCHANGETYPE, "delete");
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
		// Removes review rows that lost their level or grade from the collection directly. Rows
		// whose form does not score get issumscore disabled, and each row's employee evaluation
		// way is set to the default. Row indexes refer to the list after removal.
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
		// Removal happens before the index loop, so each disable call uses the row's new position.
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
		// Reads basedon from the entity; when it is empty, the system parameter is written into
		// the model with a change event.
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
	private boolean checkBasedOnChange(String opKey) {
		// Compares the stored basedon with the system parameter. On a mismatch it shows a dialog
		// describing the switch to the other mode and returns false. The callback is
		// checkBaseDonChangeHisCallBack for insertdata_his and checkBaseDonChangeCallBack for the
		// saving operations.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String currBaseOn = dataEntity.getString("basedon");
		String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga","basedon"));
		// Example: stored level mode with the system now set to grade shows the level-to-grade
		// message.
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
	private void callBackByBasedOnChange(String actionId) {
		// Applies the system basedon. The history-insert callback re-invokes insertdata_his, first
		// showing a tip and setting the reopen flag when the job has no range in the new mode. The
		// other callback clears entries, weight and eligibility, then regenerates range text,
		// review rows and tabs in the new mode. With no range it shows an error, clears evaldim
		// and lets reloadJobLevelGradeTabData show the empty tab state.
		this.getModel().getDataEntity().getString("basedon");
		String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga","basedon"));
		this.getModel().setValue("basedon", basedon);
		//insertdata_his 操作的回调
		if (HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
			// Without a job there is nothing to rebuild, and insertdata_his is not re-invoked.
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
				// The reopen flag makes beforeDoOperation return early for the re-invoked
				// insertdata_his and cancel later save or submit.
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
			// Both entries are cleared without a range check, since their level/grade columns
			// belong to the old mode.
			this.getModel().deleteEntryData("rankstdrentry");
			ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
			ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
			this.getView().updateView("rankstdablentry");
			this.getView().updateView("rankstdrentry");
			//将dataChanged置为false
			this.getModel().setDataChanged(false);
			// No range in the new mode: the tabs are reset to the empty state rather than built.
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

    /**
     * When a repair left no dimension selected but some were selected before, empties and hides
     * the per-dimension sub-pages of those old dimensions for every current level/grade. Sub-pages
     * not open are skipped.
     */
    private void allDimChange(List<Long> oldRealEvalDimIdS) {
        String currBaseOn = buildCurrBaseOn();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection newRealEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");

        //若生效维度设置项为空，且当前评估维度列表不为空，需要将依据逻辑再次进行处理
        if(CollectionUtils.isEmpty(newRealEvalDimS) && !CollectionUtils.isEmpty(oldRealEvalDimIdS)){
            // The levels/grades come from the review rows at this point, after the repairs ran.
            List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
            IPageCache pageCache = this.getView().getPageCache();

            for(int i = 0 ; i < jobLevelGradeRanges.size() ; i++){
                DynamicObject currJobLevelGrade =  jobLevelGradeRanges.get(i);
                Long currJobLevelGradeId = currJobLevelGrade.getLong("id");
                for(int j = 0 ; j < oldRealEvalDimIdS.size() ; j++){
                    Long dimId = oldRealEvalDimIdS.get(j);

                    String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_"+currJobLevelGradeId+dimId);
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

    /**
     * Ids of the currently selected dimensions. closedCallBack captures them before cancelEvalDim
     * changes the selection, so allDimChange knows which sub-pages to clear.
     */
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
        // Checks loading, then always hides the loading mask, whatever the result.
        boolean dataLoadFinished = isDataLoadFinished(currBaseOn);
        this.getView().hideLoading();
        return dataLoadFinished;
    }

    /**
     * Returns false as soon as an open per-dimension or scheme sub-page of any review row reports
     * its data not loaded. Sub-pages not yet created count as finished, and so does a form with no
     * review rows.
     */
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
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_"+joblevelgradevid+rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview =  this.getView().getView(currbehandlevelentrypageId);

                if(null != currbehandlevelentryview){
                    IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                    // isDataLoaded on the child model reports whether its data has been loaded.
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
            // The scheme page is checked only after all dimension sub-pages of the same row have
            // passed.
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
        // Stops validation when the job has no usable range. With neither current rows nor a
        // latest range, it shows an error. With rows but no latest range, it shows the collected
        // messages under joblevelgraderange. Both cases return true; a latest range returns false.
        List<DynamicObject> currLevelGradeRange = buildCurrJobLevelGradeRanges(buildCurrBaseOn());
        List<DynamicObject> levelGradeRangeLatest = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
        if(CollectionUtils.isEmpty(currLevelGradeRange) && CollectionUtils.isEmpty(levelGradeRangeLatest)){
            if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
                //                ##提示 找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围
                this.getView().showErrorNotification(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。","RankStandardInfoEdit_39","tdc-tjga-formplugin"));
            }else {

                this.getView().showErrorNotification(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。","RankStandardInfoEdit_25","tdc-tjga-formplugin"));
            }

            return true;
        }

        // This dialog is skipped when no message was collected, but true is still returned.
        if(CollectionUtils.isEmpty(levelGradeRangeLatest)){
            if(!CollectionUtils.isEmpty(dialogTipMsg)){
                CommonFormService.showDialogTip(String.join(System.lineSeparator(),dialogTipMsg),this,"joblevelgraderange");
            }

            return true;
        }

        return false;

    }

    /**
     * Levels/grades as stored on the review rows, in row order. A row without one adds null, so
     * the list length always equals the row count. This is the current side;
     * buildLatestJobLevelGradeRanges reads the job's range as it is now.
     */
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

    /**
     * Queries the job's level or grade range info by job id. No job, or a null range for the
     * active mode, returns an empty list, never null.
     */
    private List<DynamicObject> buildLatestJobLevelGradeRanges(String currBaseOn){
        //        用最新的职位，获取所属职级范围下的所有职级
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if(null == job){
            return new ArrayList<>(1);
        }

        // The range info holds both the level and grade ranges; only the one for the active mode
        // is returned.
        JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IHbjmDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        List<DynamicObject> levelGradeRangeLatest;
        if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
            //职务 职级
            levelGradeRangeLatest = jobLevelGradeRangeInfo.getJoblevelRanges();
        }else {
            //职务 职等
            levelGradeRangeLatest = jobLevelGradeRangeInfo.getJobgradeRanges();
        }

        if(null == levelGradeRangeLatest){
            levelGradeRangeLatest = new ArrayList<>(1);
        }
        return levelGradeRangeLatest;
    }


    private boolean checkAllEvalDimIsChange(){
        boolean  isChange = false;
        List<Long> allCapacityItemIds = getAllCapacityItemIds();
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);

        //获取原维度数据
        List<Long> currAllEvalDimIds = buildCurrAllEvalDimIds();
        for(int i = 0 ;i < allFirstDimIds.size() ; i++){
            Long firstDimId =allFirstDimIds.get(i);
            if(!currAllEvalDimIds.contains(firstDimId)){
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
        String selectmulcapacityitemidsobj = view.getPageCache().get("selectmulcapacityitemids");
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
                Long itemid = selectmulcapacityitemids.get(i);
                allItemIds.add(itemid);
            }

            Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allItemIds);
            List<Long> firstLevelDimIds = new ArrayList(itemRefParamInfos.size());

            for(int i = 0; i < selectmulcapacityitemids.size(); ++i) {
                Long itemid = selectmulcapacityitemids.get(i);
                ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemid);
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
                    dynamicObject.getDynamicObject("fbasedataid").getString("number")));
            this.getView().updateView("realevaldim");

            for(int i = 0; i < realEvalDimS.size(); ++i) {
                DynamicObject selectRow = realEvalDimS.get(i);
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
            List<Long> capacityItemIds = new ArrayList(selectmulcapacityitemids.size());

            for (int i = 0; i < selectmulcapacityitemids.size(); ++i) {
                Long capacityItemId = selectmulcapacityitemids.get(i);
                capacityItemIds.add(capacityItemId);
            }

            Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(capacityItemIds);
            Map<Long, List<Long>> firstDimRefItemIds = new HashMap(16);

            for (int i = 0; i < capacityItemIds.size(); ++i) {
                Long capacityItemId = capacityItemIds.get(i);
                ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(capacityItemId);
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
                            currItems = firstDimRefItemIds.get(firstDimId);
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
            IPageCache pageCache = view.getPageCache();
            //        先判断基于逻辑，是职级还是职等
            String currBaseOn = buildCurrBaseOn();
            IDataModel model = view.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
            List<Long> mulcapacityitemids = new ArrayList(16);

            for (int k = 0; k < realevaldim.size(); ++k) {
                DynamicObject dyn = realevaldim.get(k);
                DynamicObject evalDim = dyn.getDynamicObject("fbasedataid");
                Long rootgroupid = evalDim.getLong("id");
                List<Long> selectItemIds = firstDimRefItemIds.get(rootgroupid);
                if (null != selectItemIds) {
                    String cacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
                    String pageId = pageCache.get(cacheKey);
                    if (null != pageId) {
                        IFormView entryView = view.getView(pageId);
                        DynamicObjectCollection entryRows = entryView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

                        //               #0 先删除其他子表单作用域之外的数据

                        Iterator<DynamicObject> iterator = entryRows.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject row = iterator.next();
                            Long itemId = row.getLong("capacityitem.id");
                            if (!selectItemIds.contains(itemId)) {
                                iterator.remove();
                            }
                        }


                        //                 #1 更新
                        //            #1.1 更新表体数据
                        List<Long> entryItemIdList = Lists.newArrayListWithCapacity(entryRows.size());
                        entryRows.forEach(currEntry -> entryItemIdList.add(currEntry.getDynamicObject("capacityitem").getLong("id")));
                        int newEntryRowCount = selectItemIds.size() - entryRows.size();
                        if (newEntryRowCount > 0) {
                            int idx = entryRows.size();
                            entryView.getModel().batchCreateNewEntryRow("entryentity", newEntryRowCount);
                            entryView.getModel().beginInit();

                            for (int i = 0; i < selectItemIds.size(); ++i) {
                                Long itemId = selectItemIds.get(i);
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
                                    ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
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

                        entryView.getModel().updateEntryCache(entryRows);
                        entryView.updateView(entryRows.getDynamicObjectType().getName());
                        List<Long> itemIds = new ArrayList(entryRows.size());

                        for (int i = 0; i < entryRows.size(); ++i) {
                            DynamicObject row = entryRows.get(i);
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
