/*
 * Static helpers for the review arrangement form, both working on the current bill's values. One
 * builds the filters for picking members of the bill's certification group. The other writes the
 * review time text from the bill's start time and its duration in minutes.
 */
package kd.tdc.tjga.formplugin.formservice.arrange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 评审安排表单服务
 */
public final class ArrangeService {
    private static final String DAY_TIME = "yyyy-MM-dd HH:mm";
    private static final String TIME = "HH:mm";

    private ArrangeService() {
    }

    /**
     * 认证组成员选择框的过滤条件：页面认证组（cergroup）中未停用的成员，且为员工或已关联业务用户，
     * 不含当前单据的被评审人（person）
     */
    public static List<QFilter> filterCertMemberNotIncludeCurr(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("boid", "=", bill.getLong("cergroup.id")));
        filters.add(new QFilter("userstatus", "!=", "0"));
        // The employee-or-linked-user condition is a single OR filter in the list, so a member
        // qualifies through either side.
        filters.add(new QFilter("isemp", "=", "1").or(new QFilter("ctteeper.bosuser", "!=", 0L)));
        long personId = bill.getLong("person.id");
        // With no reviewed person on the bill (id 0), nobody is excluded. Otherwise the person is
        // excluded whether matched on the member itself or on its committee person.
        if (personId != 0L) {
            filters.add(new QFilter("person.person", "!=", personId));
            filters.add(new QFilter("ctteeper.person.person", "!=", personId));
        }
        return filters;
    }

    /**
     * 按评审开始时间和评审时长计算评审时间（reviewtime），如“2024-05-06 09:00~09:30”；无开始时间时为空
     */
    public static void countReviewTime(DynamicObject arrangeBill) {
        Date startTime = arrangeBill.getDate("reviewstarttime");
        if (startTime == null) {
            arrangeBill.set("reviewtime", null);
            return;
        }
        int duration = arrangeBill.getInt("reviewduration");
        String reviewTime = new SimpleDateFormat(DAY_TIME).format(startTime);
        if (duration > 0) {
            // Only the end's hour and minute are printed, so start 23:50 with duration 20 gives
            // "…23:50~00:10" with no date change shown. A zero or negative duration leaves the
            // start alone.
            reviewTime += "~" + new SimpleDateFormat(TIME).format(HRDateTimeUtils.addMinute(startTime, duration));
        }
        arrangeBill.set("reviewtime", reviewTime);
    }
}
