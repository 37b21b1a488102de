/*
 * Checks the evaluation page and the item pages it opens, found by item sequence. The review form
 * type picks the answer control: type 10 shows option radios named after the form's tags, 20 a
 * typed score in [0,100], and 40 a star rating whose texts are the tags. Answers given on item
 * pages add up into the parent's sumscope, weighted when isweighton is true. An answer recorded on
 * an apply bill is shown again when the page is opened for that member.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.item;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.items;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.open;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.page;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;

public class EvaluationItemEditTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Opens the evaluation with summed scoring (issumscore "10") and judging mode "10", a new
     * review form of the given type and tags, and the given items JSON.
     */
    private static FormView evaluation(String type, boolean weighted, String itemsJson, String... tags) {
        return open("test_rankstd", "tjga_evaluation", "isweighton", weighted, "issumscore", "10",
                "judgeevalway", "10", "reviewformv", reviewForm(type, tags).getString("id"), "capItemEvalParamInfos", itemsJson);
    }

    @Test
    public void itemPageShowsTheItemItsRequiredLevelAndTheOptionsOfTheForm() {
        // This item is the only one built with a required level and its description. The test
        // expects the second item, built by item(), to hide its group, level and description.
        CapItemEvalParamInfo learning = new CapItemEvalParamInfo(1L, "学习能力", 11L, "通用能力", 31L, "1级", "能学习", -1);
        FormView eval = evaluation("10", false, items(learning, item(2, "通用能力", -1)), "优秀", "合格");
        FormView first = page(eval, "1");
        FormView second = page(eval, "2");

        assertEquals("1", text(first, "itemseq"));
        assertEquals("通用能力", text(first, "groupname"));
        assertEquals("学习能力", text(first, "itemname"));
        assertEquals("1级", text(first, "caprankname"));
        assertEquals("能学习", text(first, "caprankdescription"));
        assertFalse(first.isVisible("weight"));
        assertTrue(first.isVisible("previewoption"));
        assertFalse(first.isVisible("previewscore"));
        // Two tags give two options, so the second radio takes the second tag and the third radio
        // is hidden.
        assertEquals("合格", first.getControlState("radiofield2").get("caption"));
        assertFalse(first.isVisible("radiofield3"));
        assertFalse(second.isVisible("groupflexap"));
        assertFalse(second.isVisible("caprankname"));
        assertFalse(second.isVisible("caprankdescriptionflex"));
    }

    @Test
    public void recordedStarAnswerShowsItsStarsScoreAndTag() {
        // Stores an apply bill whose evaluation entry for member 501 holds two stars on item
        // sequence 1. The page opened below for resoerId 501 reads that answer back.
        DynamicObject bill = save("tjga_applybasebill", "reviewevaluateentry", rows(of("e", "exammem",
                of("m", "id", 501L), "reviewevaluatesubentry", rows(of("s", "seq", 1, "ranknum", 2)))));

        FormView item = page(open("test_examineassess", "tjga_evaluation", "fromPage", "tjga_evaluation",
                "applyBillId", bill.getPkValue(), "resoerId", "501", "judgeevalway", "10",
                "reviewformv", reviewForm("40", "差", "中", "好").getString("id"),
                "capItemEvalParamInfos", items(item(1, "通用能力", -1))), "1");

        // Two stars with three tags give 20 points and the middle tag 中, which fits ten points a
        // star.
        assertEquals(2, item.getControlState("rateapscore3").get("rateScore"));
        assertEquals("20分", text(item, "labelprestarscore"));
        assertEquals("中", text(item, "labelprestartag"));
    }

    @Test
    public void ratingStarsShowsScoreAndTagAndSumsTheParentTotal() {
        FormView eval = evaluation("40", false, items(item(1, "通用能力", -1), item(2, "通用能力", -1)), "差", "中", "好");
        FormView first = page(eval, "1");
        assertTrue(first.isVisible("rateapscore3"));
        assertEquals(Arrays.asList("差", "中", "好"), first.getControlState("rateapscore3").get("rateTexts"));

        first.rate("rateapscore3", 3);
        page(eval, "2").rate("rateapscore3", 1);

        // Three stars give 30 points and the third tag. The second item's single star adds 10, so
        // the parent total is 30 + 10 = 40.
        assertEquals("30分", text(first, "labelprestarscore"));
        assertEquals("好", text(first, "labelprestartag"));
        assertEquals("40", text(eval, "sumscope"));
    }

    @Test
    public void typedScoresWithinTheRangeSumByWeightIntoTheParentTotal() {
        FormView eval = evaluation("20", true, items(item(1, "通用能力", 30), item(2, "专业能力", 70)), "差", "好");
        FormView first = page(eval, "1");
        // Type 20 takes a typed score limited to 0..100 instead of options, and shows the score
        // preview.
        assertEquals("[0,100]", first.getControlState("decimalfield").get("dataScope"));
        assertTrue(first.isVisible("previewscore"));

        first.getModel().setValue("decimalfield", new BigDecimal("80"));
        page(eval, "2").getModel().setValue("decimalfield", new BigDecimal("90"));

        // Weighted sum: 80 × 30% + 90 × 70% = 24 + 63 = 87, shown with two decimals.
        assertEquals("87.00", text(eval, "sumscope"));
    }
}
