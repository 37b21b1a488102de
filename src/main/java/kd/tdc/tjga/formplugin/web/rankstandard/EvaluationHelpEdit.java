/*
 * Shows a review form for entering scores from data passed in the show parameters. Before binding,
 * it hides the initial fields and all five entry grids. When capItemEvalParamInfos is present, it
 * decodes that JSON list and calls the inherited initEntry for the review form id in reviewformv.
 * After new data is created, it sets the caption and fills the exam schedule labels from the
 * examScheduleInfo JSON, hiding the flex container of each missing value.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tjga.common.constants.ReviewFormConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 *@description 录入助手填写评审表表单页面
 */
public class EvaluationHelpEdit extends EvaluationEntryEdit {

    /**
     * Each key names both a label control and a container named key plus "flex".
     */
    private static final String[] EXAM_SCHEDULE_INFO_ARR = {"exammode", "examdes",
            "examflow", "exampart"};

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        this.getView().setVisible(Boolean.FALSE, ReviewFormConstants.INIT_VISIBLE_FALSE);
        this.getView().setVisible(Boolean.FALSE, "entryoption",
                "entryscore", "entrystaroption", "entrystarscore", "entryentity");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without item parameters no grid is filled, so every grid stays hidden.
        if (CollectionUtils.isEmpty(customParams) || customParams.get("capItemEvalParamInfos") == null) {
            return;
        }
        long reviewformId = TjgaObjectUtils.getLongValOfObject(customParams.get("reviewformv"));
        List<CapItemEvalParamInfo> capItemEvalParamInfoList = TjgaObjectUtils.getObjectsFromJSONStr(customParams.get("capItemEvalParamInfos").toString(), CapItemEvalParamInfo.class);
        // The two-argument call passes no achieved total, so sumscope shows "0.00".
        initEntry(reviewformId, capItemEvalParamInfoList);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCaption();
        setExamScheduleInfo();
    }

    /**
     * 设置考试安排信息
     */
    private void setExamScheduleInfo() {
        String examScheduleInfo = (String) this.getView().getFormShowParameter().getCustomParam("examScheduleInfo");
        // Missing or empty schedule JSON hides the whole schedule block.
        if (HRStringUtils.isEmpty(examScheduleInfo)) {
            this.getView().setVisible(Boolean.FALSE, "scheduleinfo");
            return;
        }
        Map<String, Object> scheduleInfo = SerializationUtils.fromJsonString(examScheduleInfo, Map.class);
        if (CollectionUtils.isEmpty(scheduleInfo)) {
            this.getView().setVisible(Boolean.FALSE, "scheduleinfo");
            return;
        }
        // Sets each present value as its label's text and collects the flex container of every
        // empty one to hide at the end.
        List<String> visibleList = Arrays.stream(EXAM_SCHEDULE_INFO_ARR).filter(row -> {
            String value = MapUtils.getString(scheduleInfo, row);
            if (HRStringUtils.isEmpty(value)) {
                return true;
            }
            Label scheduleLabel = getControl(row);
            scheduleLabel.setText(value);
            return false;
        }).map(row -> row + "flex").collect(Collectors.toList());
        Long examTimeStamp = MapUtils.getLong(scheduleInfo, "examtime");
        Date examTime = examTimeStamp == null ? null : HRDateTimeUtils.convertDate(examTimeStamp);
        String examPart = MapUtils.getString(scheduleInfo, "exampart");
        // Without an exam time, the container hidden depends on the duration: examtimeflex when
        // exampart is empty, examstarttimeflex when it is set.
        if (examTime == null) {
            if (HRStringUtils.isEmpty(examPart)) {
                visibleList.add("examtime" + "flex");
            } else {
                visibleList.add("examstarttime" + "flex");
            }
        } else {
            String startTime = HRDateTimeUtils.format(examTime, "yyyy-MM-dd HH:mm");
            if (HRStringUtils.isNotEmpty(examPart)) {
                // exampart is read as a number of minutes and must be an integer, or parseInt
                // throws NumberFormatException.
                int partMinute = Integer.parseInt(examPart);
                Date endTime = HRDateTimeUtils.addMinute(examTime, partMinute);
                // The end time drops its date when getDay returns the same value for start and
                // end. For example, a 09:00 start with exampart 90 shows the start, then "~10:30",
                // then "(90" with the minute unit and ")".
                String fmt = HRDateTimeUtils.getDay(examTime) == HRDateTimeUtils.getDay(endTime) ? "HH:mm" : "yyyy-MM-dd HH:mm";
                String endTimeStr = HRDateTimeUtils.format(endTime, fmt);
                String unit = ResManager.loadKDString("分钟", "EvaluationEdit_1",
                        "tdc-tjga-formplugin");
                startTime = startTime + "~" + endTimeStr + "(" + partMinute + unit + ")";
                // The duration now appears in the exam time label, so its own container is hidden.
                visibleList.add("exampart" + "flex");
            }
            Label label = getControl("examtime");
            label.setText(startTime);
        }
        // All collected containers are hidden in a single call.
        this.getView().setVisible(Boolean.FALSE, visibleList.toArray(new String[0]));
    }


    /**
     * 设置页面标题
     */
    private void setCaption() {
        // The captionIns parameter replaces the labelreview text only when it is non-empty;
        // otherwise the label keeps its text.
        String caption = (String) this.getView().getFormShowParameter().getCustomParam("captionIns");
        if (HRStringUtils.isNotEmpty(caption)) {
            Label label = getControl("labelreview");
            label.setText(caption);
        }
    }
}
