/*
 * Tests the evaluation scheme page of level P5. The page shows the review form version, summed
 * scoring and judgement way held in the standard's P5 row, and writes changes back to that row.
 * Setup turns the stored review form into a version record with a new current record beside it. It
 * then puts the version on the P5 row and opens the capacity tab, which places the scheme page in
 * the standard's page cache under "rankstdevalsch_51".
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.P5;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.capEntry;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.currentOf;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.page;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.rankStandard;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.seedCapacity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

public class RankStdEvalSchEditTest {
    private FormView rankStd;
    private FormView scheme;
    private DynamicObject version;

    @Before
    public void setUp() {
        MemoryStore.clear();
        seedCapacity();
        version = reviewForm("20", "差", "好");
        // currentOf gives the form a new boid, marks it not current and saves a copy under that
        // boid as the current record; the version keeps its original id.
        currentOf(version);
        rankStd = rankStandard(version);
        capEntry(rankStd);
        scheme = page(rankStd, "rankstdevalsch_" + P5);
    }

    private DynamicObject standardRow() {
        // Row 1 is the P5 row; row 0 belongs to level 52 and serves as the row that must stay
        // untouched.
        return rankStd.getModel().getEntryRowEntity("rankstdrentry", 1);
    }

    @Test
    public void schemePageShowsTheLevelItsVersionedFormAndItsScoring() {
        // The page is expected to hold the version record, not the current record made in setup.
        assertEquals(version.getPkValue(), scheme.getModel().getDataEntity().getDynamicObject("reviewformv").getPkValue());
        assertEquals(P5, scheme.getModel().getDataEntity().getLong("currlevel.id"));
        assertEquals("10", scheme.getModel().getValue("issumscore"));
        assertEquals("10", scheme.getModel().getValue("judgeevalway"));
        assertTrue(scheme.isVisible("issumscore"));
    }

    @Test
    public void pickedCurrentFormIsKeptAsItsVersionInTheStandardRow() {
        // Type "40" gives a scored form with three tags.
        DynamicObject otherVersion = reviewForm("40", "差", "中", "好");
        DynamicObject other = currentOf(otherVersion);

        // The current record is picked, yet the page and the standard row are expected to store
        // the matching version instead.
        scheme.selectF7("reviewformv", -1, other.getPkValue());

        assertEquals(otherVersion.getPkValue(), scheme.getModel().getDataEntity().getLong("reviewformv.id"));
        assertEquals(otherVersion.getPkValue(), standardRow().getLong("reviewformv.id"));
        assertEquals("10", standardRow().get("issumscore"));
        assertEquals(true, scheme.getControlState("issumscore").get("mustInput"));
    }

    @Test
    public void choicesAreWrittenBackToTheStandardRowOfTheLevel() {
        // Type "10" gives an unscored form, so summed scoring is expected to switch to "20" and
        // its field to be hidden.
        scheme.selectF7("reviewformv", -1, reviewForm("10", "好", "差").getPkValue());
        assertEquals("20", standardRow().get("issumscore"));
        assertEquals("20", scheme.getModel().getValue("issumscore"));
        assertFalse(scheme.isVisible("issumscore"));

        scheme.getModel().setValue("judgeevalway", "20");

        assertEquals("20", standardRow().get("judgeevalway"));
        // Only the P5 row takes the choice; level 52's row keeps its null value.
        assertEquals(null, rankStd.getModel().getEntryRowEntity("rankstdrentry", 0).get("judgeevalway"));
    }

    @Test
    public void previewSelectsTheLevelRowAndPreviewsOnTheStandard() {
        scheme.invokeOperation("previewscm");

        assertTrue(rankStd.getOperations().contains("previewscm"));
        // The standard is expected to select row 1, the P5 row, and run its own preview.
        assertArrayEquals(new int[]{1}, (int[]) rankStd.getControlState("rankstdrentry").get("selectRows"));
    }
}
