/*
 * Checks the per-grade tabs of a rank standard opened with JOB, whose grades 41 and 42 each get
 * item, dimension and evaluation scheme pages. Page keys seen here are rankstdcapentry_ or
 * rankstdevalsch_ plus the grade id, and rankstdbehandlevelentry_ plus grade and dimension ids, so
 * 4272 is grade 42, dimension 72. Changes to dimensions, weighting, eligibility and review forms
 * on the main form are checked on these child pages. The preview opens the evaluation form for the
 * current grade.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.ELIGIBILITY;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.G1;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.SCORED;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.UNSCORED;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.layTabs;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.page;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.rowId;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.shown;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.withJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

/**
 * The level/grade tabs of the rank standard: dimensions, items, weights, eligibility, review forms and preview.
 */
public class RankStandardTabsTest {
    /**
     * JUnit makes a new instance for each test, so this view is the one built in that test's
     * setup.
     */
    private FormView view;

    @Before
    public void standardWithJob() {
        RankStdFixture.seed();
        view = withJob();
        // The tab pages are laid out before each test so that page() can find them.
        layTabs(view);
    }

    @Test
    public void droppingARealDimensionHidesItsSectionsAndPrunesItsItems() {
        FormView tab = page(view, "rankstdcapentry_41");
        // Grade 41 starts with items 181 and 182. Keeping only dimension 71 leaves just 181 and
        // empties and hides grade 42's dimension 72 section.
        tab.getModel().setValue("mulcapacityitem", new Object[]{181L, 182L});

        view.getModel().setValue("realevaldim", new Object[]{71L});

        FormView soft = page(view, "rankstdbehandlevelentry_4272");
        assertTrue(soft.getModel().getEntryEntity("entryentity").isEmpty());
        assertFalse(soft.isVisible("firstdimnamecontainer"));
        assertEquals(1, tab.getModel().getDataEntity().getDynamicObjectCollection("mulcapacityitem").size());
        assertEquals(181L, rowId(tab, "mulcapacityitem", 0, "fbasedataid"));
    }

    @Test
    public void quickAddOpensTheItemPickerOfTheCurrentTab() {
        // Quick add on the main form runs the item picker operation on the tab of the selected
        // grade, 41.
        view.click("quickadd");

        assertEquals(Arrays.asList("openmulcapacityitemf7"), page(view, "rankstdcapentry_41").getOperations());
    }

    @Test
    public void usingAnotherGradesConfigurationCopiesItIntoTheCurrentTab() {
        // A weight of 70 on grade 42, dimension 71 is the value that will be copied.
        page(view, "rankstdbehandlevelentry_4271").getModel().setValue("weight", 70, 0);
        view.click("useotherconfig");
        FormView choice = FormHost.getView(shown(view, "tjga_rankstdrefconfig").getPageId());
        // The choice page offers only the other grades, here just G2, as a JSON list of name and
        // id.
        assertEquals("[{\"name\":\"G2\",\"id\":\"42\"}]", choice.getFormShowParameter().getCustomParam("rankstdrefconfig"));

        FormView option = FormHost.getView(choice.getShownForms().get(0).getPageId());
        assertEquals(1, choice.getShownForms().size());
        assertEquals("G2", option.getControlState("42").get("caption"));
        option.getModel().setValue("radiogroupfield", "42");
        // Choosing 42 and confirming copies its weights into grade 41, sets the grade column to G1
        // and reports success.
        choice.invokeOperation("btnok");

        FormView pro = page(view, "rankstdbehandlevelentry_4171");
        assertEquals(70, pro.getModel().getValue("weight", 0));
        assertEquals(G1, rowId(pro, "entryentity", 0, "jobgrade"));
        assertEquals("success: 引用成功。", view.getNotifications().get(0));
    }

    @Test
    public void turningWeightingOffAsksThenClearsTheWeightsOrSwitchesBack() {
        // Turning weighting on shows the weight column. Turning it off asks under callback
        // isweighton: Cancel restores true, and Yes clears each weight and hides the column.
        view.getModel().setValue("isweighton", true);
        FormView pro = page(view, "rankstdbehandlevelentry_4171");
        assertTrue(pro.isVisible("weight"));

        view.getModel().setValue("isweighton", false);
        assertEquals("isweighton", view.getConfirms().get(0).listener.getCallBackId());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(true, view.getModel().getValue("isweighton"));
        view.getModel().setValue("isweighton", false);
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(pro.getModel().getValue("weight", 0));
        assertFalse(pro.isVisible("weight"));
    }

    @Test
    public void anEligibilityMustCoverTheGradesAndShowsItsVersionInEachTab() {
        // The eligibility F7 is filtered to the job's grade scheme, 31.
        view.openF7("eligilibityv", -1);
        assertEquals("[jobgradescmhr.boid = 31]", view.getControlState("eligilibityv").get("f7Filters").toString());
        // Eligibility 96 covers only G1, not G1-G2, so it is refused with an error and the field
        // stays empty.
        save("tjga_eligibility", "id", 96L, "boid", 96L, "iscurrentversion", true, "sourcevid", 96L,
                "eligibilityentry", rows(of("e", "jobgradevid", of("g", "id", G1, "jobgradeseq", 1))));
        view.getModel().setValue("eligilibityv", 96L);
        assertNull(view.getModel().getValue("eligilibityv"));
        assertEquals("error: 当前“工程师”的职等范围不在所选申请资格的职等范围内。", view.getNotifications().get(0));

        // An eligibility that covers the range is stored as id ELIGIBILITY + 100. Each grade tab
        // shows it with that tab's grade id.
        view.getModel().setValue("eligilibityv", ELIGIBILITY);

        assertEquals(ELIGIBILITY + 100, view.getModel().getDataEntity().getLong("eligilibityv.id"));
        FormShowParameter card = shown(page(view, "rankstdcapentry_42"), "tjga_eligibilityflexshow");
        assertEquals(ELIGIBILITY + 100, ((BillShowParameter) card).getPkId());
        assertEquals("42", card.getCustomParam("currjoblevelgradeid"));
    }

    @Test
    public void aReviewFormTakesItsVersionAndSetsOrLocksTheTotalScore() {
        // Row 0 takes a scored review form and row 1, once selected, an unscored one. Each is
        // stored as its id + 100.
        view.getModel().setValue("reviewformv", SCORED, 0);
        view.clickRow("rankstdrentry", 1);
        view.getModel().setValue("reviewformv", UNSCORED, 1);
        view.openF7("reviewformv", 1);

        assertEquals(SCORED + 100, rowId(view, "rankstdrentry", 0, "reviewformv"));
        assertEquals(UNSCORED + 100, rowId(view, "rankstdrentry", 1, "reviewformv"));
        // The unscored form forces issumscore 20 on its row and disables that cell. The F7 opened
        // on row 1 filters out boid 92.
        assertEquals("20", view.getModel().getValue("issumscore", 1));
        assertEquals(false, view.getControlState("issumscore#1").get("enable"));
        assertEquals("[boid != 92]", view.getControlState("reviewformv").get("f7Filters").toString());
    }

    @Test
    public void previewSlidesInTheEvaluationOfTheCurrentGrade() {
        // Preview opens tjga_evaluation in a drawer for G1, the current tab, passing its items as
        // JSON and the total-score setting 10.
        view.invokeOperation("previewscm");

        FormShowParameter preview = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("tjga_evaluation", preview.getFormId());
        assertEquals(ShowType.Drawer, preview.getOpenStyle().getShowType());
        assertEquals("G1-评分表", preview.getCustomParam("caption"));
        assertTrue(preview.getCustomParam("capItemEvalParamInfos").toString().contains("\"capItemName\":\"Java\""));
        assertEquals("10", preview.getCustomParam("issumscore"));
    }
}
