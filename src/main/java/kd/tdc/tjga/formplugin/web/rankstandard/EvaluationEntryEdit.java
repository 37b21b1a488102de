/*
 * Fills the review-form entry grids of a form from a stored review form and shows its score
 * totals. initEntry loads the review form by id and stores it in the reviewformv field. It then
 * uses reviewtype to make one of four grids visible and fill it: 10 option, 20 score, 30 star
 * option, 40 star score. Each fill method clears its grid, copies the stored entryentity rows
 * across, then updates the entry cache and refreshes the view; the star variants then write a
 * formatted count label into each row. For types 20 and 40 the totalscope label gets a computed
 * maximum and sumscope a value derived from reallyAllScore.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tjga.business.domain.service.config.IReviewFormDomainService;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewScoreExpEnum;
import kd.tdc.tjga.common.util.ControlUtil;

/**
 *@description 评分配置表单编辑页面
 */
public class EvaluationEntryEdit extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(EvaluationEntryEdit.class);
    /**
     * sumscope shows the value derived from reallyAllScore, totalscope the computed maximum total.
     */
    private static final String LABEL_SUMSCOPE = "sumscope";
    private static final String LABEL_TOTALSCOPE = "totalscope";

    /**
     * 初始化评审表分录值
     *
     * @param reviewformId          主表id
     * @param capItemEvalParamInfos 项目扩展评价列表
     */
    protected void initEntry(long reviewformId, List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        // Passes a null total, so types 20 and 40 show "0.00" in the sumscope label.
        initEntry(reviewformId, capItemEvalParamInfos, null);
    }

    protected void initEntry(long reviewformId, List<CapItemEvalParamInfo> capItemEvalParamInfos, String reallyAllScore) {
        // An id of 0 means no review form is loaded and no grid is shown or filled; only a warning
        // is logged.
        if (reviewformId == 0) {
            LOGGER.warn("reviewformId==0L");
            return;
        }
        DynamicObject reviewform = IReviewFormDomainService.getInstance().queryReviewFormById("", reviewformId);
        getModel().setValue("reviewformv", reviewform);
        String reviewType = reviewform.getString("reviewtype");
        DynamicObjectCollection collection = reviewform.getDynamicObjectCollection("entryentity");
        // Any other reviewtype fills no grid and sets no labels.
        switch (reviewType) {
            case "10":
                this.getView().setVisible(Boolean.TRUE, "entryoption");
                this.initOptionEntryValue(collection);
                break;
            case "20":
                this.getView().setVisible(Boolean.TRUE, "entryscore");
                // All six precision columns are hidden first; initScoreEntryValue then shows only
                // the low/high pair matching the form's decimal setting.
                this.getView().setVisible(Boolean.FALSE, "low0", "low1", "low2", "high0", "high1", "high2");
                this.initScoreEntryValue(reviewform, collection);
                // isweighton comes from the show parameters and counts as false when absent.
                boolean isweighton = getView().getFormShowParameter().getCustomParam("isweighton") == null ? false : (boolean) getView().getFormShowParameter().getCustomParam("isweighton");
                Object rangehigh = reviewform.get("rangehigh");
                int higher = rangehigh == null ? 0 : (int) rangehigh;
                // The maximum total is rangehigh itself when weighting is on, otherwise rangehigh
                // for each evaluated item, e.g. rangehigh 100 and 3 items give 300; a null
                // rangehigh gives 0.
                double allScore = Double.parseDouble(String.valueOf(isweighton ? higher : higher * capItemEvalParamInfos.size()));
                String decimal = reviewform.getString("decimal");
                Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
                // The total is always shown with two decimals, e.g. 300 becomes "300.00".
                BigDecimal bigDecimal = new BigDecimal(formatHighScore(allScore, 2));
                ControlUtil.setLabelText(getView(), LABEL_TOTALSCOPE, bigDecimal.toString());
                // The achieved total is rounded half-up to two places, e.g. "87.455" gives
                // "87.46"; an empty or null value shows "0.00".
                ControlUtil.setLabelText(getView(), LABEL_SUMSCOPE, HRStringUtils.isNotEmpty(reallyAllScore) ? new BigDecimal(reallyAllScore).setScale(2, RoundingMode.HALF_UP).toString() : "0.00");
                break;
            case "30":
                this.getView().setVisible(Boolean.TRUE, "entrystaroption");
                this.initStarOptionEntryValue(collection);
                break;
            case "40":
                this.getView().setVisible(Boolean.TRUE, "entrystarscore");
                this.initStarScoreEntryValue(reviewform, collection);
                // Star scores are scoreweight points per star; a null scoreweight counts as 0.
                Object scoreweight = reviewform.get("scoreweight");
                int scoreWeight = scoreweight == null ? 0 : (int) scoreweight;
                boolean isweighton2 = getView().getFormShowParameter().getCustomParam("isweighton") == null ? false : (boolean) getView().getFormShowParameter().getCustomParam("isweighton");

                if (isweighton2) {
                    // The weighted maximum is scoreweight times the number of star rows with two
                    // decimals, e.g. weight 5 and 5 rows give "25.00".
                    ControlUtil.setLabelText(getView(), LABEL_TOTALSCOPE, formatHighScore(Double.parseDouble(String.valueOf(scoreWeight * collection.size())), 2));
                    // Here the achieved total is truncated rather than rounded, e.g. "12.349"
                    // shows "12.34".
                    ControlUtil.setLabelText(getView(), LABEL_SUMSCOPE, HRStringUtils.isNotEmpty(reallyAllScore) ? new BigDecimal(reallyAllScore).setScale(2, BigDecimal.ROUND_DOWN).toString() : "0.00");
                } else {
                    // The unweighted maximum also multiplies by the number of items and has no
                    // decimals, e.g. weight 5, 5 rows and 2 items give "50".
                    ControlUtil.setLabelText(getView(), LABEL_TOTALSCOPE, String.valueOf(scoreWeight * collection.size() * capItemEvalParamInfos.size()));
                    // The integer part of reallyAllScore is multiplied by scoreweight, e.g. "3.7"
                    // with weight 5 shows "15".
                    ControlUtil.setLabelText(getView(), LABEL_SUMSCOPE, HRStringUtils.isNotEmpty(reallyAllScore) ? String.valueOf(Double.valueOf(reallyAllScore).intValue() * scoreWeight) : "0.00");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds the pattern "0." followed by scale zeros, so scale 2 gives "0.00": at least one
     * integer digit, exactly scale decimals and no grouping, e.g. 1234.5 gives "1234.50".
     * DecimalFormat rounds half-even by default.
     */
    private String formatHighScore(double allScore, int scale) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("0.");
        for (int i = 0; i < scale; ++i) {
            stringBuilder.append('0');
        }
        return new DecimalFormat(stringBuilder.toString()).format(allScore);
    }

    /**
     * 显示选择题分录值
     *
     * @param dataCollection 配置数据实体列表
     */
    private void initOptionEntryValue(DynamicObjectCollection dataCollection) {
        // Clearing first means a repeated call replaces the rows instead of appending to them.
        DynamicObjectCollection collection = getModel().getEntryEntity("entryoption");
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            // id and seq are copied so each grid row keeps the identity and order of its stored
            // source row.
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidoption", row.get("entryboid"));
            dyn.set("optiontag", row.get("scoretag"));
            dyn.set("optiondescription", row.get("scoredescription"));
            // Each new row is flagged as changed and dirty so the model treats it as modified data
            // rather than unchanged loaded data.
            dyn.getDataEntityState().setBizChanged(true);
            dyn.getDataEntityState().setDirty(true);
            dyn.getDataEntityState().setPushChanged(true);
        });
        // The entry cache is updated before the view is refreshed so the grid shows the rebuilt
        // rows.
        getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * 显示打分题分录值
     *
     * @param reviewform     业务实体
     * @param dataCollection 配置数据实体列表
     */
    private void initScoreEntryValue(DynamicObject reviewform, DynamicObjectCollection dataCollection) {
        DynamicObjectCollection collection = getModel().getEntryEntity("entryscore");
        collection.clear();
        // The field names depend on the decimal setting, e.g. low2 and high2 for a two-decimal
        // form, so scores land in columns of matching precision.
        String lowAp = getScoreLowAp(reviewform);
        String highAp = getScoreHighAp(reviewform);
        for (DynamicObject row : dataCollection) {
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidscore", row.get("entryboid"));
            dyn.set(lowAp, row.getBigDecimal("scorelow"));
            dyn.set(highAp, row.getBigDecimal("scorehigh"));
            dyn.set("scoreins", row.get("scoredescription"));
            // Every row starts as CLOSED_INTERVAL_OPEN; only the last row is changed after the
            // loop.
            dyn.set("expression", ReviewScoreExpEnum.CLOSED_INTERVAL_OPEN.getValue());
            dyn.getDataEntityState().setBizChanged(true);
            dyn.getDataEntityState().setDirty(true);
            dyn.getDataEntityState().setPushChanged(true);
        }
        int partition = collection.size();
        // With no stored rows, no cell is disabled and the empty grid is still refreshed.
        if (partition != 0) {
            // 将最后一行数据的【最高分】字段设置为不可编辑
            getView().setEnable(Boolean.FALSE, partition - 1, highAp);
            // 将最后一行数据的【最高分】字段设置为不可编辑后,需要对字段的表达式重新赋值
            collection.get(partition - 1).set("expression", ReviewScoreExpEnum.CLOSED_INTERVAL_CLOSED.getValue());
        }
        getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
        // Shows only the pair chosen above, undoing the hiding of all six columns done in
        // initEntry.
        this.getView().setVisible(Boolean.TRUE, lowAp, highAp);
    }

    /**
     * 显示星级选择题分录值
     *
     * @param dataCollection 配置数据实体列表
     */
    private void initStarOptionEntryValue(DynamicObjectCollection dataCollection) {
        DynamicObjectCollection collection = getModel().getEntryEntity("entrystaroption");
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidstaroption", row.get("entryboid"));
            dyn.set("staroptiontag", row.get("scoretag"));
            dyn.set("staroptiondescription", row.get("scoredescription"));
            dyn.getDataEntityState().setBizChanged(true);
            dyn.getDataEntityState().setDirty(true);
            dyn.getDataEntityState().setPushChanged(true);
        });
        getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
        // Runs after the cache update, rereads the grid to add the star count labels, then
        // refreshes it again.
        this.initStarOptionCollection();
    }

    /**
     * 显示星级选择题集合分录值
     */
    private void initStarOptionCollection() {
        DynamicObjectCollection collection = getModel().getEntryEntity("entrystaroption");
        formatStarOptionNum(collection);
        getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * 格式化颗数格式
     *
     * @param collection 实体数据
     */
    private void formatStarOptionNum(DynamicObjectCollection collection) {
        collection.forEach(row -> {
            // Fills the localized template with the row's seq, e.g. seq 3 gives "3颗" with the
            // default text.
            String num = String.format(Locale.ROOT, ResManager.loadKDString("%s颗", "EvaluationEntryEdit_0", "tdc-tjga-formplugin", new Object[0]),
                    row.getString("seq"));
            row.set("staroptionnum", num);
        });
    }

    /**
     * 显示星级打分题分录值
     *
     * @param reviewform     业务实体
     * @param dataCollection 配置数据实体列表
     */
    private void initStarScoreEntryValue(DynamicObject reviewform, DynamicObjectCollection dataCollection) {
        DynamicObjectCollection collection = getModel().getEntryEntity("entrystarscore");
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id", row.get("id"));
            dyn.set("seq", row.get("seq"));
            dyn.set("entryboidstarscore", row.get("entryboid"));
            dyn.set("starscoretag", row.get("scoretag"));
            dyn.set("starscoredescription", row.get("scoredescription"));
            dyn.getDataEntityState().setBizChanged(true);
            dyn.getDataEntityState().setDirty(true);
            dyn.getDataEntityState().setPushChanged(true);
        });
        getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
        this.initStarScoreCollection(reviewform);
    }

    /**
     * 显示星级打分题集合分录值
     *
     * @param reviewform 业务实体
     */
    private void initStarScoreCollection(DynamicObject reviewform) {
        DynamicObjectCollection collection = getModel().getEntryEntity("entrystarscore");
        formatStarScoreNum(reviewform, collection);
        getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * 格式化星级打分格式
     *
     * @param reviewform 业务实体
     * @param collection 星级打分分录数据
     */
    private void formatStarScoreNum(DynamicObject reviewform, DynamicObjectCollection collection) {
        int scoreWeight = reviewform.getInt("scoreweight");
        collection.forEach(row -> {
            int seq = row.getInt("seq");
            // Each label shows seq stars and seq times scoreweight points, e.g. seq 3 and weight 5
            // give "3颗星-15分" with the default text.
            String num = String.format(Locale.ROOT, ResManager.loadKDString("%1$s颗星-%2$s分", "EvaluationEntryEdit_1", "tdc-tjga-formplugin", new Object[0]), seq, seq * scoreWeight);

            row.set("starscore", num);
        });
    }

    /**
     * 获取【low】的精度值
     *
     * @param reviewform 业务实体
     * @return low精度
     */
    private String getScoreLowAp(DynamicObject reviewform) {
        String decimal = reviewform.getString("decimal");
        // The enum name for the decimal value must be numeric, or parseInt throws
        // NumberFormatException; low0, low1 and low2 are the columns initEntry hides.
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        return "low" + scale;
    }

    /**
     * 获取【high】的精度值
     *
     * @param reviewform 业务实体
     * @return high精度
     */
    private String getScoreHighAp(DynamicObject reviewform) {
        String decimal = reviewform.getString("decimal");
        // Uses the same lookup as getScoreLowAp, so the low and high columns always share one
        // precision.
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        return "high" + scale;
    }

}
