/*
 * Tests the page that lists the capacity items of one dimension on the level P5 tab of a weighted
 * rank standard. Each test starts from the shared fixture. Capacity data is seeded, and a standard
 * is opened on job level with dimension A real and B only offered. The capacity tab is then opened
 * with item 1 saved in A at weight 30 and level 1, and the A page is taken from the standard's
 * page cache. The tests check the page's rows, its heading and the tab's item multi-select after
 * items are picked, levels chosen, weights changed, details opened and rows deleted.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.DIM_A;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.DIM_B;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.ITEM_1;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.ITEM_2;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.P5;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.RANK_1;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.RANK_2;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.capEntry;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.ids;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.page;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.rankStandard;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.seedCapacity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

public class RankStdBehAndLevelEntryEditTest {
    private FormView rankStd;
    private FormView cap;
    private FormView level;

    @Before
    public void setUp() {
        // The store is static, so clearing it keeps each test from seeing records saved by an
        // earlier one.
        MemoryStore.clear();
        seedCapacity();
        rankStd = rankStandard(reviewForm("20", "差", "好"));
        cap = capEntry(rankStd);
        // The cache key joins the prefix, the level id and the dimension id as text: 51 and 11
        // give "rankstdbehandlevelentry_5111".
        level = page(rankStd, "rankstdbehandlevelentry_" + P5 + DIM_A);
    }

    /**
     * Reads the localized text the page put into the heading container's control state; the cast
     * throws if the text was stored as anything other than a LocaleString.
     */
    private static String heading(FormView page) {
        return ((LocaleString) page.getControlState("firstdimnamecontainer").get("text")).getLocaleValue();
    }

    @Test
    public void dimensionPageShowsTheSavedItemsUnderTheWeightedHeading() {
        // Row 0 comes from the item saved in the tab's parameters. Rank 1's stored record supplies
        // the keyword and sub-definition, and the shown dimension name is that of sub-dimension
        // 13, which holds item 1.
        DynamicObject row = level.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(ITEM_1, row.getLong("capacityitem.id"));
        assertEquals(P5, row.getLong("joblevel.id"));
        assertEquals(30, row.get("weight"));
        assertEquals(RANK_1, row.getLong("caprankv.id"));
        assertEquals("基础", row.get("keyword"));
        assertEquals("能学习", row.get("groupsubdefinition"));
        assertEquals("学习", row.get("showcapacitydimname"));
        // The heading is the dimension name followed by the weight total in parentheses, here the
        // single saved row's 30.
        assertEquals("通用能力（30%）", heading(level));
        assertTrue(level.isVisible("firstdimnamecontainer"));
        assertTrue(level.isVisible("weight"));
        // Dimension B is only offered, not real, in this setup and has no saved item; its page is
        // expected to keep the heading hidden.
        assertFalse(page(rankStd, "rankstdbehandlevelentry_" + P5 + DIM_B).isVisible("firstdimnamecontainer"));
    }

    @Test
    public void addItemOffersTheJobItemsOfTheDimensionAndAddsThePickedRows() {
        level.itemClick("additem", null);
        // The picker is limited to items linked to the job whose group lies under A: item 21 (in
        // sub-dimension 13) and item 22. Item 23 belongs to B, and item 24 is linked to no job.
        assertEquals("[id in (21,22)]", level.getControlState("mulcapacityitem").get("f7Filters").toString());

        // Item 1 is picked again together with item 2; only item 2 is expected as the new row at
        // index 1.
        level.selectF7("mulcapacityitem", -1, ITEM_1, ITEM_2);

        DynamicObject added = level.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(ITEM_2, added.getLong("capacityitem.id"));
        assertEquals(P5, added.getLong("joblevel.id"));
        assertEquals(DIM_A, added.getLong("currrootgroup.id"));
        // Item 2 sits directly under A, so its inherit path is just "11", unlike "11-13" saved for
        // item 1.
        assertEquals("11", added.get("groupinheritpath"));
        // The tab's multi-select is expected to list both items, item 1 first.
        assertEquals(Arrays.asList(ITEM_1, ITEM_2), ids(cap.getModel().getValue("mulcapacityitem")));
    }

    @Test
    public void requiredLevelIsPickedAmongTheItemLevelsAndCopiesItsTexts() {
        // Row 0 is clicked first so the level picker opens for that row.
        level.clickRow("entryentity", 0);
        level.openF7("caprankv", 0);
        // The levels offered are those listed on item 1's record, ranks 31 and 32.
        assertEquals("[id in (31,32)]", level.getControlState("caprankv").get("f7Filters").toString());

        level.selectF7("caprankv", 0, RANK_2);

        assertEquals(RANK_2, level.getModel().getEntryRowEntity("entryentity", 0).getLong("caprankv.id"));
        // Rank 2 is stored without keyword or sub-definition, so both copied texts become the
        // placeholder "-".
        assertEquals("-", level.getModel().getValue("keyword", 0));
        assertEquals("-", level.getModel().getValue("groupsubdefinition", 0));
    }

    @Test
    public void changedWeightUpdatesTheHeadingTotal() {
        level.getModel().setValue("weight", 45, 0);

        // With one row the total equals the new weight: 45 becomes "（45%）" and replaces 30 in the
        // heading.
        assertEquals("（45%）", level.getModel().getValue("weightpercent"));
        assertEquals("通用能力（45%）", heading(level));
    }

    @Test
    public void itemDetailsOpenModalInView() {
        level.invokeOperation("showcapacitydetail");

        // The first shown form is expected to be the detail form of item 1, the only row's item,
        // opened read-only as a modal.
        BaseShowParameter detail = (BaseShowParameter) level.getShownForms().get(0);
        assertEquals("hbss_capacityitemdetail", detail.getFormId());
        assertEquals(ITEM_1, detail.getPkId());
        assertEquals(ShowType.Modal, detail.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, detail.getStatus());
    }

    @Test
    public void deletedRowLeavesTheSelectionOfThePageAndTheTab() {
        ((EntryGrid) level.getControl("entryentity")).selectRows(0);

        // Row 0 is selected first so the delete operation has a row to remove.
        level.invokeOperation("deleteentry");

        assertEquals(0, level.getModel().getEntryRowCount("entryentity"));
        // Removing the row also drops its item from both the page's and the tab's multi-selects.
        assertEquals(Collections.emptyList(), ids(level.getModel().getValue("mulcapacityitem")));
        assertEquals(Collections.emptyList(), ids(cap.getModel().getValue("mulcapacityitem")));
    }

    @Test
    public void itemPickedIntoAnEmptiedPageTakesTheLevelAndDimension() {
        ((EntryGrid) level.getControl("entryentity")).selectRows(0);
        level.invokeOperation("deleteentry");

        // With no row left, the new row's level and dimension cannot be copied from another row
        // and must come from the page itself.
        level.selectF7("mulcapacityitem", -1, ITEM_2);

        DynamicObject row = level.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(ITEM_2, row.getLong("capacityitem.id"));
        assertEquals(P5, row.getLong("joblevel.id"));
        assertEquals(DIM_A, row.getLong("currrootgroup.id"));
    }
}
