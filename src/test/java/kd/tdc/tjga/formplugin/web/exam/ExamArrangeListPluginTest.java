/*
 * Tests of the arrangement list (tjga_examschedule) over the in-memory store. They check which
 * arrangements it shows, the filter defaults when opened from the work desk, and the
 * do_arrange_list and do_start_list operations on selected rows. Rows are saved through
 * ExamFixture.arrange and selected by key. Results are read from shown forms, notifications and
 * the store.
 */
package kd.tdc.tjga.formplugin.web.exam;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.users;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.arrange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class ExamArrangeListPluginTest {

    @Before
    public void freshStore() {
        MemoryStore.clear();
        ExamFixture.people();
    }

    /**
     * Opens a fresh list and selects rows by key; one test deletes a row after selecting it.
     */
    private static ListView listOf(Object... pkIds) {
        ListView list = openList("tjga_examschedule");
        list.select(pkIds);
        return list;
    }

    /**
     * Reads one field of every row, in list order.
     */
    private static List<Object> values(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    public void listShowsTheArrangementsIHandleOfSubmittedApplications() {
        // Only this row may show: the next is handled by user 2, and the one after has an apply
        // bill in assessstatus 10.
        Object mine = arrange("20");
        arrange("20", "arrangehandlers", users(2L));
        arrange("20", "assessapply", ExamFixture.apply("assessstatus", "10").getPkValue());

        assertEquals(asList(mine), values(openList("tjga_examschedule").getRows(), "id"));
    }

    @Test
    public void fromTheWorkDeskTheFiltersStartOnThePlanAndStatuses() {
        // Work-desk parameters arrive as strings; the comma list 10,20 must become the default
        // [10, 20] of the status filter, and 7001 the default of the plan name.
        ListView list = openList("tjga_examschedule", "fromWorktop", "1", "assessplan.name", "7001",
                "examinestatus", "10,20");

        Map<String, Object> defaults = list.getFilterColumns().stream().filter(c -> c.getDefaultValue() != null)
                .collect(Collectors.toMap(FilterColumn::getFieldName, FilterColumn::getDefaultValue));
        assertEquals(asList("10", "20"), defaults.get("examinestatus"));
        assertEquals("7001", defaults.get("assessplan.name"));
    }

    @Test
    public void planStatusFilterOffersNoDraftPlans() {
        assertEquals(asList("1", "2", "3"), openList("tjga_examschedule").getFilterItems().get("assessplan.planstatus")
                .stream().map(item -> item.getValue()).collect(Collectors.toList()));
    }

    @Test
    public void arrangingOneRowOpensItsBillAndSeveralOpenTheBatchPage() {
        Object first = arrange("20");
        Object second = arrange("10");
        // One selected row opens its own bill in EDIT, while two rows open the batch page with
        // their keys as strings in exambillmul.
        ListView single = listOf(first);
        single.invokeOperation("do_arrange_list");
        ListView batch = listOf(first, second);
        batch.invokeOperation("do_arrange_list");

        BillShowParameter bill = (BillShowParameter) single.getShownForms().get(0);
        assertEquals(asList("tjga_examschedule", OperationStatus.EDIT, first),
                asList(bill.getFormId(), bill.getStatus(), bill.getPkId()));
        FormShowParameter shown = batch.getShownForms().get(0);
        assertEquals("tjga_batchexamschedule", shown.getFormId());
        assertEquals(asList(String.valueOf(first), String.valueOf(second)), shown.getCustomParam("exambillmul"));
    }

    @Test
    public void arrangingRowsThatAreGoneGivesATip() {
        Object gone = arrange("20");
        ListView list = listOf(gone);
        // The row is deleted after selection, so the operation must give a tip and open no form.
        MemoryStore.delete("tjga_examschedule", new QFilter[]{new QFilter("id", "=", gone)});
        list.invokeOperation("do_arrange_list");

        assertEquals("tip: 数据已不存在，请刷新页面。", list.getNotifications().get(0));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void rowsThatCannotBeArrangedAreDroppedOnceTheUserConfirms() {
        Object ready = arrange("20");
        Object started = arrange("30");
        ListView list = listOf(ready, started);
        // Status 20 can be arranged and 30 cannot, so a check page reports 2 in all, 1 arrangeable
        // and 1 not. OK on it opens the batch page with only the ready key.
        list.invokeOperation("do_arrange_list");
        FormView check = FormHost.getView(list.getShownForms().get(0).getPageId());

        assertEquals("共2条数据，可安排1条，不可安排1条，是否继续？", check.getFormShowParameter().getCustomParam("message"));
        check.invokeOperation("btnok");
        assertEquals(asList(String.valueOf(ready)), list.getShownForms().get(1).getCustomParam("exambillmul"));
        ListView none = listOf(started);
        // With only the status-30 row selected, a tip replaces the check page.
        none.invokeOperation("do_arrange_list");
        assertEquals("tip: 仅可安排评审流程状态为“待安排/待启动”的数据。", none.getNotifications().get(0));
    }

    @Test
    public void startingCreatesTheAssessmentsOfTheNotStartedRowsAndListsTheOthers() {
        // One examiner is user 2; the other is given by employee 31 and person 21, which maps to
        // user 6. The started examine bills are therefore for users 2 and 6.
        DynamicObject apply = ExamFixture.apply("reviewevaluateentry", rows(of("e", "examsysuser", 2L),
                of("e", "employeeid", 31L, "personid", 21L)));
        Object ready = arrange("20", "assessapply", apply.getPkValue());
        ListView list = listOf(ready, arrange("30"));
        list.invokeOperation("do_start_list");
        // Starting asks for confirmation before anything is created.
        list.answerConfirm(MessageBoxResult.Yes);

        DynamicObject started = MemoryStore.get("tjga_examschedule", ready);
        // The started row must turn status 30 with handler 1, the apply bill's assessnode 40, and
        // three message records. The status-30 row fails with a message naming 张三 1001.
        assertEquals(asList("30", 1L), asList(started.getString("examinestatus"), started.getLong("handler.id")));
        QFilter ofApply = new QFilter("assessapply", "=", apply.getPkValue());
        assertEquals(asList(2L, 6L), MemoryStore.query("tjga_examineassess", new QFilter[]{ofApply}).stream()
                .map(bill -> bill.getLong("secuser.id")).collect(Collectors.toList()));
        assertEquals(4L, MemoryStore.query("tjga_deciderassess", new QFilter[]{ofApply}).get(0).getLong("secuser.id"));
        assertEquals("40", MemoryStore.get("tjga_applybasebill", apply.getPkValue()).getString("assessnode"));
        assertEquals(3, MemoryStore.query("tjga_msgmaintain", null).size());
        FormShowParameter result = list.getShownForms().get(0);
        assertEquals("共2条数据，启动成功1条，失败1条。", result.getCustomParam("title"));
        assertEquals(asList("张三 1001：评审流程状态为进行中，仅可启动“待启动”状态的数据。"), result.getCustomParam("messages"));
    }

    @Test
    public void startedArrangementsGiveTheirJudgesLinkedBillsAndMessagesByThePresetMaps() {
        Object first = arrange("20");
        Object second = arrange("20");
        ListView list = listOf(first, second);
        list.invokeOperation("do_start_list");
        list.answerConfirm(MessageBoxResult.Yes);

        // The current user is switched to 2, then 4, to list each judge's bills. It is set back to
        // 1 so later code sees the fixture's signed-in user. Each bill must link to its
        // arrangement in selection order; the two arrangements give six message records.
        RequestContext.get().setCurrUserId(2L);
        List<DynamicObject> examines = openList("tjga_examineassess").getRows();
        RequestContext.get().setCurrUserId(4L);
        List<DynamicObject> deciders = openList("tjga_deciderassess").getRows();
        RequestContext.get().setCurrUserId(1L);
        assertEquals(asList(first, second), values(examines, "examschedule.id"));
        assertEquals(asList("张三", "张三"), values(examines, "person.name"));
        assertEquals(asList(first, second), values(deciders, "examschedule.id"));
        assertEquals(MemoryStore.get("tjga_examschedule", second).get("assessapply.id"), deciders.get(1).get("assessapply.id"));
        assertEquals(6, MemoryStore.query("tjga_msgmaintain", null).size());
    }
}
