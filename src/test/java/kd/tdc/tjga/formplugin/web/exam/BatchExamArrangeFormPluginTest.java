/*
 * Tests the batch exam arrangement page, opened by the arrangement list's "do_arrange_list"
 * operation for the selected arrangement rows. Each test rebuilds people and a certification group
 * in the store, then works the page's "examerentity" entry. The steps cover adding arrangements
 * through a pick list, deleting rows, choosing judges per row from users or group members,
 * changing a row's group, and applying quick-arrange values. Saving and starting come last, after
 * which stored arrangements, apply bills, assessments and message records are checked. Save and
 * start each ask for confirmation, answered through answerConfirm, before writing.
 */
package kd.tdc.tjga.formplugin.web.exam;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.users;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.GROUP;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.arrange;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.column;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.ids;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.offered;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.picked;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BatchExamArrangeFormPluginTest {
    /**
     * Start time for quick arrange and saving. With a 30-minute duration it formats as the span
     * "09:00~09:30".
     */
    private static final Date NINE = new GregorianCalendar(2026, 4, 6, 9, 0).getTime();

    @Before
    public void freshStore() {
        MemoryStore.clear();
        ExamFixture.people();
        ExamFixture.group();
    }

    /** The batch page, opened from the arrangement list for the rows. */
    private static FormView batch(Object... pkIds) {
        ListView list = openList("tjga_examschedule");
        list.select(pkIds);
        // The batch page is the first form the list shows, looked up by its page id.
        list.invokeOperation("do_arrange_list");
        return FormHost.getView(list.getShownForms().get(0).getPageId());
    }

    /** The selection list the page opened last. */
    private static ListView pickList(FormView view) {
        // Uses the last shown form, because each "addarrange" opens a new pick list after earlier
        // forms.
        return (ListView) FormHost.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
    }

    /**
     * Selects one row, runs the operation that opens a judge selector, then closes the selector
     * for field with pick, and returns the same view. pick may be null, as in the group decider
     * case below.
     */
    private static FormView pickJudges(FormView view, int row, String operation, String field, Object pick) {
        view.<EntryGrid>getControl("examerentity").selectRows(row);
        view.invokeOperation(operation);
        view.closeF7(field, pick);
        return view;
    }

    @Test
    public void chosenArrangementsAreListedWithTheApplyBillsJudges() {
        // The second arrangement's apply bill has no resolution user but resolution member 41 and
        // evaluator person 21, so its row shows "周一" and "赵委员". Both arrangement keys land in
        // mulbasearrange.
        FormView view = batch(arrange("20"), arrange("10", "cergroup", GROUP, "assessapply", ExamFixture.apply(
                "resoluteuser", null, "resolutemem", 41L, "reviewevaluateentry", rows(of("e", "personid", 21L))).getPkValue()));

        assertEquals(asList("李评委,赵委员", "周一"), column(view, "examerentity", "all_examer_entry"));
        assertEquals(asList("钱决议", "赵委员"), column(view, "examerentity", "all_resoer_entry"));
        assertEquals(2, ids(view.getModel().getValue("mulbasearrange")).size());
    }

    @Test
    public void addingEmployeesOffersMyOtherArrangeableRowsAndAddsThePicked() {
        Object listed = arrange("20");
        Object other = arrange("10");
        arrange("30");
        arrange("20", "arrangehandlers", users(2L));
        FormView view = batch(listed, arrange("20"));
        // Row 1 is removed before adding, leaving listed as the only entry, so after picking other
        // the column holds exactly listed then other.
        view.getModel().deleteEntryRow("examerentity", 1);
        view.invokeOperation("addarrange");

        assertEquals(other, pickList(view).getRows().get(0).getPkValue());
        pickList(view).select(other);
        pickList(view).click("btnok");
        assertEquals(asList(listed, other), column(view, "examerentity", "arrangeinfo_entry").stream()
                .map(bill -> ((DynamicObject) bill).getPkValue()).collect(java.util.stream.Collectors.toList()));
        // Two rows plus 499 picks make 501, one over the page's limit of 500 rows, so the page
        // refuses with a tip.
        Object[] many = new Object[499];
        java.util.Arrays.fill(many, other);
        view.invokeOperation("addarrange");
        pickList(view).select(many);
        pickList(view).click("btnok");
        assertEquals("tip: 最多可以同时为500人进行评审安排。", view.getNotifications().get(0));
    }

    @Test
    public void arrangementsPickedInTheOpenedListAreAddedUpToFiveHundredAtOnce() {
        Object first = arrange("10");
        Object second = arrange("20");
        FormView view = batch(arrange("20"), arrange("20"));
        view.invokeOperation("addarrange");
        ListView pick = pickList(view);
        // 501 picks hit the pick list's own limit first, and the list stays open. The next pick of
        // two is added after the two original rows and closes it.
        pick.select(java.util.Collections.nCopies(501, first).toArray());
        pick.click("btnok");

        assertEquals("tip: 最多可以添加500名员工。", pick.getNotifications().get(0));
        pick.select(first, second);
        pick.click("btnok");
        assertTrue(pick.isClosed());
        assertEquals(asList(first, second), column(view, "examerentity", "arrangeinfo_entry").stream().skip(2)
                .map(bill -> ((DynamicObject) bill).getPkValue()).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void deletingRowsResyncsTheChosenArrangements() {
        Object kept = arrange("20");
        FormView view = batch(kept, arrange("20"));
        // Deleting row 1 also drops its arrangement from mulbasearrange, leaving only kept.
        view.<EntryGrid>getControl("examerentity").selectRows(1);
        view.invokeOperation("deleteentry");

        assertEquals(asList(kept), ids(view.getModel().getValue("mulbasearrange")));
    }

    @Test
    public void judgesArePickedPerRowAmongUsersOrGroupMembers() {
        FormView view = batch(arrange("20"), arrange("10", "cergroup", GROUP));
        // Row 0 has no group, so its judges go into the user fields "bos_examinermul" and
        // "bos_decider". Row 1 has GROUP, so they go into "examinermul" and "decider", whose
        // selector offers that group's members 61, 62 and 63.
        pickJudges(view, 0, "addexamerbtn", "bos_examinermul", selected(2L, 5L));
        pickJudges(view, 0, "addresoerbtn", "bos_decider", selected(5L));
        pickJudges(view, 1, "addexamerbtn", "examinermul", picked(61L, 62L));
        pickJudges(view, 1, "addresoerbtn", "decider", null);

        assertEquals(asList(61L, 62L, 63L), offered(view, "examinermul", "tdcs_cergroupmember"));
        assertEquals(asList("李评委,孙新人", "周一,赵委员"), column(view, "examerentity", "all_examer_entry"));
        assertEquals("孙新人", column(view, "examerentity", "all_resoer_entry").get(0));
    }

    @Test
    public void changingARowsGroupAsksFirstCancelRestoresOkClearsTheJudges() {
        FormView view = batch(arrange("20"), arrange("20"));
        // Setting a group on a row asks first. Cancel puts the group back to empty and keeps the
        // judges, while Yes empties the row's examiner and decider fields.
        view.selectF7("cergroup", 0, GROUP);
        view.answerConfirm(MessageBoxResult.Cancel);
        view.selectF7("cergroup", 1, GROUP);
        view.answerConfirm(MessageBoxResult.Yes);

        assertNull(view.getModel().getValue("cergroup", 0));
        assertEquals("李评委,赵委员", view.getModel().getValue("all_examer_entry", 0));
        assertEquals(asList(null, null), asList(view.getModel().getValue("all_examer_entry", 1),
                view.getModel().getValue("bos_decider", 1)));
    }

    @Test
    public void quickArrangeAppliesItsChoicesToTheSelectedRowsWithStaggeredTimes() {
        FormView view = batch(arrange("20"), arrange("20"));
        // Both rows are selected, so each gets the decider and venue. Start times step by duration
        // plus interval, 30 + 10 = 40 minutes, giving 09:40 for the second row.
        view.<EntryGrid>getControl("examerentity").selectRows(new int[]{0, 1});
        view.invokeOperation("quickarrange");
        FormView quick = FormHost.getView(view.getShownForms().get(0).getPageId());
        quick.getModel().setValue("bos_decider", 5L);
        quick.getModel().setValue("reviewstarttime", NINE);
        quick.getModel().setValue("reviewduration", 30);
        quick.getModel().setValue("eachintervaltime", 10);
        quick.getModel().setValue("reviewvenue", "三楼");
        quick.invokeOperation("btnok");

        assertEquals(asList("孙新人", "孙新人"), column(view, "examerentity", "all_resoer_entry"));
        assertEquals(asList(NINE, new GregorianCalendar(2026, 4, 6, 9, 40).getTime()),
                column(view, "examerentity", "reviewstarttime"));
        assertEquals(asList("三楼", "三楼"), column(view, "examerentity", "reviewvenue"));
    }

    @Test
    public void rowsWithoutJudgesStopTheSaveWithTheirLines() {
        FormView view = batch(arrange("20"), arrange("20"));
        view.getModel().setValue("all_resoer_entry", null, 1);
        view.invokeOperation("do_save_arrange");

        FormShowParameter errors = view.getShownForms().get(0);
        assertEquals(asList("请填写“安排信息”第2行：“决议评委”。"), errors.getCustomParam("messages"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    public void savingMarksTheRowsNotStartedWithTheirScheduleAndClosesThePage() {
        Object first = arrange("10");
        FormView view = batch(first, arrange("20"));
        // Row 0 gets start time and duration, stored as reviewtime from start to start plus 30
        // minutes. After Yes, its apply bill moves to node "30" with resolution user 4, and the
        // success notice goes to the parent list.
        view.getModel().setValue("reviewstarttime", NINE, 0);
        view.getModel().setValue("reviewduration", 30, 0);
        view.invokeOperation("do_save_arrange");
        view.answerConfirm(MessageBoxResult.Yes);

        DynamicObject saved = MemoryStore.get("tjga_examschedule", first);
        assertEquals(asList("20", "2026-05-06 09:00~09:30"), asList(saved.getString("examinestatus"),
                saved.getString("reviewtime")));
        DynamicObject apply = MemoryStore.get("tjga_applybasebill", saved.getLong("assessapply.id"));
        assertEquals(asList("30", 4L), asList(apply.getString("assessnode"), apply.getLong("resoluteuser.id")));
        assertTrue(view.isClosed());
        assertEquals("success: 保存成功。", ((FormView) view.getParentView()).getNotifications().get(0));
    }

    @Test
    public void savingRowsAlreadyStartedListsThem() {
        Object started = arrange("20");
        FormView view = batch(arrange("20"), started);
        // The stored copy is set to "30" after the page loaded, so at save that row alone fails.
        // The result form counts 2 rows, 1 saved and 1 failed, naming the employee by name and
        // number.
        DynamicObject elsewhere = MemoryStore.get("tjga_examschedule", started);
        elsewhere.set("examinestatus", "30");
        MemoryStore.save(elsewhere);
        view.invokeOperation("do_save_arrange");
        view.answerConfirm(MessageBoxResult.Yes);

        FormShowParameter result = view.getShownForms().get(0);
        assertEquals("共2条数据，保存成功1条，失败1条。", result.getCustomParam("title"));
        assertEquals(asList("张三 1001：评审流程状态为进行中，仅可保存“待安排/待启动”的数据。"), result.getCustomParam("messages"));
    }

    @Test
    public void startingArrangesEveryRowAndCreatesItsAssessments() {
        Object first = arrange("10", "cergroup", GROUP);
        FormView view = batch(first, arrange("20"));
        // Group members 61 and 62 become examiners and 62 the decider. In the stored assessments
        // member 62 appears as user 3 in both lists and 61 as user 6, examiner order kept.
        pickJudges(view, 0, "addexamerbtn", "examinermul", picked(61L, 62L));
        pickJudges(view, 0, "addresoerbtn", "decider", picked(62L));
        view.invokeOperation("do_start");
        view.answerConfirm(MessageBoxResult.Yes);

        DynamicObject started = MemoryStore.get("tjga_examschedule", first);
        assertEquals(asList("30", 1L), asList(started.getString("examinestatus"), started.getLong("handler.id")));
        QFilter ofApply = new QFilter("assessapply", "=", started.getLong("assessapply.id"));
        assertEquals(asList(6L, 3L), MemoryStore.query("tjga_examineassess", new QFilter[]{ofApply}).stream()
                .map(bill -> bill.getLong("secuser.id")).collect(java.util.stream.Collectors.toList()));
        assertEquals(3L, MemoryStore.query("tjga_deciderassess", new QFilter[]{ofApply}).get(0).getLong("secuser.id"));
        assertEquals("40", MemoryStore.get("tjga_applybasebill", started.getLong("assessapply.id")).getString("assessnode"));
        assertEquals(6, MemoryStore.query("tjga_msgmaintain", null).size());
        assertTrue(view.isClosed());
    }

    @Test
    public void gradeBasedAssessmentsHideTheLevelColumn() {
        FormView view = batch(arrange("20"), arrange("20"));

        // With the fixture's arrangements the level column is hidden and the grade column shown.
        assertFalse(view.isVisible("joblevel"));
        assertTrue(view.isVisible("jobgrade"));
    }

    @Test
    public void closingAfterEditsAsksNothing() {
        FormView view = batch(arrange("20"), arrange("20"));
        // A judge is picked first so the close happens with unsaved edits, and it must still close
        // without asking.
        pickJudges(view, 0, "addexamerbtn", "bos_examinermul", selected(5L));
        view.close();

        assertTrue(view.isClosed());
    }
}
