/*
 * Opens promotion bills and their detail view over a store seeded with jobs, grades and
 * conditions. Each test builds one two-row promotion with the promotion helper and opens it in
 * edit or view mode. The tests then check the form's reactions: read-only status, the nominator
 * count, F7 pick filters, and validation of the suggested job. They also cover the parameters
 * handed to the reason detail form and what the commit operation stores and refreshes. The
 * prostatus and planstatus values passed to the helper select which of these behaviours appears.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.Records;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class PromotionEditTest {
    /**
     * Fixed instant stored as the plan's assessment year, so the opened form can be checked to
     * show exactly this value.
     */
    private static final Date YEAR = new Date(1767225600000L);

    @Before
    public void freshStore() {
        // The jobs and grades must exist before a promotion refers to them, and the conditions are
        // needed for the reason detail parameters.
        MemoryStore.clear();
        PlanFixture.seedJobs();
        PlanFixture.seedConditions();
    }

    /** 张三提名: row 0 (P1, passes the common channel, proposed up), row 1 (P3, at the top, kept). */
    private static Object promotion(String proStatus, String planStatus) {
        // Grades 11, 12 and 13 and job DEV come from seedJobs; the tests treat 12 and 13 as the
        // grades above 11.
        DynamicObject grade1 = MemoryStore.get("hbjm_jobgradehr", 11L);
        DynamicObject dev = MemoryStore.get("hbjm_jobhr", PlanFixture.DEV);
        // The plan is saved inline with id 71 and the given status; row 0 carries the eligibility
        // link and the age, diploma and service length the reason detail later receives, while row
        // 1 has only its jobs, reason and advice.
        return save("tjga_promotion", "name", "张三提名", "prostatus", proStatus, "suppronum", 1, "assessplan",
                save("tjga_assessplan", "id", 71L, "basedon", "20", "planstatus", planStatus, "assessyear", YEAR),
                "entryentity", rows(of("entryentity", "sysreason", "30", "supadvice", "10", "currjob", dev,
                        "currjobgrade", grade1, "sysjobgrade", MemoryStore.get("hbjm_jobgradehr", 12L),
                        "syseligibilityentry", of("tjga_eligibilityentry", "id", 51L), "age", 32,
                        "diploma", of("hbss_diploma", "id", 83L, "name", "本科", "number", "D2"), "servicelen", 5),
                        of("entryentity", "sysreason", "10", "supadvice", "20", "currjob", dev,
                                "currjobgrade", MemoryStore.get("hbjm_jobgradehr", 13L)))).getPkValue();
    }

    /**
     * Every call saves a new promotion, so each test works on its own record.
     */
    private static FormView open(String proStatus, String planStatus) {
        return openBill("tjga_promotion", promotion(proStatus, planStatus), OperationStatus.EDIT);
    }

    /**
     * Reads the choice values currently offered by a combo control.
     */
    private static List<String> values(FormView view, String combo) {
        return ((List<ComboItem>) view.getControlState(combo).get("comboItems")).stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    @Test
    public void promotionIsTitledWithItsName() {
        assertEquals("晋升提名-张三提名", open("10", "1").getFormShowParameter().getCaption());
    }

    @Test
    public void reasonLinkIsHiddenOnRowsAtTheTop() {
        // Row 0's reason link must stay visible and row 1's must be hidden, since row 1 has no
        // higher grade to move to.
        List<Object> cells = open("10", "1").getPackedEntryCells("entryentity", "operationcolumnap");

        assertTrue(((List<OperationColItem>) cells.get(0)).get(0).isVisible());
        assertFalse(((List<OperationColItem>) cells.get(1)).get(0).isVisible());
    }

    @Test
    public void openPromotionShowsThePlanYearKeptRowsAndGradeChoices() {
        // Opening fills row 1, whose advice is "20", with its current grade 13 and job DEV and
        // disables its job cell; those fills must not mark the model as changed.
        FormView view = open("10", "1");

        assertEquals(YEAR, view.getModel().getValue("assessyear"));
        DynamicObject kept = view.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(13L, kept.getLong("supjobgrade"));
        assertEquals(PlanFixture.DEV, kept.getLong("supjob"));
        assertEquals(false, view.getControlState("supjob#1").get("enable"));
        // Choice "30" is removed from the advice combo and "60" from the reason combo.
        assertFalse(values(view, "supadvice").contains("30"));
        assertFalse(values(view, "sysreason").contains("60"));
        assertFalse(view.isVisible("currjoblevel"));
        assertFalse(view.isVisible("prostatuscommited"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void committedPromotionIsReadOnly() {
        // Prostatus "20" forces view mode and hides the commit button; so does plan status "3",
        // even with prostatus "10".
        FormView view = open("20", "1");

        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertFalse(view.isVisible("bar_commit"));
        assertFalse(view.isVisible("prostatus"));
        assertEquals(OperationStatus.VIEW, open("10", "3").getFormShowParameter().getStatus());
    }

    @Test
    public void keepingCountsDownAndFillsTheCurrentJobProposingAgainCountsUp() {
        FormView view = open("10", "1");
        // Setting row 0's advice to "20" lowers the count from 1 to 0, copies the current grade 11
        // into the suggested grade and disables the job cell.
        view.getModel().setValue("supadvice", "20", 0);
        assertEquals(0, view.getModel().getValue("suppronum"));
        assertEquals(11L, view.getModel().getEntryRowEntity("entryentity", 0).getLong("supjobgrade"));
        assertEquals(false, view.getControlState("supjob#0").get("enable"));

        // Setting the advice back to "10" raises the count to 1 again and re-enables the job cell.
        view.getModel().setValue("supadvice", "10", 0);
        assertEquals(1, view.getModel().getValue("suppronum"));
        assertEquals(true, view.getControlState("supjob#0").get("enable"));
        // The count is updated without being recorded as a user change.
        assertFalse(view.getModel().getChangedProperties().contains("suppronum"));
    }

    @Test
    public void suggestedJobNeedsAStandardOfTheSameMode() {
        FormView view = open("10", "1");
        // OPS and LEVELED are rejected, and the value is cleared each time; the two rejections
        // post two notices, the second one being this error.
        view.getModel().setValue("supjob", PlanFixture.OPS, 0);
        assertNull(view.getModel().getValue("supjob", 0));
        view.getModel().setValue("supjob", PlanFixture.LEVELED, 0);
        assertNull(view.getModel().getValue("supjob", 0));
        assertEquals("error: 所选的建议职位没有对应的职级标准，请重新选择建议职位或联系HR。", view.getNotifications().get(1));

        // TEST is accepted and adds no notice, so the count stays at 2.
        view.getModel().setValue("supjob", PlanFixture.TEST, 0);
        assertEquals(PlanFixture.TEST, view.getModel().getEntryRowEntity("entryentity", 0).getLong("supjob"));
        assertEquals(2, view.getNotifications().size());

        // The check depends on the row's current job, so after changing it to OPS, DEV is rejected
        // in turn.
        view.getModel().setValue("currjob", PlanFixture.OPS, 0);
        view.getModel().setValue("supjob", PlanFixture.DEV, 0);
        assertNull(view.getModel().getValue("supjob", 0));
    }

    @Test
    public void suggestedJobPickNeedsAnAdviceAndShowsUsedJobs() {
        FormView view = open("10", "1");
        // The job picker shows jobs already in use.
        assertTrue((Boolean) view.openF7("supjob", 0).getCustomParam("isShowUsed"));

        // Without an advice the picker does not open, and a tip is posted instead.
        view.getModel().setValue("supadvice", null, 0);
        assertNull(view.openF7("supjob", 0));
        assertEquals("tip: 请先填写“提名人晋升建议”。", view.getNotifications().get(0));
    }

    @Test
    public void suggestedGradePickOffersTheGradesAboveTheCurrentOne() {
        FormView view = open("10", "1");
        // The grade picker needs a suggested job first, so this opens nothing and posts a tip.
        assertNull(view.openF7("supjobgrade", 0));
        assertEquals("tip: 请先填写“提名人建议职位”。", view.getNotifications().get(0));

        view.getModel().setValue("supjob", PlanFixture.DEV, 0);
        ListShowParameter grades = view.openF7("supjobgrade", 0);
        // For job DEV and current grade 11 the picker is limited to ids 12 and 13 and sorted by
        // grade sequence.
        assertEquals("[id in (12,13)]", view.getControlState("supjobgrade").get("f7Filters").toString());
        assertEquals("jobgradeseq", grades.getListFilterParameter().getOrderBy());

        // Row 1's current grade is 13, and DEV has nothing above it, so the picker refuses with an
        // error; it is the second notice, after the tip.
        view.clickRow("entryentity", 1);
        assertNull(view.openF7("supjobgrade", 1));
        assertEquals("error: 建议职位的职等均小于该员工现职等。", view.getNotifications().get(1));
    }

    @Test
    public void reasonDetailGetsTheRowsJobsReasonAndRules() {
        FormView view = open("10", "1");
        // The operation works on row 0: its current job name, the name of its system grade 12, the
        // common rule and its diploma are passed to the reason detail form.
        view.invokeOperation("viewresiondetail");

        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals("tjga_reasondetail", detail.getFormId());
        assertEquals("开发", detail.getCustomParam("curJobName"));
        assertEquals("P2", detail.getCustomParam("nextJobGradeName"));
        assertEquals(PlanFixture.COMMON_RULE, detail.getCustomParam("common-rule"));
        assertEquals("本科", detail.getCustomParam("diploma.name"));
    }

    @Test
    public void commitRefreshesTheListItWasOpenedFrom() {
        Object pk = promotion("10", "1");
        ListView list = Records.openList("tjga_promotion");
        // Opening the bill from the list's hyperlink makes that list the parent that gets
        // refreshed after commit.
        list.clickHyperLink("name", pk);
        FormView view = FormHost.getView(list.getShownForms().get(0).getPageId());
        view.invokeOperation("commit");

        assertTrue(list.getOperations().contains("refresh"));
    }

    @Test
    public void commitStoresTheRowsAsCommittedAndTheyReopenReadOnly() {
        Object pk = promotion("10", "1");
        FormView view = openBill("tjga_promotion", pk, OperationStatus.EDIT);
        // Row 0 is switched to advice "20", so after commit both stored rows hold "20" and the
        // header holds prostatus "20".
        view.getModel().setValue("supadvice", "20", 0);
        assertTrue(view.invokeOperation("commit").isSuccess());

        DynamicObject stored = MemoryStore.get("tjga_promotion", pk);
        assertEquals("20", stored.getString("prostatus"));
        assertEquals(Arrays.asList("20", "20"), stored.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("supadvice")).collect(Collectors.toList()));
        // The reopened bill is read-only even though edit mode was asked for.
        FormView reopened = openBill("tjga_promotion", pk, OperationStatus.EDIT);
        assertEquals(OperationStatus.VIEW, reopened.getFormShowParameter().getStatus());
    }

    @Test
    public void detailIsTitledWithThePromotionsName() {
        FormView view = openBill("tjga_promotiondetail", promotion("10", "1"), OperationStatus.VIEW);

        assertEquals("晋升提名明细-张三提名", view.getFormShowParameter().getCaption());
    }

    @Test
    public void detailShowsPlaceholdersWhileOpenAndTheNominatorsFieldsOnceCommitted() {
        Object pk = promotion("10", "1");
        FormView open = openBill("tjga_promotiondetail", pk, OperationStatus.VIEW);
        // While prostatus is "10", the nominator's fields are hidden and the empty grade
        // placeholder is shown in their place.
        assertFalse(open.isVisible("supadvice"));
        assertTrue(open.isVisible("supjobgradeempty"));
        assertFalse(open.isVisible("supjoblevelempty"));

        // The same id is saved again with prostatus "20", so reopening the detail switches it to
        // the committed layout.
        MemoryStore.save(of("tjga_promotion", "id", pk, "prostatus", "20", "assessplan", of("tjga_assessplan")));
        FormView done = openBill("tjga_promotiondetail", pk, OperationStatus.VIEW);
        assertTrue(done.isVisible("supadvice"));
        assertFalse(done.isVisible("supjobgradeempty"));
    }
}
