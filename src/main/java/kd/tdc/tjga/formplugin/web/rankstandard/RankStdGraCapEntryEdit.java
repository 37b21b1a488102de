/*
 * Runs as a child page inside a rank-standard parent view: it embeds sub-forms and keeps a
 * multi-select capacity-item field in step with them. When new data is created, it builds flex
 * panels at runtime and opens three kinds of sub-form in them: one entry form per first-level
 * evaluation dimension, an evaluation-scheme form and an eligibility form. It stores each
 * sub-form's page id in the parent's page cache under keys built from jobLevelGradeId. Before the
 * capacity-item selector opens, its list is filtered to items whose first-level dimension is in
 * the parent's allevaldim. After a selection, the parent's realevaldim and evaldim are rewritten,
 * and each cached entry form is looked up by page id so its rows match the selection. Most inputs
 * arrive as custom params, several of them Base64-serialized, so the parent must supply them
 * before this page is shown.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.capacity.CapacityService;
import kd.tdc.tjga.business.domain.repository.HbssRepository;
import kd.tdc.tjga.business.domain.service.hrti.IHrtiDomainService;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 职级标准编辑界面 -->>> 显示 "基础信息"面板
 */
public class RankStdGraCapEntryEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
        AfterF7SelectListener {


    private static final Log LOGGER = LogFactory.getLog(RankStdGraCapEntryEdit.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Registers this plugin for clicks on mulcapacityitem and as both the before- and after-select
     * listener of that field, so beforeF7Select filters its selection list and afterF7Select
     * propagates the chosen items to the parent and to the embedded entry forms.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"mulcapacityitem"});
        MulBasedataEdit mulEdit = this.getView().getControl("mulcapacityitem");
        mulEdit.addBeforeF7SelectListener(this);
        mulEdit.addAfterF7SelectListener(this);
    }

    /**
     * On a click from the mulcapacityitem control, calls click() on the MulBasedataEdit itself and
     * stops handling, so the control's own selection behaviour is triggered from the plugin.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            if ("mulcapacityitem".equals(control.getKey())) {

                MulBasedataEdit mulcapacityitem = this.getControl("mulcapacityitem");
                mulcapacityitem.click();

                return;
            }
        }
    }

    /**
     * Handles the openmulcapacityitemf7 operation by clicking the multi-select control, with the
     * before-select listener attached, and then cancelling the operation. The operation itself
     * does not run; only the control click takes effect.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if ("openmulcapacityitemf7".equals(opKey)) {
            MulBasedataEdit mulCapItemEdit = this.getView().getControl("mulcapacityitem");
            mulCapItemEdit.addBeforeF7SelectListener(this);
            this.addClickListeners(new String[]{"mulcapacityitem"});
            mulCapItemEdit.click();
            args.setCancel(true);
        }
    }

    /**
     * Builds the runtime tab content (entry, evaluation-scheme and eligibility sub-forms) first,
     * then pre-fills mulcapacityitem from the serialized current ability rows.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        this.buildRankStdTabPage();
        this.buildMulCapacityItem();
    }

    /**
     * Takes the ids of the selected capacity items and derives their first-level dimensions. It
     * merges these with the dimensions already in the parent's realevaldim and writes the sorted
     * result back as realevaldim and as the comma-delimited evaldim text. Finally it syncs every
     * embedded entry form to the selection.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        if ("mulcapacityitem".equals(key)) {
            // Refreshes the field display so the just-selected values are shown before the parent
            // is modified.
            this.getView().updateView("mulcapacityitem");
            ListSelectedRowCollection listSelectedRows = afterF7SelectEvent.getListSelectedRowCollection();
            IFormView rankStdParentView = this.getView().getParentView();
            // Each primary key is parsed from its string form, so Long or numeric-string keys both
            // work; a non-numeric key would throw NumberFormatException.
            List<Long> allItemIds = new ArrayList<>(listSelectedRows.size());
            for (int i = 0; i < listSelectedRows.size(); i++) {
                Object primaryKeyValue = listSelectedRows.get(i).getPrimaryKeyValue();
                allItemIds.add(Long.parseLong(String.valueOf(primaryKeyValue)));
            }
            // One lookup returns the dimension info for all selected items, keyed by item id,
            // which the loop below reads per row.
            Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allItemIds);
            List<Long> firstLevelDimIds = new ArrayList<>(itemRefParamInfos.size());
            // Collects distinct first-level dimension ids in the order the items were selected;
            // contains() keeps duplicates out when several items share a dimension.
            for (int i = 0; i < listSelectedRows.size(); i++) {
                ListSelectedRow selectedRow = listSelectedRows.get(i);
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                Long itemId = Long.parseLong(String.valueOf(primaryKeyValue));
                ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
                DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                Long firstLevelDimId = dimParamInfo.getFirstLevelDimId();
                if (!firstLevelDimIds.contains(firstLevelDimId)) {
                    firstLevelDimIds.add(firstLevelDimId);
                }
            }
            //原有评估维度
            DynamicObject dataEntity = rankStdParentView.getModel().getDataEntity(true);
            // Dimensions already on the parent are appended after the selected ones and are never
            // removed here. Example: the selection yields [5, 3] and the parent holds [3, 7]; the
            // list becomes [5, 3, 7].
            DynamicObjectCollection originRealEvalDims = dataEntity.getDynamicObjectCollection("realevaldim");
            for (int i = 0; i < originRealEvalDims.size(); i++) {
                DynamicObject dyn = originRealEvalDims.get(i);
                DynamicObject originRealEvalDim = dyn.getDynamicObject("fbasedataid");
                if (!firstLevelDimIds.contains(originRealEvalDim.getLong("id"))) {
                    firstLevelDimIds.add(originRealEvalDim.getLong("id"));
                }
            }
            // Accumulates the evaldim text, filled only after the sort below so that its order
            // matches the sorted realevaldim.
            StringBuilder evaldimvalue = new StringBuilder();
            //设置到真实的评估维度
            rankStdParentView.getModel().setValue("realevaldim", firstLevelDimIds.toArray());
            // Re-reads the collection after setValue and sorts it in place by the basedata number,
            // so realevaldim and the evaldim text built next both follow number order.
            DynamicObjectCollection realEvalDimS = rankStdParentView.getModel().getDataEntity(true).getDynamicObjectCollection("realevaldim");
            realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
            this.getView().updateView("realevaldim");
            //设置到评估维度
            for (int i = 0; i < realEvalDimS.size(); i++) {
                DynamicObject selectRow = realEvalDimS.get(i);
                DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
                if (StringUtils.isEmpty(evaldimvalue.toString())) {
                    evaldimvalue.append(",").append(realEvalDim.getString("id")).append(",");
                } else {
                    //存在;
                    evaldimvalue.append(realEvalDim.getString("id")).append(",");
                }
            }
            rankStdParentView.getModel().setValue("evaldim", evaldimvalue.toString());
            rankStdParentView.updateView("evaldim");
            // The parent is a different view, so its pending updates are sent explicitly before
            // the entry forms are synced.
            this.getView().sendFormAction(rankStdParentView);
            // Uses the same selection to add or remove rows in each dimension's embedded entry
            // form.
            this.updateCurrRankStdTabItemEntry(listSelectedRows);
        }
    }

    /**
     * Narrows the mulcapacityitem selection list to versions of the job's capacity items whose
     * first-level dimension is among the parent's allevaldim.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("mulcapacityitem".equals(propertyName)) {
            //进行能力素质选择的时候,将能力素质项进行过滤
            List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
            List<Long> showVerItemIds = new ArrayList<>(allCapacityItemIds.size());
            DynamicObject[] capacityItemsLast = HbssRepository.queryCapacityItems(allCapacityItemIds);
            List<Long> allVerItemIds = new ArrayList<>(allCapacityItemIds.size());
            // The list is filtered on sourcevid rather than the queried item id, so the ids
            // collected here are each item's sourcevid.
            for (int i = 0; i < capacityItemsLast.length; i++) {
                DynamicObject capacityItem = capacityItemsLast[i];
                Long sourcevid = capacityItem.getLong("sourcevid");
                allVerItemIds.add(sourcevid);
            }
            IFormView rankStdView = this.getView().getParentView();
            // Ids of every dimension the parent allows, read from its allevaldim multi-basedata
            // entries.
            DynamicObjectCollection allevaldim = rankStdView.getModel().getDataEntity(true).getDynamicObjectCollection("allevaldim");
            List<Long> allevaldimids = new ArrayList<>(allevaldim.size());
            for (int i = 0; i < allevaldim.size(); i++) {
                allevaldimids.add(allevaldim.get(i).getDynamicObject("fbasedataid").getLong("id"));
            }
            // An item is kept only when its dimension info and DimParamInfo both exist and its
            // first-level dimension is allowed. Example: allevaldim holds {5, 7} and item versions
            // map to first-level dims 5, 9 and none; only the first is kept.
            Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allVerItemIds);
            for (int i = 0; i < capacityItemsLast.length; i++) {
                DynamicObject capacityItem = capacityItemsLast[i];
                Long sourcevid = capacityItem.getLong("sourcevid");
                ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(sourcevid);
                if (null != itemRefParamInfo) {
                    DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                    if (null != dimParamInfo) {
                        if (allevaldimids.contains(dimParamInfo.getFirstLevelDimId())) {
                            //添加id
                            showVerItemIds.add(sourcevid);
                        }
                    }
                }
            }
            // Restricts the selection list to the kept ids with an "in" filter on id.
            QFilter capItemIdQFilter = new QFilter("id", "in", showVerItemIds);

            beforeF7SelectEvent.addCustomQFilter(capItemIdQFilter);
            // Tags the selection form's show parameter with the showHisItemKey custom param.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("showHisItemKey", "showHisItemValue");
        }
    }

    /**
     * 创建职级标准 获取 基础信息 页面
     */
    private void buildRankStdTabPage() {
        // Opens the three sub-form groups in this order: entry forms, evaluation scheme,
        // eligibility. It then refreshes the parent's ranktab and pushes the parent's pending
        // actions, because the parent view is not updated automatically by changes made from this
        // view.
        this.buildRankStdBehAndLevelEntryAp();
        this.buildRankStdEvalSchAp();
        this.buildEligilibityvAp();
        IFormView rankStdParentView = this.getView().getParentView();
        rankStdParentView.updateView("ranktab");
        this.getView().sendFormAction(rankStdParentView);
    }

    /**
     * Embeds the tjga_rankstdevalsch form in a runtime panel keyed by jobLevelGradeId inside
     * evalschflex. Any non-null ignoreRankStdEvalSch param skips this entirely.
     */
    private void buildRankStdEvalSchAp() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("ignoreRankStdEvalSch")) {
            return;
        }
        // String.valueOf turns a missing param into the text "null", so the panel key and cache
        // key would then contain "null".
        String jobLevelGradeId = String.valueOf(customParams.get("jobLevelGradeId"));


        Container evalschContainer = this.getControl("evalschflex");

        // Outer panel reuses the existing evalschflex key; its runtime items are added to that
        // container at the end of the method.
        FlexPanelAp evalschPanelAp = new FlexPanelAp();
        evalschPanelAp.setLazyLoad(false);
        evalschPanelAp.setKey("evalschflex");
        evalschPanelAp.setDirection("column");
        evalschPanelAp.setJustifyContent("flex-start");
        evalschPanelAp.setAlignItems("stretch");
        evalschPanelAp.setWrap(false);
        FlexPanelAp rankstdevalsch = new FlexPanelAp();
        rankstdevalsch.setLazyLoad(false);
        // The inner panel's key doubles as the target key of the embedded form below, so each
        // grade gets its own container.
        rankstdevalsch.setKey(jobLevelGradeId);
        rankstdevalsch.setDirection("column");
        rankstdevalsch.setJustifyContent("flex-start");
        rankstdevalsch.setAlignItems("stretch");
        rankstdevalsch.setWrap(false);

        evalschPanelAp.getItems().add(rankstdevalsch);

        FormShowParameter evalschShowParameter = new FormShowParameter();
        evalschShowParameter.setFormId("tjga_rankstdevalsch");
        IFormView parentView = this.getView().getParentView();
        if (null != parentView.getPageCache()) {
            // Stores the sub-form's page id under "rankstdevalsch_" plus the grade id so other
            // code can find this embedded view through the parent's getView(pageId).
            parentView.getPageCache().put("rankstdevalsch_" + jobLevelGradeId, evalschShowParameter.getPageId());
        }
        evalschShowParameter.setCustomParam("reviewformvid", customParams.get("reviewformvid"));
        evalschShowParameter.setCustomParam("reviewformvid", customParams.get("reviewformvid"));
        evalschShowParameter.setCustomParam("issumscore", customParams.get("issumscore"));
        // judgeevalway and currbasedon are forwarded only when present, so the sub-form sees them
        // as absent rather than null-valued.
        if (null != customParams.get("judgeevalway")) {
            evalschShowParameter.setCustomParam("judgeevalway", customParams.get("judgeevalway"));
        }
        evalschShowParameter.setCustomParam("jobLevelGradeId", customParams.get("jobLevelGradeId"));

        if (null != customParams.get("currbasedon")) {
            evalschShowParameter.setCustomParam("currbasedon", customParams.get("currbasedon"));
        }
        evalschShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        evalschShowParameter.getOpenStyle().setTargetKey(jobLevelGradeId);
        // The sub-form is editable only when the parent's number field is editable; otherwise it
        // opens read-only.
        TextEdit number = parentView.getControl("number");
        if (number.checkEditFieldStatus()) {
            evalschShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            evalschShowParameter.setStatus(OperationStatus.VIEW);
        }
        // Shows the form first and then merges the runtime panel into the existing container and
        // pushes its metadata. That lets the client render the panel that the shown form targets.
        this.getView().showForm(evalschShowParameter);
        evalschContainer.getItems().addAll(((Container) evalschPanelAp.buildRuntimeControl()).getItems());
        this.getView().updateControlMetadata("evalschflex", evalschPanelAp.createControl());
    }

    /**
     * Returns the job's capacity item ids for the jobid and createOrgId custom params. A missing
     * jobid becomes "null" and fails in parseLong, while createOrgId is null when absent.
     */
    private List<Long> getAllCapacityItemIds() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object jobidobj = customParams.get("jobid");
        Long createOrgId = MapUtils.getLong(customParams, "createOrgId");
        Long jobId = Long.parseLong(String.valueOf(jobidobj));
        return IHrtiDomainService.getInstance().queryCapacityItemIds(jobId, createOrgId);
    }

    /**
     * Builds one runtime panel per evaluation dimension under capitemsflex and embeds a level or
     * behaviour entry form in each. The set and order of dimensions depend on whether the parent
     * view is opened in view status.
     */
    private void buildRankStdBehAndLevelEntryAp() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String jobLevelGradeId = String.valueOf(customParams.get("jobLevelGradeId"));
        Object realEvalDimSObj = customParams.get("realEvalDimS");
        Object allEvalDimSObj = customParams.get("allEvalDimS");
        Object jobidobj = customParams.get("jobid");
        Object createOrgId = customParams.get("createOrgId");
        Object realEvalDimIdsObj = customParams.get("realEvalDimIds");
        Object allEvalDimIdsObj = customParams.get("allEvalDimIds");
        Object isweightonObj = customParams.get("isweighton");
        Object realEvalDimParamInfoMapObj = customParams.get("realEvalDimParamInfoMap");
        Object allEvalDimParamInfoMapObj = customParams.get("allEvalDimParamInfoMap");

        // The parameter maps arrive Base64-serialized and are deserialized into dimension-id-keyed
        // info objects.
        Map<Long, RealEvalDimParamInfo> realEvalDimParamInfoMap = (Map<Long, RealEvalDimParamInfo>) SerializationUtils.deSerializeFromBase64(String.valueOf(realEvalDimParamInfoMapObj));
        Map<Long, RealEvalDimParamInfo> allEvalDimParamInfoMap = (Map<Long, RealEvalDimParamInfo>) SerializationUtils.deSerializeFromBase64(String.valueOf(allEvalDimParamInfoMapObj));

        Object currRankStdAblListObj = customParams.get("currRankStdAblList");
        // The id lists and the current ability rows fall back to empty lists when their param is
        // absent, so the loops below simply do nothing.
        List<Long> realEvalDimIds = null;
        if (null != realEvalDimIdsObj) {
            realEvalDimIds = (List<Long>) SerializationUtils.deSerializeFromBase64(String.valueOf(realEvalDimIdsObj));
        } else {
            realEvalDimIds = new ArrayList<>(1);
        }
        List<Long> allEvalDimIds = null;
        if (null != allEvalDimIdsObj) {
            allEvalDimIds = (List<Long>) SerializationUtils.deSerializeFromBase64(String.valueOf(allEvalDimIdsObj));
        } else {
            allEvalDimIds = new ArrayList<>(1);
        }
        List<DynamicObject> currAllRankStdAblList = null;
        if (null != currRankStdAblListObj) {
            currAllRankStdAblList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(String.valueOf(currRankStdAblListObj));
        } else {
            currAllRankStdAblList = new ArrayList<>(1);
        }

        // Groups the current ability rows by their root group id and records one root group object
        // per id, for handing to buildRootGroupFlexAp.
        Map<Long, List<DynamicObject>> currRankStdAblMap = new HashMap<>(currAllRankStdAblList.size());
        Map<Long, DynamicObject> rootgroupmap = new HashMap<>(currAllRankStdAblList.size());
        // Distinct root group ids in first-appearance order; only the view-status branch uses this
        // order.
        List<Long> groupIds = currAllRankStdAblList.stream().map(row -> row.getLong("rootgroup.id")).distinct().collect(Collectors.toList());
        for (int i = 0; i < currAllRankStdAblList.size(); i++) {
            DynamicObject currRankStdAbl = currAllRankStdAblList.get(i);
            DynamicObject capitemv = currRankStdAbl.getDynamicObject("capitemv");
            DynamicObject rootgroup = currRankStdAbl.getDynamicObject("rootgroup");
            Long rootgroupid = rootgroup.getLong("id");
            if (currRankStdAblMap.containsKey(rootgroupid)) {
                List<DynamicObject> currRankStdAbllist = currRankStdAblMap.get(rootgroupid);
                currRankStdAbllist.add(currRankStdAbl);
            } else {
                List<DynamicObject> currRankStdAbllist = new ArrayList<>(1);
                currRankStdAbllist.add(currRankStdAbl);
                currRankStdAblMap.put(rootgroupid, currRankStdAbllist);
            }
            if (!rootgroupmap.containsKey(rootgroup)) {
                rootgroupmap.put(rootgroupid, rootgroup);
            }
        }

        Container capitemsContainer = this.getControl("capitemsflex");
        FlexPanelAp capitemsFlexPanelAp = new FlexPanelAp();
        capitemsFlexPanelAp.setLazyLoad(false);
        capitemsFlexPanelAp.setKey("capitemsflex");
        capitemsFlexPanelAp.setDirection("column");
        capitemsFlexPanelAp.setJustifyContent("flex-start");
        capitemsFlexPanelAp.setAlignItems("stretch");
        capitemsFlexPanelAp.setWrap(false);

        IFormView parentView = this.getView().getParentView();
        OperationStatus status = parentView.getFormShowParameter().getStatus();
        // Outside view status, walks every allowed dimension in allEvalDimIds order. A dimension
        // that is real and has current rows is built from those rows. Any other dimension gets an
        // entry form described only by its allEvalDimParamInfoMap entry.
        if (!OperationStatus.VIEW.equals(status)) {
            //编辑界面
            for (int i = 0; i < allEvalDimIds.size(); i++) {
                Long rootgroupid = allEvalDimIds.get(i);
                if (realEvalDimIds.contains(rootgroupid) && currRankStdAblMap.containsKey(rootgroupid)) {
                    List<DynamicObject> currRankStdAblList = currRankStdAblMap.get(rootgroupid);
                    this.buildRootGroupFlexAp(capitemsFlexPanelAp, rootgroupid, currRankStdAblList, rootgroupmap);
                } else {
                    RealEvalDimParamInfo realEvalDimParamInfo = allEvalDimParamInfoMap.get(rootgroupid);
                    //整个数据不填充
                    if (StringUtils.isEmpty(realEvalDimParamInfo.getType())) {
                        continue;
                    }

                    FlexPanelAp capacityflex = new FlexPanelAp();
                    capacityflex.setLazyLoad(false);
                    // Long plus String concatenates, e.g. root group 1001 and grade "88" give the
                    // key "100188". The same key is the form's target below and is used in
                    // buildRootGroupFlexAp.
                    capacityflex.setKey(rootgroupid + jobLevelGradeId);
                    capacityflex.setDirection("column");
                    capacityflex.setJustifyContent("flex-start");
                    capacityflex.setAlignItems("stretch");
                    if (null != realEvalDimParamInfo) {
                        capacityflex.setName(new LocaleString(realEvalDimParamInfo.getName()));
                    }
                    capacityflex.setWrap(false);
                    capitemsFlexPanelAp.getItems().add(capacityflex);
                    String type = String.valueOf(realEvalDimParamInfo.getType());
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    showParameter.getOpenStyle().setTargetKey(rootgroupid + jobLevelGradeId);
                    showParameter.setCustomParam("isweighton", isweightonObj);
                    showParameter.setCustomParam("jobid", jobidobj);
                    showParameter.setCustomParam("createOrgId", createOrgId);
                    // rootgroupid is sent as text, while the serialized param blobs are forwarded
                    // unchanged for the entry form to decode.
                    showParameter.setCustomParam("rootgroupid", String.valueOf(rootgroupid));
                    //增加职级等级id与 基础信息父界面保持一致
                    showParameter.setCustomParam("jobLevelGradeId", jobLevelGradeId);
                    if (null != customParams.get("currbasedon")) {
                        showParameter.setCustomParam("currbasedon", customParams.get("currbasedon"));
                    }
                    showParameter.setCustomParam("realEvalDimParamInfo",
                            SerializationUtils.serializeToBase64(realEvalDimParamInfo));
                    showParameter.setCustomParam("realEvalDimS", realEvalDimSObj);
                    showParameter.setCustomParam("realEvalDimIds", realEvalDimIdsObj);
                    showParameter.setCustomParam("allEvalDimIds", allEvalDimIdsObj);
                    showParameter.setCustomParam("allEvalDimS", allEvalDimSObj);
                    // With ignoreRankStdEvalSch set, currbasedon is forwarded again, even when
                    // null.
                    if (null != customParams.get("ignoreRankStdEvalSch")) {
                        showParameter.setCustomParam("ignoreRankStdEvalSch", customParams.get("ignoreRankStdEvalSch"));
                        showParameter.setCustomParam("currbasedon", customParams.get("currbasedon"));
                    }
                    if (null != parentView.getPageCache()) {
                        // The cache key puts the grade id before the dimension id, e.g.
                        // "rankstdbehandlevelentry_881001". updateCurrRankStdTabItemEntry rebuilds
                        // exactly this key to locate the entry view.
                        String key = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
                        parentView.getPageCache().put(key, showParameter.getPageId());
                    }
                    // Type "1" opens the level entry form and type "2" the behaviour entry form;
                    // any other type leaves the form id unset.
                    if ("1".equals(type)) {
                        //等级
                        showParameter.setFormId("tjga_rankstdlevelentry");
                    } else if ("2".equals(type)) {
                        //行为
                        showParameter.setFormId("tjga_rankstdbehentry");
                    }
                    // ignoreRankStdEvalSch forces read-only; otherwise editability follows the
                    // parent's number field.
                    if (null != customParams.get("ignoreRankStdEvalSch")) {
                        showParameter.setStatus(OperationStatus.VIEW);
                    } else {
                        TextEdit number = parentView.getControl("number");
                        if (number.checkEditFieldStatus()) {
                            showParameter.setStatus(OperationStatus.EDIT);
                        } else {
                            showParameter.setStatus(OperationStatus.VIEW);
                        }
                    }
                    this.getView().showForm(showParameter);
                }
            }
        } else {
            //查看界面 为一级维度构建容器 和 编辑按钮
            for (Long rootgroupid : groupIds) {
                List<DynamicObject> currRankStdAblList = currRankStdAblMap.get(rootgroupid);
                this.buildRootGroupFlexAp(capitemsFlexPanelAp, rootgroupid, currRankStdAblList, rootgroupmap);
            }
        }
        // Merges the runtime panels into the existing capitemsflex container and sends its new
        // metadata, after all entry forms have been shown.
        capitemsContainer.getItems().addAll(((Container) capitemsFlexPanelAp.buildRuntimeControl()).getItems());
        this.getView().updateControlMetadata("capitemsflex", capitemsFlexPanelAp.createControl());
    }

    /**
     * @Description 为一级维度构建容器 和 编辑按钮
     **/
    private void buildRootGroupFlexAp(FlexPanelAp capitemsFlexPanelAp, Long rootgroupid, List<DynamicObject> currRankStdAbllist, Map<Long, DynamicObject> rootgroupmap) {
        // Adds one dimension panel to capitemsFlexPanelAp and opens its entry form with the
        // dimension's current rows. The form type comes from the root group's own type field.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String jobLevelGradeId = String.valueOf(customParams.get("jobLevelGradeId"));
        Object jobidobj = customParams.get("jobid");
        Long createOrgId = MapUtils.getLong(customParams, "createOrgId");
        Object isweightonObj = customParams.get("isweighton");
        Object realEvalDimSObj = customParams.get("realEvalDimS");

        DynamicObject rootgroup = rootgroupmap.get(rootgroupid);
        FlexPanelAp capacityflex = new FlexPanelAp();
        capacityflex.setKey(rootgroupid + jobLevelGradeId);
        capacityflex.setDirection("column");
        capacityflex.setJustifyContent("flex-start");
        capacityflex.setAlignItems("stretch");
        // Nothing is added for an id without a root group object; the panel built above is simply
        // dropped.
        if (null == rootgroup) {
            return;
        }
        // The panel caption and the firstdimname param both use the root group's name.
        capacityflex.setName(new LocaleString(rootgroup.getString("name")));
        capacityflex.setWrap(false);
        capitemsFlexPanelAp.getItems().add(capacityflex);
        String type = rootgroup.getString("type");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(rootgroupid + jobLevelGradeId);
        showParameter.setCustomParam("firstdimname", rootgroup.getString("name"));
        showParameter.setCustomParam("isweighton", isweightonObj);
        //透穿传入职级等级id
        showParameter.setCustomParam("jobLevelGradeId", jobLevelGradeId);
        if (null != customParams.get("currbasedon")) {
            showParameter.setCustomParam("currbasedon", customParams.get("currbasedon"));
        }
        showParameter.setCustomParam("jobid", jobidobj);
        showParameter.setCustomParam("createOrgId", createOrgId);
        showParameter.setCustomParam("rootgroupid", String.valueOf(rootgroupid));
        // The root group and its ability rows are serialized so the entry form can rebuild its
        // rows from the params alone.
        showParameter.setCustomParam("rootgroup", SerializationUtils.serializeToBase64(rootgroup));
        showParameter.setCustomParam("currRankStdAbllist", SerializationUtils.serializeToBase64(currRankStdAbllist));
        showParameter.setCustomParam("realEvalDimS", realEvalDimSObj);
        if (null != customParams.get("ignoreRankStdEvalSch")) {
            showParameter.setCustomParam("ignoreRankStdEvalSch", customParams.get("ignoreRankStdEvalSch"));
            showParameter.setCustomParam("currbasedon", customParams.get("currbasedon"));
        }

        Object realEvalDimParamInfoMapObj = customParams.get("realEvalDimParamInfoMap");
        // The info map is deserialized again on every call; a dimension with an empty type returns
        // here.
        Map<Long, RealEvalDimParamInfo> realEvalDimParamInfoMap = (Map<Long, RealEvalDimParamInfo>) SerializationUtils.deSerializeFromBase64(String.valueOf(realEvalDimParamInfoMapObj));
        RealEvalDimParamInfo realEvalDimParamInfo = realEvalDimParamInfoMap.get(rootgroupid);
        // This return comes after the panel was added to the parent panel, so that panel stays in
        // the layout without a form.
        if (StringUtils.isEmpty(realEvalDimParamInfo.getType())) {
            return;
        }
        showParameter.setCustomParam("realEvalDimParamInfo",
                SerializationUtils.serializeToBase64(realEvalDimParamInfo));

        Object allEvalDimSObj = customParams.get("allEvalDimS");
        Object realEvalDimIdsObj = customParams.get("realEvalDimIds");
        Object allEvalDimIdsObj = customParams.get("allEvalDimIds");
        showParameter.setCustomParam("realEvalDimIds", realEvalDimIdsObj);
        showParameter.setCustomParam("allEvalDimIds", allEvalDimIdsObj);
        showParameter.setCustomParam("allEvalDimS", allEvalDimSObj);


        IFormView parentView = this.getView().getParentView();

        if (null != parentView.getPageCache()) {
            // Same cache key format as in buildRankStdBehAndLevelEntryAp, so either path leaves
            // the page id where updateCurrRankStdTabItemEntry looks for it.
            String cacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
            parentView.getPageCache().put(cacheKey, showParameter.getPageId());
        }
        // Type "1" is the level entry form and "2" the behaviour entry form, matching the other
        // branch.
        if ("1".equals(type)) {
            //等级
            showParameter.setFormId("tjga_rankstdlevelentry");
        } else if ("2".equals(type)) {
            //行为
            showParameter.setFormId("tjga_rankstdbehentry");
        }
        if (null != customParams.get("ignoreRankStdEvalSch")) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            TextEdit number = parentView.getControl("number");
            if (number.checkEditFieldStatus()) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Pre-selects in mulcapacityitem the capacity item of each current ability row whose root
     * group is a real evaluation dimension. Rows without a capitemv are skipped.
     */
    private void buildMulCapacityItem() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object realEvalDimIdsObj = customParams.get("realEvalDimIds");
        List<Long> realEvalDimIds = null;
        if (null != realEvalDimIdsObj) {
            realEvalDimIds = (List<Long>) SerializationUtils.deSerializeFromBase64(String.valueOf(realEvalDimIdsObj));
        } else {
            realEvalDimIds = new ArrayList<>(1);
        }
        Object currRankStdAblListObj = customParams.get("currRankStdAblList");
        // When no current rows are passed in, the field is left as it is rather than cleared.
        if (null != currRankStdAblListObj) {
            List<DynamicObject> currRankStdAblList = null;
            if (null != currRankStdAblListObj) {
                currRankStdAblList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(String.valueOf(currRankStdAblListObj));
            } else {
                currRankStdAblList = new ArrayList<>(1);
            }
            List<Long> itemids = new ArrayList<>(currRankStdAblList.size());
            for (int i = 0; i < currRankStdAblList.size(); i++) {
                DynamicObject currRankStdAbl = currRankStdAblList.get(i);
                DynamicObject capitemv = currRankStdAbl.getDynamicObject("capitemv");
                DynamicObject rootgroup = currRankStdAbl.getDynamicObject("rootgroup");
                Long currdimid = rootgroup.getLong("id");
                if (null != capitemv && realEvalDimIds.contains(currdimid)) {
                    itemids.add(capitemv.getLong("id"));
                }
            }
            // Writes the collected ids as the multi-basedata value and refreshes the field.
            this.getModel().setValue("mulcapacityitem", itemids.toArray());
            this.getView().updateView("mulcapacityitem");
        }
    }

    /**
     * @Description 专业资格记录界面
     */
    private void buildEligilibityvAp() {
        // Embeds the eligibility record form read-only, opened on the record id given by
        // eligilibityvid, under eligibilityflex. It does nothing when that id or the parent view
        // is absent.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object eligilibityvidobj = customParams.get("eligilibityvid");
        if (null == eligilibityvidobj) {
            return;
        }
        IFormView rankStdView = this.getView().getParentView();
        if (null == rankStdView) {
            return;
        }
        String jobLevelGradeId = String.valueOf(customParams.get("jobLevelGradeId"));
        // A missing currbasedon becomes the text "null" here, unlike the other sub-forms, which
        // skip the param when it is absent.
        String currbasedon = String.valueOf(customParams.get("currbasedon"));
        // The id is parsed from its text form; a non-numeric value throws NumberFormatException.
        Long eligilibityvid = Long.parseLong(String.valueOf(eligilibityvidobj));
        Container eligibilityContainer = this.getView().getControl("eligibilityflex");
        FlexPanelAp eligibilityPanelAp = new FlexPanelAp();
        eligibilityPanelAp.setLazyLoad(false);
        eligibilityPanelAp.setKey("eligibilityflex");
        eligibilityPanelAp.setDirection("column");
        eligibilityPanelAp.setJustifyContent("flex-start");
        eligibilityPanelAp.setAlignItems("stretch");
        eligibilityPanelAp.setWrap(false);
        FlexPanelAp eligibilityflexshow = new FlexPanelAp();
        eligibilityflexshow.setLazyLoad(false);
        // The inner panel key and the form's target key are the same "eligibilityflexshow" plus
        // grade id string, keeping one container per grade.
        eligibilityflexshow.setKey("eligibilityflexshow" + jobLevelGradeId);
        eligibilityflexshow.setDirection("column");
        eligibilityflexshow.setJustifyContent("flex-start");
        eligibilityflexshow.setAlignItems("stretch");
        eligibilityflexshow.setWrap(false);

        eligibilityPanelAp.getItems().add(eligibilityflexshow);
        BaseShowParameter eligibilityShowParameter = new BaseShowParameter();
        eligibilityShowParameter.setFormId("tjga_eligibilityflexshow");
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            IPageCache pageCache = parentView.getPageCache();
            // The cache key "eligibilityflexshow_" plus grade id lets other code find the embedded
            // eligibility view.
            pageCache.put("eligibilityflexshow_" + jobLevelGradeId, eligibilityShowParameter.getPageId());
        }
        eligibilityShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        eligibilityShowParameter.setStatus(OperationStatus.VIEW);
        eligibilityShowParameter.getOpenStyle().setTargetKey("eligibilityflexshow" + jobLevelGradeId);
        eligibilityShowParameter.setCustomParam("currjoblevelgradeid", jobLevelGradeId);
        eligibilityShowParameter.setCustomParam("currbasedon", currbasedon);
        if (null != customParams.get("ignoreRankStdEvalSch")) {
            eligibilityShowParameter.setCustomParam("ignoreRankStdEvalSch", customParams.get("ignoreRankStdEvalSch"));
            eligibilityShowParameter.setCustomParam("currbasedon", customParams.get("currbasedon"));
        }
        if (null != eligilibityvid) {
            // Opens the form on this primary key, so it shows the existing record rather than a
            // new one.
            eligibilityShowParameter.setPkId(eligilibityvid);
        }
        eligibilityShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(eligibilityShowParameter);
        // As with the other panels, the form is shown first and then the panel is merged into the
        // container and its metadata pushed. The container is then made visible.
        eligibilityContainer.getItems().addAll(((Container) eligibilityPanelAp.buildRuntimeControl()).getItems());
        this.getView().updateControlMetadata("eligibilityflex", eligibilityPanelAp.createControl());
        this.getView().setVisible(true, new String[]{"eligibilityflex"});
    }

    /***
     * @Description 根据选择的能力素质项 更新当前职级标准的页面值
     * @param: listSelectedRows 能力项集合
     **/
    private void updateCurrRankStdTabItemEntry(ListSelectedRowCollection listSelectedRows) {
        // Syncs each real dimension's embedded entry form with the selected items. Rows whose item
        // was deselected are removed and rows for new items are appended. Both the entry form's
        // and this view's mulcapacityitem are then reset from the resulting rows.
        IFormView stdParentView = this.getView().getParentView();
        if (null == stdParentView) {
            return;
        }
        List<Long> capacityItemIds = new ArrayList<>(listSelectedRows.size());
        for (int i = 0; i < listSelectedRows.size(); i++) {
            ListSelectedRow selectedRow = listSelectedRows.get(i);
            // The primary keys are cast directly, so they must already be Long values here;
            // afterF7Select parses them instead.
            Long capacityItemId = (Long) selectedRow.getPrimaryKeyValue();
            capacityItemIds.add(capacityItemId);
        }
        Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(capacityItemIds);
        //通过一级引用维度关联引用项
        Map<Long, List<Long>> firstDimRefItemIds = new HashMap<>(16);
        for (int i = 0; i < capacityItemIds.size(); i++) {
            Long capacityItemId = capacityItemIds.get(i);
            ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(capacityItemId);
            if (null != itemRefParamInfo) {
                DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                if (null != itemRefParamInfo.getDimParamInfo()) {
                    Long firstDimId = null;
                    if (null != dimParamInfo.getFirstLevelDimId()) {
                        firstDimId = dimParamInfo.getFirstLevelDimId();
                    } else {
                        firstDimId = dimParamInfo.getDimId();
                    }
                    if (firstDimRefItemIds.containsKey(firstDimId)) {
                        List<Long> currItems = firstDimRefItemIds.get(firstDimId);
                        currItems.add(capacityItemId);
                    } else {
                        List<Long> currItems = new ArrayList<>(16);
                        currItems.add(capacityItemId);
                        firstDimRefItemIds.put(firstDimId, currItems);
                    }
                }
            }
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object jobLevelGradeId = customParams.get("jobLevelGradeId");
        IPageCache stdParentPageCache = stdParentView.getPageCache();
        IFormView rankStdParentView = this.getView().getParentView();
        //根据一级评估维度找到对应IFormVIew
        if (null == rankStdParentView) {
            return;
        }
        // basedon decides below whether the grade id goes into joblevel or jobgrade, and
        // isweighton decides whether the weight column is shown.
        String currBaseOn = stdParentView.getModel().getDataEntity().getString("basedon");
        Boolean isweighton = stdParentView.getModel().getDataEntity().getBoolean("isweighton");
        IDataModel rankStdParentModel = rankStdParentView.getModel();
        DynamicObject rankStdParentDataEntity = rankStdParentModel.getDataEntity();
        // Walks realevaldim in its current order, already sorted by number in afterF7Select, to
        // visit each dimension's entry form.
        DynamicObjectCollection realevaldim = rankStdParentDataEntity.getDynamicObjectCollection("realevaldim");
        List<Long> mulcapacityitemids = new ArrayList<>(16);
        for (int k = 0; k < realevaldim.size(); k++) {
            DynamicObject dyn = realevaldim.get(k);
            DynamicObject evalDim = dyn.getDynamicObject("fbasedataid");
            Long rootgroupid = evalDim.getLong("id");
            List<Long> selectItemIds = firstDimRefItemIds.get(rootgroupid);

            String cacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
            // The entry view is found through the page id that the build methods cached under the
            // same key. A dimension without a cached page is skipped, apart from the field update
            // at the end of the loop.
            String pageId = stdParentPageCache.get(cacheKey);
            if (null != pageId) {
                IFormView entryView = stdParentView.getView(pageId);
                DynamicObjectCollection entryRows = entryView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // Removes every row whose capacity item is not selected for this dimension. When
                // the dimension has no selected items at all, every row is removed.
                Iterator<DynamicObject> iterator = entryRows.iterator();
                while (iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    Long itemId = row.getLong("capacityitem.id");
                    if (null != selectItemIds && selectItemIds.contains(itemId)) {
                        continue;
                    }
                    iterator.remove();
                }
                // A dimension with no selected items ends with an empty grid, and the entry form's
                // mulcapacityitem is cleared.
                if (null == selectItemIds) {
                    entryView.getModel().updateEntryCache(entryRows);
                    entryView.updateView(entryRows.getDynamicObjectType().getName());
                    List<Long> itemIds = new ArrayList<>(entryRows.size());
                    for (int i = 0; i < entryRows.size(); i++) {
                        DynamicObject row = entryRows.get(i);
                        Long itemId = row.getLong("capacityitem.id");
                        itemIds.add(itemId);
                        mulcapacityitemids.add(itemId);
                    }
                    // Clears the entry form's field and then sets it to the ids of the rows left
                    // after removal.
                    entryView.getModel().setValue("mulcapacityitem", null);
                    entryView.getModel().setValue("mulcapacityitem", itemIds.toArray());
                    this.getView().sendFormAction(entryView);
                    //多选能力项选择框
                    this.getModel().setValue("mulcapacityitem", mulcapacityitemids.toArray());
                    this.getView().updateView("mulcapacityitem");
                    continue;
                } else {
                    // The ids still present after removal, used to tell which selected items need
                    // a new row.
                    List<Long> entryItemIdList = Lists.newArrayListWithCapacity(entryRows.size());
                    entryRows.forEach(currEntry -> entryItemIdList.add(currEntry.getDynamicObject("capacityitem").getLong("id")));
                    //新加入的
                    int newEntryRowCount = selectItemIds.size() - entryRows.size();
                    //批量新增分录行
                    if (newEntryRowCount > 0) {
                        // New rows are filled from the old row count upward, i.e. after the
                        // remaining rows. idx advances only when a row is actually filled.
                        int idx = entryRows.size();
                        entryView.getModel().batchCreateNewEntryRow("entryentity", newEntryRowCount);
                        // The field writes for the new rows are wrapped in beginInit and endInit.
                        entryView.getModel().beginInit();
                        for (int i = 0; i < selectItemIds.size(); i++) {
                            Long itemId = selectItemIds.get(i);
                            if (!entryItemIdList.contains(itemId)) {
                                entryView.getModel().setValue("capacityitem", itemId, idx);
                                // Only the behaviour entry form copies the item's keyword,
                                // definition and negative behaviour text; an empty value is shown
                                // as "-".
                                if ("tjga_rankstdbehentry".equals(entryView.getEntityId())) {
                                    DynamicObject capacityitem = (DynamicObject) entryView.getModel().getValue("capacityitem", idx);
                                    String mainkeyword = capacityitem.getString("mainkeyword");
                                    if (StringUtils.isEmpty(mainkeyword)) {
                                        entryView.getModel().setValue("keyword", "-", idx);
                                    } else {
                                        entryView.getModel().setValue("keyword", mainkeyword, idx);
                                    }
                                    String definition = capacityitem.getString("definition");
                                    if (StringUtils.isEmpty(definition)) {
                                        entryView.getModel().setValue("definition", "-", idx);
                                    } else {
                                        entryView.getModel().setValue("definition", definition, idx);
                                    }

                                    String nagbehavior = capacityitem.getString("nagbehavior");
                                    if (StringUtils.isEmpty(nagbehavior)) {
                                        entryView.getModel().setValue("nagbehavior", "-", idx);
                                    } else {
                                        entryView.getModel().setValue("nagbehavior", nagbehavior, idx);
                                    }
                                }

                                // With the level basis the grade id goes into joblevel, otherwise
                                // into jobgrade.
                                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                                    //基于职级
                                    entryView.getModel().setValue("joblevel", jobLevelGradeId, idx);
                                } else {
                                    //基于职等
                                    entryView.getModel().setValue("jobgrade", jobLevelGradeId, idx);
                                }
                                // Each new row records the dimension it was created under, plus
                                // the item's dimension path and display name when dimension info
                                // exists.
                                entryView.getModel().setValue("currrootgroup", rootgroupid, idx);
                                ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
                                if (null != itemRefParamInfo) {
                                    DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                                    if (null != dimParamInfo) {
                                        entryView.getModel().setValue("groupinheritpath", dimParamInfo.getDimPath(), idx);
                                        entryView.getModel().setValue("showcapacitydimname", dimParamInfo.getShowCapacityDimName(), idx);
                                    }
                                }

                                idx++;
                            }
                        }
                        entryView.getModel().endInit();
                    }
                    if (isweighton) {
                        entryView.setVisible(true, new String[]{"weight"});
                    }
                    // The modified row collection is written back into the entry cache, and the
                    // grid named after the entry type is refreshed.
                    entryView.getModel().updateEntryCache(entryRows);
                    entryView.updateView(entryRows.getDynamicObjectType().getName());
                    // Collects the final row ids both for this entry form and into the running
                    // list shared across all dimensions.
                    List<Long> itemIds = new ArrayList<>(entryRows.size());
                    for (int i = 0; i < entryRows.size(); i++) {
                        DynamicObject row = entryRows.get(i);
                        Long itemId = row.getLong("capacityitem.id");
                        itemIds.add(itemId);
                        mulcapacityitemids.add(itemId);
                    }
                    entryView.getModel().setValue("mulcapacityitem", null);
                    entryView.getModel().setValue("mulcapacityitem", itemIds.toArray());
                    // Sends the entry view's pending updates, since it is a separate embedded
                    // view.
                    this.getView().sendFormAction(entryView);
                }
            }
            // Runs once per dimension with the ids gathered so far, so after the last dimension
            // this view's field holds the items of every visited entry form.
            this.getModel().setValue("mulcapacityitem", mulcapacityitemids.toArray());
            this.getView().updateView("mulcapacityitem");
        }
    }
}
