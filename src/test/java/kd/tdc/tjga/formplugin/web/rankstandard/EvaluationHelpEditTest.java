/*
 * Opens the evaluation help page with different custom parameters and checks what it shows. A
 * review form with items fills the scoring standard, a caption parameter sets the title, and a
 * JSON exam schedule fills the arrangement section. Parts of the arrangement without values stay
 * hidden. Each test starts from an empty in-memory store, so only records a test creates can be
 * found.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.item;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.items;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.open;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

public class EvaluationHelpEditTest {

    @Before
    public void setUp() {
        // MemoryStore keeps records across tests, so clearing it here stops a review form saved by
        // one test from being found by another.
        MemoryStore.clear();
    }

    @Test
    public void helpShowsTheScoringStandardOfTheReviewFormForTheItems() {
        FormView help = open("test_caller", "tjga_evaluationhelp", "reviewformv", reviewForm("20", "差", "好").getPkValue(),
                "capItemEvalParamInfos", items(item(1, "通用能力", -1), item(2, "通用能力", -1)));

        assertEquals("评议表20", help.getModel().getDataEntity().getString("reviewformv.name"));
        assertTrue(help.isVisible("entryscore"));
        assertEquals(2, help.getModel().getEntryEntity("entryscore").size());
        assertEquals("200.00", text(help, "totalscope"));
    }

    @Test
    public void helpTakesTheCustomTitle() {
        FormView help = open("test_caller", "tjga_evaluationhelp", "captionIns", "自评填写说明");

        assertEquals("自评填写说明", text(help, "labelreview"));
    }

    @Test
    public void helpShowsTheExamArrangementAndHidesItsEmptyParts() {
        // The start is passed as epoch milliseconds. With exampart 30 the expected text runs from
        // 09:00 to 09:30, thirty minutes later, and the test expects both the description and the
        // part sections hidden.
        long start = Timestamp.valueOf("2025-03-01 09:00:00").getTime();
        FormView help = open("test_caller", "tjga_evaluationhelp", "examScheduleInfo",
                "{\"exammode\":\"现场答辩\",\"examflow\":\"述职、问答\",\"exampart\":\"30\",\"examtime\":" + start + "}");

        assertEquals("现场答辩", text(help, "exammode"));
        assertEquals("述职、问答", text(help, "examflow"));
        assertFalse(help.isVisible("examdesflex"));
        assertFalse(help.isVisible("exampartflex"));
        assertEquals("2025-03-01 09:00~09:30(30分钟)", text(help, "examtime"));
        assertTrue(help.isVisible("scheduleinfo"));
    }

    @Test
    public void helpWithoutDetailsShowsNoStandardAndNoArrangement() {
        // No review form with key "1" exists in the cleared store, so the help resolves nothing
        // and hides both the standard and the arrangement.
        FormView help = open("test_caller", "tjga_evaluationhelp", "reviewformv", "1");

        assertNull(help.getModel().getValue("reviewformv"));
        assertFalse(help.isVisible("entryscore"));
        assertFalse(help.isVisible("scheduleinfo"));
    }
}
