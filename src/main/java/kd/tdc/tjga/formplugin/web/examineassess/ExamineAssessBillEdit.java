/*
 * Drives a review bill form and the evaluation sub-form it opens inside it. When data binds, it
 * finds the rank-standard entries and capability items for the applicant's target grade or level.
 * It puts them into custom parameters with the current reviewer, the handler record, any prior
 * total score and the schedule details, caches them, and opens the sub-form with its page id kept
 * in the page cache. On submit, it reaches the sub-form again through that page id and checks the
 * opinion length and the bill's stored status and reviewer. It then collects the result and
 * per-item values in item order, passes them to the operation as JSON and copies the sub-form's
 * attachments. Open, load and close hooks set the caption, mark entry rows as changed and clear
 * change flags.
 */
package kd.tdc.tjga.formplugin.web.examineassess;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.application.rankstd.RankStdService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.repository.ReviewModeRepository;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.service.config.IReviewFormDomainService;
import kd.tdc.tjga.business.formservice.TjgaFormService;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.ExamResultEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.JudgeEvalWayEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewStarEntityEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.CollectionUtils;

public class ExamineAssessBillEdit extends HRDataBaseEdit implements TipsListener {

	private final static Log LOGGER = LogFactory.getLog(ExamineAssessBillEdit.class);
	/**
	 * Page-cache key under which beforeBindData stores the evaluation sub-form's page id;
	 * beforeDoOperation reads it back to reach that view on submit, so both must use the same key.
	 */
	private final static String EVALUATION_PAGEID = "evaluation-pageid";
	/**
	 * Control key read on the evaluation sub-form for the overall result, where "1" means pass,
	 * and on each item sub-form for the chosen option when the review type is "10".
	 */
	private final static String RADIO_GROUP_FIELD = "radiogroupfield";

	/**
	 * Shared service, used only in beforeClosed to clear change flags on entry properties.
	 */
	private final static FormCommonService FORM_COMMON_SERVICE = (FormCommonService) ServiceFactory.getService(FormCommonService.class);

	/**
	 *
	 * 判断方案的是按级别还是按等级。true为按等级。false为按级别
	 */
	private boolean isBasedOnGrade() {
		String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
		// Any value other than the LEVEL code counts as grade-based, including an empty or missing
		// basedon.
		return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);

		// The three field paths switch together: grade-based plans match rank entries on the grade
		// version and capability entries on the grade, while level-based plans use the matching
		// level fields.
		boolean isBasedOnGrade = isBasedOnGrade();
		String rankStdField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
		String rankStdAblField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
		String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";

		TjgaFormService.showHeadBillCard(this.getView(), "assessapply.billno", "org.name");

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("tjga_evaluation");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("evaluationpanelap");

		Map<String, Object> customParams = new HashMap<>(16);

		// 公共参数
		DynamicObject promoEntryDy = this.getModel().getDataEntity().getDynamicObject("promoentry");

		String caption = ResManager.loadKDString("评审评议", "ExamineAssessBillEdit_0", "tdc-tjga-formplugin");
		// Only the first rank standard returned for the promotion entry's rankstd id is used.
		DynamicObject rankStandardDy = IRankStandardDomainService.getInstance().queryRankStandards("",
				new QFilter[] { new QFilter("id", "=", promoEntryDy.getLong("rankstd.id")) })[0];

		// 拿到对应的职级等级，评分标准从方案维度获取
		long applyJobGradeId = promoEntryDy.getLong(supField);
		// Keeps the rank entries whose grade or level equals the applicant's target one; only the
		// first match is read later, for issumscore and judgeevalway.
		DynamicObjectCollection rankstdrEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdrentry");
		List<DynamicObject> rankstdrEntryDys = rankstdrEntryDyCol.stream()
				.filter(rankstdrEntryDy -> rankstdrEntryDy.getLong(rankStdField) == applyJobGradeId)
				.collect(Collectors.toList());

		// 未能获取到对应能力项目，则隐藏右侧工作台页
		if (CollectionUtils.isEmpty(rankstdrEntryDys)) {
			// Returning here skips the parameter building, the cache write and showForm, so no
			// evaluation sub-form is opened for this bill.
			this.getView().setVisible(false, new String[] { "examinerightflexap" });
			return;
		}

		DynamicObjectCollection rankstdAblEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdablentry");
		List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
		boolean isweighton = rankStandardDy.getBoolean("isweighton");
		// Each capability entry for the target grade or level becomes one CapItemEvalParamInfo,
		// added in collection order.
		rankstdAblEntryDyCol.stream()
				.filter(rankstdAblEntryDy -> rankstdAblEntryDy.getLong(rankStdAblField) == applyJobGradeId)
				.forEach(rankstdAblEntryDy -> {
					DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
					DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
					// Entries whose rank version has this fixed id are left out; the return only
					// ends the current lambda call, so the loop goes on with the next entry.
					if (caprankv != null && caprankv.getLong("id") == 1234567123456712345L) {
						return;
					}

					Integer weight = isweighton ? rankstdAblEntryDy.getInt("weight") : -1; // 未启用权重时为-1
					// When the entry has no rank version, the info gets rank id 0 and an empty
					// rank name and definition.
					capItemEvalParamInfos.add(new CapItemEvalParamInfo(capacityItem.getLong("id"),
							capacityItem.getString("name"), rankstdAblEntryDy.getLong("rootgroup.id"),
							rankstdAblEntryDy.getString("rootgroup.name"), caprankv == null ? 0 : caprankv.getLong("id"),
							caprankv == null ? "" : caprankv.getString("rankname"),
							caprankv == null ? "" : caprankv.getString("groupsubdefinition"), weight));

				});
		customParams.put("caption", caption);
		// The list travels as a JSON string; on submit it is parsed back from the sub-form's own
		// custom parameters.
		customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
		customParams.put("isweighton", isweighton);
		customParams.put("issumscore", rankstdrEntryDys.get(0).get("issumscore"));
		customParams.put("reviewformv", promoEntryDy.getLong("reviewform.id"));
		customParams.put("judgeevalway", rankstdrEntryDys.get(0).get("judgeevalway"));

		// 评审申请单id
		customParams.put("applyBillId", this.getModel().getDataEntity().getDynamicObject("assessapply").getLong("id"));

		// 当前人：委员、联络人或秘书
		long resoerId = this.getModel().getValue("resoer") == null
				? this.getModel().getDataEntity().getLong("cttresoer.id") == 0
						? this.getModel().getDataEntity().getLong("secuser.id")
						: this.getModel().getDataEntity().getLong("cttresoer.id")
				: this.getModel().getDataEntity().getLong("resoer.id");
		// Reviewer precedence: resoer when set, else cttresoer when its id is nonzero, else
		// secuser. For example, an empty resoer and cttresoer id 0 give secuser.id.
		customParams.put("resoerId", resoerId);

		// 评估页面标识
		customParams.put("fromPage", "tjga_evaluation");

		// 评估单id
		customParams.put("examAssessId", this.getModel().getValue("id") + "");

		// 过程处理记录显示
		String handlerName = this.getModel().getDataEntity().getString("handler.name");
		String handlerNumber = this.getModel().getDataEntity().getString("handler.number");
		Date handleTime = this.getModel().getDataEntity().getDate("handletime");

		// The handler is shown as name and number joined by a space, or "-" when the name is
		// empty; the time uses the form's date format for handletime, or "-" when it is null.
		String showHandlerName = StringUtils.isEmpty(handlerName) ? "-" : handlerName + " " + handlerNumber;
		String showHandleTime = null == handleTime ? "-"
				: HRInteDateTimeUtil.formatDate(this.getView().getEntityId(), "handletime", handleTime);
		customParams.put("showHandlerName", showHandlerName);
		customParams.put("showHandleTime", showHandleTime);

		// 查询评审评议分值，并且是一条，应该不会有其他的分值
		// 获取申请单信息
		DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("",
				this.getModel().getDataEntity().getDynamicObject("assessapply").getLong("id"));
		// A review row belongs to the current person when any of personid, exammem or examsysuser
		// equals resoerId; only the first such row supplies the sub-entries summed below.
		DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");

		// 拿到当前登录的委员/秘书
		List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream()
				.filter(jobExamEntryDy -> jobExamEntryDy.getLong("personid.id") == resoerId
						|| jobExamEntryDy.getLong("exammem.id") == resoerId
						|| jobExamEntryDy.getLong("examsysuser.id") == resoerId)
				.collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(jobExamEntryDyLists)) { // 这里需要判断当前人是否是委员
			// 评审票
			DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
			DynamicObjectCollection reviewEvaluateSubEntryDyCol = jobExamEntryDy
					.getDynamicObjectCollection("reviewevaluatesubentry");

			long reviewformId = TjgaObjectUtils.getLongValOfObject(promoEntryDy.getLong("reviewform.id"));
			// A total is computed only when the promotion entry has a review form and the matched
			// row has at least one sub-entry.
			if (reviewformId != 0L && reviewEvaluateSubEntryDyCol.size() > 0) {
				DynamicObject reviewform = IReviewFormDomainService.getInstance().queryReviewFormById("", reviewformId);

				String reviewType = reviewform.getString("reviewtype");
				if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) || HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {// 打分、星级
					// Keyed by capability item id for the weight lookup; Collectors.toMap throws
					// IllegalStateException when two infos share an id.
					Map<Long, CapItemEvalParamInfo> capItemIdToInfoMaps = capItemEvalParamInfos.stream()
							.collect(Collectors.toMap(CapItemEvalParamInfo::getCapItemId, Function.identity()));

					BigDecimal allScore = BigDecimal.ZERO;
					for (int i = 0; i < reviewEvaluateSubEntryDyCol.size(); i++) {
						DynamicObject reviewEvaluateSubEntryDy = reviewEvaluateSubEntryDyCol.get(i);
						// 将评分根据是否打开权重计算
						BigDecimal score;
						if (isweighton) {
							CapItemEvalParamInfo capItemEvalParamInfo = capItemIdToInfoMaps
									.get(reviewEvaluateSubEntryDy.getLong("capitemvid.id"));
							Integer weight = capItemEvalParamInfo.getWeight();
							// With weights on, a SCORE form adds score × weight / 100, rounded
							// half-up to the scale looked up from the form's decimal setting, e.g.
							// 80 × 30 / 100 = 24.00 at scale 2. A STAR_SCORE form adds ranknum ×
							// scoreweight × weight / 100 at scale 2, e.g. 4 × 5 × 25 / 100 = 5.00.
							score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
									? reviewEvaluateSubEntryDy.getBigDecimal("score")
											.multiply(new BigDecimal(weight)).divide(new BigDecimal(100), Integer
													.parseInt(ReviewDecimalScaleEnum
															.getNameByValue(reviewform.getString("decimal"))),
													BigDecimal.ROUND_HALF_UP)
									: reviewEvaluateSubEntryDy.getBigDecimal("ranknum")
											.multiply(new BigDecimal(reviewform.getInt("scoreweight")))
											.multiply(new BigDecimal(weight)).divide(new BigDecimal(100), 2,
													BigDecimal.ROUND_HALF_UP);

						} else {
							// Without weights the raw score or star count is added unchanged.
							score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
									? reviewEvaluateSubEntryDy.getBigDecimal("score")
									: reviewEvaluateSubEntryDy.getBigDecimal("ranknum");
						}

						// Sub-entries with a null value are skipped instead of breaking the sum.
						if (Objects.nonNull(score)) {
							allScore = allScore.add(score);
						}
					}
					// 打分
					if (allScore.compareTo(BigDecimal.ZERO) != 0) {
						// Passed only when the total is nonzero, so a zero total leaves the
						// allScore key out.
						customParams.put("allScore", allScore.toString());
					}
				}
			}
		}

		// 缓存一些数据，供表单使用
		IRankStandardAppService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));

		// 如果是历史状态，则单据无法编辑
		if (HRStringUtils.equals(this.getModel().getDataEntity().getString("assessapply.assessstatus"),
				AssessStatusEnum.BREAKUP.getValue())
				|| HRStringUtils.equals(this.getModel().getDataEntity().getString("examinestatus"),
						ExamStatusEnum.ALREADY_TERMINATE.getValue())
				|| HRStringUtils.equals(this.getModel().getDataEntity().getString("examinestatus"),
						ExamStatusEnum.ALREADY_EXAM.getValue())) {

			((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
			// A dissolved apply bill, or a bill that is already terminated or examined, is shown
			// in audit status with submit hidden, and the sub-form gets operationStatusView "1".
			this.getView().setVisible(false, "submit");
			customParams.put("operationStatusView", "1");
		}

		// The cache above was written from a JSON snapshot taken before this point, so
		// operationStatusView and examScheduleInfo reach only the sub-form's parameters, not that
		// cache.
		customParams.put("examScheduleInfo", cacheExamScheduleInfo());

		formShowParameter.setCustomParams(customParams);

		// 需要添加一个标识ID，用于后续操作控件
		this.getView().getPageCache().put(EVALUATION_PAGEID, formShowParameter.getPageId());
		// The page id is stored before showForm so that a later submit can find this sub-form
		// through the view.
		this.getView().showForm(formShowParameter);

	}

	/**
	 * Builds a JSON object from the exam schedule: mode name, venue, duration, start time in epoch
	 * milliseconds and review process. Each key is added only when its value is non-empty, nonzero
	 * or found.
	 */
	private String cacheExamScheduleInfo() {
		// 公开配置
		String pageId = this.getView().getPageId();
		DynamicObject examSchedule;
		// When the page id equals the schedule form id, the bill itself is the schedule; otherwise
		// the bill's examschedule reference is used.
		if (HRStringUtils.equals(pageId, "tjga_examschedule")) {
			examSchedule = this.getModel().getDataEntity();
		} else {
			examSchedule = this.getModel().getDataEntity().getDynamicObject("examschedule");
		}
		Map<String, Object> scheduleInfo = new HashMap<>(16);
		String reviewmodeName = examSchedule.getString("reviewmode.name");
		if (HRStringUtils.isNotEmpty(reviewmodeName)) {
			scheduleInfo.put("exammode", reviewmodeName);
		}
		String reviewvenue = examSchedule.getString("reviewvenue");
		if (HRStringUtils.isNotEmpty(reviewvenue)) {
			scheduleInfo.put("examdes", reviewvenue);
		}

		int reviewduration = examSchedule.getInt("reviewduration");
		if (reviewduration != 0) {
			scheduleInfo.put("exampart", reviewduration);
		}

		Date examStartDate = examSchedule.getDate("reviewstarttime");
		if (examStartDate != null) {
			scheduleInfo.put("examtime", examStartDate.getTime());
		}

		Long reviewModeId = examSchedule.getLong("reviewmode.id");
		DynamicObject reviewMode = ReviewModeRepository.queryReviewModeById("reviewprocess", reviewModeId);
		// When no review mode is found for the id, examflow is left out.
		if (reviewMode != null) {
			scheduleInfo.put("examflow", reviewMode.getString("reviewprocess"));
		}
		return SerializationUtils.toJsonString(scheduleInfo);
	}

	/**
	 * Re-reads the status and secuser from storage, not from the form model, so changes made since
	 * the page opened are caught. Cancels with a notice and returns false when the status is no
	 * longer WAIT_EXAM or the stored secuser is not the logged-in user; otherwise returns true.
	 */
	private boolean validator(BeforeDoOperationEventArgs args) {
		// 保存前重新加载单据，判定是否被修改。
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		QFilter filter = new QFilter("id", "=", pkValue);
		DynamicObject dynamicObject = ExamineAssessRepository.queryOneExamineAssess("examinestatus,secuser",
				new QFilter[] { filter });

		if (!ExamStatusEnum.WAIT_EXAM.getValue().equals(dynamicObject.getString("examinestatus"))) {
			args.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该单据评定状态已更新，请重新打开页面。",
					"ExamineAssessBillEdit_1", "tdc-tjga-formplugin"));
			return false;
		}
		if (RequestContext.get().getCurrUserId() != dynamicObject.getDynamicObject("secuser").getLong("id")) {

			args.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该单据的评委发生变化，请重新打开页面。",
					"ExamineAssessBillEdit_2", "tdc-tjga-formplugin"));
			return false;
		}
		return true;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
		if (null != showParameter) {
			Object pkIdObj = showParameter.getPkId();

			Long pkId;
			// The pk may come as a String or a Long; any other type, null included, counts as 0
			// and skips the caption lookup.
			if (pkIdObj instanceof String) {
				pkId = Long.valueOf(String.valueOf(pkIdObj));
			} else if (pkIdObj instanceof Long) {
				pkId = (Long) pkIdObj;
			} else {
				pkId = 0L;
			}

			if (0L != pkId) {
				QFilter qFilter = new QFilter("id", "=", pkId);
				DynamicObject examineAssessDy = ExamineAssessRepository.queryOneExamineAssess("id,assessapply",
						new QFilter[] { qFilter });

				DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("secuser",
						examineAssessDy.get("assessapply.id"));
				String applySecUserName = applyBillDy.getString("secuser.name");
				// Without an apply-bill secretary name the default caption stays.
				if (HRStringUtils.isNotEmpty(applySecUserName)) {
					String caption = ResManager.loadKDString("评审评议-{0}", "ExamineAssessBillEdit_3",
							"tdc-tjga-formplugin", applySecUserName);
					showParameter.setCaption(caption);
				}
			}
		}
	}

	@Override
	public void afterLoadData(EventObject evt) {
		super.afterLoadData(evt);

		// 强制设置选人字段为已更改。这样方便后面能获取到值。如果不设置。后面getDate，会显示"该属性值未加载"。
		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		// （我的自评）设置基础信息字段已更改
		DynamicObjectCollection selfassEntryDyCol = dataEntity.getDynamicObjectCollection("selfassentry");
		// Marks every self-assessment and application-material row as changed, dirty and
		// push-changed; beforeClosed later clears change flags on selfassentry and other entries.
		selfassEntryDyCol.forEach(selfassEntryDy -> {
			selfassEntryDy.getDataEntityState().setBizChanged(true);
			selfassEntryDy.getDataEntityState().setDirty(true);
			selfassEntryDy.getDataEntityState().setPushChanged(true);
		});

		// （本次申请信息）basedata-dynamicobjectcollection-dynamicobject
		DynamicObjectCollection applyMaterialEntryDyCol = dataEntity.getDynamicObjectCollection("applymaterialentry");
		applyMaterialEntryDyCol.forEach(applyMaterialEntryDy -> {
			applyMaterialEntryDy.getDataEntityState().setBizChanged(true);
			applyMaterialEntryDy.getDataEntityState().setDirty(true);
			applyMaterialEntryDy.getDataEntityState().setPushChanged(true);
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// viewstdinfo only opens the rank standard detail through RankStdService; the submit
		// branch below does the real work.
		if (HRStringUtils.equals(operateKey, "viewstdinfo")) {
			Long rankstdId = this.getModel().getDataEntity(true).getLong("promoentry.rankstd.id");
			// 点击显示晋升方案详情入口
			 RankStdService.viewRankStdInfo(this.getView());

		} else if (HRStringUtils.equals(operateKey, "submit")) { // 提交
			// 获取评审评议页面数据
			IFormView evaluationView = this.getView().getView(this.getView().getPageCache().get(EVALUATION_PAGEID));

			// 获取评审评议意见
			String opinion = (String) evaluationView.getModel().getValue("textareafield");
			// Opinions over 255 characters cancel the submit before the stored status is checked.
			if (StringUtils.isNotEmpty(opinion) && opinion.length() > 255) {
				this.getView().showErrorNotification(ResManager.loadKDString("评审意见输入超过最大长度限制。",
						"ExamineAssessBillEdit_6", "tdc-tjga-formplugin"));
				args.setCancel(true);
				return;
			}

			// 提交时，校验当前评审评议单据的状态，是否允许提交。
			if (!validator(args)) {
				// validator has already cancelled the operation and shown the notice, so returning
				// is enough.
				return;
			}

			// 获取评审结果
			String assessResult = (String) evaluationView.getModel().getValue(RADIO_GROUP_FIELD);
			// A non-empty value "1" maps to PASS and any other non-empty value to NO_PASS; an
			// empty or null value is passed on unchanged.
			if (HRStringUtils.isNotEmpty(assessResult)) {
				assessResult = HRStringUtils.equals((String) evaluationView.getModel().getValue(RADIO_GROUP_FIELD), "1")
						? ExamResultEnum.PASS.getValue()
						: ExamResultEnum.NO_PASS.getValue();
			}

			// 获取评定方式--是否是按项评定
			String judgeEvalWay = (String) evaluationView.getFormShowParameter().getCustomParam("judgeevalway");

			// 按项评定的-- 根据能力项进行封装。先获取到能力项的 根、等级设置。后面和 评审票进行关联。
			// 所以需要保存顺序。
			List<CapItemEvalParamInfo> capItemEvalParamInfos = TjgaObjectUtils
					.getObjectsFromJSONStr((String) evaluationView.getFormShowParameter().getCustomParam("capItemEvalParamInfos"), CapItemEvalParamInfo.class);
			// TreeMap orders item views by their seq parameter, so results come out in ascending
			// seq whatever the order of capItemEvalParamInfos; a repeated seq keeps only the last
			// view.
			Map<Integer, Object> capItemViewMaps = new TreeMap<>();

			if (HRStringUtils.equals(judgeEvalWay, JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue())) {

				capItemEvalParamInfos.forEach(capItemEvalParamInfo -> {
					String capItemId = capItemEvalParamInfo.getCapItemId().toString();
					// Each item sub-form's page id is cached in the evaluation view under the
					// capability item id as a string.
					IFormView capItemView = evaluationView
							.getView(evaluationView.getPageCache().get(capItemId));

					int seq = Integer.parseInt((String) capItemView.getFormShowParameter().getCustomParam("seq"));

					// 在此重新设置，以便后面能获取到。
					capItemView.getFormShowParameter().setCustomParam("capItemEvalParamInfo", capItemEvalParamInfo);

					capItemViewMaps.put(seq, capItemView);
				});
			}

			Map<String, Object> optionParamsMaps = Maps.newHashMapWithExpectedSize(16);

			// 评定方式
			optionParamsMaps.put("judgeevalway", judgeEvalWay);
			// 评审结果
			optionParamsMaps.put("assessResult", assessResult);
			// 评审意见
			optionParamsMaps.put("opinion", opinion);

			// 需要判断当前用户是秘书，还是联络人。再获取
			long resoerId = this.getModel().getValue("resoer") == null
					? this.getModel().getDataEntity().getLong("cttresoer.id") == 0
							? this.getModel().getDataEntity().getLong("secuser.id")
							: this.getModel().getDataEntity().getLong("cttresoer.id")
					: this.getModel().getDataEntity().getLong("resoer.id");

			// Same reviewer precedence as in beforeBindData, read again from the current model.
			optionParamsMaps.put("resoer.id", resoerId);

			/*
			 * optionParamsMaps的数据结构：
			 *
			 * key judgeevalway: String 评定方式。 key assessResult: String 评审结果。
			 * key opinion: String 评审意见。 key resoer.id: long 当前登录人的id。
			 * 如果是按项评定，还包含： key reviewformv.id: long 评审票的id。
			 * key capItemViewResultMapLists: List<Map<String,Object>> 根据能力项评定的右侧打分进行封装，
			 * 每个map包含： seq: int 能力项的顺序。 capgroupvid: long 能力组id。
			 * capitemvid: long 能力项id。 caprankvid: long 等级id。 capItemName: String 能力项名称。
			 * caprankName: String 等级名称。 option: String 打分的选项值。 score: 分数值。
			 * ranknum: 星数。
			 *
			 **/

			if (HRStringUtils.equals(judgeEvalWay, JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue())) {

				// 获取评审评议--评审票信息
				DynamicObject reviewformDy = evaluationView.getModel().getDataEntity(true)
						.getDynamicObject("reviewformv");
				// The review type is read from the sub-form's review form and chooses which value
				// each item contributes in the switch below.
				String reviewType = reviewformDy.getString("reviewtype");

				optionParamsMaps.put("reviewformv.id", reviewformDy.getLong("id"));

				List<Map<String, Object>> capItemViewResultMapLists = Lists
						.newArrayListWithCapacity(capItemViewMaps.size());

				// Builds one result map per item view in seq order, copying group, item and rank
				// ids and names from the info set on that view above.
				capItemViewMaps.forEach((seq, capItemView) -> {
					Map<String, Object> capItemViewResultMap = Maps.newHashMapWithExpectedSize(8);

					IFormView capItemFinalView = (IFormView) capItemView;

					CapItemEvalParamInfo capItemEvalParamInfo = (CapItemEvalParamInfo) capItemFinalView
							.getFormShowParameter().getCustomParam("capItemEvalParamInfo");

					// 格式封装成对象
					capItemViewResultMap.put("seq", seq);// 数值
					capItemViewResultMap.put("capgroupvid", capItemEvalParamInfo.getCapacityGroupId());// 能力组的id
					capItemViewResultMap.put("capitemvid", capItemEvalParamInfo.getCapItemId());// 能力项id
					capItemViewResultMap.put("caprankvid", capItemEvalParamInfo.getCaprankId());// 设定等级id
					capItemViewResultMap.put("capItemName", capItemEvalParamInfo.getCapItemName());// 能力项名称。用于父项
					capItemViewResultMap.put("caprankName", capItemEvalParamInfo.getCaprankName());// 等级名称。用于父项

					// 增加分数数值
					switch (reviewType) {
					// Cases use raw review type codes; an unknown code adds no value key, leaving
					// only the ids and names.
					case "10": // 计分
						String radioGroupValue = (String) capItemFinalView.getModel()
								.getValue(RADIO_GROUP_FIELD);
						capItemViewResultMap.put("option", radioGroupValue);
						break;
					case "20": // 打分
						capItemViewResultMap.put("score",
								capItemFinalView.getModel().getValue("decimalfield"));
						break;
					case "30": // 评级
					case "40": // 星级
						// The star count is read from the item view's page cache under the rate
						// prefix for this form type plus the form's star number and "-value", e.g.
						// prefix + 5 + "-value" for a 5-star form.
						int starnum = reviewformDy.getInt("starnum");
						ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByFormType(reviewType);
						capItemViewResultMap.put("ranknum",
								capItemFinalView.getPageCache()
										.get(starEntity.getRateApPrefix() + starnum + "-value"));
						break;
					default:
						break;
					}

					capItemViewResultMapLists.add(capItemViewResultMap);
				});

				optionParamsMaps.put("capItemViewResultMapLists", capItemViewResultMapLists);
			}

			// 提交时，获取当前的信息。
			op.getOption().setVariableValue("fieldsResultMaps",
					SerializationUtils.toJsonString(optionParamsMaps));

			// 把附件的值传过去
			AttachmentPanel attachmentPanel = evaluationView.getControl("attachmentpanelap");
			// Attachments from the sub-form's panel are uploaded to this bill's
			// examattachmentpanel before the operation runs.
			List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();

			AttachmentPanel attachmentPanelExam = this.getControl("examattachmentpanel");
			attachmentPanelExam.upload(attachmentData);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();

		// Only a successful submit refreshes, so the bill reloads with its stored values; a failed
		// submit keeps the page as it is.
		if (HRStringUtils.equals(operateKey, "submit") && args.getOperationResult().isSuccess()) {
			// 用于刷新页面
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
		// 写死一个参数给公共页面
		FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
		// A new parameter is made when the event carries none; the fixed values below go under
		// scheduleinfo, apart from the data-driven examScheduleInfo built by
		// cacheExamScheduleInfo.
		if (formshowParameter == null) {
			formshowParameter = new FormShowParameter();
		}
		Map<String, Object> scheduleInfo = new HashMap<>(16);
		scheduleInfo.put("exammode", "xxxmode");
		scheduleInfo.put("examdes", "xxxdes");
		scheduleInfo.put("examflow", "xxxflowe");
		scheduleInfo.put("exampart", "30");
		scheduleInfo.put("examtime", new Date());
		formshowParameter.getCustomParams().put("scheduleinfo", scheduleInfo);
		beforeShowTipsEvent.setFormshowParameter(formshowParameter);

	}

	@Override
	public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		// Asks the common service to mark these entry properties as not data-changed; selfassentry
		// is one of the collections afterLoadData flags as changed.
		FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(),
				new String[] { "selfassentry", "entryentity", "deciderentry" });
	}
}
