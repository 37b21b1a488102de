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

    private CommonConstants() {
    }
}
