/*
 * Collects field keys shared by assessment forms: the person header card's fields and the columns
 * that the review, self-assessment and material entries carry over from the application. The
 * person-field list is wrapped unmodifiable, so add or remove calls on it throw
 * UnsupportedOperationException. The three arrays list columns in a fixed order.
 */
package kd.tdc.tjga.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 公共常量
 */
public final class CommonConstants {

    /**
     * 人员信息卡（tjga_headuserinfo）的字段：照片、姓名、工号、性别、年龄、司龄、职等/职级年限、工龄、
     * 当前岗位、当前职等/职级、学历、公司、行政组织、岗位、组织、挂靠行政组织、评定计划、评定区间
     */
    public static final List<String> HEAD_PERSON_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "imageap", "name", "number", "gender", "age", "entservicelen", "gradeage", "servicelen",
            "currjob", "currjobgrade", "diploma", "company", "adminorg", "position", "org", "affiliateadminorg",
            "plan", "range"));

    /**
     * 评审评议分录（reviewevaluateentry）从申请单带出的字段：评审人（人员、成员、用户）、评议状态、评议结果、
     * 评议意见、评议时间
     */
    public static final String[] EXAM_FIELDS_ARR = {"personid", "exammem", "examsysuser", "examstatus", "examres",
            "examoverall", "endtime"};

    /**
     * 员工自评分录（selfassentry）从申请单带出的字段：能力组、能力项、要求等级、权重、自评结果、自评分值、
     * 自评摘要、附件
     */
    public static final String[] SELF_FIELDS_ARR = {"abilitygroupid", "abilityitemid", "abilityrankid", "weightper",
            "selfassres", "selfassresvalue", "selfsummary", "attachmentfield"};

    /**
     * 申报材料分录（applymaterialentry）从申请单带出的字段：申报材料、说明
     */
    public static final String[] MATERIAL_FIELDS_ARR = {"materialscmid", "description"};

    /**
     * Private so the class is used only through its static members.
     */
    private CommonConstants() {
    }
}
