/*
 * Shows a capability-item evaluation view. Before binding, it restores missing launch parameters
 * from the application service cache and decides which panels are visible. It then builds one
 * column panel holding an embedded "tjga_evaluationitem" form for each capability item, in group
 * order. After binding, when the parent form is one of the assessment forms, it fills the overall
 * result, comment, attachments and handler from the apply bill's review entry that matches
 * resoerId. A slide-bill custom event merges the cached parameters, stores the clicked details in
 * the page cache and refreshes the view. beforeShowTips later copies those details into the tip
 * form. The page cache also maps each capability item id to its child page id and to a default
 * score of "0".
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.common.constants.ReviewFormConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.ExamResultEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.JudgeEvalWayEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @Description 评价查看通用视图
 */
public class EvaluationEdit extends EvaluationEntryEdit implements TipsListener {

    private static final Log LOGGER = LogFactory.getLog(EvaluationEdit.class);

    /** 评价项目控件 */
    private static final String FLEXAP_ITEMS = "itemsflexap";

    /**评价范围控件*/
    private static final String FLEXAP_EVALSCOPE = "evalscopeflexap";

    /**
     * Key of the attachment panel. It is used when clearing attachments before binding, when
     * binding assessment attachments, when naming the attachment cache entry and when the panel is
     * disabled in view status.
     */
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    /**
     * 描述：注册自定义控件的事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector vector = getControl("labeltip");
        // Registering this plugin as the tips listener of "labeltip" is what makes beforeShowTips
        // run when that tip opens.
        vector.addTipsListener(this);
    }

    /**
     * 描述：自定义控件的回调方法
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        if("afterShowSlideBill".equals(args.getKey())) {
            // The event arguments are JSON. "pageId" holds the page id that becomes this view's
            // parent, and the optional "params" map holds the clicked item's details.
            String parentViewPageId = TjgaObjectUtils.getObjectFromJSONStr(args.getEventArgs(), JSONObject.class).getString("pageId");
            String customParamsStr = IRankStandardAppService.getInstance().getParamsStrForPreviewEvalScm();
            Map<String, Object> customParams = (Map<String, Object>) TjgaObjectUtils.getObjectFromJSONStr(customParamsStr, Map.class);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            if(formShowParameter == null) return;
            Map<String, Object> viewCustomParams = formShowParameter.getCustomParams();
            // The merged map comes from the service cache and overwrites same-named view
            // parameters. If either map is null, the handler returns before caching details,
            // changing the parent or refreshing.
            if(viewCustomParams == null || customParams == null) return;
            viewCustomParams.putAll(customParams);
            //存储点击时滑出页面的数据
            Map<String, Object> argsMap = (Map<String, Object>)SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
            Map<String, Object> paramsMap = (Map<String, Object>)argsMap.get("params");
            // This stored JSON is read back by beforeShowTips and seeds the tip form's parameters.
            if(paramsMap != null) this.getPageCache().put("showEvaluationDetails",SerializationUtils.toJsonString(paramsMap));
            formShowParameter.setParentPageId(parentViewPageId);
            // The refresh operation is invoked only after the parameters are merged and the parent
            // page id is set, so whatever it reloads sees both.
            this.getView().invokeOperation("refresh");
        } else if("sideslippingFlex".equals(args.getKey())) {
            LOGGER.info("args.getEventArgs():{}", args.getEventArgs());
            // For "sideslippingFlex", the handler only logs the arguments and clears the cached
            // preview parameters.
            IRankStandardAppService.getInstance().clearCacheForPreviewEvalScm();
        }
    }

    /**
     * 描述：数据绑定前设置
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //上下文参数缺失时从缓存中恢复
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // A missing "capItemEvalParamInfos" parameter is treated as lost context. The cached JSON
        // is merged in only when the service returns a non-null string.
        if(!customParams.containsKey("capItemEvalParamInfos")) {
            String customParamsStr = IRankStandardAppService.getInstance().getParamsStrForPreviewEvalScm();
            if(customParamsStr != null) formShowParameter.getCustomParams().putAll((Map<String, Object>) TjgaObjectUtils.getObjectFromJSONStr(customParamsStr, Map.class));
        }

        /*判断父页面，如果没有父页面则隐藏处理人信息*/
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String parentFormId = parentView.getEntityId();
            // Under either rank standard parent form, each attachment currently listed in the
            // panel is removed from it.
            if(HRStringUtils.equals(parentFormId, "tjga_rankstandard") || HRStringUtils.equals(parentFormId, "tjga_rankstandardinfo")){
                AttachmentPanel attachmentPanel =  getControl(ATTACHMENTPANELAP);
                List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
                for(Map<String, Object> attachment : attachments){
                    attachmentPanel.remove(attachment);
                }
            }
        }else{
            // With no parent view, the handler panel is hidden. afterBindData hides it again in
            // the same case.
            this.getView().setVisible(false, "flexpanelap_handler");
        }
        // initCustomView runs last because it reads the parameters that may have just been
        // restored from the cache.
        initCustomView();
    }

    /**
     * 描述：初始化自定义控件的默认值
     */
    private void initCustomView() {
        // 默认隐藏初始不可见的控件
        this.getView().setVisible(Boolean.FALSE, ReviewFormConstants.INIT_VISIBLE_FALSE);
        //隐藏基础单选项、评分和多选集控件
        this.getView().setVisible(Boolean.FALSE,
                "entryoption", "entryscore", "entrystaroption", "entrystarscore", "entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String caption = (String) formShowParameter.getCustomParam("caption");
        ControlUtil.setLabelText(getView(), "caption", caption);
        String judgeEvalWay = (String) formShowParameter.getCustomParam("judgeevalway");
        // For the general-only evaluation way, the main, item and scope panels are hidden. The
        // method returns before isscore, the entries or the item forms are set up.
        if(HRStringUtils.equals(judgeEvalWay, JudgeEvalWayEnum.EVALUATION_ONLY_GENERAL.getValue())){
            this.getView().setVisible(Boolean.FALSE, "flexpanelap", FLEXAP_ITEMS, FLEXAP_EVALSCOPE);
            return;
        }else{
            this.getView().setVisible(Boolean.TRUE, "flexpanelap", FLEXAP_ITEMS, FLEXAP_EVALSCOPE);
        }
        String capItemEvalParamInfosStr = (String) formShowParameter.getCustomParam("capItemEvalParamInfos");
        LOGGER.info("capItemEvalParamInfosStr:{}", capItemEvalParamInfosStr);
        // The parsed list may be empty. initItemView then hides the item panel and creates no
        // child forms.
        List<CapItemEvalParamInfo> capItemEvalParamInfos = TjgaObjectUtils.getObjectsFromJSONStr(capItemEvalParamInfosStr, CapItemEvalParamInfo.class);
        String issumscore = (String) formShowParameter.getCustomParam("issumscore");

        //根据issumscore参数判断是否展示评价范围控件
        if(HRStringUtils.equals(IsSumScoreEnum.SUM_SCORE_YES.getValue(), issumscore)){
            this.getView().setVisible(Boolean.TRUE, FLEXAP_EVALSCOPE);
            this.getModel().setValue("isscore", true);
        }else{
            this.getView().setVisible(Boolean.FALSE, FLEXAP_EVALSCOPE);
            this.getModel().setValue("isscore", false);
        }

        //通过参数获取对应的评价项
        long reviewformId = TjgaObjectUtils.getLongValOfObject(formShowParameter.getCustomParam("reviewformv"));
        String allScore = (String) formShowParameter.getCustomParam("allScore");
        // A non-empty allScore selects the inherited three-argument initEntry. Otherwise the
        // two-argument form is used.
        if(HRStringUtils.isNotEmpty(allScore)) {
            this.initEntry(reviewformId, capItemEvalParamInfos, allScore);
        }else{
            this.initEntry(reviewformId, capItemEvalParamInfos);
        }

        initItemView(capItemEvalParamInfos);
    }

    /**
     * 描述：为视图创建评价项
     */
    private void initItemView(List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        // CollectionUtils.isEmpty is true for both null and empty lists.
        if(CollectionUtils.isEmpty(capItemEvalParamInfos)){
            // 获取视图中原能力项评价控件，并隐藏
            this.getView().setVisible(Boolean.FALSE, FLEXAP_ITEMS);
            return;
        }
        // 获取视图中原能力项评价控件，并显示
        this.getView().setVisible(Boolean.TRUE, FLEXAP_ITEMS);
        // The new panel reuses the FLEXAP_ITEMS key, so its generated metadata replaces that
        // control once all items have been added.
        FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder(FLEXAP_ITEMS).build();
        allItemsPanel.setGrow(1);
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");

        //pageCache中存子视图的ID
        IPageCache pageCache = this.getView().getPageCache();

        //将能力项按照能力组进行分组
        Map<String, List<CapItemEvalParamInfo>> capItemEvalParamGroupMap = capItemEvalParamInfos.stream()
                .collect(Collectors.groupingBy(CapItemEvalParamInfo::getCapacityGroupName));

        // 获取分组的组名，并保持原集合的顺序
        List<String> groupNameList = capItemEvalParamInfos.stream().map(CapItemEvalParamInfo::getCapacityGroupName)
                .distinct().collect(Collectors.toList());
        /** 评审记录行 key 序号 value 评审行*/
        Map<Integer, DynamicObject> reviewEvaluateSubEntryMaps = new HashMap<>(16);
        //从测评页面打开时加载评审记录
        if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam("fromPage"), "tjga_evaluation")) {
            DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("",
                    this.getView().getFormShowParameter().getCustomParam("applyBillId"));
            DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");
            long  resoerId = this.getView().getFormShowParameter().getCustomParam("resoerId") == null ? 0L : Long.parseLong(this.getView().getFormShowParameter().getCustomParam("resoerId").toString());
            // A review entry matches when its person, member or system user id equals resoerId.
            // Only the first match is used.
            List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream().filter(jobExamEntryDy1 -> jobExamEntryDy1.getLong("personid.id") == resoerId
                    || jobExamEntryDy1.getLong("exammem.id") == resoerId || jobExamEntryDy1.getLong("examsysuser.id") == resoerId).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(jobExamEntryDyLists)){
                DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
                DynamicObjectCollection reviewEvaluateSubEntryDyCol = jobExamEntryDy.getDynamicObjectCollection("reviewevaluatesubentry");
                // The sub-entries are indexed by seq. If two rows share a seq, the later one wins.
                reviewEvaluateSubEntryMaps = reviewEvaluateSubEntryDyCol.stream().collect(Collectors.toMap(dy -> dy.getInt("seq"),
                        Function.identity(), (oldValue, newValue) -> newValue));
            }
        }
        // indexInAll runs from 1 across every group and is matched against the sub-entry seq.
        // indexInGroup restarts at 1 in each group, and groupIndex counts the groups that have
        // items. For group A with two items and group B with one, seq is 1, 2, 3, indexInGroup is
        // 1, 2, 1 and groupSeq is 1, 1, 2.
        int indexInAll = 1;
        int groupIndex = 1;
        for(String groupName : groupNameList){
            List<CapItemEvalParamInfo> capItemEvalParams = capItemEvalParamGroupMap.get(groupName);
            // A skipped group does not advance groupIndex.
            if(CollectionUtils.isEmpty(capItemEvalParams)) {
                continue;
            }
            int indexInGroup = 1;
            // The weight sum is added only to the first item's group name, as " （sum%）". For
            // example, weights 30 and 20 give "Name （50%）". The map keys were built earlier and
            // are not affected, but the changed item is serialized for the child form below.
            int groupWeight = capItemEvalParams.stream().mapToInt(CapItemEvalParamInfo::getWeight).sum();
            if (groupWeight >= 0) {
                capItemEvalParams.get(0).setCapacityGroupName(capItemEvalParams.get(0).getCapacityGroupName() + " （" + groupWeight + "%）");
            }
            for(CapItemEvalParamInfo capItemEvalParamInfo: capItemEvalParams){
                // capItemId is used as the container target key, the child panel key and name, and
                // the page cache key, so each item needs its own id.
                String capItemId =  capItemEvalParamInfo.getCapItemId().toString();

                //弹出评价项
                FormShowParameter itemShowParameter = new FormShowParameter();
                itemShowParameter.setFormId("tjga_evaluationitem");
                itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                itemShowParameter.getOpenStyle().setTargetKey(capItemId);
                itemShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
                itemShowParameter.setSendToClient(true);
                itemShowParameter.setCustomParam("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfo));
                itemShowParameter.setCustomParam("seq", String.valueOf(indexInAll));
                itemShowParameter.setCustomParam("indexInGroup", String.valueOf(indexInGroup));
                itemShowParameter.setCustomParam("groupSeq", String.valueOf(groupIndex));
                // When a stored sub-entry exists for this seq, it is passed to the child
                // Base64-serialized, together with fromPage "tjga_evaluation".
                DynamicObject dynamicObject = reviewEvaluateSubEntryMaps.get(indexInAll);
                if (!HRObjectUtils.isEmpty(dynamicObject)) {
                    itemShowParameter.setCustomParam("reviewEvaluateSubEntryDy", SerializationUtils.serializeToBase64(dynamicObject));
                    itemShowParameter.setCustomParam("fromPage", "tjga_evaluation");
                }
                // Both counters advance only after the current seq has been used for the
                // parameters and the sub-entry lookup.
                indexInAll++;
                indexInGroup++;
                this.getView().showForm(itemShowParameter);

                // The child form's container target key equals this panel's key, which is what
                // places each item form inside its own panel.
                FlexPanelAp itemPanel = new HRFlexPanelAp.Builder(capItemId).setName(capItemId).build();
                itemPanel.setGrow(0);
                allItemsPanel.getItems().add(itemPanel);

                pageCache.put(capItemId, itemShowParameter.getPageId());
                //默认能力项考评结果为0分
                String calculateScoreKey = String.format(Locale.ROOT, "%s-calculate-score", capItemId);
                pageCache.put(calculateScoreKey, "0");
            }
            groupIndex ++;
        }
        // The control metadata is replaced once, after the loop, so every item panel appears
        // together.
        this.getView().updateControlMetadata(allItemsPanel.getKey(), allItemsPanel.createControl());
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        /*判断父页面，如果没有父页面或父页面不在考核相关页面中则隐藏处理人信息*/
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String parentFormId = parentView.getEntityId();
            if(HRStringUtils.equals(parentFormId, "tjga_examineassess") || HRStringUtils.equals(parentFormId, "tjga_cerapply")
                    || HRStringUtils.equals(parentFormId, "tjga_deciderassess") || HRStringUtils.equals(parentFormId, "tjga_examschedule")
                    || HRStringUtils.equals(parentFormId, "tjga_initapprovalitem") || HRStringUtils.equals(parentFormId, "tjga_nopermapproval")) {
                //获取当前数据
                IFormView evaluationView = this.getView();
                Object applyBillId = evaluationView.getFormShowParameter().getCustomParam("applyBillId");
                // A missing applyBillId stops processing before any review data is loaded, leaving
                // the handler panel as it was.
                if(null == applyBillId){
                    return;
                }
                DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("",
                        applyBillId);
                DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");
                // A missing resoerId becomes 0 before matching person, member or system user ids.
                long  resoerIdParam = evaluationView.getFormShowParameter().getCustomParam("resoerId") == null ? 0 : Long.parseLong(evaluationView.getFormShowParameter().getCustomParam("resoerId").toString());
                List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream().filter(jobExamEntryDy1 -> jobExamEntryDy1.getLong("personid.id") == resoerIdParam
                        || jobExamEntryDy1.getLong("exammem.id") == resoerIdParam || jobExamEntryDy1.getLong("examsysuser.id") == resoerIdParam ).collect(Collectors.toList());
                if(CollectionUtils.isEmpty(jobExamEntryDyLists)){
                    return;
                }
                DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
                //单个人员评审结果
                String examres = jobExamEntryDy.getString("examres");
                // The value "1" is set only when examres equals the PASS value, and "2" otherwise.
                // An empty examres leaves the radio group unset.
                if(HRStringUtils.isNotEmpty(examres)) {
                    /** 等级合格不合格，需要显示radioGroup 合格显示参数1 不合格显示参数2 所以 如果是合格 参数是1 否则是不合格，参数是2 */
                    evaluationView.getModel().setValue("radiogroupfield", HRStringUtils.equals(examres, ExamResultEnum.PASS.getValue())?"1":"2");
                }
                // The overall comment is written even when empty, and both fields are then pushed
                // to the client.
                evaluationView.getModel().setValue("textareafield", jobExamEntryDy.getString("examoverall"));
                evaluationView.updateView("radiogroupfield");
                evaluationView.updateView("textareafield");
                //设置综合评价标签
                Label label = this.getControl("commentopinion");
                label.setText(ResManager.loadKDString("综合评价", "EvaluationEdit_0", "tdc-tjga-formplugin", new Object[0]));
                // loadAttach re-checks the same six parent ids and also needs examAssessId, so
                // attachments load only when that parameter is present.
                loadAttach(parentFormId);
                initHandlerInfo(jobExamEntryDy);
            } else {
                this.getView().setVisible(false, "flexpanelap_handler");
            }
        }else{
            this.getView().setVisible(false, "flexpanelap_handler");
        }
    }

    /**
     * Shows the handler panel and defaults both labels to "-". The handler is taken from personid,
     * then exammem, then examsysuser, and shown as "name number". The handling time comes from the
     * examine-assess record and is formatted for the parent entity's "handletime" field. If
     * examAssessId or the record is missing, both labels stay "-".
     */
    private void initHandlerInfo(DynamicObject jobExamEntryDy) {
        this.getView().setVisible(true, "flexpanelap_handler");
        Label handlerValueLabel = this.getView().getControl("labelap_handlervalue");
        Label handleTimeValueLabel = this.getView().getControl("labelap_handletimevalue");
        String showHandleTime = "-";
        String showHandleName = "-";
        String examAssessId = (String) this.getView().getFormShowParameter().getCustomParam("examAssessId");
        if(!StringUtils.isEmpty(examAssessId)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("tjga_examineassess");
            // examAssessId is stored as a String and parsed to a long before the query.
            DynamicObject examAssessDyn = helper.queryOne(Long.parseLong(examAssessId));
            if (null != examAssessDyn && !HRObjectUtils.isEmpty(jobExamEntryDy)) {
                // personid is tested with get() and the other two with getDynamicObject(). The
                // first non-null one becomes the handler.
                DynamicObject handler = jobExamEntryDy.get("personid") == null ? jobExamEntryDy.getDynamicObject("exammem") == null
                        ? jobExamEntryDy.getDynamicObject("examsysuser") : jobExamEntryDy.getDynamicObject("exammem") : jobExamEntryDy.getDynamicObject("personid");
                String handleName = handler == null ? "-" : handler.getString("name");
                String handleNumber = handler == null ? "-" : handler.getString("number");
                showHandleName = handler == null ? "-" : handleName + " " + handleNumber;
                Date handleTime = examAssessDyn.getDate("handletime");
                showHandleTime = null == handleTime ? "-" : HRInteDateTimeUtil.formatDate(this.getView().getParentView().getEntityId(), "handletime", handleTime);
            }
        }
        handlerValueLabel.setText(showHandleName);
        handleTimeValueLabel.setText(showHandleTime);
    }


    /**
     * 描述：加载附件
     */
    private void loadAttach(String entityId) {
        // These are the same six parent ids accepted by afterBindData, so with that caller the
        // check always passes.
        if(HRStringUtils.equals(entityId, "tjga_examineassess") || HRStringUtils.equals(entityId, "tjga_deciderassess")
                || HRStringUtils.equals(entityId, "tjga_examschedule") || HRStringUtils.equals(entityId, "tjga_cerapply")
                || HRStringUtils.equals(entityId, "tjga_initapprovalitem") || HRStringUtils.equals(entityId, "tjga_nopermapproval")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String examAssessId = (String) formShowParameter.getCustomParam("examAssessId");
            if(HRStringUtils.isEmpty(examAssessId)){
                return;
            }
            this.initAttach(Long.parseLong(examAssessId));
        }
    }

    /**
     * Loads the "examattachmentpanel" attachments of the given tjga_examineassess record, binds
     * them to the panel and caches them as JSON under "TampAttCache" plus the page id, keyed by
     * the panel key.
     */
    private void initAttach(long examineAssessId) {
        // 存入pageCache
        List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("tjga_examineassess", examineAssessId + "", "examattachmentpanel");
        atts.forEach(att -> {
            // Each url is cut at its first "&", so "a?x=1&y=2" becomes "a?x=1". Each attachment
            // needs a String url for this.
            String url = ((String) att.get("url")).split("&")[0];
            att.put("url", url);
        });
        AttachmentPanel panel = this.getControl(ATTACHMENTPANELAP);
        panel.bindData(atts);
        Map<String, Object> attachmentInfo = new HashMap(4);
        attachmentInfo.put(ATTACHMENTPANELAP, atts);
        getPageCache().put(new StringBuilder().append("TampAttCache").append(this.getView().getPageId()).toString(), SerializationUtils.toJsonString(attachmentInfo));
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent evt) {
        FormShowParameter formshowParameter = evt.getFormshowParameter();
        // A null event parameter is replaced with a new FormShowParameter, which is set back on
        // the event.
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        // The view's own parameters are copied first. The cached slide details are merged
        // afterwards, so they override any keys the two share.
        formshowParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        String showEvaluationDetails = this.getPageCache().get("showEvaluationDetails");
        if(HRStringUtils.isNotEmpty(showEvaluationDetails)) {
            formshowParameter.getCustomParams().putAll((Map<String, Object>)SerializationUtils.fromJsonString(showEvaluationDetails, Map.class));
        }
        evt.setFormshowParameter(formshowParameter);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // A value of any kind under "operationStatusView" switches the view to VIEW status and
        // disables the attachment panel.
        if (null != this.getView().getFormShowParameter().getCustomParam("operationStatusView")) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setEnable(Boolean.FALSE, ATTACHMENTPANELAP);
        }
    }
}
