/*
 * Edits a review form whose rows are stored in one generic entry, entryentity, but edited in one
 * of four type-specific entries chosen by reviewtype: 10 for options, 20 for score bands, 30 for
 * star options and 40 for star scores. On load, bind or a prefilled new record, the private
 * afterLoadData copies entryentity rows into the matching entry and redraws its preview controls.
 * Before save, submit or change, beforeSave clears entryentity and copies the edited entry back
 * under the generic field names. Field edits are routed by propertyChanged to handlers that resize
 * rows, relabel stars and rebuild the score preview. The page cache carries oldreviewtype,
 * newreviewtype and oldisscore from beforePropertyChanged to propertyChanged and confirmCallBack,
 * so a switch between non-empty types waits for the user to confirm it.
 */
package kd.tdc.tjga.formplugin.web.reviewform;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.RadioEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.constants.ReviewFormConstants;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewScoreExpEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewStarEntityEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

/**
 * Implements RateListener so that clicks on the star-score preview controls reach update.
 */
public class ReviewFormEditPlugin extends HRDataBaseEdit implements RateListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册评分事件
        for (int i = 3; i <= 10; i++) {
            // Only the star-score Rate controls 3 to 10 are registered, so update receives clicks
            // from star-score previews and not from star-option ones.
            Rate rateScore = this.getControl(ReviewStarEntityEnum.STAR_SCORE.getRateApPrefix() + i);
            rateScore.addRateListener(this);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The same private routine is also called from beforeBindData and afterCreateNewData when
        // entryentity already holds rows.
        afterLoadData();
    }

    /**
     * Order matters: initInputScore builds entryscore with partition rows before
     * initScoreEntryValue writes into those rows by index, and isScoreChange fills the reviewtype
     * combo before reviewTypeChange shows that type's panel. The empty old values mark this as
     * initialization, so reviewtype is not cleared and, with isClear false, starnum is not reset.
     */
    private void afterLoadData() {
        // 初始化不可见控件
        this.initInvisible();
        // 初始化录入得分
        this.initInputScore();
        // 初始化评估类型、是否评分
        String reviewType = (String) this.getModel().getValue("reviewtype");
        String isScore = (String) this.getModel().getValue("isscore");
        this.isScoreChange(isScore, "");
        this.reviewTypeChange(reviewType, "", Boolean.FALSE);
        // 渲染entry
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        // Values other than the four type codes match no case and leave every type-specific entry
        // untouched.
        switch (reviewType) {
            case "10":
                this.initOptionEntryValue(collection);
                break;
            case "20":
                this.initScoreEntryValue(collection);
                break;
            case "30":
                this.initStarOptionEntryValue(collection);
                break;
            case "40":
                this.initStarScoreEntryValue(collection);
                break;
        }
    }

    /**
     * Replaces the star-score entry with one row per stored row, mapping entryboid, scoretag and
     * scoredescription to the star-score field names. It then writes the star labels, resizes the
     * entry to starnum and reapplies rate texts.
     */
    private void initStarScoreEntryValue(DynamicObjectCollection dataCollection) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ReviewStarEntityEnum.STAR_SCORE.getEntryEntity());
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidstarscore", row.get("entryboid"));
            dyn.set("starscoretag", row.get("scoretag"));
            dyn.set("starscoredescription", row.get("scoredescription"));
            // The three state flags mark the copied row as modified, so the model treats it as
            // edited data rather than as untouched rows.
            dyn.getDataEntityState().setBizChanged(Boolean.TRUE);
            dyn.getDataEntityState().setDirty(Boolean.TRUE);
            dyn.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
        // 处理实体中的数据
        this.initStarScoreCollection();
        // 刷新按钮组
        this.starNumChange();
        this.starOptionTagChange(ReviewStarEntityEnum.STAR_OPTION.getOperationKey());
    }

    /**
     * Mirrors the star-score copy but fills the star-option entry. initStarOptionCollection then
     * writes the count labels, and starNumChange trims or extends the rows to starnum.
     */
    private void initStarOptionEntryValue(DynamicObjectCollection dataCollection) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ReviewStarEntityEnum.STAR_OPTION.getEntryEntity());
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidstaroption", row.get("entryboid"));
            dyn.set("staroptiontag", row.get("scoretag"));
            dyn.set("staroptiondescription", row.get("scoredescription"));
            dyn.getDataEntityState().setBizChanged(Boolean.TRUE);
            dyn.getDataEntityState().setDirty(Boolean.TRUE);
            dyn.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
        // 处理实体中的数据
        this.initStarOptionCollection();
        // 刷新按钮组
        this.starNumChange();
        this.starOptionTagChange(ReviewStarEntityEnum.STAR_OPTION.getOperationKey());
    }

    /**
     * Unlike the other copy methods, this one neither clears nor adds rows: stored row i is
     * written into entryscore row i. entryscore must therefore already hold at least as many rows
     * as entryentity, which initInputScore provides through initScoreEntity with partition rows.
     * Bounds go into the low/high column pair of the current decimal scale.
     */
    private void initScoreEntryValue(DynamicObjectCollection dataCollection) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryscore");
        String lowAp = this.getScoreLowAp();
        String highAp = this.getScoreHighAp();
        for (int i = 0; i < dataCollection.size(); i++) {
            DynamicObject row = dataCollection.get(i);
            DynamicObject dyn = collection.get(i);
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidscore", row.get("entryboid"));
            dyn.set(lowAp, row.getBigDecimal("scorelow"));
            dyn.set(highAp, row.getBigDecimal("scorehigh"));
            dyn.set("scoreins", row.get("scoredescription"));
            dyn.getDataEntityState().setBizChanged(Boolean.TRUE);
            dyn.getDataEntityState().setDirty(Boolean.TRUE);
            dyn.getDataEntityState().setPushChanged(Boolean.TRUE);
        }
        // 重新绘制预览得分
        this.reloadPreScore();
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * Rebuilds entryoption from the stored rows, then redraws the preview radio buttons, one per
     * option row.
     */
    private void initOptionEntryValue(DynamicObjectCollection dataCollection) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryoption");
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidoption", row.get("entryboid"));
            dyn.set("optiontag", row.get("scoretag"));
            dyn.set("optiondescription", row.get("scoredescription"));
            dyn.getDataEntityState().setBizChanged(Boolean.TRUE);
            dyn.getDataEntityState().setDirty(Boolean.TRUE);
            dyn.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
        // 选项内容变化，更新预览数据
        this.initOption();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().put("skipValidateVersionChange", "1");
        DynamicObjectCollection dataCollection = this.getModel().getEntryEntity("entryentity");
        // A new record that already carries entryentity rows is initialized like a loaded one, so
        // those rows reach the type-specific entry. Otherwise only the hidden controls and the
        // score preview are set up.
        if (CollectionUtils.isNotEmpty(dataCollection)) {
            this.afterLoadData();
        } else {
            this.afterCreateNewData();
        }
    }

    private void afterCreateNewData() {
        // 初始化不可见控件
        this.initInvisible();
        // 初始化录入得分
        this.initInputScore();
    }

    /**
     * 选项
     */
    private void initOption() {
        // Only the radio preview is rebuilt here; entryoption itself is left unchanged.
        this.optionTagChange();
    }

    /**
     * 加载录入得分/能力素质项内容
     */
    private void initInputScore() {
        // 显示小数位数
        String decimalScale = (String) this.getModel().getValue("decimal");
        // Passing SCALE_0's value as the old scale hides that scale's column pair before the
        // current pair is shown. When the current scale is SCALE_0, the same pair is hidden and
        // shown again, so it stays visible. The call also rebuilds entryscore from partition,
        // rangelow and rangehigh.
        this.decimalScaleChange(decimalScale, ReviewDecimalScaleEnum.SCALE_0.getValue());
        this.reloadPreScore();
    }

    /**
     * 初始化所有不可见控件
     */
    private void initInvisible() {
        // 定义所有星星个数
        String[] arr = new String[14];
        // Rate controls 4 to 10 of both prefixes go into one 14-slot array. Slot i-4 covers 0-6
        // for star options and slot i+3 covers 7-13 for star scores; for example, i=4 lands in
        // slots 0 and 7, and i=10 lands in slots 6 and 13. The 3-star controls are not hidden by
        // this loop.
        for (int i = 4; i <= 10; i++) {
            arr[i - 4] = ReviewStarEntityEnum.STAR_OPTION.getRateApPrefix() + i;
            arr[i + 3] = ReviewStarEntityEnum.STAR_SCORE.getRateApPrefix() + i;
        }
        this.getView().setVisible(Boolean.FALSE, arr);
        // 单选
        String[] arr1 = new String[9];
        // Radio buttons 2 to 10 are hidden while radiofield1 is not; formatPreviewOptionCombo
        // later shows one button per option row.
        for (int i = 2; i <= 10; i++) {
            arr1[i - 2] = "radiofield" + i;
        }
        this.getView().setVisible(Boolean.FALSE, arr1);
        // 所有组件
        this.getView().setVisible(Boolean.FALSE, ReviewFormConstants.INIT_VISIBLE_FALSE);
    }

    /**
     * 能力素质项 初始化分段实体内容
     */
    private void initScoreEntity() {
        // 默认显示以分割的num为标准
        int partition = (int) this.getModel().getValue("partition");
        // Partitions outside 1..10 leave entryscore as it is. Within that range the entry is
        // cleared and rebuilt, so any bounds and descriptions entered earlier are discarded.
        if (partition < 1 || partition > 10) {
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryscore");
        collection.clear();
        String decimal = (String) this.getModel().getValue("decimal");
        // The decimal combo value maps to an enum name that parses to the scale number used in the
        // column keys low<scale> and high<scale>.
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        String lowAp = "low" + scale;
        String highAp = "high" + scale;
        Integer rangeHigh = (Integer) this.getModel().getValue("rangehigh");
        Integer rangeLow = (Integer) this.getModel().getValue("rangelow");
        // Every band starts closed-open. Only the first low and the last high are seeded; inner
        // bounds are left for the user. Example: partition 3, rangelow 0 and rangehigh 100 give
        // rows seq 1-3, with row 0 low 0, and row 2 high 100 made closed-closed and disabled.
        for (int i = 1; i <= partition; i++) {
            DynamicObject dyn = collection.addNew();
            dyn.set("seq", i);
            dyn.set("expression", ReviewScoreExpEnum.CLOSED_INTERVAL_OPEN.getValue());
        }
        // The range check above guarantees that both row 0 and row partition-1 exist here.
        collection.get(0).set(lowAp, rangeLow);
        // The last row's high cell is disabled because it always mirrors rangehigh.
        this.getView().setEnable(Boolean.FALSE, partition - 1, highAp);
        collection.get(partition - 1).set(highAp, rangeHigh);
        collection.get(partition - 1).set("expression", ReviewScoreExpEnum.CLOSED_INTERVAL_CLOSED.getValue());
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    private void initStarOptionCollection() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ReviewStarEntityEnum.STAR_OPTION.getEntryEntity());
        this.formatStarOptionNum(collection);
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * Labels each star-option row with its seq in the localized count pattern, for example '4颗'
     * for seq 4, and flags the row as modified.
     */
    private void formatStarOptionNum(DynamicObjectCollection collection) {
        collection.forEach(row -> {
            String num = String.format(Locale.ROOT, ResManager.loadKDString("%s颗", "ReviewFormEditPlugin_0",
                    "tdc-tjga-formplugin", new Object[0]), row.getString("seq"));
            row.set("staroptionnum", num);
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
    }

    private void formatStarScoreNum(DynamicObjectCollection collection) {
        // scoreweight is unboxed to int, so it must be set before this runs. Each label shows seq
        // and seq*scoreWeight; for example, seq 3 with weight 5 gives '3颗星-15分'.
        int scoreWeight = (int) this.getModel().getValue("scoreweight");
        collection.forEach(row -> {
            int seq = row.getInt("seq");
            String num = String.format(Locale.ROOT, ResManager.loadKDString("%1$s颗星-%2$s分", "ReviewFormEditPlugin_3",
                    "tdc-tjga-formplugin", new Object[0]), seq, seq * scoreWeight);
            row.set("starscore", num);
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
    }

    private void initStarScoreCollection() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ReviewStarEntityEnum.STAR_SCORE.getEntryEntity());
        this.formatStarScoreNum(collection);
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Adding or deleting option rows redraws the radio preview so its buttons match the rows.
        // After save-type operations, afterSave does the same for option forms.
        switch (key) {
            case "deleteentry":
            case "newentry":
                this.optionTagChange();
                break;
            case "save":
            case "confirmchangenoaudit":
            case "submit":
            case "audit":
                this.afterSave();
                break;
        }
    }

    private void afterSave() {
        String reviewType = (String) this.getModel().getValue("reviewtype");
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.OPTION.getReviewType())) {
            this.optionTagChange();
        }
        // Marks the model as unchanged, so the rows flagged dirty during the copy steps do not
        // count as pending edits.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        // The title becomes '评议形式-<name>' for every status except ADDNEW, and also for ADDNEW when
        // the his_action parameter is open_insert_data_page.
        if (status.getValue() != OperationStatus.ADDNEW.getValue() || HRStringUtils.equals(action, "open_insert_data_page")) {
            this.getView().setFormTitle(new LocaleString(String.format(Locale.ROOT, ResManager.loadKDString("评议形式-%s",
                    "ReviewFormEditPlugin_6", "tdc-tjga-formplugin", new Object[0]), this.getModel().getValue("name"))));
        }
        this.getPageCache().put("skipValidateVersionChange", "1");
        DynamicObjectCollection dataCollection = this.getModel().getEntryEntity("entryentity");
        // Runs the same load routine as the afterLoadData event when entryentity has rows, so the
        // copy into the type-specific entry can happen in both events.
        if (CollectionUtils.isNotEmpty(dataCollection)) {
            this.afterLoadData();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // newentry is checked only against the 10-option cap. confirmchange copies rows back here
        // but is not handled in afterDoOperation, while audit is handled only after the operation.
        String key = ((FormOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "newentry":
                this.beforeNewEntryOption(args);
                break;
            case "save":
            case "confirmchangenoaudit":
            case "confirmchange":
            case "submit":
                this.beforeSave();
                break;
        }
    }

    /**
     * 保存/提交/变更保存前
     */
    private void beforeSave() {
        // entryentity is emptied and refilled from the entry of the current reviewtype only, so
        // rows kept in other types' entries are not copied. A type outside the four codes leaves
        // entryentity empty.
        String reviewType = (String) this.getModel().getValue("reviewtype");
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        collection.clear();
        switch (reviewType) {
            case "10":
                this.formatOptionEntry(collection);
                break;
            case "20":
                this.formatScoreEntry(collection);
                break;
            case "30":
                this.formatStarOptionEntry(collection);
                break;
            case "40":
                this.formatStarScoreEntry(collection);
                break;
        }
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
    }

    /**
     * An empty star-score entry is first passed to reviewTypeChangeStarCollection with isClear
     * false, which resizes only when starnum is 3, and then relabelled. The rows are then copied
     * back under the generic field names.
     */
    private void formatStarScoreEntry(DynamicObjectCollection collection) {
        DynamicObjectCollection starScoreEntry = this.getModel().getEntryEntity(ReviewStarEntityEnum.STAR_SCORE.getEntryEntity());
        if (CollectionUtils.isEmpty(starScoreEntry)) {
            this.reviewTypeChangeStarCollection(false);
            this.initStarScoreCollection();
        }
        starScoreEntry.forEach(row -> {
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("entryboid", row.get("entryboidstarscore"));
            dyn.set("seq", row.get("seq"));
            dyn.set("scoretag", row.get("starscoretag"));
            dyn.set("scoredescription", row.get("starscoredescription"));
        });
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
    }

    /**
     * Same copy-back as for star scores, using the star-option field names.
     */
    private void formatStarOptionEntry(DynamicObjectCollection collection) {
        DynamicObjectCollection starOptionEntry = this.getModel().getEntryEntity(ReviewStarEntityEnum.STAR_OPTION.getEntryEntity());
        if (CollectionUtils.isEmpty(starOptionEntry)) {
            this.reviewTypeChangeStarCollection(false);
            this.initStarOptionCollection();
        }
        starOptionEntry.forEach(row -> {
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("entryboid", row.get("entryboidstaroption"));
            dyn.set("seq", row.get("seq"));
            dyn.set("scoretag", row.get("staroptiontag"));
            dyn.set("scoredescription", row.get("staroptiondescription"));
        });
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(starOptionEntry);
    }

    /**
     * Builds the same low<scale> key that initScoreEntity and scoreHighChange build inline.
     */
    private String getScoreLowAp() {
        String decimal = (String) this.getModel().getValue("decimal");
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        return "low" + scale;
    }

    private String getScoreHighAp() {
        String decimal = (String) this.getModel().getValue("decimal");
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        return "high" + scale;
    }

    /**
     * Bounds are read from the current scale's low/high columns only, so values sitting in another
     * scale's columns are not copied.
     */
    private void formatScoreEntry(DynamicObjectCollection collection) {
        String lowAp = this.getScoreLowAp();
        String highAp = this.getScoreHighAp();
        DynamicObjectCollection scoreEntry = this.getModel().getEntryEntity("entryscore");
        scoreEntry.forEach(row -> {
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("entryboid", row.get("entryboidscore"));
            dyn.set("seq", row.get("seq"));
            dyn.set("scorelow", row.get(lowAp));
            dyn.set("scorehigh", row.get(highAp));
            dyn.set("scoredescription", row.get("scoreins"));
        });
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(scoreEntry);
    }

    /**
     * Copies option rows back under the generic field names. As in the other copy-back methods, it
     * is the source rows, not the new ones, that get the modified flags.
     */
    private void formatOptionEntry(DynamicObjectCollection collection) {
        DynamicObjectCollection optionEntry = this.getModel().getEntryEntity("entryoption");
        optionEntry.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("entryboid", row.get("entryboidoption"));
            dyn.set("seq", row.get("seq"));
            dyn.set("scoretag", row.get("optiontag"));
            dyn.set("scoredescription", row.get("optiondescription"));
            row.getDataEntityState().setBizChanged(true);
            row.getDataEntityState().setDirty(true);
            row.getDataEntityState().setPushChanged(true);
        });
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(optionEntry);
    }

    private void beforeNewEntryOption(BeforeDoOperationEventArgs args) {
        int size = this.getModel().getEntryEntity("entryoption").size();
        // The cap of 10 matches the ten preview controls radiofield1 to radiofield10. Cancelling
        // the operation stops the new row from being added.
        if (size == 10) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可以配置10个选项。",
                    "ReviewFormEditPlugin_1", "tdc-tjga-formplugin", new Object[0]));
            args.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        super.beforePropertyChanged(args);
        String key = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // A first selection, with an empty old value, needs no confirmation and leaves the cache
        // empty, so propertyChanged applies it at once. Otherwise both values are cached and a
        // confirm dialog with callback id reviewTypeChange is shown. While oldreviewtype stays
        // cached, propertyChanged skips the change and confirmCallBack later applies or reverts
        // it.
        if (HRStringUtils.equals(key, "reviewtype")) {
            String oldValue = (String) changeSet[0].getOldValue();
            String newValue = (String) changeSet[0].getNewValue();
            if (HRStringUtils.isEmpty(oldValue)) {
                return;
            }
            this.getPageCache().put("oldreviewtype", oldValue);
            this.getPageCache().put("newreviewtype", newValue);
            String label = ReviewFormTypeEnum.getLabelByReviewType(oldValue);
            String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("切换后，将清空已填写的%s，是否确认切换？", "ReviewFormEditPlugin_7",
                            "tdc-tjga-formplugin", new Object[0]), label);
            CommonFormService.showDefaultConfirm(this, msg, "reviewTypeChange");
        }
        // The previous isscore is kept so that a declined type switch can restore it.
        if (HRStringUtils.equals(key, "isscore")) {
            String oldValue = (String) changeSet[0].getOldValue();
            this.getPageCache().put("oldisscore", oldValue);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        switch (key) {
            case "isscore":
                this.isScoreChange(changeSet);
                break;
            case "reviewtype":
                this.reviewTypeChange(changeSet);
                break;
            case "optiontag":
                this.optionTagChange();
                break;
            case "starnum":
                this.starNumChange(changeSet);
                break;
            case "staroptiontag":
            case "starscoretag":
                this.starOptionTagChange(key);
                break;
            case "scoreweight":
                this.scoreWeightChange(changeSet);
                break;
            case "rangelow":
            case "rangehigh":
                this.scoreRangeChange(changeSet);
                break;
            case "decimal":
                // The scale change rebuilds entryscore; the preview field is then redrawn with the
                // new scale.
                this.decimalScaleChange(changeSet);
                // 重新绘制预览得分
                this.reloadPreScore();
                break;
            case "partition":
                this.scorePartitionChange(changeSet);
                break;
        }
        // Runs in addition to the switch for any field whose name starts with high, which covers
        // the per-scale high columns of entryscore; rangehigh does not match this prefix.
        if (key.startsWith("high")) {
            this.scoreHighChange(changeSet, key);
        }
    }

    private void scoreRangeChange(ChangeData[] changeSet) {
        // 输入框清空 属于正常逻辑
        if (changeSet[0].getNewValue() == null) {
            return;
        }
        // Values outside 0..1000 are ignored without a message.
        int newValue = (int) changeSet[0].getNewValue();
        if (newValue < 0 || newValue > 1000) {
            return;
        }
        if (this.getModel().getValue("rangelow") == null || this.getModel().getValue("rangehigh") == null) {
            return;
        }
        // With rangelow 80 and rangehigh 60, or equal values, a tip is shown and rangehigh is
        // cleared without firing its event. initInputScore still rebuilds entryscore and the
        // preview, whose scope then becomes [80,0] because an empty high counts as 0.
        int rangeLow = (int) this.getModel().getValue("rangelow");
        int rangeHigh = (int) this.getModel().getValue("rangehigh");
        if (rangeLow >= rangeHigh) {
            this.getView().showTipNotification(ResManager.loadKDString("能力素质项的最高分必须大于最低分。",
                    "ReviewFormEditPlugin_8", "tdc-tjga-formplugin", new Object[0]));
            ControlUtil.setValueNoChangedEvent(this.getView(), "rangehigh", null);
        }
        this.initInputScore();
    }


    /**
     * Checks a band's new upper bound against the same row's lower bound and carries it into the
     * next row's lower bound so adjacent bands meet. Example: with row 0 low 0, setting its high
     * to 60 writes 60 into row 1's low, while setting it to -5 shows the message for row 1 and
     * clears the cell. A zero high is skipped like an empty one, so it is neither checked nor
     * carried over.
     */
    private void scoreHighChange(ChangeData[] changeSet, String key) {
        BigDecimal newValue = (BigDecimal) changeSet[0].getNewValue();
        // 清空最高分时不做校验
        if (newValue == null || newValue.doubleValue() == 0) {
            return;
        }
        int rowIndex = changeSet[0].getRowIndex();
        String decimal = (String) this.getModel().getValue("decimal");
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        String lowAp = "low" + scale;
        // The row's low must be set here, because compareTo is called on it.
        BigDecimal oldLow = (BigDecimal) this.getModel().getValue(lowAp, rowIndex);
        int i = oldLow.compareTo(newValue);
        if (i >= 0) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("能力素质项-分值说明第%s行：“最高分”需大于“最低分”。",
                    "ReviewFormEditPlugin_9", "tdc-tjga-formplugin", new Object[0]), rowIndex + 1);
            CommonFormService.showDefaultCancelConfirm(this, message, "");
            // Clearing through setValue fires propertyChanged again for this key, and that call
            // returns early on the null value.
            this.getModel().setValue(key, null, rowIndex);
            return;
        }
        // No handler reacts to low columns, so this write does not chain into further changes.
        this.getModel().setValue(lowAp, newValue, rowIndex + 1);
    }

    /**
     * Resizes entryscore to the new partition count while keeping existing bounds. Growing from 2
     * to 4 resets row 1's high to 0 and reopens it, then adds rows seq 3 and 4, each with low
     * copied from the previous row's high: row 1's reset high for row 2, and row 2's unset high
     * for row 3. Row 1's high is enabled again. Shrinking from 4 to 2 drops rows 2 and 3. In both
     * cases the new last row is locked, gets rangehigh and a closed-closed expression, and row 0
     * gets rangelow.
     */
    private void scorePartitionChange(ChangeData[] changeSet) {
        // 输入框清空 属于正常逻辑
        if (changeSet[0].getNewValue() == null) {
            return;
        }
        int newValue = (int) changeSet[0].getNewValue();
        if (newValue < 1 || newValue > 10) {
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryscore");
        String decimal = (String) this.getModel().getValue("decimal");
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        int size = collection.size();
        // 获取最高最低得分
        Object rangeHighNow = this.getModel().getValue("rangehigh");
        Object rangeLowNow = this.getModel().getValue("rangelow");
        String lowAp = "low" + scale;
        String highAp = "high" + scale;
        // When rangehigh or rangelow is empty, the entry's current outer bounds are kept instead.
        // This reads rows size-1 and 0, so entryscore must not be empty in that case.
        int rangeHigh = (rangeHighNow == null) ? collection.get(size - 1).getInt(highAp) : (int) rangeHighNow;
        int rangeLow = (rangeLowNow == null) ? collection.get(0).getInt(lowAp) : (int) rangeLowNow;
        if (newValue > size) {
            collection.get(size - 1).set(highAp, 0);
            collection.get(size - 1).set("expression", ReviewScoreExpEnum.CLOSED_INTERVAL_OPEN.getValue());
            for (int i = size + 1; i <= newValue; i++) {
                DynamicObject dyn = collection.addNew();
                dyn.set("seq", i);
                dyn.set(lowAp, collection.get(i - 2).get(highAp));
                dyn.set("expression", ReviewScoreExpEnum.CLOSED_INTERVAL_OPEN.getValue());
            }
            this.getView().setEnable(Boolean.TRUE, size - 1, highAp);
        } else {
            collection.subList(newValue, size).clear();
        }
        this.getView().setEnable(Boolean.FALSE, newValue - 1, highAp);
        collection.get(newValue - 1).set(highAp, rangeHigh);
        collection.get(0).set(lowAp, rangeLow);
        collection.get(newValue - 1).set("expression", ReviewScoreExpEnum.CLOSED_INTERVAL_CLOSED.getValue());
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    private void decimalScaleChange(ChangeData[] changeSet) {
        String newValue = (String) changeSet[0].getNewValue();
        String oldValue = (String) changeSet[0].getOldValue();
        this.decimalScaleChange(newValue, oldValue);
    }

    /**
     * Swaps the visible low/high column pair from the old scale to the new one, then rebuilds
     * entryscore, so changing the scale discards any bands already entered.
     */
    private void decimalScaleChange(String newValue, String oldValue) {
        String newScale = ReviewDecimalScaleEnum.getNameByValue(newValue);
        String oldScale = ReviewDecimalScaleEnum.getNameByValue(oldValue);
        this.getView().setVisible(Boolean.FALSE, "low" + oldScale, "high" + oldScale);
        this.getView().setVisible(Boolean.TRUE, "low" + newScale, "high" + newScale);
        initScoreEntity();
    }

    /**
     * Replaces the previewscore panel's metadata with a decimal field at the current scale and a
     * scope built from rangelow and rangehigh, with empty values counting as 0. For example, low 0
     * and high 100 give '[0,100]'.
     */
    private void reloadPreScore() {
        // 显示小数位数对应分值的精度
        String decimal = (String) this.getModel().getValue("decimal");
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        // 最高分/最低分
        Object lowValue = this.getModel().getValue("rangelow");
        Object highValue = this.getModel().getValue("rangehigh");
        int low = lowValue == null ? 0 : (int) lowValue;
        int high = highValue == null ? 0 : (int) highValue;
        String scope = "[" + low + "," + high + "]";
        FlexPanelAp flexPanelAp = this.formatLoadPreScore(scale, scope);
        this.getView().updateControlMetadata("previewscore", flexPanelAp.createControl());
    }

    private void scoreWeightChange(ChangeData[] changeSet) {
        // 输入框清空 属于正常逻辑
        if (changeSet[0].getNewValue() == null) {
            return;
        }
        int newValue = (int) changeSet[0].getNewValue();
        // Weights outside 1..1000 are ignored. A valid weight relabels every star-score row; for
        // example, weight 2 turns row 5 into '5颗星-10分'.
        if (newValue < 1 || newValue > 1000) {
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ReviewStarEntityEnum.STAR_SCORE.getEntryEntity());
        this.formatStarScoreNum(collection);
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * key serves both to look up the star enum by operation key and as the field read from each
     * row. Texts are taken in row order and applied to the Rate control matching the current
     * starnum; if that control is missing, nothing is applied.
     */
    private void starOptionTagChange(String key) {
        // 获取dyn数据
        ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByOperationKey(key);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(starEntity.getEntryEntity());
        // 获取描述内容
        List<String> texts = collection.stream().map(row -> row.getString(key)).collect(Collectors.toList());
        int starNum = (int) this.getModel().getValue("starnum");
        String rateAp = starEntity.getRateApPrefix() + starNum;
        Rate rate = this.getControl(rateAp);
        if (rate == null) {
            return;
        }
        rate.setRateTexts(texts);
    }

    private void starNumChange() {
        int newValue = (int) this.getModel().getValue("starnum");
        this.starNumChange(newValue);
    }

    private void starNumChange(ChangeData[] changeSet) {
        // 输入框清空 属于正常逻辑
        if (changeSet[0].getNewValue() == null) {
            return;
        }
        int newValue = (int) changeSet[0].getNewValue();
        // Star counts outside 3..10, the range of the Rate controls, are ignored.
        if (newValue < 3 || newValue > 10) {
            return;
        }
        this.starNumChange(newValue);
    }

    private void starNumChange(int newValue) {
        // 获取当前类型
        String reviewFormType = (String) this.getModel().getValue("reviewtype");
        this.starNumChange(newValue, reviewFormType);
    }

    /**
     * When the current type has no star enum, nothing happens. Growing from 3 to 5 adds rows seq 4
     * and 5 and relabels every row, while shrinking keeps the first newValue rows. Rate texts,
     * cache and view are refreshed afterwards.
     */
    private void starNumChange(int newValue, String reviewFormType) {
        // 枚举实体
        ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByFormType(reviewFormType);
        if (starEntity == null) {
            return;
        }
        // 获取实体对象
        DynamicObjectCollection collection = this.getModel().getEntryEntity(starEntity.getEntryEntity());
        // 填充数据
        int size = collection.size();
        if (newValue > size) {
            for (int i = size + 1; i <= newValue; i++) {
                DynamicObject dyn = collection.addNew();
                dyn.set("seq", i);
            }
            // 序号&顶部数据填充
            if (HRStringUtils.equals(reviewFormType, ReviewFormTypeEnum.STAR_OPTION.getReviewType())) {
                this.formatStarOptionNum(collection);
            } else {
                this.formatStarScoreNum(collection);
            }
        } else {
            collection.subList(newValue, size).clear();
        }
        // 动态按钮数量
        this.starOptionTagChange(starEntity.getOperationKey());
        // 更新实体属性到缓存
        this.getModel().updateEntryCache(collection);
        // 刷新前端实体
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs loadCustomControlMetasArgs) {
        super.loadCustomControlMetas(loadCustomControlMetasArgs);
        // The preview panel is supplied as custom control metadata when the form loads;
        // reloadPreScore later replaces it with the form's own scale and range.
        loadCustomControlMetasArgs.getItems().add(this.loadPreScore());
    }

    private Map<String, Object> loadPreScore() {
        // The initial preview uses scale 2 and scope [0,0], and only the panel id and its items
        // are passed on.
        FlexPanelAp flexPanelAp = this.formatLoadPreScore(2, "[0,0]");
        Map<String, Object> flexMap = new HashMap<>(4);
        flexMap.put("id", "previewscore");
        flexMap.put("items", flexPanelAp.createControl().get("items"));
        return flexMap;
    }

    /**
     * Builds a flex panel holding one decimal field labelled '得分：'. scale and dataScope set the
     * preview's decimal places and value range, while precision is fixed at 23.
     */
    private FlexPanelAp formatLoadPreScore(int scale, String dataScope) {
        FieldAp fieldAp = new HRFieldAp.Builder("decimalfield").setName(ResManager.loadKDString("得分：", "ReviewFormEditPlugin_4", "tdc-tjga-formplugin", new Object[0])).build();
        fieldAp.setFireUpdEvt(Boolean.TRUE);
        fieldAp.setFieldStyle(2);
        fieldAp.setWidth(new LocaleString("150px"));
        fieldAp.setLabelWidth(new LocaleString("40px"));
        fieldAp.setLabelDirection("h");
        DecimalField decimalField = new DecimalField();
        decimalField.setScale(scale);
        decimalField.setPrecision(23);
        decimalField.setDataScope(dataScope);
        decimalField.setName(new LocaleString(""));
        fieldAp.setField(decimalField);
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("previewscore").setName("previewscore").build();
        flexPanelAp.getItems().add(fieldAp);
        return flexPanelAp;
    }

    /**
     * 选项内容变更 动态维护前端引用互斥单选按钮组件
     */
    private void optionTagChange() {
        this.formatPreviewOptionCombo();
    }

    /**
     * Hides all ten radio buttons, then shows the button whose number equals each option row's seq
     * and captions it with the row's tag in the current locale. For example, rows seq 1-3 show
     * radiofield1 to radiofield3.
     */
    private void formatPreviewOptionCombo() {
        // 将所有单选设置为不可见
        String[] arr = new String[10];
        for (int i = 1; i <= 10; i++) {
            arr[i - 1] = "radiofield" + i;
        }
        this.getView().setVisible(Boolean.FALSE, arr);
        // 获取实体数据
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryoption");
        collection.forEach(row -> {
            OrmLocaleValue optionTag = (OrmLocaleValue) row.getLocaleString("optiontag");
            int seq = row.getInt("seq");
            String radioAp = "radiofield" + seq;
            this.getView().setVisible(Boolean.TRUE, radioAp);
            RadioEdit radioEdit = this.getControl(radioAp);
            radioEdit.setCaption(new LocaleString(optionTag.getLocaleValue()));
        });
    }

    /**
     * 是否评分
     *
     * @param changeSet
     */
    private void isScoreChange(ChangeData[] changeSet) {
        String newValue = (String) changeSet[0].getNewValue();
        String oldValue = (String) changeSet[0].getOldValue();
        this.isScoreChange(newValue, oldValue);
    }

    /**
     * Refills the reviewtype combo with the types that match the new isscore value. A non-empty
     * old value marks a user edit, so reviewtype is also cleared. confirmCallBack's decline path
     * restores isscore from oldisscore when it differs, undoing such a change.
     */
    private void isScoreChange(String newValue, String oldValue) {
        // 获取类型
        List<ReviewFormTypeEnum> reviewTypes = ReviewFormTypeEnum.getReviewTypeByIsScore(newValue);
        ComboEdit control = this.getControl("reviewtype");
        control.setComboItems(this.formatReviewTypeCombo(reviewTypes));
        // 不是初始化赋值的时候，清空评估类型本身的值
        if (HRStringUtils.isNotEmpty(oldValue)) {
            this.getModel().setValue("reviewtype", "");
        }
    }

    /**
     * Each enum becomes a combo item, with its name as the caption and its review type code as the
     * value.
     */
    private List<ComboItem> formatReviewTypeCombo(List<ReviewFormTypeEnum> reviewTypes) {
        return reviewTypes.stream().map(row -> {
            String name = row.getName();
            String value = row.getReviewType();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(name));
            comboItem.setValue(value);
            return comboItem;
        }).collect(Collectors.toList());
    }

    /**
     * 评估类型
     *
     * @param changeSet
     */
    private void reviewTypeChange(ChangeData[] changeSet) {
        // While a switch awaits confirmation, the cached oldreviewtype makes this return, so such
        // a change is applied only from confirmCallBack.
        if (this.getPageCache().get("oldreviewtype") != null) {
            return;
        }
        String newValue = (String) changeSet[0].getNewValue();
        String oldValue = (String) changeSet[0].getOldValue();
        this.reviewTypeChange(newValue, oldValue, Boolean.TRUE);
    }

    /**
     * Hides the previous type's entry panel and isscore label, runs the new type's init, and then
     * shows its panel, its isscore label and labelpreview. An empty new value only hides the old
     * type's controls. An empty old value means initialization, so isscore is set from the new
     * type instead. isClear decides whether star types reset starnum to 3.
     */
    private void reviewTypeChange(String newValue, String oldValue, boolean isClear) {
        if (HRStringUtils.isEmpty(newValue)) {
            if (HRStringUtils.isNotEmpty(oldValue)) {
                this.getView().setVisible(Boolean.FALSE, ReviewFormTypeEnum.getIsScoreByReviewType(oldValue).getLabel(),"labelpreview");
                this.getView().setVisible(Boolean.FALSE, ReviewFormTypeEnum.getEntityFlexByReviewType(oldValue));
            }
            return;
        }
        ReviewFormIsScoreEnum reviewFormIsScoreEnum = ReviewFormTypeEnum.getIsScoreByReviewType(newValue);
        String isScore = reviewFormIsScoreEnum.getValue();
        if (HRStringUtils.isNotEmpty(oldValue)) {
            this.getView().setVisible(Boolean.FALSE, ReviewFormTypeEnum.getEntityFlexByReviewType(oldValue));
            String isScoreOld = ReviewFormTypeEnum.getIsScoreByReviewType(oldValue).getValue();
            this.getView().setVisible(Boolean.FALSE, ReviewFormIsScoreEnum.getLabelByValue(isScoreOld));
        } else {
            this.getModel().setValue("isscore", isScore);
        }
        switch (newValue) {
            case "10":
                this.initOption();
                break;
            case "20":
                this.initInputScore();
                break;
            case "30":
                this.reviewTypeChangeStarCollection(isClear);
                this.initStarOptionCollection();
                break;
            case "40":
                this.reviewTypeChangeStarCollection(isClear);
                this.initStarScoreCollection();
                break;
        }
        this.getView().setVisible(Boolean.TRUE, ReviewFormTypeEnum.getEntityFlexByReviewType(newValue));
        this.getView().setVisible(Boolean.TRUE, ReviewFormIsScoreEnum.getLabelByValue(isScore),"labelpreview");
    }

    /**
     * When starnum is already 3, the star entry is resized directly. Otherwise, with isClear set,
     * starnum is set to 3 through the model, and the starnum handler does the resize. With isClear
     * false and a count other than 3, nothing changes.
     */
    private void reviewTypeChangeStarCollection(boolean isClear) {
        // 刷新实体&按钮数量&动态按钮文案
        int starNum = (int) this.getModel().getValue("starnum");
        if (starNum == 3) {
            this.starNumChange(3);
        } else if (isClear) {
            this.getModel().setValue("starnum", 3);
        }
    }

    /**
     * The clicked star count times scoreweight becomes the rate score and the labelprestarscore
     * text, and labelprestartag shows the starscoretag of row score-1. For example, 4 stars with
     * weight 5 give '20分' and the tag of row 3.
     */
    @Override
    public void update(RateEvent evt) {
        Number rateScore = evt.getRateScore();
        int score = rateScore.intValue();
        int scoreWeight = (int) this.getModel().getValue("scoreweight");
        int starNum = (int) this.getModel().getValue("starnum");
        String reviewType = (String) this.getModel().getValue("reviewtype");
        ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByFormType(reviewType);
        // The control is chosen from the current starnum, not from the event source.
        String rateAp = starEntity.getRateApPrefix() + starNum;
        Rate rate = this.getControl(rateAp);
        rate.setRateScore(score * scoreWeight);
        int sum = score * scoreWeight;
        Label labelScore = this.getControl("labelprestarscore");
        String text = String.format(Locale.ROOT, ResManager.loadKDString("%s分", "ReviewFormEditPlugin_5",
                "tdc-tjga-formplugin", new Object[0]), sum);
        labelScore.setText(text);
        // score must be at least 1 so that row score-1 exists in the current type's star entry.
        String scoreTag = this.getModel().getEntryEntity(starEntity.getEntryEntity()).get(score - 1).getString("starscoretag");
        Label labelTag = this.getControl("labelprestartag");
        labelTag.setText(scoreTag);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int resultValue = messageBoxClosedEvent.getResult().getValue();
        // On Yes, the form defaults are reset for the old type, the new type is shown with isClear
        // true, and the old type's entry rows are deleted. On No, reviewtype is put back without
        // firing events, and isscore is restored when it differs from oldisscore. Both paths drop
        // the two cached types, which lets propertyChanged handle reviewtype again.
        if (HRStringUtils.equals(callBackId, "reviewTypeChange")) {
            if (resultValue == MessageBoxResult.Yes.getValue()) {
                // 初始化表单中默认数据
                this.initEmptyEntry(this.getPageCache().get("oldreviewtype"));
                // initEmptyEntry runs first so that the new type's init reads the reset defaults.
                this.reviewTypeChange(this.getPageCache().get("newreviewtype"), this.getPageCache().get("oldreviewtype"), Boolean.TRUE);
                // 执行删除数据
                this.getModel().deleteEntryData(ReviewFormTypeEnum.getEntryEntity(this.getPageCache().get("oldreviewtype")));
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "reviewtype", this.getPageCache().get("oldreviewtype"));
                String isScore = (String) this.getModel().getValue("isscore");
                String isScoreOld = this.getPageCache().get("oldisscore");
                if (!HRStringUtils.equals(isScore, isScoreOld)) {
                    ControlUtil.setValueNoChangedEvent(this.getView(), "isscore", isScoreOld);
                    // The empty old value keeps isScoreChange from clearing reviewtype again while
                    // it refills the combo.
                    this.isScoreChange(isScoreOld, "");
                }
            }
            this.getPageCache().remove("newreviewtype");
            this.getPageCache().remove("oldreviewtype");
        }
    }

    /**
     * Resets scoreweight to 1, rangelow and rangehigh to 0, and partition to 1 without change
     * events, but sets decimal through the model, so a change to SCALE_0 runs the decimal handler.
     * For a star old type, the old star entry is cut to 3 rows and both preview labels are
     * blanked.
     */
    private void initEmptyEntry(String oldReviewType) {
        // 评分权重
        ControlUtil.setValueNoChangedEvent(this.getView(), "scoreweight", 1);
        ControlUtil.setValueNoChangedEvent(this.getView(), "rangelow", 0);
        ControlUtil.setValueNoChangedEvent(this.getView(), "rangehigh", 0);
        this.getModel().setValue("decimal", ReviewDecimalScaleEnum.SCALE_0.getValue());
        ControlUtil.setValueNoChangedEvent(this.getView(), "partition", 1);
        if (HRStringUtils.equals(oldReviewType, ReviewFormTypeEnum.STAR_OPTION.getReviewType())
                || HRStringUtils.equals(oldReviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
            this.starNumChange(3, oldReviewType);
            Label labelScore = this.getControl("labelprestarscore");
            labelScore.setText("");
            Label labelStarTag = this.getControl("labelprestartag");
            labelStarTag.setText("");
        }
    }

}
