/*
 * Backs a child self-assessment panel opened from a parent view. On creation it builds one grid
 * row per capability item from the JSON custom parameters "groupInfo" and "itemCache". It then
 * shows either a score field or a combo of review-form options, depending on the review form
 * linked to the parent's promotion entry. Each later edit to a score, summary or attachment does a
 * read-modify-write of JSON held in the parent's page cache ("itemCache", "data"), keyed by the
 * row's capacity item id, and then asks the parent to run "updateself". Rows must therefore be
 * created before any edit, and every edit path needs a parent view.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.domain.repository.ReviewFormRepository;
import kd.tdc.tjga.common.constants.ApplyBaseConstants;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Implements TipsListener so that the controls registered below route their tip requests to
 * beforeShowTips in this class.
 */
public class SelfViewListSingleEditPlugin  extends HRDataBaseEdit implements TipsListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These are the combo and decimal score fields; each one, plus the grid, sends tip events
		// here.
		List<String> list = Arrays.asList("selfassres", "selfassresvalue0", "selfassresvalue1", "selfassresvalue");
		for (String controlName : list) {
			FieldEdit comboEdit = this.getControl(controlName);
			comboEdit.addTipsListener(this);
		}
		DecimalEdit decimal = this.getControl("selfassresvalue1");
		decimal.addTipsListener(this);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addTipsListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.getView().getFormShowParameter().getFormId();
		String groupInfo = (String) this.getView().getFormShowParameter().getCustomParam("groupInfo");
		String itemCache = (String) this.getView().getFormShowParameter().getCustomParam("itemCache");
		// groupInfo carries "topGroupName" and a "capItems" list; itemCache maps each item id
		// string to a detail map with keys such as itemname, value, selfsum and attachIds.
		Map<String, Object> groupInfoMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
		Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
		String topGroupName = MapUtils.getString(groupInfoMap, "topGroupName");
		Label groupLabel = this.getControl("capacitygroup");
		groupLabel.setText(topGroupName);
		boolean isSelfEmpty = true;

		List<Map<String, Object>> capItems = (List<Map<String, Object>>) groupInfoMap.get("capItems");
		// Creates exactly one row per capItem, so entryRow[i] lines up with capItems.get(i). An
		// item missing from itemMap leaves its row blank.
		int[] entryRow = this.getModel().batchCreateNewEntryRow("entryentity", capItems.size());
		DynamicObjectCollection selfAssEntry = this.getModel().getEntryEntity("entryentity");
		// The parent's promotion entry decides, in setSelfValue, which review form drives the
		// score controls.
		DynamicObject promoEntry = this.getView().getParentView().getModel().getDataEntity()
				.getDynamicObject("promoentry");

		// Read from the parent's page cache; it picks the field that receives the stored value at
		// the ternary below.
		String reviewType = this.getView().getParentView().getPageCache().get("reviewType");
		for (int i = 0; i < entryRow.length; i++) {
			Map<String, Object> capItem = capItems.get(i);
			String itemId = MapUtils.getString(capItem, "itemId");
			Map<String, Object> itemDetail = itemMap.get(itemId);
			if (itemDetail != null) {
				this.getModel().setValue("longgroupname", MapUtils.getString(itemDetail, "longgroupname"), entryRow[i]);
				this.getModel().setValue("capacityitem", Long.parseLong(itemId), entryRow[i]);
				this.getModel().setValue("capacityitemname", MapUtils.getString(itemDetail, "itemname"), entryRow[i]);

				String applyLevelId = MapUtils.getString(itemDetail, "applylevelId");
				// Hiding is column-wide and is never undone here. If items with a level and items
				// without one are mixed, both column sets end up hidden.
				if (HRStringUtils.isNotEmpty(applyLevelId)) {
					this.getModel().setValue("applylevel", Long.parseLong(applyLevelId), entryRow[i]);
					this.getView().setVisible(Boolean.FALSE, new String[] { "capitemdef" });
				} else {
					this.getView().setVisible(Boolean.FALSE, new String[] { "rankdef", "applylevel" });
				}
				String selfAssRes = MapUtils.getString(itemDetail, "value");
				if (isSelfEmpty && HRStringUtils.isNotEmpty(selfAssRes)) {
					isSelfEmpty = false;
				}

				// The score review type writes the numeric value field; any other type writes the
				// combo field, whose value is a review entry id.
				String valueField = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
						? "selfassresvalue"
						: "selfassres";
				this.getModel().setValue(valueField, selfAssRes, entryRow[i]);
				this.getModel().setValue("selfsummary", MapUtils.getString(itemDetail, "selfsum"), entryRow[i]);

				List<String> attachIds = (List<String>) itemDetail.get("attachIds");
				if (!CollectionUtils.isEmpty(attachIds)) {
					// Ids are cached as strings, but the attachment field takes an array of Long
					// ids.
					this.getModel().setValue("attachmentfield",
							attachIds.stream().map(item -> Long.parseLong(item)).toArray(), entryRow[i]);
				}
			}
		}
		// Runs after the rows are filled because the review-form pass reads, clears or copies the
		// row values set above.
		setSelfValue(selfAssEntry, promoEntry);
	}

	/**
	 * Does nothing when the parent has no promotion entry, leaving the controls as configured in
	 * afterCreateNewData.
	 */
	private void setSelfValue(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {

		// 存在晋升分录时，按审核表单填充自我评价
		if (!HRObjectUtils.isEmpty(promoEntry)) {
			this.fillSelfAssByReviewForm(selfAssEntry, promoEntry);
		}
	}

	/**
	 * Hides each key in SELF_ASS_RES_VALUE_ARR that differs from the argument. Passing "" hides
	 * every listed key unless one of them is itself empty.
	 */
	private void setDecimalVisible(String visibleTrueControl) {

		Arrays.stream(ApplyBaseConstants.SELF_ASS_RES_VALUE_ARR).forEach(row -> {
			if (!HRStringUtils.equals(visibleTrueControl, row)) {
				this.getView().setVisible(Boolean.FALSE, row);
			}
		});
	}

	private void fillSelfAssByReviewForm(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {

		// Only the listed fields are loaded, so any other review-form property is absent from
		// reviewForm.
		long reviewFormId = promoEntry.getLong("reviewform.id");
		// 查询数据
		String selectFieldsReviewForm = "reviewtype, decimal, entryentity, entryentity.scoretag, "
				+ "entryentity.seq, scoreweight";
		DynamicObject reviewForm = ReviewFormRepository.queryReviewFormById(selectFieldsReviewForm, reviewFormId);

		// Stored in this child page's cache, not in the parent's cache.
		this.getPageCache().put("decimal", reviewForm.getString("decimal"));

		String reviewType = reviewForm.getString("reviewtype");
		if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
			// 填报分数时，隐藏自我评价
			reviewTypeInputScore(reviewForm, selfAssEntry);
		} else {
			this.reviewTypeNotInputScore(reviewForm, reviewType, selfAssEntry);
		}
	}

	/**
	 * 根据审核表单的小数位数分数填充自评分数
	 * 
	 * @param reviewForm   审核表单
	 * @param selfAssEntry 自我分录实体
	 */
	private void reviewTypeInputScore(DynamicObject reviewForm, DynamicObjectCollection selfAssEntry) {

		// 只显示与小数位数对应的分数控件
		String scale = reviewForm.getString("decimal");
		// SCALE_2 keeps the base key "selfassresvalue". Any other scale appends the enum name
		// returned for that scale, and the result names a control only if it matches a key in the
		// array that setDecimalVisible walks.
		String decimalAp = "selfassresvalue" + (HRStringUtils.equals(scale,
				ReviewDecimalScaleEnum.SCALE_2.getValue()) ? "" : ReviewDecimalScaleEnum.getNameByValue(scale));
		// Leaves only the control for the form's scale visible.
		this.setDecimalVisible(decimalAp);
		String formId = this.getView().getFormShowParameter().getFormId();

		// Each row is either cleared or given a copy of its base value in the scale-specific
		// field. For SCALE_2 that copy writes the field onto itself.
		selfAssEntry.forEach(row -> {

			if (HRStringUtils.equals(formId, "tjga_cerapply")) {
				String assessStatus = (String) this.getModel().getValue("assessstatus");
				String billStatus = (String) this.getModel().getValue("billstatus");

				// Clears rows while the application is waiting to apply, or when it was broken up
				// and the bill is still saved. In either case the user starts with empty input.
				if (HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue())||(HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue())&&HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode()))) {
					row.set(decimalAp, null);
					row.set("selfsummary", new LocaleString(""));
					return;
				}
			}
			row.set(decimalAp, row.getBigDecimal("selfassresvalue"));
		});
		// In score mode the option combo is not used.
		this.getView().setVisible(false, "selfassres");
		// The rows were changed directly with row.set, outside setValue, so the model cache has to
		// be refreshed for the grid to show them.
		this.getModel().updateEntryCache(selfAssEntry);
		IFormView parentView = this.getView().getParentView();
		if (null != parentView) {
			String entityId = parentView.getEntityId();
			// If either the parent entity or this form is tjga_cerapply, every score field is
			// disabled both column-wide and on each existing row.
			if ("tjga_cerapply".equals(entityId) || "tjga_cerapply".equals(formId)) {
				this.getView().setEnable(false, new String[] { "selfassres",
						"selfassresvalue0", "selfassresvalue1",
						"selfassresvalue" });
				DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");

				for (int i = 0; i < collection.size(); i++) {
					this.getView().setEnable(false, i,
							new String[] { "selfassres", "selfassresvalue0",
									"selfassresvalue1", "selfassresvalue" });
				}
			}
		}

	}

	/**
	 * 审核类型非输入分数时，填充本人描述及自评分数
	 * 
	 * @param reviewForm      审核表单
	 * @param reviewType      审核类型
	 * @param selfAssEntries  自我评价分录实体
	 */
	private void reviewTypeNotInputScore(DynamicObject reviewForm, String reviewType,
			DynamicObjectCollection selfAssEntries) {

		// 隐藏自我小数字段
		this.setDecimalVisible("");
		// Unlike the score branch, this check uses only this view's form id.
		String formId = this.getView().getFormShowParameter().getFormId();

		if (HRStringUtils.equals(formId, "tjga_cerapply")) {
			String assessStatus = (String) this.getModel().getValue("assessstatus");
			String billStatus = (String) this.getModel().getValue("billstatus");

			// The clearing rule is the same as in the score branch, applied only when rows exist.
			if ((HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue())||(HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue())&&HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode())))
					&& !kd.bos.util.CollectionUtils.isEmpty(selfAssEntries)) {
				for (DynamicObject selfAssEntry : selfAssEntries) {
					selfAssEntry.set("selfassres", "");
					selfAssEntry.set("selfsummary", new LocaleString(""));
				}
			}
			// On tjga_cerapply the method returns before any combo items are built, so the combo
			// gets no review-form options here.
			return;
		}

		DynamicObjectCollection collection = reviewForm.getDynamicObjectCollection("entryentity");
		// For star-score forms each option's caption is prefixed with weight times seq. For
		// example, weight 5 and seq 3 give 15 formatted with the localized pattern, then "-" and
		// the tag.
		int scoreWeight = reviewForm.getInt("scoreweight");
		List<ComboItem> comboItemList = collection.stream().map(row -> {
			ComboItem comboItem = new ComboItem();
			String tag = row.getString("scoretag");
			if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
				int score = scoreWeight * row.getInt("seq");
				tag = String.format(Locale.ROOT, ResManager.loadKDString("%s分", "AssessBaseBillEditPlugin_3",
						"tdc-tjga-formplugin", new Object[0]), score) + "-" + tag;
			}
			comboItem.setCaption(new LocaleString(tag));
			// The option value is the review entry id as a string; changeSelfValue later maps it
			// back to an index through reviewEntryCache.
			comboItem.setValue(row.getLong("id") + "");
			return comboItem;
		}).collect(Collectors.toList());

		ComboEdit comboEdit = this.getControl("selfassres");
		comboEdit.setComboItems(comboItemList);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		EntryGrid entryGrid = this.getControl("entryentity");
		// Needs at least one selected grid row. With none, selectRows[0] throws before the switch
		// is reached.
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
		DynamicObject selfRow = collection.get(selectRows[0]);
		// This id is the key into the parent's itemCache for every branch below.
		String itemId = selfRow.getString("capacityitem.id");
		switch (key) {
		case "selfassres":
			this.changeSelfValue(changeData, itemId);
			break;
		case "selfassresvalue0":
		case "selfassresvalue1":
		case "selfassresvalue":
			this.changeDecimal(changeData, itemId);
			break;
		case "selfsummary":
			this.changeSelfSum(changeData, itemId);
			break;
		case "attachmentfield":
			this.uploadAttach();
			break;
		default:
		}
	}

	/**
	 * 自我评价描述修改
	 * 
	 * @param changeData 改变数据
	 * @param itemId     能力项ID
	 */
	private void changeSelfSum(ChangeData[] changeData, String itemId) {

		// A null new value becomes the text "null" through string concatenation.
		String newValue = changeData[0].getNewValue() + "";

		if (HRStringUtils.isEmpty(itemId)) {
			return;
		}
		// Parses the whole parent cache, changes one item and writes all of it back, so any
		// concurrent change to another item made in between would be overwritten.
		String itemCache = this.getView().getParentView().getPageCache().get("itemCache");
		Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
		Map<String, Object> itemDetail = itemsMap.get(itemId);
		itemDetail.put("selfsum", newValue);

		this.getView().getParentView().getPageCache().put("itemCache",
				SerializationUtils.toJsonString(itemsMap));
	}

	/**
	 * 自我评分修改 下拉
	 * 
	 * @param changeData 修改数据
	 * @param itemId     能力项ID
	 */
	private void changeSelfValue(ChangeData[] changeData, String itemId) {

		String newValue = changeData[0].getNewValue() + "";
		String oldValue = changeData[0].getOldValue() + "";

		this.changeSelfValue(oldValue, newValue, itemId);

	}

	/**
	 * 自我评分修改 小数
	 * 
	 * @param changeData 更改数据
	 * @param itemId     能力项ID
	 */
	private void changeDecimal(ChangeData[] changeData, String itemId) {
		String newValue = changeData[0].getNewValue() + "";
		String oldValue = changeData[0].getOldValue() == null ? "0" : changeData[0].getOldValue() + "";

		String scoreRange = this.getView().getParentView().getPageCache().get("scoreRange");

		if (HRStringUtils.isEmpty(scoreRange)) {
			return;
		}
		// scoreRange is "low-high", for example "0-100", and the check below is inclusive at both
		// ends.
		String lowValue = scoreRange.split("-")[0];
		String highValue = scoreRange.split("-")[1];

		boolean finished = false;
		BigDecimal newValueBig = new BigDecimal(newValue);
		finished = newValueBig.compareTo(new BigDecimal(lowValue)) >= 0
				&& newValueBig.compareTo(new BigDecimal(highValue)) <= 0;

		if (!finished) {

			// The tip only warns. The value is still stored and the item is marked unfinished. The
			// bounds are shown rounded, so 59.5 appears as 60.
			this.getView()
					.showTipNotification(String.format(
							ResManager.loadKDString("超出数值范围[%1$s,%2$s]", "SelfViewListSingleEditPlugin_0",
									"tdc-tjga-formplugin", new Object[0]),
							new BigDecimal(lowValue).setScale(0, RoundingMode.HALF_UP),
							new BigDecimal(highValue).setScale(0, RoundingMode.HALF_UP)));
		}

		if (HRStringUtils.isEmpty(itemId)) {
			return;
		}
		String itemCache = this.getView().getParentView().getPageCache().get("itemCache");
		Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
		Map<String, Object> itemDetail = itemsMap.get(itemId);

		// 总分规则为"10"时清除已缓存的总分
		String isSumScore = this.getView().getParentView().getPageCache().get("isSumScore");
		// Drops the cached total score when summing is enabled, so a stale total is not reused
		// after a score changes.
		if (HRStringUtils.equals(isSumScore, IsSumScoreEnum.SUM_SCORE_YES.getValue())) {
			this.getView().getParentView().getPageCache().remove("scoreSum");
		}

		itemDetail.put("value", newValue);
		this.getView().getParentView().getPageCache().put("itemCache",
				SerializationUtils.toJsonString(itemsMap));
		// Records whether the value fell inside the range in the parent's "data" list.
		this.updateParentCache(finished, itemId);

	}

	/**
	 * 更新自我评分
	 * 
	 * @param old     旧值
	 * @param value   新值 改变后的字典ID
	 * @param itemId  能力项ID
	 */
	private void changeSelfValue(String old, String value, String itemId) {
		if (HRStringUtils.isEmpty(itemId)) {
			return;
		}

		String reviewEntryCache = this.getView().getParentView().getPageCache()
				.get("reviewEntryCache");
		if (HRStringUtils.isEmpty(reviewEntryCache)) {
			return;
		}
		// reviewEntryCache maps index to review entry id. It is inverted to look up the index of
		// the chosen id, and duplicate ids keep the later index.
		Map<String, String> indexIdMap = SerializationUtils.fromJsonString(reviewEntryCache, Map.class);

		Map<String, String> idIndexMap = indexIdMap.entrySet().stream()
				.collect(Collectors.toMap(row -> row.getValue(), row -> row.getKey(), (oldValue, newValue) -> newValue));
		String valueIndex = idIndexMap.get(value);
		// An unknown or cleared selection is recorded as index "0".
		if (HRStringUtils.isEmpty(valueIndex)) {
			valueIndex = "0";
		}
		String itemCache = this.getView().getParentView().getPageCache().get("itemCache");
		Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
		Map<String, Object> itemDetail = itemsMap.get(itemId);

		itemDetail.put("value", value);
		itemDetail.put("valueIndex", valueIndex);

		// 总分规则为"10"时清除已缓存的总分
		String isSumScore = this.getView().getParentView().getPageCache().get("isSumScore");
		if (HRStringUtils.equals(isSumScore, IsSumScoreEnum.SUM_SCORE_YES.getValue())) {
			this.getView().getParentView().getPageCache().remove("scoreSum");
		}

		this.getView().getParentView().getPageCache().put("itemCache",
				SerializationUtils.toJsonString(itemsMap));

		// A combo choice always counts as finished, because no range check applies to it.
		this.updateParentCache(Boolean.TRUE, itemId);
	}

	/**
	 * Marks one item's finished flag inside the parent's grouped "data" list, then refreshes the
	 * parent view.
	 */
	private void updateParentCache(boolean finished, String itemId) {
		if (HRStringUtils.isEmpty(itemId)) {
			return;
		}
		String itemCache = this.getView().getParentView().getPageCache().get("itemCache");
		Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
		Map<String, Object> itemDetail = itemsMap.get(itemId);
		// The item's top group id locates its group in "data". findFirst().get() throws if no
		// group matches.
		String topGroupId = MapUtils.getString(itemDetail, "topGroupId");
		String data = this.getView().getParentView().getPageCache().get("data");
		List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(data, List.class);
		((List<Map<String, Object>>) dataList.stream()
				.filter(row -> HRStringUtils.equals(row.get("topGroupId"), topGroupId))
				.map(row -> row.get("capItems")).findFirst().get()).stream()
				.filter(row -> HRStringUtils.equals(row.get("itemId"), itemId))
				.forEach(row -> row.put("finished", finished));
		// The list is serialized back whole, like itemCache.
		this.getView().getParentView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));

		// 刷新父页面，使得自我评定界面的画像更新数值
		this.getView().getParentView().invokeOperation("updateself");
		// The parent's pending client actions are pushed because this request belongs to the child
		// view.
		this.getView().sendFormAction(this.getView().getParentView());
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// "status" must be passed as an integer custom parameter; a missing value fails the cast
		// to int.
		int status = (int) this.getView().getFormShowParameter().getCustomParam("status");
		// In view mode every editable column is disabled row by row, including summary and
		// attachments.
		if (status == OperationStatus.VIEW.getValue()) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");

			for (int i = 0; i < collection.size(); i++) {
				this.getView().setEnable(false, i, new String[] { "selfassres",
						"selfassresvalue0", "selfassresvalue1",
						"selfassresvalue", "selfsummary",
						"attachmentfield" });
			}
		}
	}

	@Override
	public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
		FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
		if (formshowParameter == null) {
			// Falls back to a fresh parameter so the caption can always be attached.
			formshowParameter = new FormShowParameter();
		}
		String caption = ResManager.loadKDString("填写说明", "AssessBaseBillEditPlugin_6", "tdc-tjga-formplugin", new Object[0]);
		formshowParameter.getCustomParams().put("captionIns", caption);
		// showEvaluationDetails is a JSON map from the parent. Its keys are merged after
		// "captionIns" and override it if they share the key.
		String showEvaluationDetails = this.getView().getParentView().getPageCache()
				.get("showEvaluationDetails");
		if (HRStringUtils.isNotEmpty(showEvaluationDetails)) {
			formshowParameter.getCustomParams()
					.putAll(SerializationUtils.fromJsonString(showEvaluationDetails, Map.class));
		}
		beforeShowTipsEvent.setFormshowParameter(formshowParameter);
	}

	@Override
	public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

	}

	/**
	 * 自我评价附件上传
	 */
	private void uploadAttach() {

		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		// 当前能力项
		String itemId = this.getModel().getEntryEntity("entryentity").get(selectRows[0]).getString("capacityitem.id");

		DynamicObjectCollection entryEntity = this.getView().getParentView().getModel()
				.getEntryEntity("selfassentry");
		// Matches on the parent row's abilityitemid. If no parent row matches, nothing is written.
		DynamicObject selfRow = entryEntity.stream()
				.filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId)).findFirst().orElse(null);
		if (selfRow == null) {
			return;
		}

		// 获取面板附件分录实体
		DynamicObjectCollection attachmentfieldList = this.getModel().getEntryEntity("entryentity").get(selectRows[0])
				.getDynamicObjectCollection("attachmentfield");
		DynamicObjectCollection attachmentfieldGuide = selfRow
				.getDynamicObjectCollection("attachmentfield");
		// 主键
		String pkId = this.getView().getParentView().getModel().getDataEntity().getString("id");
		// 构建附件面板使用的数据格式
		List<Map<String, Object>> attachmentData = AttachmentUtils
				.buildAttachmentDataFromEdit(attachmentfieldList, this.getView().getParentView().getEntityId(), pkId);
		// 面板附件转表单附件实体
		List<DynamicObject> attachIds = AttachmentUtils.panelDataToParentFieldEntry(this, "tjga_empapply",
				"attachmentfield", attachmentData);
		// Clearing before adding replaces the parent's list with the child's current list, so
		// removals are carried over too.
		attachmentfieldGuide.clear();

		attachIds.forEach(attachId -> attachmentfieldGuide.addNew().set("fbasedataid", attachId));

		// The parent row was changed directly, so its model cache is refreshed.
		this.getView().getParentView().getModel().updateEntryCache(entryEntity);
		// Keeps the cached attachIds in step with the parent row, so a reopened panel shows the
		// same files.
		this.updateItemDetailCache(selfRow);
	}

	private void updateItemDetailCache(DynamicObject selfRow) {
		// currItemId only decides whether the update runs; the cache key used is the parent row's
		// abilityitemid.id.
		String currItemId = this.getView().getParentView().getPageCache().get("currItemId");
		if (HRStringUtils.isEmpty(currItemId)) {
			return;
		}
		// Stored as id strings, the same shape afterCreateNewData turns back into Long values.
		List<String> attachIds = selfRow.getDynamicObjectCollection("attachmentfield").stream()
				.map(row -> row.getString("fbasedataid_id")).collect(Collectors.toList());
		String itemCache = this.getView().getParentView().getPageCache().get("itemCache");
		Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
		Map<String, Object> itemDetail = itemsMap.get(selfRow.getString("abilityitemid.id"));
		itemDetail.put("attachIds", attachIds);

		this.getView().getParentView().getPageCache().put("itemCache",
				SerializationUtils.toJsonString(itemsMap));
	}
}
