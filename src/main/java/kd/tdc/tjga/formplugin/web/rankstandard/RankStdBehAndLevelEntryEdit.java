/*
 * Keeps a multi-select of capacity items ("mulcapacityitem") and a detail grid ("entryentity") in
 * step on a child page opened under two levels of parent pages. Inputs come from the form's custom
 * params: a Base64-serialized list of existing rows, rootgroupid, jobLevelGradeId, isweighton and
 * a serialized first-level dimension. afterCreateNewData builds the selection and grid, then the
 * weight total, label and visibility. F7 picks are filtered before selection, and afterwards the
 * grid is rebuilt. Deleting or moving rows writes the selection back from the grid. After each
 * change the union of every sibling page's selection is pushed into the parent page's own
 * "mulcapacityitem" field.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.business.application.capacity.CapacityService;
import kd.tdc.tjga.business.domain.repository.HbssRepository;
import kd.tdc.tjga.business.domain.service.hrti.IHrtiDomainService;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 职级标准取值行为分录维度信息编辑界面
 */
public class RankStdBehAndLevelEntryEdit extends HRDataBaseEdit implements BeforeF7SelectListener
        , AfterF7SelectListener, EntryGridBindDataListener {

    private static final Log LOGGER = LogFactory.getLog(RankStdBehAndLevelEntryEdit.class);

    /**
     * Registers this plugin for F7 events on the capacity-item multi-select and for toolbar
     * clicks, so beforeF7Select, afterF7Select and itemClick receive them; the grid gets a
     * data-bind listener as well.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // add beforeF7SelectListener for multbase data
        final MulBasedataEdit mulEdit = this.getView().getControl("mulcapacityitem");
        mulEdit.addBeforeF7SelectListener(this);
        mulEdit.addAfterF7SelectListener(this);
        addItemClickListeners("advcontoolbarap");

        String entityId = this.getView().getEntityId();
        // The "caprankv" control is looked up only for the "tjga_rankstdlevelentry" entity; other
        // entities sharing this plugin get no rank F7 listeners.
        if ("tjga_rankstdlevelentry".equals(entityId)) {
            BasedataEdit caprankvEdit = this.getView().getControl("caprankv");
            caprankvEdit.addBeforeF7SelectListener(this);
            caprankvEdit.addAfterF7SelectListener(this);
        }

        final EntryGrid entryGrid = this.getControl("entryentity");
        // The grid control may be absent from the form, so its listener is added only when it
        // exists.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }

    /**
     * Order matters: buildMulCapacityItem fills the grid first, so updateWeightPercent can sum row
     * weights; that sum feeds the label built by setFirstDimName; showAndHiddenWeighton runs after
     * buildMulCapacityItem, so its decision on the weight column wins over the one made inside
     * updateCapacityEntry.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        //构建选中的维度信息
        this.buildMulCapacityItem();
        this.updateWeightPercent();
        this.setFirstDimName();
        //根据取值维度是否加权，展示权重值
        this.showAndHiddenWeighton();
        //默认展现维度和隐藏权重
        this.defaultShowAndHidden();

    }

    /**
     * Both fields share this handler; the property name selects which filter is added to the F7
     * list before it opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("mulcapacityitem".equals(propertyName)) {
            //过滤选中的维度
            this.filterMulCapacityItem(beforeF7SelectEvent);
        }
        if ("caprankv".equals(propertyName)) {
            //过滤选中的职级
            this.filterRankByItem(beforeF7SelectEvent);
        }
    }

    /**
     * For the capacity-item field the grid is rebuilt, then the weight column follows the
     * grandparent's "isweighton" flag, then the parent's merged selection is recomputed, and
     * finally the weight total is refreshed.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The event source is the F7 control itself, so its key tells which field was picked.
        final Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        if ("mulcapacityitem".equals(key)) {
            this.updateCapacityEntry("entryentity", "capacityitem", "mulcapacityitem");
            // 3.父页面
            final IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                final IFormView stdParentView = parentView.getParentView();
                if (null != stdParentView) {
                    DynamicObject rankStdDataEntity = stdParentView.getModel().getDataEntity();
                    // 是否加权 - isweighton
                    boolean isweighton = rankStdDataEntity.getBoolean("isweighton");
                    //显示权重
                    this.getView().setVisible(isweighton, new String[]{"weight"});
                }
                // 维度操作完成以后，需要重新计算
                this.rebuildCapacityEntryMulItem();
            }
            this.updateWeightPercent();
        }
        if ("caprankv".equals(key)) {
            // The picked rank applies to the grid's current row, and its text fields are copied
            // onto that same row.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            final DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity",currentRowIndex);
            DynamicObject caprankv = rowData.getDynamicObject("caprankv");
            // When the pick leaves "caprankv" empty, the row's text fields keep their previous
            // values.
            if (null != caprankv) {
                String groupsubdefinition = caprankv.getString("groupsubdefinition");
                // An empty value is shown as "-" rather than left blank; the same rule is used for
                // keyword below.
                if (StringUtils.isEmpty(groupsubdefinition)) {
                    this.getModel().setValue("groupsubdefinition","-",currentRowIndex);
                } else {
                    this.getModel().setValue("groupsubdefinition",groupsubdefinition,currentRowIndex);
                }

                String mainkeyword = caprankv.getString("keyword");
                if (StringUtils.isEmpty(mainkeyword)) {
                    this.getModel().setValue("keyword","-",currentRowIndex);
                } else {
                    this.getModel().setValue("keyword",mainkeyword,currentRowIndex);
                }
            }

        }
    }

    /**
     * The "additem" toolbar button just opens the capacity-item F7 through click(), so adding
     * items goes through the same beforeF7Select filter and afterF7Select rebuild.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if (HRStringUtils.equals(itemKey, "additem")) {
            MulBasedataEdit mulEdit = this.getControl("mulcapacityitem");
            mulEdit.click();
        }
    }

    /**
     * A weight edit recomputes the total. A change to the total text refreshes the label. A change
     * to the selection recomputes the total and, when a parent page exists, the parent's merged
     * selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        final String name = args.getProperty()
                .getName();
        //加权维度时,计算权重值
        if ("weight".equals(name)) {
            this.updateWeightPercent();
        }else if ("weightpercent".equals(name)) {
            this.setFirstDimName();
        }else if ("mulcapacityitem".equals(name)) {
            //职级 维度
            this.updateWeightPercent();
            final IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                this.rebuildCapacityEntryMulItem();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // Opens the detail form of the current row's capacity item as a modal view-only page. The
        // row must hold a capacity item, because its id is used as the opened form's primary key.
        if ("showcapacitydetail".equals(opKey)) {
            // 打开此职级序列维度
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            final DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity",currentRowIndex);
            Object itemId = rowData.getDynamicObject("capacityitem").getLong("id");
            final BaseShowParameter formShowParameter = new BaseShowParameter();
            // hbss_capacityitemdetail
            formShowParameter.setFormId("hbss_capacityitemdetail");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setPkId(itemId);
            formShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // These three operations change or reorder grid rows without touching the multi-select, so
        // the selection is rebuilt from the grid afterwards.
        if ("deleteentry".equals(operateKey) || "moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            // 删除某一行操作后，更新维度字段值
            this.updateMulItemByEntry();
        }
        if ("hiddenpage".equals(operateKey)) {
        }
        if ("showpage".equals(operateKey)) {
        }
    }

    /**
     * 构建选中的维度信息
     */
    private void buildMulCapacityItem() {
        // Reads the serialized list of existing rows and collects the "capitemv" id of each one.
        // Rows without "capitemv" are skipped.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 当前选中的维度
        final Object currRankStdAbllistObj = customParams.get("currRankStdAbllist");
        // Without the list nothing is set: no selection, no "rootgroup" and no grid rows.
        if (null == currRankStdAbllistObj) {
            return;
        }
        final List<DynamicObject> currRankStdAbllist = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(String.valueOf(currRankStdAbllistObj));
        final List<Long> allCapacityItemIds = new ArrayList<>(currRankStdAbllist.size());
        for (int i = 0; i < currRankStdAbllist.size(); i++) {
            DynamicObject currRankStdAbl = currRankStdAbllist.get(i);
            DynamicObject capitemv = currRankStdAbl.getDynamicObject("capitemv");
            if (null != capitemv) {
                allCapacityItemIds.add(capitemv.getLong("id"));
            }
        }
        // 设置选中的维度
        this.getModel().setValue("mulcapacityitem", null);
        this.getModel().setValue("mulcapacityitem", allCapacityItemIds.toArray());
        this.getView().updateView("mulcapacityitem");

        // 首层， 设置首层的维度
        final Object rootgroupidobj = customParams.get("rootgroupid");
        // "rootgroupid" must be present whenever the list is; if it is missing, String.valueOf
        // gives "null" and Long.parseLong throws NumberFormatException.
        Long rootgroupid = Long.parseLong(String.valueOf(rootgroupidobj));
        this.getModel().setValue("rootgroup",rootgroupid);

        // Builds grid rows for the selection just set, with the list's saved values taking
        // priority over defaults.
        this.updateCapacityEntry("entryentity","capacityitem", "mulcapacityitem");
    }

    /**
     * 更新维度分录
     *
     * @param entry
     * @param field
     * @param selectField
     */
    private void updateCapacityEntry(String entry, String field, String selectField) {
        // Rebuilds the grid from the current selection. An empty grid gets one row per selected
        // item. A filled grid loses rows whose item was deselected and gains rows for newly
        // selected items. It needs both a parent and a grandparent view, because neither is
        // checked for null.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 是否加权
        final Object isweightonObj = customParams.get("isweighton");
        // 当前页面
        final IFormView capEntryParentView = this.getView().getParentView();
        // 父页面
        final IFormView rankStdParentView = capEntryParentView.getParentView();

        //依据序列/依据职级
        String currBaseOn = String.valueOf((Object) ExternalService.getSystemParam("tjga", "basedon"));
        // The "basedon" mode starts from the "tjga" system parameter. The grandparent's own
        // "basedon" field replaces it for "tjga_rankstandardinfo", and the "currbasedon" custom
        // param replaces it for "tjga_rankstdviewinfo".
        if ("tjga_rankstandardinfo".equals(rankStdParentView.getEntityId())) {
            currBaseOn = rankStdParentView.getModel().getDataEntity().getString("basedon");
        }
        if ("tjga_rankstdviewinfo".equals(rankStdParentView.getEntityId())) {
            final Object currBaseOnObj = customParams.get("currbasedon");
            currBaseOn = String.valueOf(currBaseOnObj);
        }

        final Object jobLevelGradeIdObj = customParams.get("jobLevelGradeId");
        // jobLevelGradeId becomes the default "joblevel" or "jobgrade" of rows that the serialized
        // list does not cover; a missing param makes Long.parseLong throw.
        Long jobLevelGradeId = Long.parseLong(String.valueOf(jobLevelGradeIdObj));

        // Only the presence of "isweighton" is checked here, so a param holding false still shows
        // the column; showAndHiddenWeighton reads the value itself.
        if (null != isweightonObj) {
            this.getView().setVisible(true, "weight");
        }else {
            this.getView().setVisible(false, "weight");
        }

        // 当前选中的维度
        final Object currRankStdAbllistObj = customParams.get("currRankStdAbllist");
        final List<DynamicObject> currRankStdAbllist;
        // Without the serialized list every selected item counts as new and gets default values.
        if (null != currRankStdAbllistObj) {
            currRankStdAbllist = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(String.valueOf(currRankStdAbllistObj));
        } else {
            currRankStdAbllist = new ArrayList<>(1);
        }
        // Maps each saved row by its "capitemv" id so selected items can be matched to their saved
        // values; if two rows share an id, the later one is kept.
        final Map<Long, DynamicObject> capitemvmap = new HashMap<>(currRankStdAbllist.size());
        for (int i = 0; i < currRankStdAbllist.size(); i++) {
            DynamicObject rankstdablentry = currRankStdAbllist.get(i);
            DynamicObject capitemv = rankstdablentry.getDynamicObject("capitemv");
            if (null != capitemv) {
                final Long capitemvid = capitemv.getLong("id");
                capitemvmap.put(capitemvid, rankstdablentry);
            }
        }

        // The cast gives access to getEntityEntity and batchCreateNewEntryRow, which the code
        // below needs.
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        final DynamicObjectCollection entryRows = model.getEntityEntity(entry);
        // Each element of the multi-select wraps the chosen item under "fbasedataid", and every
        // element is expected to hold one.
        final DynamicObjectCollection mulcapacityitems = this.getModel().getDataEntity().getDynamicObjectCollection(selectField);
        final List<Long> allCapacityItemIds = new ArrayList<>(mulcapacityitems.size());
        for (int i = 0; i < mulcapacityitems.size(); i++) {
            DynamicObject capitemv = mulcapacityitems.get(i).getDynamicObject("fbasedataid");
            Long itemId = capitemv.getLong("id");
            allCapacityItemIds.add(itemId);
        }
        // Dimension info for every selected item is fetched in one call; an item missing from the
        // result only gets no dimension-derived values.
        Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allCapacityItemIds);

        // Empty-grid case: rows are created in selection order, so row i always belongs to the
        // i-th selected item.
        if (CollectionUtils.isEmpty(entryRows)) {
            model.deleteEntryData(entry);
            int newEntryRowCount = mulcapacityitems.size();
            if (newEntryRowCount > 0) {
                model.batchCreateNewEntryRow(entry, newEntryRowCount);
                // All row writes sit between beginInit and endInit, and the grid is refreshed once
                // with updateView after endInit.
                model.beginInit();
                String entityId = this.getView().getEntityId();
                for (int i = 0; i < mulcapacityitems.size(); i++) {
                    final DynamicObject capacityitem = mulcapacityitems.get(i).getDynamicObject("fbasedataid");
                    Long itemId = capacityitem.getLong("id");
                    model.setValue(field, capacityitem, i);
                    // Items found in the saved list get that row's level or grade, root group,
                    // path, weight and, on the level-entry entity, "caprankv". Other items get
                    // jobLevelGradeId plus the root group and path from their dimension info.
                    if (capitemvmap.containsKey(itemId)) {
                        final DynamicObject currRankStdAbl = capitemvmap.get(capacityitem.getLong("id"));
                        if (null == currRankStdAbl) {
                            continue;
                        }
                        // BasedOnEnum.LEVEL fills "joblevel"; any other mode fills "jobgrade".
                        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                            model.setValue("joblevel", currRankStdAbl.get("joblevel"), i);
                        } else {
                            model.setValue("jobgrade", currRankStdAbl.get("jobgrade"), i);
                        }
                        model.setValue("currrootgroup", currRankStdAbl.get("rootgroup"), i);
                        model.setValue("groupinheritpath", currRankStdAbl.get("groupinheritpath"), i);
                        model.setValue("weight", currRankStdAbl.get("weight"), i);
                        if ("tjga_rankstdlevelentry".equals(entityId)) {
                            model.setValue("caprankv", currRankStdAbl.get("caprankv"), i);
                        }
                        //设置维度简称
                        ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
                        if (null != itemRefParamInfo) {
                            DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                            if (null != dimParamInfo) {
                                model.setValue("showcapacitydimname", dimParamInfo.getShowCapacityDimName(), i);
                            }
                        }
                    } else {
                        // New items have no saved weight, so their weight stays at the field's
                        // default until the user edits it.
                        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                            model.setValue("joblevel", jobLevelGradeId, i);
                        } else {
                            model.setValue("jobgrade", jobLevelGradeId, i);
                        }
                        //设置维度简称
                        ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
                        if (null != itemRefParamInfo) {
                            DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                            if (null != dimParamInfo) {
                                model.setValue("currrootgroup", dimParamInfo.getFirstLevelDimId(), i);
                                model.setValue("groupinheritpath", dimParamInfo.getDimPath(), i);
                                model.setValue("showcapacitydimname", dimParamInfo.getShowCapacityDimName(), i);
                            }
                        }
                    }
                    // For items whose "type" is "2", keyword, definition and nagbehavior come from
                    // the item itself. Other items take keyword and groupsubdefinition from the
                    // row's "caprankv", which is only set above for saved rows on the level-entry
                    // entity. For the rest it is null and those fields stay empty.
                    final String type = capacityitem.getString("type");
                    if ("2".equals(type)) {
                        String mainkeyword = capacityitem.getString("mainkeyword");

                        if (StringUtils.isEmpty(mainkeyword)) {
                            model.setValue("keyword","-",i);
                        } else {
                            model.setValue("keyword",mainkeyword,i);
                        }
                    } else {
                        DynamicObject caprankv = (DynamicObject)model.getValue("caprankv",i);
                        if (null != caprankv) {
                            String keyword = caprankv.getString("keyword");
                            if (!StringUtils.isEmpty(keyword)) {
                                model.setValue("keyword", keyword, i);
                            } else {
                                model.setValue("keyword","-",i);
                            }

                            String groupsubdefinition = caprankv.getString("groupsubdefinition");

                            if (!StringUtils.isEmpty(groupsubdefinition)) {
                                model.setValue("groupsubdefinition",groupsubdefinition,i);
                            } else {
                                model.setValue("groupsubdefinition","-",i);
                            }
                        }
                    }
                    if ("2".equals(type)) {
                        String definition = capacityitem.getString("definition");
                        if (StringUtils.isEmpty(definition)) {
                            model.setValue("definition", "-", i);
                        } else {
                            model.setValue("definition", definition, i);
                        }
                    }
                    if ("2".equals(type)) {
                        String nagbehavior = capacityitem.getString("nagbehavior");
                        if (StringUtils.isEmpty(nagbehavior)) {
                            model.setValue("nagbehavior", "-", i);
                        } else {
                            model.setValue("nagbehavior", nagbehavior, i);
                        }
                    }
                }
                model.endInit();
                this.getView().updateView(entry);
                // The model is flagged as changed after the build.
                this.getModel().setDataChanged(Boolean.TRUE);
            }
        }else {
            // Filled-grid case, worked example: selection {A,B,C} and rows [A,D]. Row D is removed
            // here because D is not selected, and rows with no item are kept.
            Iterator<DynamicObject> iterator = entryRows.iterator();
            while (iterator.hasNext()) {
                DynamicObject dyn = iterator.next();
                DynamicObject item = dyn.getDynamicObject(field);
                if (null != item && !allCapacityItemIds.contains(item.getLong("id"))) {
                    iterator.remove();;
                }
            }
            List<Long> itemIdList = Lists.newArrayListWithCapacity(entryRows.size());
            // Ids still present in the grid, so that only missing items get new rows below.
            entryRows.forEach(currEntry -> itemIdList.add(currEntry.getDynamicObject(field).getLong("id")));

            // Continuing the example: 3 selected minus 1 remaining row gives 2 new rows at index 1
            // and 2, filled with B then C in selection order as idx advances.
            int newEntryRowCount = mulcapacityitems.size() - entryRows.size();
            if (newEntryRowCount > 0) {
                // 首层id
                Object rootgroupidobj = customParams.get("rootgroupid");
                Long rootgroupid = Long.parseLong(String.valueOf(rootgroupidobj));
                // 起始行
                int idx = entryRows.size();

                model.batchCreateNewEntryRow(entry, newEntryRowCount);
                model.beginInit();

                for (int i = 0; i < mulcapacityitems.size(); i++) {
                    final DynamicObject capitemv = mulcapacityitems.get(i).getDynamicObject("fbasedataid");
                    Long itemId = capitemv.getLong("id");
                    if (!itemIdList.contains(itemId)) {
                        // Only items not already in the grid take a new row. The item is set by id
                        // here, while the empty-grid branch sets the object.
                        model.setValue(field, itemId, idx);
                        // 2 for special
                        final String type = capitemv.getString("type");
                        if ("2".equals(type)) {
                            final String mainkeyword = capitemv.getString("mainkeyword");
                            if (StringUtils.isEmpty(mainkeyword)) {
                                model.setValue("keyword", "-", idx);
                            }else {
                                model.setValue("keyword", mainkeyword, idx);
                            }
                        }
                        if ("2".equals(type)) {
                            String definition = capitemv.getString("definition");
                            if (StringUtils.isEmpty(definition)) {
                                model.setValue("definition", "-", idx);
                            } else {
                                model.setValue("definition", definition, idx);
                            }
                        }
                        if ("2".equals(type)) {
                            String nagbehavior = capitemv.getString("nagbehavior");
                            if (StringUtils.isEmpty(nagbehavior)) {
                                model.setValue("nagbehavior", "-", idx);
                            } else {
                                model.setValue("nagbehavior", nagbehavior, idx);
                            }
                        }

                        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                            model.setValue("joblevel", jobLevelGradeId, idx);
                        } else {
                            model.setValue("jobgrade", jobLevelGradeId, idx);
                        }
                        // New rows in this branch take "currrootgroup" from the "rootgroupid"
                        // param rather than from dimension info; the path and short name still
                        // come from dimension info.
                        model.setValue("currrootgroup",rootgroupid,idx);
                        //设置维度简称
                        ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
                        if (null != itemRefParamInfo) {
                            DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                            if (null != dimParamInfo) {
                                model.setValue("groupinheritpath",dimParamInfo.getDimPath(),idx);
                                model.setValue("showcapacitydimname", dimParamInfo.getShowCapacityDimName(), idx);
                            }

                        }
                        idx++;
                    }
                }
                model.endInit();
            }

            // Rows were removed straight from the collection, so the entry cache is refreshed and
            // the grid is redrawn under the collection's type name.
            this.getModel().updateEntryCache(entryRows);
            this.getView().updateView(entryRows.getDynamicObjectType().getName());
        }
    }

    /**
     * 删除操作后，维度更新
     *
     */
    private void updateMulItemByEntry() {
        // The selection is rebuilt from the grid in row order, so after a move the selection order
        // follows the grid; rows without an item are left out. The parent's merged selection is
        // then recomputed.
        final DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        final List<Long> itemIds = new ArrayList<>(16);
        for (DynamicObject entry : entryRows) {
            final DynamicObject dyn = entry.getDynamicObject("capacityitem");
            if (null != dyn) {
                itemIds.add(dyn.getLong("id"));
            }
        }
        this.getModel().setValue("mulcapacityitem",null);
        this.getModel().setValue("mulcapacityitem",itemIds.toArray());
        this.getView().updateView("mulcapacityitem");
        this.rebuildCapacityEntryMulItem();
    }

    /**
     * 设置首层维度显示名称
     *
     */
    private void setFirstDimName() {
        // Sets "rootgroup" and the label of "firstdimnamecontainer" from the serialized
        // first-level dimension. Nothing happens when the param is missing or deserializes to
        // null.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 首层信息
        final Object realEvalDimParamInfoObj = customParams.get("realEvalDimParamInfo");
        if (null != realEvalDimParamInfoObj) {
            RealEvalDimParamInfo realEvalDimParamInfo = (RealEvalDimParamInfo)SerializationUtils.deSerializeFromBase64(String.valueOf(realEvalDimParamInfoObj));
            if (null != realEvalDimParamInfo) {
                String firstdimname = realEvalDimParamInfo.getName();
                // 首层信息
                Long rootgroupid = realEvalDimParamInfo.getId();
                this.getModel().setValue("rootgroup",rootgroupid);
                final Map<String, Object> props = new HashMap<>(2);
                // 2.父页面
                final IFormView parentView = this.getView().getParentView();
                // With no parent page the label is just the dimension name. When a parent exists,
                // its own parent is read without a null check.
                if (null != parentView) {
                    final IFormView rankstdparentview = parentView.getParentView();
                    final boolean isweighton;
                    // The weighting flag comes from the grandparent's data for
                    // "tjga_rankstandardinfo"; otherwise it comes from the custom param, where
                    // anything other than Boolean TRUE counts as off.
                    if ("tjga_rankstandardinfo".equals(rankstdparentview.getEntityId())) {
                        isweighton = rankstdparentview.getModel().getDataEntity().getBoolean("isweighton");
                    } else {
                        isweighton = Boolean.TRUE.equals(customParams.get("isweighton"));
                    }
                    // Example: weights 30 and 50 give "（80%）", which is appended to the name. With
                    // weighting off, the total text is reset to "（0%）" and the label shows the
                    // name alone.
                    if (isweighton) {
                        String weightpercent = this.getModel().getDataEntity().getString("weightpercent");
                        firstdimname = firstdimname + weightpercent;
                    } else {
                        this.getModel().getDataEntity().set("weightpercent", "（0%）");
                        this.getView().updateView("weightpercent");
                    }
                }
                // The label is changed through control metadata rather than a data field, so it
                // does not pass through the model.
                props.put("text", new LocaleString(String.valueOf(firstdimname)));
                this.getView().updateControlMetadata("firstdimnamecontainer", props);
            }
        }
    }

    /**
     * 过滤选中的维度
     *
     * @param beforeF7SelectEvent
     */
    private void filterMulCapacityItem(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Limits the capacity-item F7 to items of the job in "jobid" whose first-level dimension
        // is the current "rootgroupid". Without "jobid" no filter is added.
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long createOrgId = MapUtils.getLong(customParams, "createOrgId");

        // 依据职位获取所有的维度
        final Object jobid = customParams.get("jobid");
        if (null != jobid) {
            // 不一定是最新版的维度
            final List<Long> allCapacityItemIds = IHrtiDomainService.getInstance().queryCapacityItemIds(Long.parseLong(String.valueOf(jobid)), createOrgId);
            // 当前选中的首层
            final Object rootgroupid = customParams.get("rootgroupid");

            // 只保留属于当前首层的维度
            DynamicObject[] capacityItemsLast = HbssRepository.queryCapacityItems(allCapacityItemIds);
            // The queried items are mapped to their "sourcevid", and both the dimension lookup and
            // the final filter use those ids.
            List<Long> allVerItemIds = new ArrayList<>(allCapacityItemIds.size());
            for (int i = 0; i < capacityItemsLast.length; i++) {
                DynamicObject capacityItem = capacityItemsLast[i];
                Long sourcevid = capacityItem.getLong("sourcevid");
                allVerItemIds.add(sourcevid);
            }
            Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allVerItemIds);
            List<Long> showVerItemIds = new ArrayList<>(allCapacityItemIds.size());
            for (int i = 0; i < capacityItemsLast.length; i++) {
                DynamicObject capacityItem = capacityItemsLast[i];
                Long sourcevid = capacityItem.getLong("sourcevid");
                ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(sourcevid);
                if (null == itemRefParamInfo) {
                    continue;
                }
                DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
                if (null == dimParamInfo) {
                    continue;
                }
                // Both sides are compared as strings, so a root group id passed as either a number
                // or a text still matches.
                if (String.valueOf(rootgroupid).equals(String.valueOf(dimParamInfo.getFirstLevelDimId()))) {
                    showVerItemIds.add(sourcevid);
                }
            }
            // The F7 list is restricted to the kept ids, and the root group plus an extra marker
            // param are passed to the F7 form.
            QFilter capItemIdQFilter = new QFilter("id", "in", showVerItemIds);
            beforeF7SelectEvent.addCustomQFilter(capItemIdQFilter);
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("rootgroupid",String.valueOf(rootgroupid));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("showHisItemKey","showHisItemValue");
        }
    }

    private void filterRankByItem(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Allowed ranks are the ids of the rows in the current row's capacity item
        // "leftentryentity", so that row must already hold a capacity item.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        final DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity",currentRowIndex);
        DynamicObject capacityitem = rowData.getDynamicObject("capacityitem");
        DynamicObjectCollection capItemRankEntry = capacityitem.getDynamicObjectCollection("leftentryentity");

        List<Long> canSelectedRankIds = capItemRankEntry.stream()
                .map(capItemRankRow -> capItemRankRow.getLong("id"))
                .collect(Collectors.toList());

        QFilter idFilter = new QFilter("id", "in", canSelectedRankIds);
        beforeF7SelectEvent.addCustomQFilter(idFilter);

    }

    /**
     * 加权维度时,展现权重字段
     *
     */
    private void showAndHiddenWeighton() {
        // The weight column is shown only when "isweighton" is Boolean true; a missing param hides
        // it. The param must be a Boolean, or the cast throws.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isweightonObj = (Boolean)customParams.get("isweighton");
        if (null != isweightonObj) {
            if (isweightonObj) {
                this.getView().setVisible(true, "weight");
            } else {
                this.getView().setVisible(false, "weight");
            }
        } else {
            this.getView().setVisible(false, "weight");
        }
    }

    private void rebuildCapacityEntryMulItem() {
        // Collects the selections of every sibling page, one per first-level dimension in the
        // grandparent's "realevaldim". It then writes that union into the parent page's
        // "mulcapacityitem". It returns early if either ancestor is missing.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 2.父页面
        final IFormView entryParentView = this.getView().getParentView();
        if (null == entryParentView) {
            return;
        }
        // 3.父父页面
        final IFormView rankStdParentView = entryParentView.getParentView();
        if (null == rankStdParentView) {
            return;
        }
        final DynamicObject rankStdParentDataEntity = rankStdParentView.getModel().getDataEntity(true);

        // 首层维度集合
        final DynamicObjectCollection realEvalDimS = rankStdParentDataEntity.getDynamicObjectCollection("realevaldim");
        // 2.父页面
        final IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // 3.父父页面
            final IFormView stdParentView = parentView.getParentView();
            if (null != stdParentView) {
                // 职级ID
                final Object jobLevelGradeIdObj = customParams.get("jobLevelGradeId");
                Long jobLevelGradeId = Long.parseLong(String.valueOf(jobLevelGradeIdObj));

                final IPageCache pageCache = stdParentView.getPageCache();
                final List<Long> allItemIds = new ArrayList<>(16);
                for (int i = 0; i < realEvalDimS.size(); i++) {
                    final DynamicObject dynamicObject = realEvalDimS.get(i);
                    final DynamicObject realEvalDim = dynamicObject.getDynamicObject("fbasedataid");
                    final Long rootgroupid = realEvalDim.getLong("id");
                    // The key joins the two ids with no separator: jobLevelGradeId 12 and
                    // rootgroupid 345 give "rankstdbehandlevelentry_12345". Pages whose key has no
                    // cached page id are skipped.
                    final String cacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
                    final String pageId = pageCache.get(cacheKey);
                    if (null != pageId) {
                        IFormView currCapacityEntryView = this.getView().getView(pageId);
                        // mulcapacityitem
                        final DynamicObjectCollection mulcapacityitems = currCapacityEntryView.getModel().getDataEntity(true)
                                .getDynamicObjectCollection("mulcapacityitem");
                        for (int j = 0; j < mulcapacityitems.size(); j++) {
                            final DynamicObject mulCapacityItem = mulcapacityitems.get(j);
                            final DynamicObject capacityitem = mulCapacityItem.getDynamicObject("fbasedataid");
                            // Ids are gathered page by page in "realevaldim" order; an item
                            // selected on two pages appears twice.
                            allItemIds.add(capacityitem.getLong("id"));
                        }
                    }
                }
                // The parent field is cleared and then given the full list, so it holds exactly
                // the union. The parent is changed from this page's event, so sendFormAction sends
                // its updates.
                parentView.getModel().setValue("mulcapacityitem",null);
                parentView.getModel().setValue("mulcapacityitem",allItemIds.toArray());
                parentView.updateView("mulcapacityitem");
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 隐藏首层维度
     *
     */
    private void hiddenFirstDimFlexPage() {
        // 设置首层不可见
        this.getView().setVisible(false, "firstdimnamecontainer");
        // 获取当前维度分录集合
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        // Hides the first-level container and removes this page's selected items from the parent's
        // "mulcapacityitem" collection. It then sends the parent's changes and finally clears this
        // page's selection and grid.
        final DynamicObjectCollection mulcapacityitem = dataEntity.getDynamicObjectCollection("mulcapacityitem");
        final List<Long> itemids = new ArrayList<>(mulcapacityitem.size());
        if (!CollectionUtils.isEmpty(mulcapacityitem)) {
            for (int i = 0; i < mulcapacityitem.size(); i++) {
                DynamicObject dyn = mulcapacityitem.get(i);
                DynamicObject item = dyn.getDynamicObject("fbasedataid");
                Long itemId = item.getLong("id");
                itemids.add(itemId);
            }
        }
        // 获取父页面的维度信息
        final IFormView capentryview = this.getView().getParentView();
        final DynamicObject capentrydataentity = capentryview.getModel().getDataEntity();
        final DynamicObjectCollection capentrymulcapacityitems = capentrydataentity.getDynamicObjectCollection("mulcapacityitem");
        final Iterator<DynamicObject> iterator = capentrymulcapacityitems.iterator();
        while (iterator.hasNext()) {
            final DynamicObject dyn = iterator.next();
            final DynamicObject capentryitem = dyn.getDynamicObject("fbasedataid");
            final Long capentryitemid = capentryitem.getLong("id");
            if (itemids.contains(capentryitemid)) {
                iterator.remove();
            }
        }
        // 重新赋值给维度
        this.getView().sendFormAction(capentryview);
        this.getModel().setValue("mulcapacityitem", null);
        this.getModel().deleteEntryData("entryentity");
        this.getView().updateView("mulcapacityitem");
        this.getView().updateView("entryentity");

    }

    /**
     * 默认展现维度和隐藏权重
     *
     */
    private void defaultShowAndHidden() {
        // The first-level container is shown only when "rootgroupid" is in the deserialized
        // "realEvalDimIds" list. When either param is missing, visibility is left as it was.
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 当前选中的首层id
        final Object currEvalDimIdObj = customParams.get("rootgroupid");
        if (null != currEvalDimIdObj) {
            // 设置精确评估的ID
            final Object realEvalDimIdsObj = customParams.get("realEvalDimIds");
            if (null != realEvalDimIdsObj) {
                List<Long> realEvalDimIds = (List<Long>)SerializationUtils.deSerializeFromBase64(String.valueOf(realEvalDimIdsObj));
                // 当前维度定义下的某一个首层
                final Long currEvalDimId = Long.parseLong(String.valueOf(currEvalDimIdObj));
                if (!realEvalDimIds.contains(currEvalDimId)) {
                    this.getView().setVisible(false, "firstdimnamecontainer");
                } else {
                    this.getView().setVisible(true, "firstdimnamecontainer");
                }
            }
        }
    }

    /**
     * 更新加权比例
     */
    private void updateWeightPercent() {
        // Sums the integer weights of all grid rows into "weightpercent". For example, rows
        // weighing 30, 20 and 0 give "（50%）", and an empty grid gives "（0%）". The value is set
        // directly on the data entity, and setFirstDimName is called right after to rebuild the
        // label from it.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        int totalWeightValue = 0;
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            final int weight = row.getInt("weight");
            totalWeightValue = totalWeightValue + weight;
        }
        String weightpercent = "（" + totalWeightValue + "%）";
        dataEntity.set("weightpercent", weightpercent);
        this.getView().updateView("weightpercent");
        this.setFirstDimName();
    }
}
