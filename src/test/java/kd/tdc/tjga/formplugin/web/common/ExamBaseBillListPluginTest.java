/*
 * Opens assessment list forms through Records.openList, with or without custom parameters, and
 * inspects the resulting filter defaults and column visibility. Two helpers flatten a list view
 * into maps keyed by field name so the tests can compare single entries.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.formplugin.web.Records;

public class ExamBaseBillListPluginTest {

    /**
     * A filter column without a default maps to null, so an absent column and an empty default
     * look the same to the assertions.
     */
    private static Map<String, Object> defaults(ListView list) {
        Map<String, Object> defaults = new HashMap<>();
        for (FilterColumn column : list.getFilterColumns()) {
            defaults.put(column.getFieldName(), column.getDefaultValue());
        }
        return defaults;
    }

    /**
     * Visibility is stored as an int; the assertions treat 1 as shown and 0 as hidden.
     */
    private static Map<String, Integer> visibility(ListView list) {
        Map<String, Integer> visible = new HashMap<>();
        for (IListColumn column : list.getListColumns()) {
            // The cast assumes every list column of these forms is a ListColumn.
            visible.put(column.getListFieldKey(), ((ListColumn) column).getVisible());
        }
        return visible;
    }

    @Test
    public void openedFromTheWorkDeskTheFiltersStartOnThePlanAndAssessingPlans() {
        // When opened from the work desk, a plan name becomes the default plan filter, while "0"
        // presets no plan; both still default the plan status filter to "1". Opened directly,
        // there is no status default.
        Map<String, Object> fromPlan = defaults(Records.openList("tjga_examineassess", "fromWorktop", "1",
                "assessplan.name", "7001"));
        Map<String, Object> fromAll = defaults(Records.openList("tjga_deciderassess", "fromWorktop", "1",
                "assessplan.name", "0"));
        Map<String, Object> direct = defaults(Records.openList("tjga_examineassess"));

        assertEquals("7001", fromPlan.get("assessplan.name"));
        assertEquals("1", fromPlan.get("assessplan.planstatus"));
        assertNull(fromAll.get("assessplan.name"));
        assertEquals("1", fromAll.get("assessplan.planstatus"));
        assertNull(direct.get("assessplan.planstatus"));
    }

    @Test
    public void gradeOrLevelColumnsFollowTheBasedOnParameter() {
        Map<String, Integer> byGrade = visibility(Records.openList("tjga_examineassess"));
        // The system parameter is global, so the finally block restores "20" even if opening
        // fails; byGrade was read before the change under the default setting.
        ExternalService.setSystemParam("tjga", "basedon", "10");
        Map<String, Integer> byLevel;
        try {
            byLevel = visibility(Records.openList("tjga_examineassess"));
        } finally {
            ExternalService.setSystemParam("tjga", "basedon", "20");
        }

        // With the default setting the grade columns show and the level columns hide; with "10" it
        // is the reverse, while billno stays shown.
        assertEquals(Integer.valueOf(1), byGrade.get("promoentry.supjobgrade.name"));
        assertEquals(Integer.valueOf(0), byGrade.get("promoentry.supjoblevel.name"));
        assertEquals(Integer.valueOf(0), byGrade.get("promoentry.currjoblevel.name"));
        assertEquals(Integer.valueOf(0), byLevel.get("promoentry.currjobgrade.name"));
        assertEquals(Integer.valueOf(1), byLevel.get("promoentry.currjoblevel.name"));
        assertEquals(Integer.valueOf(1), byLevel.get("billno"));
    }
}
