/*
 * Adjusts an assessment bill list in two ways. When the list is opened with a fromWorktop
 * parameter, it presets the plan-name and plan-status common filters. Before the list columns are
 * built, it hides either the job-grade columns or the job-level columns, depending on the tjga
 * basedon system parameter.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 评估单据列表插件：工作台进入时设置过滤默认值，并按评估依据隐藏职级/职等列
 *
 */
public class ExamBaseBillListPlugin extends HRDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        // Without the fromWorktop parameter the filters keep their configured defaults; its value
        // is not used beyond this check.
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // The plan id comes from the custom parameter keyed by the same field name. The value
            // "0" leaves the plan filter default untouched, while the status filter below is still
            // preset.
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(assessPlanId);
            }
            if (HRStringUtils.equals(fieldName, "assessplan.planstatus")) {
                commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
        Set<String> set = new HashSet<>(10);
        // Example: if basedon equals the LEVEL code, both jobgrade name columns get visibility 0
        // and the joblevel columns stay as they are; any other value swaps the two pairs.
        if (HRStringUtils.equals(latestBasedOn, BasedOnEnum.LEVEL.getCode())) {
            set.add("promoentry.supjobgrade.name");
            set.add("promoentry.currjobgrade.name");
        } else {
            set.add("promoentry.supjoblevel.name");
            set.add("promoentry.currjoblevel.name");
        }
        // Matching is by list field key, so columns outside the set keep their visibility.
        args.getListColumns().forEach(column -> {
            if (set.contains(column.getListFieldKey())) {
                column.setVisible(0);
            }
        });
    }
}
