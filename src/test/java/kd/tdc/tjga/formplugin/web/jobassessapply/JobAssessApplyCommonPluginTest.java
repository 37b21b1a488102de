/*
 * Checks the common plugin of the rank application bill (tjga_cerapply), opened in VIEW. Before
 * each test the store is reseeded with user 1, a score-type review form and a weighted rank
 * standard for grade 501 with judge-evaluation way "10". cerApply() saves a new application with
 * optional field overrides and opens it. The tests check the caption, the self-assessment rows
 * built from the standard, the material grid, the evaluation slides and the rank-standard link.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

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

public class JobAssessApplyCommonPluginTest {

    @Before
    public void seed() {
        MemoryStore.clear();
        users();
        reviewForm("20");
        rankStd(true, "10", "10");
    }

    private static FormView cerApply(Object... more) {
        // Each call saves a new application bill and opens it by its own primary key.
        return openBill("tjga_cerapply", applyBill("C", "20", more).getPkValue(), OperationStatus.VIEW);
    }

    private static FormShowParameter last(FormView view) {
        // The last shown form is the one opened by the most recent operation.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void tabIsTitledWithTheApplicant() {
        assertEquals("职级申报-张三", cerApply().getFormShowParameter().getCaption());
    }

    @Test
    public void emptySelfTableIsFilledWithTheStandardsItemsOfTheAppliedGrade() {
        FormView view = cerApply();

        // With no self rows on the bill, one row is built per standard item of grade 501: item A
        // then item B. Row 1 therefore carries B's weight 60, and filling them does not mark the
        // data changed.
        assertEquals(2, view.getModel().getEntryRowCount("selfassentry"));
        assertEquals(11L, view.getModel().getEntryEntity("selfassentry").get(0).getDynamicObject("abilityitemid").getPkValue());
        assertEquals(60, view.getModel().getValue("weightper", 1));
        assertTrue(view.isVisible("weightper"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void materialsComeFromThePlanOrTheGridIsHidden() {
        // The plan has no material rows, so the grid is hidden.
        assertFalse(cerApply().isVisible("applymaterialentry"));

        DynamicObject bill = applyBill("C", "20");
        // One material (41) is added to the plan and the bill saved again, so the grid shows one
        // row for it.
        bill.getDynamicObject("assessplan").set("assmataentry", rows(of("e", "applymaterialid", of("tjga_applymaterial", "id", 41L))));
        FormView view = openBill("tjga_cerapply", MemoryStore.save(bill).getPkValue(), OperationStatus.VIEW);
        assertTrue(view.isVisible("applymaterialentry"));
        assertEquals(41L, view.getModel().getEntryEntity("applymaterialentry").get(0).getDynamicObject("materialscmid").getPkValue());
    }

    @Test
    public void reviewRowsPreloadAnEmptyEvaluationSlide() {
        FormView view = cerApply("reviewevaluateentry", reviewRows());

        // With review rows present, an evaluation slide is shown up front with no custom
        // parameters.
        assertTrue(view.getShownForms().stream().anyMatch(f -> "tjga_evaluation".equals(f.getFormId())
                && f.getCustomParams().isEmpty()));
    }

    @Test
    public void rankStandardLinkSlidesInTheStandard() {
        FormView view = cerApply();

        view.invokeOperation("viewstdinfo");

        assertEquals("tjga_rankstdinfoshow", last(view).getFormId());
        // 31 is the supjob id from the fixture's promotion entry.
        assertEquals(31L, last(view).getCustomParam("supjobid"));
    }

    @Test
    public void reviewerDetailsSlideInWithTotalResultAndOpinion() {
        FormView view = cerApply("reviewevaluateentry", reviewRows());
        // An examine bill of user 1 linked to this application is saved; its id is what
        // examAssessId carries.
        save("tjga_examineassess", "assessapply", of("a", "id", view.getModel().getDataEntity().getPkValue()),
                "secuser", of("bos_user", "id", 1L));

        view.invokeOperation("viewdetails");

        FormShowParameter slide = last(view);
        assertEquals("tjga_evaluation", slide.getFormId());
        // The same weighted total as the review: 8 × 40% + 6 × 60% = 6.8; examres "10" is expected
        // as radio value "1".
        assertEquals("6.8", slide.getCustomParam("allScore"));
        assertEquals("1", slide.getCustomParam("radiogroupfield"));
        assertEquals("很好", slide.getCustomParam("textareafield"));
        // The reviewer is shown as name and number joined by a space.
        assertEquals("张三 U001", slide.getCustomParam("showHandlerName"));
        assertFalse(slide.getCustomParam("examAssessId").toString().isEmpty());
    }
}
