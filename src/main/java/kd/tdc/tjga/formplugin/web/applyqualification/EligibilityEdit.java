package kd.tdc.tjga.formplugin.web.applyqualification;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.domain.repository.EligibilityRepository;
import kd.tdc.tjga.business.domain.repository.HbjmRepository;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Besides static constants the class has no fields, so all state that must survive between events
 * (selected row, per-row conditions, save confirmation, pending operation, old scheme id) is kept
 * in the page cache.
 */
public class EligibilityEdit extends HRDataBaseEdit implements RowClickEventListener {

	/**
	 * Shared across instances; used to mark scheme and entry properties as not data-changed after
	 * the copy path and before the form closes.
	 */
	private static final FormCommonService formCommonService = ServiceFactory.getService(FormCommonService.class);

	private static final String JOB_GRADE_NAME = "jobgradename";

	private static final String LABEL_QUOTE = "quotelabel";

	/**
	 * Close-callback id of the quote-condition modal opened from the quote label; handled in
	 * closedCallBack.
	 */
	private static final String CLOSE_CALLBACK_SELECT_CONDITION = "closedCallBackSelectCondition";

	/**
	 * Close-callback id of the save-confirmation modal; a "confirmSave" of "true" in its return
	 * data replays the stored operation.
	 */
	private static final String CLOSE_CALLBACK_CONFIRM_SAVE = "closedCallBackConfirmSave";

	/**
	 * Confirm id for switching an already chosen scheme; Yes rebuilds the rows, Cancel restores
	 * the cached old scheme id.
	 */
	private static final String JOBGRADE_SCHEME_SURE_CHANGE = "jobGradeSchemeSureChange";

	/**
	 * Placeholder panel that is shown whenever the condition area (ADVCONAP) is hidden, and hidden
	 * when that area is shown.
	 */
	private static final String NODATA_FLEX_PANELAP = "nodataflexpanelap";

	private static final String TABAP = "tabap";

	/**
	 * Entity whose runtime form metadata supplies the fields offered by both filter grids.
	 */
	private static final String ENTITYNUMBER_TJGA_CONDITIONRULE = "tjga_conditionrule";

	private static final String COMMON_FILTER_GRIDAP = "commonfiltergridap";

	private static final String GREEN_FILTER_GRIDAP = "greenfiltergridap";

	/**
	 * 职等方案确认修改
	 */
	private static final String JOBGRADE_SCHEME_CONFIRM_CHANGE = "jobGradeSchemeConfirmChange";

	/**
	 * 职等方案确认修改
	 */
	private static final String JOBGRADE_SCHEME_CONFIRM_CHANGE_INEDITPAGE = "jobGradeSchemeConfirmChangeInEditPage";
	/**
	 * 职等方案确认修改
	 */
	private static final String JOBGRADE_SCHEME_CONFIRM_CHANGE_INCHANGEPAGE = "jobGradeSchemeConfirmChangeInChangePage";

	/**
	 * Condition-configuration container toggled against the no-data panel.
	 */
	private static final String ADVCONAP = "advconap";

	/**
	 * Confirm ids for a changed basedon parameter in three places: the save/submit path, the
	 * change page and the edit page.
	 */
	private static final String BASED_ON_CONFIRM_CHANGE = "basedOnConfirmChange";

	private static final String BASED_ON_CONFIRM_CHANGE_IN_CHANGE_PAGE = "basedOnConfirmChangeInChangePage";

	private static final String BASED_ON_CONFIRM_CHANGE_IN_EDIT_PAGE = "basedOnConfirmChangeInEditPage";

	/**
	 * 注册事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Clicking a row saves the filter grids for the previous row and loads the conditions of
		// the clicked row; see entryRowClick.
		CardEntry entryGrid = this.getControl("eligibilityentry");
		entryGrid.addRowClickListener(this);

		Tab tab = this.getView().getControl(TABAP);
		tab.addItemClickListener(this);

		// Clicks on the quote label open the quote-condition modal in click().
		this.addClickListeners(LABEL_QUOTE);
	}

	/**
	 * 打开页面时
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		FormShowParameter showParameter = (FormShowParameter) args.getSource();

		// The caption is rewritten for any status other than ADDNEW, and also for ADDNEW when a
		// non-zero boid is passed, as the change page does.
		OperationStatus status = showParameter.getStatus();
		long boid = TjgaObjectUtils.getLongValOfObject(showParameter.getCustomParam("boid"));
		long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter) showParameter).getPkId());

		if (!OperationStatus.ADDNEW.equals(status) || boid != 0) {
			// A new change-page record has no pk yet, so its caption is taken from the record
			// named by boid.
			if (id == 0) {
				id = boid;
			}
			// Only the "name" field is loaded; the caption becomes the localized prefix, a hyphen,
			// and that name.
			DynamicObject eligibilityDy = EligibilityRepository.queryEligibilityById("name", id);
			String prefix = ResManager.loadKDString("申请资格", "EligibilityEdit_3", "tdc-tjga-formplugin");
			showParameter.setCaption(prefix + "-"+ eligibilityDy.getString("name"));
		}
	}

	/**
	 * 绑定数据前
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// 设置过滤控件关联对象
		FilterGrid commonFilterGrid = this.getView().getControl(COMMON_FILTER_GRIDAP);
		// Both grids draw their fields from the same condition-rule entity; hideFilterGridField
		// later removes the fields that do not apply.
		commonFilterGrid.setEntityNumber(ENTITYNUMBER_TJGA_CONDITIONRULE);
		FilterGrid greenFilterGrid = this.getView().getControl(GREEN_FILTER_GRIDAP);
		greenFilterGrid.setEntityNumber(ENTITYNUMBER_TJGA_CONDITIONRULE);

		// 初始化保存状态缓存
		this.getPageCache().put("isAlreadySave", "false");

		// 绿色晋升通道为否时，不展示绿色晋升通道tab
		Boolean isOpenGreen = (Boolean) this.getModelVal("isopengreen");
		// The green tab exists only when the green channel switch is on; propertyChanged keeps
		// this in step afterwards.
		this.getView().setVisible(isOpenGreen, "greentab");

		Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
		// A missing "iscopy" parameter counts as not a copy.
		isCopy = Objects.nonNull(isCopy) && isCopy;

		String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
		// Only a fresh, ordinary new record takes basedon from the system parameter. Copies keep
		// the copied value so handleCopyOrNewPage can compare it with the latest parameter, and
		// change-page records keep theirs.
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
			&& !"open_insert_data_page".equals(action) && !isCopy) {
			// 获取系统设置「判定模式」参数
			String basedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
			this.getModel().setValue("basedon", basedOn);
		}
		// 标签名显示
		setLabelText();
	}

	/**
	 * 设置标签名称
	 */
	private void setLabelText() {
		// Picks grade or level wording for the quote label and for the hint shown on the no-data
		// panel.
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		// 引用其他条件文字
		Label quoteLabel = this.getControl(LABEL_QUOTE);
		// 文字提示
		Label labelAp = this.getControl("labelap");
		String quoteLabelText;
		String labelText;
		if (basedOnJobGrade) {
			quoteLabelText = ResManager.loadKDString("引用其他职等条件", "EligibilityEdit_7", "tdc-tjga-formplugin");
			labelText = ResManager.loadKDString("请先选择职等方案。", "EligibilityEdit_11", "tdc-tjga-formplugin");
		} else {
			quoteLabelText = ResManager.loadKDString("引用其他职级条件", "EligibilityEdit_8", "tdc-tjga-formplugin");
			labelText = ResManager.loadKDString("请先选择职级方案。", "EligibilityEdit_12", "tdc-tjga-formplugin");
		}
		quoteLabel.setText(quoteLabelText);
		labelAp.setText(labelText);
	}

	/**
	 * 新建时，自动填充分录
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Only records opened from the change page (his_action "open_insert_data_page") are
		// populated here; an isBasedOnChange of "true" takes precedence over isChangeJobGrade.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String action = (String) customParams.get("his_action");
		String isChangeJobGrade = (String) customParams.get("isChangeJobGrade");
		String basedOnChange = (String) customParams.get("isBasedOnChange");
		if (HRStringUtils.equals(action, "open_insert_data_page")) {
			if(HRStringUtils.equals(basedOnChange,"true")){
				// Resets basedon from the system parameter, clears the old mode's scheme field and
				// rebuilds the rows.
				this.basedOnChanged();
				return;
			}
			if (HRStringUtils.equals(isChangeJobGrade, "true")) {
				// The scheme changed, so the rows are regenerated from the current scheme instead
				// of being kept from the saved record.
				setEligibilityEntry();

				// The rebuilt rows and their common and green sub-entries are flagged biz-changed,
				// dirty and push-changed so they count as modified data.
				DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
				eligibilityEntryDyCol.forEach(eligibilityEntryDy -> {
					eligibilityEntryDy.getDataEntityState().setBizChanged(true);
					eligibilityEntryDy.getDataEntityState().setDirty(true);
					eligibilityEntryDy.getDataEntityState().setPushChanged(true);

					DynamicObjectCollection ablconEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("ablconentry");
					ablconEntryDyCol.forEach(ablconEntryDy -> {
						ablconEntryDy.getDataEntityState().setBizChanged(true);
						ablconEntryDy.getDataEntityState().setDirty(true);
						ablconEntryDy.getDataEntityState().setPushChanged(true);
					});

					DynamicObjectCollection greenAblconEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
					greenAblconEntryDyCol.forEach(greenAblconEntryDy -> {
						greenAblconEntryDy.getDataEntityState().setBizChanged(true);
						greenAblconEntryDy.getDataEntityState().setDirty(true);
						greenAblconEntryDy.getDataEntityState().setPushChanged(true);
					});
				});
			} else {
				// Otherwise the saved rows stay and only their names and description sub-entries
				// are filled in.
				renderAllEntry();
			}
		}
	}

	/**
	 * 加载数据后
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);

		// Each loaded record needs its transient grade or level names and description sub-entries
		// rebuilt from the saved data.
		renderAllEntry();
	}

	/**
	 * 刷新全量分录显示
	 */
	private void renderAllEntry() {

		// 设置「晋升条件配置」分录职等名称显示
		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
		// With no eligibility rows, neither names nor sub-entries are rendered.
		if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) {
			return;
		}

		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		DynamicObjectCollection entryDyCol;
		if (basedOnJobGrade) {
			// The scheme reference already loaded on the data entity supplies the entry rows used
			// for name lookup.
			entryDyCol =
				this.getModel().getDataEntity().getDynamicObject("jobgradescmhr").getDynamicObjectCollection("entryentity");
		} else {
			entryDyCol =
				this.getModel().getDataEntity().getDynamicObject("joblevelscmhr").getDynamicObjectCollection("entryentity");
		}

		// Maps scheme entry id to grade or level name; Collectors.toMap throws if two scheme
		// entries share an id.
		Map<Long, String> jobGradeEntryDyColMaps =
			entryDyCol.stream().collect(Collectors.toMap(entryDy -> entryDy.getLong("id"), getJobGradeOrLevelName(basedOnJobGrade)));

		// Each row looks up its referenced id in the map, and an id missing from the scheme leaves
		// the name null. For example, with scheme entries {101:"P1", 102:"P2"}, a row whose
		// jobgradevid.id is 102 gets "P2".
		eligibilityEntryDyCol.forEach(eligibilityEntryDy ->
			eligibilityEntryDy.set(JOB_GRADE_NAME, jobGradeEntryDyColMaps.get(getJobGradeOrLevelId(eligibilityEntryDy, basedOnJobGrade)))
		);

		// Names are set first, then the description sub-entries are built from realablconentry.
		renderSubEntry();
	}

	/**
	 * 获取职等或职级ID
	 *
	 * @param eligibilityEntryDy 晋升条件配置明细分录
	 */
	private long getJobGradeOrLevelId(DynamicObject eligibilityEntryDy, boolean basedOnJobGrade) {
		// The dotted path reads the id of the referenced grade or level version object on the row.
		if (basedOnJobGrade) {
			return eligibilityEntryDy.getLong("jobgradevid.id");
		} else {
			return eligibilityEntryDy.getLong("joblevelvid.id");
		}
	}

	/**
	 * 获取职等表和职级表对应的职等名称
	 *
	 * @param basedOnJobGrade 是否基于职等
	 */
	private Function<DynamicObject, String> getJobGradeOrLevelName(boolean basedOnJobGrade) {
		// Returns the name getter for the scheme entry type, the same column choice
		// setEligibilityEntry uses when it builds rows.
		if (basedOnJobGrade) {
			return entryDy -> entryDy.getString("jobgrade_name");
		} else {
			return entryDy -> entryDy.getString("joblevel_name");
		}
	}

	/**
	 * 绑定数据后
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
		// Fresh new records and copies are handled here; records opened from the change page are
		// not.
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW && !HRStringUtils.equals(action,
			"open_insert_data_page")) {
			handleCopyOrNewPage();
		}

		// 隐藏高级条件过滤框内不需要展示的字段
		this.hideFilterGridField(COMMON_FILTER_GRIDAP);
		this.hideFilterGridField(GREEN_FILTER_GRIDAP);

		// 晋升条件配置明细分录为空时不再处理
		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
		// With no rows there is nothing to select or cache, and the panel visibility set earlier
		// is left as it is.
		if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) {
			return;
		}

		// 晋升条件配置明细分录选中第1列
		EntryGrid eligibilityEntry = this.getControl("eligibilityentry");
		// Selecting row 0 and recording it as "last-entry-index" means the first row click saves
		// the grid contents against row 0.
		eligibilityEntry.selectRows(0);
		// 设置上一根选中条目
		this.getPageCache().put("last-entry-index", Integer.toString(0));

		// 判断是否有职等方案,无则展现无数据虚拟面板
		Object jobXScm;
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		if (basedOnJobGrade) {
			jobXScm = this.getModel().getValue("jobgradescmhr");
		} else {
			jobXScm = this.getModel().getValue("joblevelscmhr");
		}
		// The condition area is shown only when the active mode's scheme field has a value, and
		// the no-data panel in the opposite case.
		boolean empty = HRObjectUtils.isEmpty(jobXScm);
		this.getView().setVisible(!empty, ADVCONAP);
		this.getView().setVisible(empty, NODATA_FLEX_PANELAP);

		// 跳转变更界面场景下，检测是否已配置晋升条件
		if (HRStringUtils.equals(action, "open_insert_data_page")) {
			// 判断变更界面跳转数据
			this.getPageCache().put("skipValidateVersionChange", "1");
			String isChangeJobGrade = (String) this.getView().getFormShowParameter().getCustomParam("isChangeJobGrade");
			String isBasedOnChange = (String) this.getView().getFormShowParameter().getCustomParam("isBasedOnChange");
			boolean basedOnChange = HRStringUtils.equals("true", isBasedOnChange);
			// Scheme fields stay editable only when basedon itself changed, because the user must
			// then choose a scheme of the new type.
			this.getView().setEnable(basedOnChange, "jobgradescmhr","joblevelscmhr");
			// On a basedon change, the rows are empty until a scheme is picked, so the condition
			// area and tab navigation stay hidden and no conditions are cached.
			if (basedOnChange) {
				this.getView().setVisible(Boolean.FALSE, ADVCONAP);
				this.getView().setVisible(Boolean.TRUE, NODATA_FLEX_PANELAP);
				this.setTabNavigationBarHidden(Boolean.TRUE);
				return;
			} else if (HRStringUtils.equals(isChangeJobGrade, "true")) {
				this.getView().setVisible(Boolean.TRUE, ADVCONAP);
				this.getView().setVisible(Boolean.FALSE, NODATA_FLEX_PANELAP);
				this.setTabNavigationBarHidden(Boolean.FALSE);
				return;
			} else {
				// Plain change-page entry falls through to cache the saved conditions below.
				this.getView().setVisible(Boolean.FALSE, NODATA_FLEX_PANELAP);
			}
		}
		DynamicObjectCollection eligibilityEntryEntity = getModel().getEntryEntity("eligibilityentry");

		// 将晋升条件配置数据填充入缓存
		if (CollectionUtils.isNotEmpty(eligibilityEntryEntity)) {
			// 将规则条件入缓存
			putRuleConditionToChangePage(eligibilityEntryEntity);
		}
	}

	/**
	 * 复制或普通的新建页面下，进行初始化关联上岗规划的职等，针对复制的数据放入快照
	 */
	private void handleCopyOrNewPage() {
		// Copy path: rows are rebuilt against the current scheme while the copied descriptions and
		// conditions are kept by row position.
		Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
		if (Objects.nonNull(isCopy) && isCopy) {
			String basedOn = (String) this.getModel().getValue("basedon");

			// 参数改变
			String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
			// A copy made under a different basedon setting is reset instead of carried over.
			if (!latestBasedOn.equals(basedOn)) {
				this.basedOnChanged();
				return;
			}

			// Re-assigns the scheme field from its own boid.
			this.setJobGLScm();
			// 旧的晋升条件配置分录
			DynamicObjectCollection oldEligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
			// 缓存晋升条件配置数据
			if (CollectionUtils.isNotEmpty(oldEligibilityEntryDyCol)) {
				// Conditions are cached under the old row indexes before the rows are rebuilt, so
				// new row i inherits the conditions of old row i.
				putRuleConditionToChangePage(oldEligibilityEntryDyCol);
			}

			// Keeps references to the old rows, because setEligibilityEntry deletes them from the
			// model.
			DynamicObjectCollection lastEligibilityEntryDyCol = new DynamicObjectCollection();
			lastEligibilityEntryDyCol.addAll(oldEligibilityEntryDyCol);
			// Passing true keeps the grids and the cached conditions that were just written.
			setEligibilityEntry(isCopy);

			// 新的晋升条件配置分录
			DynamicObjectCollection newEligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
			for (int i = 0; i < newEligibilityEntryDyCol.size(); i++) {
				DynamicObject newEligibilityEntryDy = newEligibilityEntryDyCol.get(i);
				// Only new rows that have an old row at the same index are refilled. For example,
				// with 3 old rows and 4 new ones, row 3 keeps empty sub-entries.
				if (i <= lastEligibilityEntryDyCol.size() - 1) {
					DynamicObjectCollection realAblEntryDyCol =
						lastEligibilityEntryDyCol.get(i).getDynamicObjectCollection("realablconentry");
					DynamicObjectCollection ablConEntryDyCol = newEligibilityEntryDy.getDynamicObjectCollection("ablconentry");
					DynamicObjectCollection greenAblConEntryDyCol =
						newEligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
					DynamicObjectType ablConEntryDyColType = ablConEntryDyCol.getDynamicObjectType();
					DynamicObjectType greenAblConEntryDyColType = greenAblConEntryDyCol.getDynamicObjectType();
					ablConEntryDyCol.clear();
					greenAblConEntryDyCol.clear();

					// Channel "1" real entries become common descriptions and channel "2" entries
					// become green descriptions; entries of other channels are skipped.
					realAblEntryDyCol.forEach(realAblEntryDy -> {
						String channel = realAblEntryDy.getString("channel");
						if (HRStringUtils.equals(channel, "1")) {
							DynamicObject dy = new DynamicObject(ablConEntryDyColType);
							dy.set("condescription", realAblEntryDy.get("realcondescription"));
							dy.getDataEntityState().setBizChanged(true);
							dy.getDataEntityState().setDirty(true);
							dy.getDataEntityState().setPushChanged(true);
							ablConEntryDyCol.add(dy);
						} else if (HRStringUtils.equals(channel, "2")) {
							DynamicObject dy = new DynamicObject(greenAblConEntryDyColType);
							dy.set("greencondescription", realAblEntryDy.get("realcondescription"));
							dy.getDataEntityState().setBizChanged(true);
							dy.getDataEntityState().setDirty(true);
							dy.getDataEntityState().setPushChanged(true);
							greenAblConEntryDyCol.add(dy);
						}
					});

					// 只有一条数据时，添加空行，满足手动操作页面的要求
					if (realAblEntryDyCol.size() == 1) {
						DynamicObject greenConEntryDy = new DynamicObject(greenAblConEntryDyColType);
						greenAblConEntryDyCol.add(greenConEntryDy);
					}
				}
			}

			this.getView().updateView("ablconentry");
			this.getView().updateView("greenablconentry");

			// 晋升条件配置
			this.getView().setVisible(Boolean.TRUE, ADVCONAP);
			this.getView().setVisible(Boolean.FALSE, NODATA_FLEX_PANELAP);
			// 复制场景下显示晋升通道配置tab页导航
			this.setTabNavigationBarHidden(Boolean.FALSE);

			// Clears the data-changed state of the scheme fields and entries that the copy path
			// filled programmatically.
			formCommonService.setPropertyNotDataChanged(this.getModel(), "jobgradescmhr");
			formCommonService.setPropertyNotDataChanged(this.getModel(), "joblevelscmhr");
			formCommonService.setPropertyNotDataChanged(this.getModel(), "eligibilityentry");
			formCommonService.setPropertyNotDataChanged(this.getModel(), "ablconentry");
			formCommonService.setPropertyNotDataChanged(this.getModel(), "greenablconentry");
		} else {
			// 普通新增时隐藏快照
			this.getView().setVisible(Boolean.FALSE, ADVCONAP);
			// 晋升通道配置列表去掉tab页跳转
			this.setTabNavigationBarHidden(Boolean.TRUE);
		}
	}

	private void hideFilterGridField(String filterGridap) {
		FilterGrid filterGrid = this.getView().getControl(filterGridap);
		// Reads the runtime form metadata of the condition-rule entity on every call.
		String id = MetadataDao.getIdByNumber(ENTITYNUMBER_TJGA_CONDITIONRULE, MetaCategory.Form);
		FormMetadata formMeta = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);

		// 判断是否基于职等、职级来显示过滤项
		Set<String> invisible = formMeta.getItems()
			.stream()
			.filter(row -> !row.getVisible().contains("init"))
			.map(AbstractElement::getKey)
			.collect(Collectors.toSet());
		boolean basedOnJobGrade = isBasedOnJobGrade();
		// Based on grade, the level-duration field is dropped; based on level, the grade-age field
		// is dropped.
		if (basedOnJobGrade) {
			invisible.add("levelduration");
		} else {
			invisible.add("positiongradeage");
		}
		// 设置高级条件过滤框内「证书编号」及不可见字段不可选
		filterGrid.getFilterColumns()
			.removeIf(
				map -> HRStringUtils.equals(map.get("fieldName"), "diploma.number") || invisible.contains(map.get("fieldName")));
	}

	/**
	 * 晋升通道配置列表去掉tab页跳转
	 */
	private void setTabNavigationBarHidden(Boolean hidden) {
		// Pushes a single "hideNav" metadata change to the tab control to show or hide its
		// navigation bar.
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
		map.put("hideNav", hidden);
		this.getView().updateControlMetadata(TABAP, map);
	}

	/**
	 * Writes one cache entry per row index from that row's saved real entries. A row with entries
	 * for channels "1" and "2" produces {"common": tag1, "green": tag2}; later entries of the same
	 * channel overwrite earlier ones, and a row with no real entries gets an empty map.
	 */
	private void putRuleConditionToChangePage(DynamicObjectCollection eligibilityEntryDyCol) {
		for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
			DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
			DynamicObjectCollection realAblconEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
			Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(realAblconEntryDyCol.size());

			for (DynamicObject realAblconEntryDy : realAblconEntryDyCol) {
				if (HRStringUtils.equals(realAblconEntryDy.getString("channel"), "1")) {
					conditionMap.put("common", realAblconEntryDy.getString("rulecondition_tag"));
				} else if (HRStringUtils.equals(realAblconEntryDy.getString("channel"), "2")) {
					conditionMap.put("green", realAblconEntryDy.getString("rulecondition_tag"));
				}
			}
			this.getPageCache().put("entry-condition-index-" + i, SerializationUtils.toJsonString(conditionMap));
		}
	}

	/**
	 * 属性改变时
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propertyName = args.getProperty().getName();

		// Either scheme field triggers the same handling, since only the one for the active mode
		// is shown.
		if (HRStringUtils.equals("jobgradescmhr", propertyName) || HRStringUtils.equals("joblevelscmhr", propertyName)) {
			// 处理职等/职级方案字段改变时，晋升条件配置域界面显示，按钮是否可用。
			this.handleConditionRegion(args);
		} else if (HRStringUtils.equals("isopengreen", propertyName)) {
			Boolean isopengreen = (Boolean) this.getModel().getValue("isopengreen");
			// When green is turned off the common tab is activated, so the hidden green tab is not
			// left as the current tab.
			if (!isopengreen) {
				this.getView().setVisible(Boolean.FALSE, "greentab");
				Tab tab = this.getView().getControl(TABAP);
				tab.activeTab("commontab");
			} else {
				this.getView().setVisible(Boolean.TRUE, "greentab");
			}
		}

	}

	/**
	 * 处理职等/职级方案字段改变时，晋升条件配置域界面显示，按钮是否可用。
	 */
	private void handleConditionRegion(PropertyChangedArgs args) {
		// Only the first change-set item is examined; a null old value means a scheme was chosen
		// for the first time, so rows are built without asking.
		if (Objects.isNull(args.getChangeSet()[0].getOldValue())) {
			// 职等/职级方案从空变更非空时，直接设置晋升条件配置域可见，增加分录数据
			// 快照是否可见
			this.getView().setVisible(Boolean.TRUE, ADVCONAP);
			// 无数据虚拟面板是否展示
			this.getView().setVisible(Boolean.FALSE, NODATA_FLEX_PANELAP);
			// 显示晋升通道配置tab页导航
			this.setTabNavigationBarHidden(Boolean.FALSE);
			setEligibilityEntry();
		} else {
			// 已经有职等/职级信息，变更需要提示，变更后将清空已有数据。
			String confirmMsg = "";
			boolean basedOnJobGrade = this.isBasedOnJobGrade();
			if (basedOnJobGrade) {
				confirmMsg = ResManager.loadKDString("切换职等方案后，将清除已填的条件配置信息，是否确认切换？",
					"EligibilityEdit_0", "tdc-tjga-formplugin");
			} else {
				confirmMsg = ResManager.loadKDString("切换职级方案后，将清除已填的条件配置信息，是否确认切换？",
					"EligibilityEdit_5", "tdc-tjga-formplugin");
			}
			// The old scheme's id is cached as a string for confirmCallBack to parse on Cancel.
			String oldJobGradeScmDyId = ((DynamicObject)args.getChangeSet()[0].getOldValue()).getString("id");
			// 缓存旧的职等方案id
			this.getPageCache().put("oldScmDyId", oldJobGradeScmDyId);
			this.getView()
				.showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(JOBGRADE_SCHEME_SURE_CHANGE, this));
		}
	}

	private boolean isBasedOnJobGrade() {
		String basedOn = (String) this.getModel().getValue("basedon");
		// Any value other than the LEVEL code, including null, counts as grade-based.
		return !BasedOnEnum.LEVEL.getCode().equals(basedOn);
	}

	/**
	 * 根据职等方案或者职级方案填充晋升条件配置分录。
	 */
	private void setEligibilityEntry() {
		// The non-copy variant, which also clears both grids and the cached conditions.
		this.setEligibilityEntry(Boolean.FALSE);
	}

	private void setEligibilityEntry(Boolean isCopyPage) {
		// Builds one eligibility row per entry of the active mode's scheme, loaded again by the
		// boid of the selected scheme.
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		DynamicObjectCollection entryDyCol;
		if (basedOnJobGrade) {
			// With no scheme selected, the condition area is hidden and the hint label refreshed,
			// and the existing rows are left untouched.
			if (Objects.isNull(this.getModel().getValue("jobgradescmhr"))) {
				this.getView().setVisible(Boolean.FALSE, ADVCONAP);
				this.getView().setVisible(Boolean.TRUE, NODATA_FLEX_PANELAP);
				this.setLabelText();
				return;
			}
			DynamicObject jobGradeScmDy = HbjmRepository.queryJobScmByFilter(new QFilter[] {
				new QFilter("id", QFilter.equals,
					((DynamicObject)this.getModel().getValue("jobgradescmhr")).getLong("boid"))});
			// 未查到职等方案时清空分录及缓存
			if (HRObjectUtils.isEmpty(jobGradeScmDy)) {
				this.clearAllEntryAndCache();
				return;
			}
			entryDyCol = jobGradeScmDy.getDynamicObjectCollection("entryentity");
		}else{
			if (Objects.isNull(this.getModel().getValue("joblevelscmhr"))) {
				this.getView().setVisible(Boolean.FALSE, ADVCONAP);
				this.getView().setVisible(Boolean.TRUE, NODATA_FLEX_PANELAP);
				this.setLabelText();
				return;
			}
			DynamicObject jobLevelScmDy = HbjmRepository.queryJobLevelScmByFilter(new QFilter[] {
				new QFilter("id", QFilter.equals,
					((DynamicObject)this.getModel().getValue("joblevelscmhr")).getLong("boid"))});
			if (HRObjectUtils.isEmpty(jobLevelScmDy)) {
				this.clearAllEntryAndCache();
				return;
			}
			entryDyCol = jobLevelScmDy.getDynamicObjectCollection("entryentity");
		}
		// A scheme with no entries returns early and leaves the existing rows and cache as they
		// are.
		if (CollectionUtils.isEmpty(entryDyCol)) {
			return;
		}

		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		// 清空高级条件控件内容
		if (Objects.isNull(isCopyPage) || !isCopyPage) {
			FilterGrid commonFilterGrid = this.getView().getControl(COMMON_FILTER_GRIDAP);
			FilterGrid greenFilterGrid = this.getView().getControl(GREEN_FILTER_GRIDAP);
			commonFilterGrid.SetValue(new FilterCondition());
			greenFilterGrid.SetValue(new FilterCondition());
			// 清空缓存内条件信息
			DynamicObjectCollection eligibilityEntryDyCol = model.getEntityEntity("eligibilityentry");
			for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
				this.getPageCache().remove("entry-condition-index-" + i);
			}
		}

		// 删除后重新填充晋升条件配置分录
		model.deleteEntryData("eligibilityentry");
		// 批量开始填充数据
		model.beginInit();

		// The order of the field names must match the order of the values each row receives below.
		String[] fields;
		if (basedOnJobGrade) {
			fields = new String[] {"jobgradevid", JOB_GRADE_NAME};
		} else {
			fields = new String[] {"joblevelvid", JOB_GRADE_NAME};
		}
		TableValueSetter vs = new TableValueSetter(fields);
		List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(entryDyCol.size());
		// Each scheme entry becomes one row of (id, name). For example, entries {11,"G1"} and
		// {12,"G2"} give rows [11,"G1"] and [12,"G2"], in scheme order.
		entryDyCol.forEach(scmEntryDy -> {
			Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
			if (basedOnJobGrade) {
				map.put("jobgradevid", scmEntryDy.getLong("id"));
				map.put(JOB_GRADE_NAME, scmEntryDy.getString("jobgrade_name"));
			} else {
				map.put("joblevelvid", scmEntryDy.getLong("id"));
				map.put(JOB_GRADE_NAME, scmEntryDy.getString("joblevel_name"));
			}
			mapList.add(map);
		});
		mapList.forEach(stringObjectMap -> {
			// Maps each row's values out in the fields order so the TableValueSetter columns line
			// up.
			vs.addRow(Stream.of(fields).map(stringObjectMap::get).toArray());
		});
		model.batchCreateNewEntryRow("eligibilityentry", vs);
		// 批量结束填充数据
		model.endInit();
		this.getView().updateView("eligibilityentry");

		// 晋升条件配置明细分录选中第1列
		EntryGrid eligibilityEntry = this.getControl("eligibilityentry");
		// Selects the first row again and records it as the grids' row, as afterBindData does.
		eligibilityEntry.selectRows(0);
		// 设置上一根选中条目
		this.getPageCache().put("last-entry-index", Integer.toString(0));
	}

	private void clearAllEntryAndCache() {
		// Full reset used when the selected scheme cannot be found: grids, cached conditions, all
		// three entries and panel visibility.
		FilterGrid greenFilterGrid = this.getView().getControl(GREEN_FILTER_GRIDAP);
		greenFilterGrid.SetValue(new FilterCondition());
		FilterGrid commonFilterGrid = this.getView().getControl(COMMON_FILTER_GRIDAP);
		commonFilterGrid.SetValue(new FilterCondition());

		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		// 清空缓存内条件信息
		DynamicObjectCollection eligibilityEntryDyCol = model.getEntityEntity("eligibilityentry");
		// The cache is cleared by the current row count before the rows are deleted; keys for
		// higher indexes are not touched.
		for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
			this.getPageCache().remove("entry-condition-index-" + i);
		}
		// 删除所有分录信息
		model.deleteEntryData("ablconentry");
		model.deleteEntryData("greenablconentry");
		model.deleteEntryData("eligibilityentry");

		this.getView().updateView("ablconentry");
		this.getView().updateView("greenablconentry");
		this.getView().updateView("eligibilityentry");

		this.getView().setVisible(Boolean.FALSE, ADVCONAP);
		this.getView().setVisible(Boolean.TRUE, NODATA_FLEX_PANELAP);
		// 晋升通道配置列表去掉tab页跳转
		this.setTabNavigationBarHidden(Boolean.TRUE);
	}

	/**
	 * 晋升条件分录行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Row index of the clicked eligibility row; the grids switch to that row's conditions.
		int currentIndex = evt.getRow();
		putRuleConditionToPage(currentIndex);
	}

	/**
	 * 晋升条件配置滑点展示规则条件
	 */
	private void putRuleConditionToPage(int currentIndex) {
		/**
		 * 新增进页面、修改 状态为A进页面、复制进页面 <br>
		 * 此刻界面渲染数据是实时的正确的数据，直接根据界面控件状态向缓存放数据、界面取数据即可
		 */
		String status = this.getModelValStr("status");
		// Editable case: a new record, or an edit of a record in status "A". Here the grid
		// contents are live, so they are saved to the previous row in the cache and the clicked
		// row is loaded from the cache.
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW == operationStatus
			|| (OperationStatus.EDIT == operationStatus && "A".equals(status))) {

			FilterGrid commonFilterGrid = this.getView().getControl(COMMON_FILTER_GRIDAP);
			putCommonOrGreenRuleConditionToPage(commonFilterGrid, currentIndex, "common");
			// 绿色晋升通道开启时，再保存绿色晋升通道的条件信息
			Boolean isOpenGreen = (Boolean) this.getModel().getValue("isopengreen");
			// The green grid is saved and loaded only while the green channel is on.
			if (isOpenGreen) {
				FilterGrid greenFilterGrid = this.getView().getControl(GREEN_FILTER_GRIDAP);
				putCommonOrGreenRuleConditionToPage(greenFilterGrid, currentIndex, "green");
			}
			// Updated only after both channels are handled, because both read the old value as the
			// row to save into.
			this.getPageCache().put("last-entry-index", Integer.toString(currentIndex));
		} else {
			/**
			 * 修改 状态为B进页面、查看详情
			 */
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection eligibilityEntryDyCol = dataEntity.getDynamicObjectCollection("eligibilityentry");
			DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(currentIndex);
			DynamicObjectCollection realAblconEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("realablconentry");

			realAblconEntryDyCol.forEach(realAblconEntryDy -> {
				String ruleCondition = realAblconEntryDy.getString("rulecondition_tag");
				String channel = realAblconEntryDy.getString("channel");
				// Channel "1" fills the common grid and any other channel fills the green grid; an
				// empty tag shows an empty condition.
				if (HRStringUtils.equals(channel, "1")) {
					FilterGrid commonFilterGrid = this.getView().getControl(COMMON_FILTER_GRIDAP);
					if (HRStringUtils.isEmpty(ruleCondition)) {
						commonFilterGrid.SetValue(new FilterCondition());
					} else {
						commonFilterGrid.SetValue(SerializationUtils.fromJsonString(ruleCondition, FilterCondition.class));
					}
				} else {
					FilterGrid greenFilterGrid = this.getView().getControl(GREEN_FILTER_GRIDAP);
					if (HRStringUtils.isEmpty(ruleCondition)) {
						greenFilterGrid.SetValue(new FilterCondition());
					} else {
						greenFilterGrid.SetValue(SerializationUtils.fromJsonString(ruleCondition, FilterCondition.class));
					}
				}
			});
		}
	}

	private void putCommonOrGreenRuleConditionToPage(FilterGrid filterGrid, int currentIndex, String channelTab) {
		// Saves this channel's grid state into the cache entry of the row named by
		// "last-entry-index", then loads the clicked row's state.
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		// 有值，证明有条件
		if (CollectionUtils.isNotEmpty(filterCondition.getFilterRow())) {
			String lastEntryConditionMapStr =
				this.getPageCache().get("entry-condition-index-" + this.getPageCache().get("last-entry-index"));
			Map<String, String> lastConditionMap;
			if (HRStringUtils.isEmpty(lastEntryConditionMapStr)) {
				lastConditionMap = new HashMap<>();
			} else {
				lastConditionMap = SerializationUtils.fromJsonString(lastEntryConditionMapStr, Map.class);
			}
			lastConditionMap.put(channelTab, SerializationUtils.toJsonString(filterCondition));
			this.getPageCache()
				.put("entry-condition-index-" + this.getPageCache().get("last-entry-index"),
					SerializationUtils.toJsonString(lastConditionMap));
		} else {
			// 没值，分两种情况
			// 1.该分录行有缓存，2.该分录没有缓存
			String lastEntryConditionMapStr =
				this.getPageCache().get("entry-condition-index-" + this.getPageCache().get("last-entry-index"));
			// An empty grid removes this channel from the previous row's map only when a different
			// row was clicked. Clicking the same row keeps the cached value, which the render step
			// below then loads back into the grid.
			if (HRStringUtils.isNotEmpty(lastEntryConditionMapStr)
				&& currentIndex != Integer.parseInt(this.getPageCache().get("last-entry-index"))) {
				// 当前选择行和上一根选择行不同时，移除上一根选择行该通道的缓存条件
				Map<String, String> lastConditionMap = SerializationUtils.fromJsonString(lastEntryConditionMapStr, Map.class);
				lastConditionMap.remove(channelTab);
				this.getPageCache()
					.put("entry-condition-index-" + this.getPageCache().get("last-entry-index"),
						SerializationUtils.toJsonString(lastConditionMap));
			}
		}
		// 对比后，向界面取数据
		renderCurEntryRuleCondition(filterGrid, currentIndex, channelTab);
	}

	private void renderCurEntryRuleCondition(FilterGrid filterGrid, int currentIndex, String channelTab) {
		// No cache entry, or no value for this channel, shows an empty condition; otherwise the
		// stored JSON is turned back into a FilterCondition.
		String curEntryConditionMapStr = this.getPageCache().get("entry-condition-index-" + currentIndex);
		if (HRStringUtils.isEmpty(curEntryConditionMapStr)) {
			filterGrid.SetValue(new FilterCondition());
		} else {
			Map<String, String> curEntryConditionMap = SerializationUtils.fromJsonString(curEntryConditionMapStr, Map.class);
			String curFilterConditionStr = curEntryConditionMap.get(channelTab);
			if (HRStringUtils.isNotEmpty(curFilterConditionStr)) {
				filterGrid.SetValue(SerializationUtils.fromJsonString(curFilterConditionStr, FilterCondition.class));
			} else {
				filterGrid.SetValue(new FilterCondition());
			}
		}
	}

	/**
	 * Appends description sub-entries from each row's real entries without clearing them first; it
	 * is reached through renderAllEntry after creation or loading.
	 */
	private void renderSubEntry() {
		// 设置「晋升条件配置」分录子条件显示
		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
		if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) {
			return;
		}

		eligibilityEntryDyCol.forEach(eligibilityEntryDy -> {
			DynamicObjectCollection realAblEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
			DynamicObjectCollection ablConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("ablconentry");
			DynamicObjectCollection greenAblConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
			DynamicObjectType ablConEntryDyColType = ablConEntryDyCol.getDynamicObjectType();
			DynamicObjectType greenAblConEntryDyColType = greenAblConEntryDyCol.getDynamicObjectType();

			// Same channel mapping as the copy path, except that each new sub-entry is also
			// flagged as changed here.
			realAblEntryDyCol.forEach(realAblEntryDy -> {
				String channel = realAblEntryDy.getString("channel");
				if (HRStringUtils.equals(channel, "1")) {
					DynamicObject dy = new DynamicObject(ablConEntryDyColType);
					dy.set("condescription", realAblEntryDy.get("realcondescription"));

					dy.getDataEntityState().setBizChanged(true);
					dy.getDataEntityState().setDirty(true);
					dy.getDataEntityState().setPushChanged(true);

					ablConEntryDyCol.add(dy);
				} else if (HRStringUtils.equals(channel, "2")) {
					DynamicObject dy = new DynamicObject(greenAblConEntryDyColType);
					dy.set("greencondescription", realAblEntryDy.get("realcondescription"));

					dy.getDataEntityState().setBizChanged(true);
					dy.getDataEntityState().setDirty(true);
					dy.getDataEntityState().setPushChanged(true);

					greenAblConEntryDyCol.add(dy);
				}
			});

			// 只有一条数据时，添加空行，满足手动操作页面的要求
			if (realAblEntryDyCol.size() == 1) {
				DynamicObject greenConEntryDy = new DynamicObject(greenAblConEntryDyColType);
				greenConEntryDy.getDataEntityState().setBizChanged(true);
				greenConEntryDy.getDataEntityState().setDirty(true);
				greenConEntryDy.getDataEntityState().setPushChanged(true);
				greenAblConEntryDyCol.add(greenConEntryDy);
			}
		});

	}

	/**
	 * 操作前
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// Save and submit run four checks in order: basedon change, scheme change, green-only
		// conditions, then the confirmation modal. The first failing check cancels the operation.
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();

		if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
			// 「保存」、「提交」按钮点击，录入/修改 需要填写晋升条件
			getPageCache().put("operationCLicked", operateKey);

			// The helper has already shown its message and cancelled the operation.
			if (checkBasedOnIsChange(args, BASED_ON_CONFIRM_CHANGE)) {
				return;
			}

			if (checkJobGradeLevelIsChange()) {
				String confirmMsg = getJobGradeLevelChangeConfirmMsg();

				// The callback for this id rebuilds the rows when the box returns Cancel.
				this.getView()
					.showConfirm(confirmMsg, MessageBoxOptions.OK,
						new ConfirmCallBackListener(JOBGRADE_SCHEME_CONFIRM_CHANGE, this));
				args.setCancel(true);
				return;
			}

			// Collects the names of rows that have only green conditions, each followed by '、'.
			StringBuffer stringBuffer = new StringBuffer();
			if (!checkInputCondition(stringBuffer)) {
				this.getView()
					.showErrorNotification(String.format(Locale.ROOT, ResManager
							.loadKDString(
								"“%s”只配置了绿色晋升通道的系统检验条件，请填写常规晋升通道的系统检验条件。",
								"EligibilityEdit_1", "tdc-tjga-formplugin"),
						stringBuffer.substring(0, stringBuffer.length() - 1)));
				args.setCancel(true);
				return;
			}
			// On the first pass the cache is flushed into the entries and the modal is shown
			// instead of saving. The replayed pass finds "true" and lets the operation run.
			String isAlreadySave = this.getPageCache().get("isAlreadySave");
			if (HRStringUtils.equals(isAlreadySave, "false")) {
				// 将规则条件放入当前分录中
				putRuleConditionToCurEntry();
				// 将缓存内数据放入各自分录
				setEntryDatas();
				// 将到确认保存界面
				showOperateConfirmModel();
				args.setCancel(true);
			}
		} else if (HRStringUtils.equals(operateKey, "confirmchange") || HRStringUtils
			.equals(operateKey, "confirmchangenoaudit")) {
			// 从变更跳转界面，在确定变更保存前校验数据
			if (checkBasedOnIsChange(args, BASED_ON_CONFIRM_CHANGE_IN_CHANGE_PAGE)) {
				return;
			}

			if (checkJobGradeLevelIsChange()) {
				String confirmMsg = getJobGradeLevelChangeConfirmMsg();

				this.getView()
					.showConfirm(confirmMsg, MessageBoxOptions.OK,
						new ConfirmCallBackListener(JOBGRADE_SCHEME_CONFIRM_CHANGE_INCHANGEPAGE, this));
				args.setCancel(true);
				return;
			}

			StringBuffer stringBuffer = new StringBuffer();
			// 如果破格条件有问题，则拒绝变更保存
			if (!checkInputCondition(stringBuffer)) {
				this.getView()
					.showErrorNotification(String.format(Locale.ROOT, ResManager
							.loadKDString(
								"“%s”只配置了绿色晋升通道的系统检验条件，请填写常规晋升通道的系统检验条件。",
								"EligibilityEdit_1", "tdc-tjga-formplugin"),
						stringBuffer.substring(0, stringBuffer.length() - 1)));
				args.setCancel(true);
				return;
			}
			// 将规则条件放入当前分录中
			putRuleConditionToCurEntry();
			// 将缓存内数据放入各自分录
			setEntryDatas();
			setEntryDatasInChangePage();
		} else if (HRStringUtils.equals(operateKey, "insertdata_his")) {
			// 从编辑界面转跳到变更界面，在跳转前校验规则是否有变更
			if (HRStringUtils.equals(this.getPageCache().get("isJumpToChangePage"), "true")) {
				// 已确认跳转时，直接进入变更界面
				Map<String, Object> customParamMap = Maps.newHashMapWithExpectedSize(1);
				HRPageCache pageCache = new HRPageCache(this.getView().getPageCache());
				// A basedon change is reported instead of a scheme change when both were flagged.
				if (HRStringUtils.equals(this.getPageCache().get("isBasedOnChange"), "true")) {
					customParamMap.put("isBasedOnChange", "true");
				} else {
					customParamMap.put("isChangeJobGrade", "true");
				}
				pageCache.put("customParamMap", customParamMap);
				return;
			}
			// First pass: a change in basedon or in the scheme turns the operation into a warning
			// whose callback re-invokes it with the jump flag set.
			if (checkBasedOnIsChange(args, BASED_ON_CONFIRM_CHANGE_IN_EDIT_PAGE)) {
				return;
			}

			if (checkJobGradeLevelIsChange()) {
				String confirmMsg = getJobGradeLevelChangeConfirmMsg();

				this.getView()
					.showConfirm(confirmMsg, MessageBoxOptions.OK,
						new ConfirmCallBackListener(JOBGRADE_SCHEME_CONFIRM_CHANGE_INEDITPAGE, this));
				args.setCancel(true);
			}
		}
	}

	/**
	 * 判断「判定模式」参数是否发生变更，变更时进行提醒
	 */
	private boolean checkBasedOnIsChange(BeforeDoOperationEventArgs args, String confirmCallBack) {
		// Compares the basedon stored on the record with the current system parameter; a
		// difference shows a message worded for the new mode and cancels the operation.
		String basedOn = (String) this.getModel().getValue("basedon");

		// 参数改变
		String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
		if (!latestBasedOn.equals(basedOn)) {
			String confirmMsg;
			// The wording follows the new mode, so switching to LEVEL asks the user to pick a
			// level scheme.
			if (BasedOnEnum.LEVEL.getCode().equals(latestBasedOn)) {
				confirmMsg = ResManager.loadKDString(
					"检测到职级评定参数设置更改为“基于职级进行评定”，将会清空您已录入的部分信息，请重新选择职级方案及调整条件配置信息。",
					"EligibilityEdit_9", "tdc-tjga-formplugin");
			} else {
				confirmMsg = ResManager.loadKDString(
					"检测到职级评定参数设置更改为“基于职等进行评定”，将会清空您已录入的部分信息，请重新选择职等方案及调整条件配置信息。",
					"EligibilityEdit_10", "tdc-tjga-formplugin");
			}
			this.getView().showConfirm(confirmMsg, MessageBoxOptions.OK, new ConfirmCallBackListener(confirmCallBack, this));
			args.setCancel(true);
			return true;
		}
		return false;
	}

	/**
	 * 获得职等/职级变更提示信息
	 */
	private String getJobGradeLevelChangeConfirmMsg() {
		String confirmMsg;
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		if (basedOnJobGrade) {
			confirmMsg = ResManager.loadKDString("检测到“职等方案”发生变更，将会清空您已录入的部分信息，请重新调整“条件配置”信息。",
				"EligibilityEdit_2", "tdc-tjga-formplugin");
		} else {
			confirmMsg = ResManager.loadKDString("检测到“职级方案”发生变更，将会清空您已录入的部分信息，请重新调整“条件配置”信息。",
				"EligibilityEdit_6", "tdc-tjga-formplugin");
		}
		return confirmMsg;
	}

	/**
	 * 检测界面选中的职等或职级是否发生变更
	 *
	 * @return false-未发生变更 true-发生变更
	 */
	private Boolean checkJobGradeLevelIsChange() {
		// 当前职等/职级列表
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		DynamicObject curScmDy;
		if (basedOnJobGrade) {
			// With no scheme selected, nothing counts as changed.
			DynamicObject scmDy = this.getModel().getDataEntity().getDynamicObject("jobgradescmhr");
			if (scmDy == null) {
				return Boolean.FALSE;
			}
			// Loads the current version of the scheme by boid so its entries can be compared with
			// the rows on the page.
			curScmDy = HbjmRepository.queryJobScmByFilter(new QFilter[] {
				new QFilter("id", QFilter.equals,
					scmDy.getLong("boid"))});
		} else {
			DynamicObject scmDy = this.getModel().getDataEntity().getDynamicObject("joblevelscmhr");
			if (scmDy == null) {
				return Boolean.FALSE;
			}
			curScmDy = HbjmRepository.queryJobLevelScmByFilter(new QFilter[] {
				new QFilter("id", QFilter.equals,
					scmDy.getLong("boid"))});
		}

		// A missing scheme or missing rows are treated as empty collections, so empty on both
		// sides counts as unchanged.
		DynamicObjectCollection curScmEntryDyCol =
			curScmDy == null ? null : curScmDy.getDynamicObjectCollection("entryentity");
		// 当前界面晋升条件配置分录中呈现的职等/职级列表
		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("eligibilityentry");

		// 判断职等/职级信息是否有变化
		if (CollectionUtils.isEmpty(curScmEntryDyCol)) {
			curScmEntryDyCol = new DynamicObjectCollection();
		}
		if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) {
			eligibilityEntryDyCol = new DynamicObjectCollection();
		}

		// A different count means the scheme changed.
		if (curScmEntryDyCol.size() != eligibilityEntryDyCol.size()) {
			return Boolean.TRUE;
		}

		if (curScmEntryDyCol.size() != 0) {
			// With equal counts, each row must reference an id present in the scheme with the same
			// seq. For example, scheme {11 seq1, 12 seq2} against rows (11 seq1, 12 seq2) is
			// unchanged, but if 12 moves to seq1 the result is TRUE.
			Map<Long, DynamicObject> idToEntryDysMaps =
				curScmEntryDyCol.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

			for (DynamicObject eligibilityEntryDy : eligibilityEntryDyCol) {
				DynamicObject currJobGradeLevel;
				if (basedOnJobGrade) {
					currJobGradeLevel = idToEntryDysMaps.get(eligibilityEntryDy.getLong("jobgradevid.id"));
				} else {
					currJobGradeLevel = idToEntryDysMaps.get(eligibilityEntryDy.getLong("joblevelvid.id"));
				}

				if (currJobGradeLevel == null || currJobGradeLevel.getInt("seq") != eligibilityEntryDy.getInt("seq")) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * 检测破格条件是否填写，规则为只填写了绿色晋升通道返回false。
	 */
	private Boolean checkInputCondition(StringBuffer stringBuffer) {
		// Returns true when green is off; otherwise it flushes the grids and cache into the real
		// entries, which is a side effect this check relies on.
		boolean isInputCondition = Boolean.TRUE;
		Boolean isOpenGreen = (Boolean) this.getModel().getValue("isopengreen");
		if (!isOpenGreen) {
			return isInputCondition;
		}
		// 将规则条件放入当前分录中
		putRuleConditionToCurEntry();
		// 将缓存内数据放入各自分录
		setEntryDatas();

		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
		for (DynamicObject eligibilityEntryDy : eligibilityEntryDyCol) {
			DynamicObjectCollection realAblConEntryDyCol =
				eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
			// Looks only at the first channel-1 and first channel-2 real entries of each row.
			List<DynamicObject> commonDyLists =
				realAblConEntryDyCol.stream().filter(realAblConEntryDy -> HRStringUtils.equals(realAblConEntryDy.getString("channel"), "1"))
					.collect(Collectors.toList());
			List<DynamicObject> greenDyLists =
				realAblConEntryDyCol.stream().filter(realAblConEntryDy -> HRStringUtils.equals(realAblConEntryDy.getString("channel"), "2"))
					.collect(Collectors.toList());

			// A row fails when its common tag is empty while the green entry has both a tag and a
			// description; its name goes into the buffer.
			if (HRStringUtils.isEmpty(commonDyLists.get(0).getString("rulecondition_tag"))
				&& HRStringUtils.isNotEmpty(greenDyLists.get(0).getString("rulecondition_tag"))
				&& HRStringUtils.isNotEmpty(greenDyLists.get(0).getString("realcondescription"))) {
				stringBuffer.append(eligibilityEntryDy.getString(JOB_GRADE_NAME));
				stringBuffer.append('、');
				isInputCondition = Boolean.FALSE;
			}
		}
		return isInputCondition;
	}

	private void putRuleConditionToCurEntry() {
		// Snapshots both grids into the cache entry of the row named by "last-entry-index",
		// replacing that row's whole map rather than merging into it.
		Map<String, Object> conditionMap = new HashMap<>();
		FilterGrid commonFilterGrid = this.getView().getControl(COMMON_FILTER_GRIDAP);
		FilterCondition commonFilterCondition = commonFilterGrid.getFilterGridState().getFilterCondition();
		if (CollectionUtils.isNotEmpty(commonFilterCondition.getFilterRow())) {
			conditionMap.put("common", SerializationUtils.toJsonString(commonFilterCondition));
		}

		Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");
		// The green grid is read only while the green channel is on, so a closed channel drops
		// that row's green condition.
		if (isOpenGreenChannel) {
			FilterGrid greenFilterGrid = this.getView().getControl(GREEN_FILTER_GRIDAP);
			FilterCondition greenFilterCondition = greenFilterGrid.getFilterGridState().getFilterCondition();
			if (CollectionUtils.isNotEmpty(greenFilterCondition.getFilterRow())) {
				conditionMap.put("green", SerializationUtils.toJsonString(greenFilterCondition));
			}
		}

		// A row with no conditions in either grid gets null stored instead of an empty map.
		this.getPageCache().put("entry-condition-index-" + this.getPageCache().get("last-entry-index"),
			conditionMap.size() == 0 ? null : SerializationUtils.toJsonString(conditionMap));
	}

	private void setEntryDatas() {
		// Regenerates every row's realablconentry from its description sub-entries and its cached
		// conditions, so the cache and not the old real entries decides the tags.
		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
		// 清除上次的条件分录，按缓存内的条件重新生成
		for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
			DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
			DynamicObjectCollection realAblConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
			realAblConEntryDyCol.clear();
			DynamicObjectType dynamicObjectType = realAblConEntryDyCol.getDynamicObjectType();
			DynamicObjectCollection commonConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("ablconentry");

			String entryConditionMapStr = this.getPageCache().get("entry-condition-index-" + i);
			Map<String, String> entryConditionMap = null;
			if (HRStringUtils.isNotEmpty(entryConditionMapStr)) {
				entryConditionMap = SerializationUtils.fromJsonString(entryConditionMapStr, Map.class);
			}

			// Each common description becomes a real entry of channel 1, seq 1, carrying the
			// cached "common" condition when there is one.
			if (CollectionUtils.isNotEmpty(commonConEntryDyCol)) {
				Map<String, String> finalEntryConditionMap = entryConditionMap;
				commonConEntryDyCol.forEach(commonConEntryDy -> {
					DynamicObject dy = new DynamicObject(dynamicObjectType);
					dy.set("realcondescription", commonConEntryDy.get("condescription"));
					dy.set("channel", 1);
					// 常规晋升通道层次为1
					dy.set("seq", 1);
					if (MapUtils.isNotEmpty(finalEntryConditionMap) && Objects.nonNull(finalEntryConditionMap.get("common"))) {
						dy.set("rulecondition_tag", finalEntryConditionMap.get("common"));
					}
					realAblConEntryDyCol.add(dy);

					commonConEntryDy.getDataEntityState().setBizChanged(true);
					commonConEntryDy.getDataEntityState().setDirty(true);
					commonConEntryDy.getDataEntityState().setPushChanged(true);
				});
			}

			DynamicObjectCollection greenConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
			// Green description rows are flagged as changed even when the green channel is off.
			if (CollectionUtils.isNotEmpty(greenConEntryDyCol)) {
				greenConEntryDyCol.forEach(greenConEntryDy -> {

					greenConEntryDy.getDataEntityState().setBizChanged(true);
					greenConEntryDy.getDataEntityState().setDirty(true);
					greenConEntryDy.getDataEntityState().setPushChanged(true);
				});
			}
			// 绿色晋升通道开关打开，并且该分录行有绿色晋升通道条件分录时，形成绿色晋升检验数据
			Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");
			// Green real entries (channel 2, seq 2) are produced only while the channel is on. For
			// example, a row with one common and one green description and a cache of {"common":
			// c} yields two real entries, and the green one has no tag.
			if (isOpenGreenChannel) {
				if (CollectionUtils.isNotEmpty(greenConEntryDyCol)) {
					Map<String, String> newEntryConditionMap = entryConditionMap;
					greenConEntryDyCol.forEach(greenConEntryDy -> {
						DynamicObject dy = new DynamicObject(dynamicObjectType);
						dy.set("realcondescription", greenConEntryDy.get("greencondescription"));
						// 绿色晋升通道层次为2
						dy.set("seq", 2);
						dy.set("channel", 2);
						if (MapUtils.isNotEmpty(newEntryConditionMap) && Objects.nonNull(newEntryConditionMap.get("green"))) {
							dy.set("rulecondition_tag", newEntryConditionMap.get("green"));
						}
						realAblConEntryDyCol.add(dy);
					});
				}
			}
		}
	}

	/**
	 * 展示操作确认弹窗界面
	 */
	private void showOperateConfirmModel() {
		// Opens the confirmation modal with one summary per row: its name and "√" or "-" for
		// whether each channel has a description and a check condition.
		Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");

		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId("tjga_operateconfirm");

		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");

		List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(eligibilityEntryDyCol.size());
		eligibilityEntryDyCol.forEach(eligibilityEntryDy -> {
			Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
			map.put("jobgrade", eligibilityEntryDy.getString(JOB_GRADE_NAME));
			DynamicObjectCollection realAblConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
			realAblConEntryDyCol.forEach(realAblConEntryDy -> {
				String channel = realAblConEntryDy.getString("channel");
				// 常规晋升通道
				if (HRStringUtils.equals(channel, "1")) {
					map.put("commondescription",
						HRStringUtils.isNotEmpty(realAblConEntryDy.getString("realcondescription")) ? "√" : "-");
					map.put("commonsyscheckcondition",
						HRStringUtils.isNotEmpty(realAblConEntryDy.getString("rulecondition_tag")) ? "√" : "-");
				} else {
					// 绿色晋升通道
					map.put("greendescription",
						HRStringUtils.isNotEmpty(realAblConEntryDy.getString("realcondescription")) ? "√" : "-");
					map.put("greensyscheckcondition",
						HRStringUtils.isNotEmpty(realAblConEntryDy.getString("rulecondition_tag")) ? "√" : "-");
				}
			});
			// 当绿色晋升通道开关未打开时，以-作为填充，绿色晋升通道不为空时，取分录实际数据作为填充。
			if (!isOpenGreenChannel) {
				map.put("greendescription", "-");
				map.put("greensyscheckcondition", "-");
			}
			mapList.add(map);
		});

		showParam.setCustomParam("entryData", SerializationUtils.toJsonString(mapList));
		showParam.setCustomParam("basedon", this.getModel().getValue("basedon"));
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		// Closing the modal reaches closedCallBack, which replays the stored operation only when
		// "confirmSave" is "true".
		showParam.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_CONFIRM_SAVE));
		this.getView().showForm(showParam);
	}

	/**
	 * 在变更界面确认变更时，设置分录数据
	 */
	private void setEntryDatasInChangePage() {
		// Updates the existing real entries in place, so change-page rows keep their identity.
		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");

		for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
			DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
			DynamicObjectCollection realAblConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("realablconentry");

			String entryConditionMapStr = this.getPageCache().get("entry-condition-index-" + i);
			Map<String, String> entryConditionMap = null;
			if (HRStringUtils.isNotEmpty(entryConditionMapStr)) {
				entryConditionMap = SerializationUtils.fromJsonString(entryConditionMapStr, Map.class);
			}

			DynamicObjectCollection commonConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("ablconentry");
			if (CollectionUtils.isNotEmpty(commonConEntryDyCol)) {
				Map<String, String> finalEntryConditionMap = entryConditionMap;
				// Every channel-1 real entry takes the description of each common sub-entry in
				// turn, so with several common sub-entries the last one wins. The tag is set from
				// the cache or cleared.
				commonConEntryDyCol.forEach(commonConEntryDy -> {
					realAblConEntryDyCol.stream().filter(realAblConEntryDy -> HRStringUtils.equals("1", realAblConEntryDy.getString(
						"channel"))).forEach(realAblConEntryDy -> {
						realAblConEntryDy.set("realcondescription", commonConEntryDy.getString("condescription"));
						if (MapUtils.isNotEmpty(finalEntryConditionMap) && Objects.nonNull(finalEntryConditionMap.get("common"))) {
							realAblConEntryDy.set("rulecondition_tag", finalEntryConditionMap.get("common"));
						} else {
							realAblConEntryDy.set("rulecondition_tag", null);
						}
					});
				});
			}

			Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");
			// With the green channel off, all channel-2 real entries are removed.
			if (!isOpenGreenChannel) {
				// 绿色晋升通道开关不打开时，移除绿色晋升通道分录数据
				realAblConEntryDyCol.removeIf(realAblConEntryDy -> HRStringUtils.equals("2", realAblConEntryDy.getString(
					"channel")));
			} else {
				DynamicObjectCollection greenConEntryDyCol = eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
				if (CollectionUtils.isNotEmpty(greenConEntryDyCol)) {
					Map<String, String> newEntryConditionMap = entryConditionMap;
					greenConEntryDyCol.forEach(greenConEntryDy -> {
						List<DynamicObject> realGreenConEntryDys = realAblConEntryDyCol.stream().filter(
							realAblConEntryDy -> HRStringUtils.equals("2",
								realAblConEntryDy.getString("channel"))).collect(Collectors.toList());

						// A row without a green real entry gets one with channel "2" before it is
						// filled.
						if (CollectionUtils.isEmpty(realGreenConEntryDys)) {
							DynamicObject newRealConEntryDy = new DynamicObject(realAblConEntryDyCol.getDynamicObjectType());
							newRealConEntryDy.set("channel", "2");
							realAblConEntryDyCol.add(newRealConEntryDy);
						}
						realAblConEntryDyCol.stream().filter(realAblConEntryDy -> HRStringUtils.equals("2",
							realAblConEntryDy.getString("channel"))).forEach(realAblConEntryDy -> {
							realAblConEntryDy.set("realcondescription", greenConEntryDy.getString("greencondescription"));
							if (MapUtils.isNotEmpty(newEntryConditionMap) && Objects.nonNull(newEntryConditionMap.get("green"))) {
								realAblConEntryDy.set("rulecondition_tag", newEntryConditionMap.get("green"));
							} else {
								realAblConEntryDy.set("rulecondition_tag", null);
							}
						});
					});
				}
			}
		}
	}

	/**
	 * 操作后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		// With no operation result, nothing is reset.
		if (Objects.isNull(args.getOperationResult())) {
			return;
		}

		String operateKey = args.getOperateKey();
		if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
			// 保存、提交不成功时，重新设置界面职等/职级方案 <br>
			// 保存、提交成功时，设置标签指引是否可见
			if (!args.getOperationResult().isSuccess()) {
				this.setJobGLScm();
			} else {
				this.setLabelQuoteVisible();
			}
			// 重置
			this.getPageCache().put("isAlreadySave", "false");
		}

		if (HRStringUtils.equals(operateKey, "unsubmit") || HRStringUtils.equals(operateKey, "unaudit")) {
			this.setLabelQuoteVisible();
			// 刷新界面，使撤回后，动态表单控件更新。
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 设置标签指引是否不可见
	 */
	private void setLabelQuoteVisible() {
		// The quote label is visible only for status "A".
		boolean labelQuoteVisible = "A".equals(this.getModelValStr("status"));
		this.getView().setVisible(labelQuoteVisible, LABEL_QUOTE);
	}

	private void setJobGLScm() {
		// Reassigns the active mode's scheme field from its own boid between beginInit and
		// endInit, then refreshes its view.
		this.getModel().beginInit();
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		if (basedOnJobGrade) {
			// 保存或者提交失败后，设置上次选中的职等下拉框值。
			this.getModel()
				.setValue("jobgradescmhr",
					this.getModel().getDataEntity().getDynamicObject("jobgradescmhr").getLong("boid"));
			this.getView().updateView("jobgradescmhr");
		} else {
			this.getModel()
				.setValue("joblevelscmhr",
					this.getModel().getDataEntity().getDynamicObject("joblevelscmhr").getLong("boid"));
			this.getView().updateView("joblevelscmhr");
		}
		this.getModel().endInit();
	}

	/**
	 * 监听控件的点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// The quote label opens the quote-condition modal and passes the rows, the selected row,
		// the green switch, the current tab and the mode.
		if (HRStringUtils.equals(key, LABEL_QUOTE)) {
			// 弹窗参数
			FormShowParameter showParam = new FormShowParameter();
			showParam.setFormId("tjga_quotecondition");
			Map<String, Object> customParamsMap = Maps.newHashMapWithExpectedSize(3);
			// 传晋升条件配置明细分录
			DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
			if (CollectionUtils.isNotEmpty(eligibilityEntryDyCol)) {
				EntryGrid eligibilityEntry = this.getControl("eligibilityentry");
				// Requires a selected row; the first selected index is passed as "selectRownum".
				int[] selectRows = eligibilityEntry.getSelectRows();

				List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(eligibilityEntryDyCol.size());
				for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
					DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
					Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
					map.put("entryRownum", i);
					map.put("entryRowName", eligibilityEntryDy.getString(JOB_GRADE_NAME));
					mapList.add(map);
				}
				customParamsMap.put("eligibilityEntryData", mapList);
				customParamsMap.put("selectRownum", selectRows[0]);

				customParamsMap.put("isOpenGreenChannel", this.getModelVal("isopengreen"));
			}
			// 传晋升通道tab页
			Tab tab = this.getView().getControl(TABAP);
			String currentTab = tab.getCurrentTab();
			customParamsMap.put("currentTab", currentTab);

			// 是否基于职等
			boolean basedOnJobGrade = this.isBasedOnJobGrade();
			// The mode is passed as a boolean (true for grade-based), not as the basedon code.
			customParamsMap.put("basedon", basedOnJobGrade);
			String caption;
			if (basedOnJobGrade) {
				caption =
					ResManager.loadKDString("引用职等条件", "EligibilityEdit_13", "tdc-tjga-formplugin");
			} else {
				caption =
					ResManager.loadKDString("引用职级条件", "EligibilityEdit_14", "tdc-tjga-formplugin");
			}
			showParam.setCaption(caption);

			showParam.setCustomParams(customParamsMap);
			showParam.getOpenStyle().setShowType(ShowType.Modal);
			showParam.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_SELECT_CONDITION));
			// 选择条件前，将规则条件放入当前分录中
			putRuleConditionToCurEntry();
			this.getView().showForm(showParam);
		}
	}

	/**
	 * 关闭回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A modal closed without return data changes nothing.
		if (Objects.isNull(returnData)) {
			return;
		}
		if (HRStringUtils.equals(actionId, CLOSE_CALLBACK_SELECT_CONDITION)) {
			// 获取当前tab页
			Tab tab = this.getView().getControl(TABAP);
			String currentTab = tab.getCurrentTab();
			// 传过来的值
			Map<String, Object> returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
			// 常规晋升通道选择条件
			if (HRStringUtils.equals(currentTab, "commontab")) {
				// 设置当前选中的条目条件描述
				setCurSelectEntryDescription(returnDataMap, "condescription");
				// 设置当前选中的条目规则条件
				setCurSelectEntryCondition(returnDataMap, COMMON_FILTER_GRIDAP, "common");
			} else if (HRStringUtils.equals(currentTab, "greentab")) {
				// 绿色晋升通道选择条件
				setCurSelectEntryDescription(returnDataMap, "greencondescription");
				// 设置当前选中的条目规则条件
				setCurSelectEntryCondition(returnDataMap, GREEN_FILTER_GRIDAP, "green");
			}
			// 刷新界面
			this.getView().updateView("ablconentry");
			this.getView().updateView("greenablconentry");

		} else if (HRStringUtils.equals(actionId, CLOSE_CALLBACK_CONFIRM_SAVE)) {
			Map<String, Object> returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
			String confirmSave = MapUtils.getString(returnDataMap, "confirmSave");
			// Marks the save as confirmed and replays the stored operation; beforeDoOperation then
			// skips the modal and lets it run.
			if (HRStringUtils.equals(confirmSave, "true")) {
				// 设置「操作按钮已被保存」，
				// 调用「操作按钮点击」，触发「操作前」事件中带后续保存操作、提交操作
				this.getPageCache().put("isAlreadySave", "true");
				this.getView().invokeOperation(this.getPageCache().get("operationCLicked"));
			}
		}

	}

	/**
	 * 获取引用窗口设定处的条件描述，往当前选择行写入记录
	 */
	private void setCurSelectEntryDescription(Map<String, Object> returnDataMap, String field) {
		// 引用窗口设定处的分录行数
		int entryRownum = MapUtils.getIntValue(returnDataMap, "entryRownum");
		// 此刻晋升条件配置分录数据与引用窗口分录数据一致
		DynamicObjectCollection eligibilityEntryDyCol = this.getModel().getEntryEntity("eligibilityentry");
		// 引用窗口分录设定处的分录
		DynamicObject selectEliEntryDy = eligibilityEntryDyCol.get(entryRownum);
		// 获取被选择的分录行索引值
		EntryGrid eligibilityEntry = this.getControl("eligibilityentry");
		// The target is the first selected row; field decides whether its common or green
		// sub-entry receives the text.
		int[] curRows = eligibilityEntry.getSelectRows();

		// Only the first sub-entry on each side is read and written. For example, with field
		// greencondescription, channel "0" and source row 2, the selected row's
		// greenablconentry[0] receives row 2's ablconentry[0].condescription. Any other channel
		// value does nothing.
		String channel = MapUtils.getString(returnDataMap, "channel");
		// 当前选中的晋升条件配置分录，记录引用的条件描述
		if (HRStringUtils.equals(channel, "0")) {
			// 常规晋升通道
			eligibilityEntryDyCol.get(curRows[0]).getDynamicObjectCollection(HRStringUtils.equals(
				field, "condescription") ? "ablconentry" : "greenablconentry").get(0).set(field,
				selectEliEntryDy.getDynamicObjectCollection("ablconentry").get(0).get("condescription"));
		} else if (HRStringUtils.equals(channel, "1")) {
			// 绿色晋升通道
			eligibilityEntryDyCol.get(curRows[0]).getDynamicObjectCollection(HRStringUtils.equals(
				field, "condescription") ? "ablconentry" : "greenablconentry").get(0).set(field,
				selectEliEntryDy.getDynamicObjectCollection("greenablconentry").get(0).get("greencondescription"));
		}
	}

	private void setCurSelectEntryCondition(Map<String, Object> returnDataMap, String grid, String channelKey) {
		// 引用窗口选择的分录
		int selectQuoteRownum = MapUtils.getIntValue(returnDataMap, "entryRownum");
		String channelVal = MapUtils.getString(returnDataMap, "channel");
		// 获取被选择的分录行索引值
		EntryGrid eligibilityEntry = this.getControl("eligibilityentry");
		int[] curRows = eligibilityEntry.getSelectRows();
		FilterGrid filterGrid = this.getView().getControl(grid);
		// 从用户选择的分录中（既引用modal）取
		String quoteChannel = HRStringUtils.equals(channelVal, "0") ? "common" : "green";
		// Shows the source row's condition in the target grid, or an empty condition if the source
		// has none.
		renderCurEntryRuleCondition(filterGrid, selectQuoteRownum, quoteChannel);
		String selectQuoteConditionMapStr = this.getPageCache().get("entry-condition-index-" + selectQuoteRownum);
		// When the source row has no cache entry, the selected row's cache is not changed even
		// though the grid was emptied.
		if (HRStringUtils.isNotEmpty(selectQuoteConditionMapStr)) {
			Map<String, String> selectQuoteConditionMap = SerializationUtils.fromJsonString(selectQuoteConditionMapStr, Map.class);
			// 存对应的值
			String curConditionMapStr = this.getPageCache().get("entry-condition-index-" + curRows[0]);
			Map<String, String> curConditionMap;
			// 选中分录无条件配置信息，也要放条件信息
			if (HRStringUtils.isEmpty(curConditionMapStr)) {
				curConditionMap = new HashMap<>();
			} else {
				curConditionMap = SerializationUtils.fromJsonString(curConditionMapStr, Map.class);
			}
			// Stores the source row's JSON for that channel, which may be null when only the other
			// channel was set.
			curConditionMap.put(channelKey, selectQuoteConditionMap.get(quoteChannel));
			this.getPageCache().put("entry-condition-index-" + curRows[0], SerializationUtils.toJsonString(curConditionMap));
		}
	}

	/**
	 * 提示框事件监听
	 *
	 * @param event 消息提示框事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// 变更已有数据确定修改
		if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_SURE_CHANGE) && event.getResult() == MessageBoxResult.Yes) {
			this.getPageCache().put("isAlreadySave", "false");
			this.setEligibilityEntry();
		}
		// 职等/职级方案在操作前已变更，重新生成分录
		else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_CONFIRM_CHANGE) && event.getResult() == MessageBoxResult.Cancel) {
			this.setEligibilityEntry();
		} else if (HRStringUtils.equals(callBackId, BASED_ON_CONFIRM_CHANGE) && event.getResult() == MessageBoxResult.Cancel) {
			this.basedOnChanged();
		}
		// 编辑页面判断是否被变更了直接转跳到变更界面
		else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_CONFIRM_CHANGE_INEDITPAGE)
			&& event.getResult() == MessageBoxResult.Cancel) {
			// 缓存跳转标志指引编辑界面跳转到了变更
			this.getPageCache().put("isJumpToChangePage", "true");
			this.getView().invokeOperation("insertdata_his");
		} else if (HRStringUtils.equals(callBackId, BASED_ON_CONFIRM_CHANGE_IN_EDIT_PAGE)
			&& event.getResult() == MessageBoxResult.Cancel) {
			// 缓存跳转标志指引编辑界面跳转到了变更
			this.getPageCache().put("isJumpToChangePage", "true");
			// 缓存基于进行了变更
			this.getPageCache().put("isBasedOnChange", "true");
			this.getView().invokeOperation("insertdata_his");
		}
		// 变更界面判断职等是否变更
		else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_CONFIRM_CHANGE_INCHANGEPAGE)
			&& event.getResult() == MessageBoxResult.Cancel) {
			// The flag is set on the form's own custom params before the refresh, where the
			// handlers that read isChangeJobGrade pick it up.
			this.getView().getFormShowParameter().setCustomParam("isChangeJobGrade", "true");
			this.getView().invokeOperation("refresh");
		} else if (HRStringUtils.equals(callBackId, BASED_ON_CONFIRM_CHANGE_IN_CHANGE_PAGE)
			&& event.getResult() == MessageBoxResult.Cancel) {
			this.getView().getFormShowParameter().setCustomParam("isBasedOnChange", "true");
			this.getView().invokeOperation("refresh");
		}
		// 变更已有数据取消修改
		else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_SURE_CHANGE)
			&& event.getResult() == MessageBoxResult.Cancel) {
			// 获取缓存
			Long oldScmDyId = Long.parseLong(this.getPageCache().get("oldScmDyId"));
			this.getModel().beginInit();
			// 判断是否基于职等，选择性设置
			boolean basedOnJobGrade = this.isBasedOnJobGrade();
			if (basedOnJobGrade) {
				this.getModel().setValue("jobgradescmhr", oldScmDyId);
				this.getView().updateView("jobgradescmhr");
			} else {
				this.getModel().setValue("joblevelscmhr", oldScmDyId);
				this.getView().updateView("joblevelscmhr");
			}
			this.getModel().endInit();
		}
	}

	/**
	 * 基于变更时需要调整的参数
	 */
	private void basedOnChanged() {
		// The mode is read before basedon is overwritten, so the scheme field that gets cleared is
		// the one of the old mode.
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		String basedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
		this.getModel().setValue("basedon", basedOn);
		this.getModel().beginInit();
		if (basedOnJobGrade) {
			this.getModel().setValue("jobgradescmhr", null);
			this.getView().updateView("jobgradescmhr");
		} else {
			this.getModel().setValue("joblevelscmhr", null);
			this.getView().updateView("joblevelscmhr");
		}
		this.getModel().endInit();
		// Builds rows for the new mode's scheme field; when that field is empty, this shows the
		// no-data panel.
		this.setEligibilityEntry();
	}

	/**
	 * 界面关闭时触发，需要清除 职等/职级 对于单据是否变更的判断
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Marks basedon, "bsed" and the scheme field of the inactive mode as not data-changed
		// before the form closes.
		List<String> notDataChangedField = new ArrayList<>(16);
		notDataChangedField.add("basedon");
		notDataChangedField.add("bsed");
		boolean basedOnJobGrade = this.isBasedOnJobGrade();
		if (basedOnJobGrade) {
			notDataChangedField.add("joblevelscmhr");
		} else {
			notDataChangedField.add("jobgradescmhr");
		}
		formCommonService.setPropertyNotDataChanged(this.getModel(), notDataChangedField.toArray(new String[0]));
	}

}
