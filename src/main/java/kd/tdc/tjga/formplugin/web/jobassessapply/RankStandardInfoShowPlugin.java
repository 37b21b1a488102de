/*
 * Shows the rank standard and eligibility conditions for one apply bill. customEvent receives new
 * params under the afterShowSlideBill key, merges them into the form's show parameters with
 * customKey set, and invokes refresh. beforeBindData acts only when customKey matches. It writes
 * the four reference IDs into the model, then builds the title and rebuilds the two entry grids
 * from those references. Each grid rebuild first deletes every row and clears the changed flag. It
 * then fills new rows and clears the changed flag again, so the rebuilt display is not treated as
 * a user edit.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.constants.RankStandardInfoShowConstants;

/**
 * description: 职级标准信息展示
 *
 * @ClassName RankStandardInfoShowPlugin
 */
public class RankStandardInfoShowPlugin extends HRDynamicFormBasePlugin implements JobAssessApplyConstants, RankStandardInfoShowConstants {

    /**
     * 点击申请单后刷新参数Key
     */
    public static final String AFTER_SHOW_SLIDE_BILL = "afterShowSlideBill";

    /**
     * 自定义事件返回参数Key
     */
    public static final String PARAMS = "params";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
        // Without the customKey set by customEvent, the form keeps its default binding and none of
        // the rebuild runs.
        if(null != paramsMap && AFTER_SHOW_SLIDE_BILL.equals(paramsMap.get("customKey"))){
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            //基本信息
            Object rankStdId = paramsMap.get("rankstdid");
            Object eligibilityEntryId = paramsMap.get("eligibilityentryid");
            Object supJobId = paramsMap.get("supjobid");
            Object supJobGradeId = paramsMap.get("supjobgradeid");
            // These IDs must be in the model before the three show methods run, because each one
            // reads the referenced objects back from the data entity.
            this.getModel().setValue("rankstdid", rankStdId);
            this.getModel().setValue("eligibilityentryid", eligibilityEntryId);
            this.getModel().setValue("supjobid", supJobId);
            this.getModel().setValue("supjobgradeid", supJobGradeId);

            showTitleInfo(model, view);
            //职级能力标准信息
            showRankStdEntryInfo(model,view);
            //资格条件信息
            showEligibilityEntryInfo(model,view);
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        // An empty map is the default when the event carries no args, so the containsKey check
        // below cannot fail on null.
        Map<String,Object> map = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(args.getEventArgs())) {
            map = JSONObject.parseObject(args.getEventArgs(), Map.class);
        }
        // The key must be afterShowSlideBill and the params value must be non-empty; otherwise the
        // event is ignored.
        if(AFTER_SHOW_SLIDE_BILL.equals(args.getKey()) && map.containsKey(PARAMS) && !ObjectUtils.isEmpty(map.get(PARAMS))){
            IFormView view = this.getView();
            Object params = map.get(PARAMS);
            // The JSON round trip turns whatever object the params value is into a plain Map.
            String paramsStr = JSONObject.toJSONString(params);
            Map<String, Object> paramsMap = JSONObject.parseObject(paramsStr, Map.class);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            paramsMap.put("customKey",AFTER_SHOW_SLIDE_BILL);
            // putAll overwrites keys that already exist. Keys missing from the new params keep
            // their earlier values.
            formShowParameter.getCustomParams().putAll(paramsMap);
            view.invokeOperation("refresh");
        }
    }

    /**
     * 展示标题信息
     *
     * @param model      IDataModel
     * @param view       IFormView
     */
    private void showTitleInfo(IDataModel model, IFormView view) {
        Label titleLabel = view.getControl("titlelabel");
        DynamicObject supJobDyn = model.getDataEntity().getDynamicObject("supjobid");
        DynamicObject supJobGradeDyn = model.getDataEntity().getDynamicObject("supjobgradeid");
        // If either reference is missing, the label keeps whatever text it already had.
        if(null == supJobDyn || null == supJobGradeDyn){
            return;
        }
        String supJobName = supJobDyn.getString("name");
        String supJobGradeName = supJobGradeDyn.getString("name");
        // For example, job "A" and grade "B" give "A-B-职级标准" from the localized template.
        String titleContent = String.format(Locale.ROOT,ResManager.loadKDString(
                "%1$s-%2$s-职级标准", "RankStandardInfoShowPlugin_0", "tdc-tjga-formplugin", new Object[0]), supJobName, supJobGradeName);
        titleLabel.setText(titleContent);
    }

    /**
     * 展示 职级能力标准信息
     * @param model  IDataModel
     * @param view   IFormView
     */
    private void  showRankStdEntryInfo(IDataModel model, IFormView view){
        int oldEntryRowCount = model.getEntryRowCount("rankstdentry");
        // All existing rows are removed: 3 rows give the indices {0,1,2}, and 0 rows give an empty
        // array.
        model.deleteEntryRows("rankstdentry",getIntArray(oldEntryRowCount));
        model.setDataChanged(false);
        view.updateView("rankstdentry");
        //职级标准
        DynamicObject rankStdDyn = model.getDataEntity(true).getDynamicObject("rankstdid");
        if(null == rankStdDyn){
            return;
        }
        //职级能力子表
        DynamicObjectCollection rankStdEntries = model.getEntryEntity("rankstdentry");
        if(null == rankStdEntries){
            return;
        }
        //是否启用权重
        boolean isWeightOn = rankStdDyn.getBoolean("isweighton");
        // The weight column is shown only when the rank standard enables weighting; it is hidden
        // otherwise.
        if(isWeightOn){
            view.setVisible(Boolean.TRUE, new String[]{"weightper"});
        }else{
            view.setVisible(Boolean.FALSE, new String[]{"weightper"});
        }
        //能力项子表
        DynamicObjectCollection rankStdAblEntries = rankStdDyn.getDynamicObjectCollection("rankstdablentry");

        //过滤出来的与当前选中职级的子表数据
        List<DynamicObject> list = new ArrayList<>(10);
        // If no grade is selected, supJobGradeId stays null. nullSafeEquals then matches only
        // ability entries whose grade id is also null.
        DynamicObject supJobGradeDy = (DynamicObject)this.getModel().getValue("supjobgradeid");
        Object supJobGradeId = null;
        if(null != supJobGradeDy){
            supJobGradeId = supJobGradeDy.getPkValue();
        }
        for (DynamicObject rankStdAblEntry : rankStdAblEntries) {
            // Only ability entries for the currently selected job grade are kept.
            if(ObjectUtils.nullSafeEquals(rankStdAblEntry.get("jobgrade.id"), supJobGradeId)){
                list.add(rankStdAblEntry);
            }
        }
        //组装已过滤的能力项信息
        if(!CollectionUtils.isEmpty(list)){
            int newEntryRowCount = list.size();
            // Rows are created in one batch, and row i is filled from list element i.
            model.batchCreateNewEntryRow("rankstdentry", newEntryRowCount);
            model.beginInit();
            for(int i = 0; i< list.size(); i++){
                DynamicObject rankStdAblEntry = list.get(i);
                model.setValue("abilityitem",rankStdAblEntry.get("capitemv"),i);
                model.setValue("abilityrank",rankStdAblEntry.get("caprankv"),i);
                // Weight is written only when weighting is on, so the hidden column stays empty
                // otherwise.
                if(isWeightOn){
                    model.setValue("weightper",rankStdAblEntry.get("weight"),i);
                }
            }
            model.endInit();
            model.setDataChanged(false);
            view.updateView("rankstdentry");
        }
    }

    /**
     * 展示资格条件信息
     *
     * @param model 模型
     * @param view  视图
     */
    private void showEligibilityEntryInfo(IDataModel model, IFormView view) {
        int oldEntryRowCount = model.getEntryRowCount("eligibilityentry");
        model.deleteEntryRows("eligibilityentry", getIntArray(oldEntryRowCount));
        model.setDataChanged(false);
        this.getView().updateView("eligibilityentry");
        //资格条件版本
        DynamicObject eligibilityVDyn = model.getDataEntity(true).getDynamicObject("eligibilityentryid");
        if(null == eligibilityVDyn){
            return;
        }
        //职级
        Object supJobGrade = model.getValue("supjobgradeid");
        //资格条件版本信息
        HRBaseServiceHelper eligibilityEntryHelper = new HRBaseServiceHelper("tjga_eligibilityentry");
        // The full eligibility entry record is loaded by primary key to get its entryentity
        // collection.
        DynamicObject eligibilityVDbInfo = eligibilityEntryHelper.queryOne(eligibilityVDyn.getPkValue());
        //资格条件子表
        DynamicObjectCollection realAblConEntryEntries = eligibilityVDbInfo.getDynamicObjectCollection("entryentity");
        if(null == realAblConEntryEntries){
            return;
        }
        //资格条件
        Object eligibility = eligibilityVDbInfo.get("eligibility");
        // The eligibility is set on the model first so the next line can read
        // eligibility.isopengreen from the data entity.
        model.setValue("eligibility", eligibility);
        //是否启用绿色通道
        boolean isOpenGreen = model.getDataEntity().getBoolean("eligibility.isopengreen");
        // Row 0 is for channel "1". A second row is created only when the green channel is
        // enabled.
        if(isOpenGreen){
            model.batchCreateNewEntryRow("eligibilityentry", 2);
        }else{
            model.batchCreateNewEntryRow("eligibilityentry", 1);
        }
        model.beginInit();
        //遍历所有子表资格条件信息
        for (DynamicObject realAblConEntryEntry : realAblConEntryEntries) {
            String channel = realAblConEntryEntry.getString("channel");
            String realConDescription = realAblConEntryEntry.getString("realcondescription");
            // Channel "1" fills row 0, and channel "2" fills row 1 only if green is on. Other
            // channels are ignored, and if a channel repeats, the later entry overwrites the row.
            if ("1".equals(channel)) {
                model.setValue("applytype", channel, 0);
                model.setValue("jobgradev", supJobGrade, 0);
                model.setValue("realcondescription", realConDescription, 0);
            } else if("2".equals(channel) && isOpenGreen) {
                model.setValue("applytype", channel, 1);
                model.setValue("jobgradev", supJobGrade, 1);
                model.setValue("realcondescription", realConDescription, 1);
            }
        }
        model.endInit();
        model.setDataChanged(false);
        view.updateView("eligibilityentry");
    }


    /**
     * 获取一个从0到rowCount的数组，用于表格删除对应行数的行...
     * @param rowCount  rowCount
     * @return          int[]
     */
    private int[] getIntArray(int rowCount){
        // Builds the row indices 0 to rowCount-1: 3 gives [0,1,2], and 0 gives an empty array.
        int[] intArray = new int[rowCount];
        for(int rowI = 0; rowI < intArray.length; rowI++){
            intArray[rowI] = rowI;
        }
        return intArray;
    }
}
