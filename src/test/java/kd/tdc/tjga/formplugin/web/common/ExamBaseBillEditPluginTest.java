/*
 * Tests the decider assessment bill's edit plug-in against an in-memory store. Before each test
 * the store is cleared and seeded with users, a review form, a rank standard and an apply bill
 * that has review rows. The decider helper saves a tjga_deciderassess record pointing at that
 * apply bill and opens it in edit status. Each test then checks the opened view: banner visibility
 * by examine status, the apply bill's material grid, and the evaluation slide the plug-in shows,
 * both on opening and for the examiner detail operation.
 */
package kd.tdc.tjga.formplugin.web.common;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.applyBill;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.rankStd;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.reviewRows;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

public class ExamBaseBillEditPluginTest {
    private DynamicObject apply;

    @Before
    public void seed() {
        // Clearing first stops records from earlier tests leaking into lookups made by the
        // fixtures and the plug-in.
        MemoryStore.clear();
        users();
        reviewForm("20");
        rankStd(true, "10", "10");
        // The apply bill is kept because every decider record copies its plan and promotion entry
        // and refers to it by primary key.
        apply = applyBill("C", "20", "reviewevaluateentry", reviewRows());
    }

    /**
     * Extra arguments are read as field name and value pairs, the name at each even index; for
     * example ("examschedule", schedule) sets one field before saving.
     */
    private FormView decider(String examineStatus, Object... more) {
        DynamicObject decider = of("tjga_deciderassess", "assessapply", of("tjga_applybasebill", "id", apply.getPkValue()),
                "assessplan", apply.get("assessplan"), "promoentry", apply.get("promoentry"), "examinestatus", examineStatus);
        for (int i = 0; i < more.length; i += 2) {
            decider.set((String) more[i], more[i + 1]);
        }
        // The record is saved first so the bill can be opened by its generated key; the plug-in
        // may still change the status it was asked for.
        return openBill("tjga_deciderassess", MemoryStore.save(decider).getPkValue(), OperationStatus.EDIT);
    }

    private static FormShowParameter lastEvaluation(FormView view) {
        // reduce keeps the last evaluation form shown, so a later slide wins over the preloaded
        // one; get() throws if the view showed none.
        return view.getShownForms().stream().filter(f -> "tjga_evaluation".equals(f.getFormId())).reduce((a, b) -> b).get();
    }

    @Test
    public void terminatedBillOpensInViewWithTheBannerOthersHideIt() {
        // Although opened with EDIT, a bill whose examine status is "50" comes up in VIEW with the
        // terminated banner shown.
        FormView terminated = decider("50");
        assertEquals(OperationStatus.VIEW, terminated.getFormShowParameter().getStatus());
        assertTrue(terminated.isVisible("terminatedap"));

        assertFalse(decider("10").isVisible("terminatedap"));
    }

    @Test
    public void closingTheWarningHidesTheBanner() {
        FormView view = decider("50");

        view.click("closewarn");

        assertFalse(view.isVisible("terminatedap"));
    }

    @Test
    public void materialsOfTheApplyBillAreShownOrTheGridHidden() {
        // Without material rows on the apply bill, the material grid is hidden.
        assertFalse(decider("10").isVisible("applymaterialentry"));

        apply.set("applymaterialentry", rows(of("e", "materialscmid", of("tjga_applymaterial", "id", 41L), "description", "学历证明")));
        // The apply bill is saved again because the decider view reads the materials from the
        // stored apply bill when it opens.
        MemoryStore.save(apply);
        FormView view = decider("10");
        assertTrue(view.isVisible("applymaterialentry"));
        assertEquals("学历证明", view.getModel().getEntryEntity("applymaterialentry").get(0).get("description"));
    }

    @Test
    public void examinerRowsPreloadAnEmptyEvaluationSlide() {
        FormView view = decider("10");

        FormShowParameter slide = lastEvaluation(view);
        // Opening alone already shows an evaluation form, and its empty custom parameters show
        // that no examiner's data was passed yet.
        assertTrue(slide.getCustomParams().isEmpty());
    }

    @Test
    public void viewingAnExaminersDetailsSlidesInTheEvaluationWithTotalResultAndSchedule() {
        // The review process text exists only in this stored review mode, not in the schedule's
        // inline reference, so the expected JSON shows the plug-in loads the mode record.
        save("tjga_reviewmode", "id", 61L, "name", "答辩", "reviewprocess", "陈述-提问");
        // An examine assessment by user 1 on the same apply bill gives viewdetails an examiner
        // whose result and handler fill the slide.
        save("tjga_examineassess", "assessapply", of("a", "id", apply.getPkValue()), "secuser", of("bos_user", "id", 1L));
        FormView view = decider("10", "examschedule", of("tjga_examschedule", "id", 81L, "reviewvenue", "A301",
                "reviewduration", 30, "reviewmode", of("tjga_reviewmode", "id", 61L, "name", "答辩")));

        view.invokeOperation("viewdetails");

        FormShowParameter slide = lastEvaluation(view);
        assertEquals("6.8", slide.getCustomParam("allScore"));
        assertEquals("1", slide.getCustomParam("radiogroupfield"));
        assertEquals("很好", slide.getCustomParam("textareafield"));
        assertEquals("张三 U001", slide.getCustomParam("showHandlerName"));
        assertEquals("2026-12-01", slide.getCustomParam("showHandleTime"));
        assertEquals(1L, slide.getCustomParam("resoerId"));
        assertFalse(slide.getCustomParam("examAssessId").toString().isEmpty());
        // Venue, duration, mode name and review process are serialized into one JSON string under
        // fixed keys.
        assertEquals("{\"examflow\":\"陈述-提问\",\"examdes\":\"A301\",\"exammode\":\"答辩\",\"exampart\":30}",
                slide.getCustomParam("examScheduleInfo"));
    }

    @Test
    public void closingDoesNotAskForTheShownSummary() {
        FormView view = decider("10");
        // A changed summary would normally be a pending edit, yet the close below still completes
        // without a save prompt.
        view.getModel().setValue("selfsum", "改过");

        view.close();

        assertTrue(view.isClosed());
    }
}
