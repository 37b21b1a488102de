/*
 * Tests the capacity tab of level P5. The tab opens one item page per dimension and the evaluation
 * scheme page, adds the eligibility view when an eligibility is passed, and keeps a multi-select
 * of the tab's items. Each test builds the standard from the fixture and calls capEntry, sometimes
 * overriding or adding tab parameters as key-value pairs. It then checks the forms shown and their
 * order, their statuses, the picker filter, and how picked items spread to the standard's
 * dimensions and to the dimension pages.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.DIM_A;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.DIM_B;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.ITEM_1;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.ITEM_3;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.P5;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.b64;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.capEntry;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.ids;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.page;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.rankStandard;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.seedCapacity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class RankStdGraCapEntryEditTest {
    private FormView rankStd;

    @Before
    public void setUp() {
        kd.bos.host.MemoryStore.clear();
        seedCapacity();
        rankStd = rankStandard(reviewForm("20", "差", "好"));
    }

    /**
     * Form ids of the shown forms in the order they were shown, so tests check both which pages
     * open and their sequence.
     */
    private static List<String> shown(FormView view) {
        return view.getShownForms().stream().map(FormShowParameter::getFormId).collect(Collectors.toList());
    }

    @Test
    public void tabOfALevelOpensAPagePerDimensionTheSchemeAndTheEligibilityWithSavedItemsPicked() {
        // The extra pair is appended after the default parameters; the key is spelled exactly as
        // the tab reads it.
        FormView cap = capEntry(rankStd, "eligilibityvid", "61");

        // Dimension A, of type "1", gets the level entry form and B, of type "2", the behaviour
        // entry form, although only A is real; the scheme and then the eligibility follow.
        assertEquals(Arrays.asList("tjga_rankstdlevelentry", "tjga_rankstdbehentry", "tjga_rankstdevalsch",
                "tjga_eligibilityflexshow"), shown(cap));
        assertEquals(OperationStatus.EDIT, page(rankStd, "rankstdbehandlevelentry_" + P5 + DIM_B).getFormShowParameter().getStatus());
        BaseShowParameter eligibility = (BaseShowParameter) cap.getShownForms().get(3);
        // The eligibility id passed as the text "61" is expected as a long primary key, opened
        // read-only.
        assertEquals(61L, eligibility.getPkId());
        assertEquals(OperationStatus.VIEW, eligibility.getStatus());
        // Saved item 1 from the tab parameters is preselected.
        assertEquals(Arrays.asList(ITEM_1), ids(cap.getModel().getValue("mulcapacityitem")));
    }

    @Test
    public void realDimensionWithoutSavedItemsOfTheLevelStillGetsItsPage() {
        // Overriding realEvalDimIds makes B real too, while the saved item stays in A only; no
        // eligibility is passed, so three forms open.
        FormView cap = capEntry(rankStd, "realEvalDimIds", b64(new ArrayList<>(Arrays.asList(DIM_A, DIM_B))));

        assertEquals(Arrays.asList("tjga_rankstdlevelentry", "tjga_rankstdbehentry", "tjga_rankstdevalsch"), shown(cap));
        // Unlike the case where B is only offered, its page now shows the heading.
        assertTrue(page(rankStd, "rankstdbehandlevelentry_" + P5 + DIM_B).isVisible("firstdimnamecontainer"));
    }

    @Test
    public void viewedTabOpensOnlyTheSavedDimensionsInView() {
        // Viewing the standard limits the tab to dimensions with saved items: B has none and gets
        // no page.
        rankStd.getFormShowParameter().setStatus(OperationStatus.VIEW);

        FormView cap = capEntry(rankStd);

        assertEquals(Arrays.asList("tjga_rankstdlevelentry", "tjga_rankstdevalsch"), shown(cap));
        assertEquals(OperationStatus.VIEW, page(rankStd, "rankstdbehandlevelentry_" + P5 + DIM_A).getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, page(rankStd, "rankstdevalsch_" + P5).getFormShowParameter().getStatus());
    }

    @Test
    public void clickOrOperationOpensTheItemPicker() {
        FormView cap = capEntry(rankStd);
        // No filter is set until the picker is opened.
        assertFalse(cap.getControlState("mulcapacityitem").containsKey("f7Filters"));

        cap.click("mulcapacityitem");
        // The filter is removed after the click so the next check proves the operation sets it
        // again by itself.
        assertEquals(1, ((List<?>) cap.getControlState("mulcapacityitem").remove("f7Filters")).size());

        // The operation is expected to report no success while still setting the single filter.
        assertFalse(cap.invokeOperation("openmulcapacityitemf7").isSuccess());
        assertEquals(1, ((List<?>) cap.getControlState("mulcapacityitem").get("f7Filters")).size());
    }

    @Test
    public void pickerOffersTheJobItemsOfTheStandardDimensionsOnly() {
        // Narrowing the offered dimensions to A keeps item 23, which belongs to B, out of the
        // picker.
        rankStd.getModel().setValue("allevaldim", new Object[]{DIM_A});
        FormView cap = capEntry(rankStd);

        // The picker is expected to carry a custom parameter for showing historical items.
        assertEquals("showHisItemValue", cap.openF7("mulcapacityitem", -1).getCustomParam("showHisItemKey"));
        assertEquals("[id in (21,22)]", cap.getControlState("mulcapacityitem").get("f7Filters").toString());
    }

    @Test
    public void pickedItemsExtendTheDimensionsAndFillEachDimensionPage() {
        FormView cap = capEntry(rankStd);

        // Item 3 belongs to B, which is not yet real, so picking it is expected to make B real as
        // well.
        cap.selectF7("mulcapacityitem", -1, ITEM_1, ITEM_3);

        // B is expected ahead of A, and evaldim joins the ids with a comma before, between and
        // after them.
        assertEquals(Arrays.asList(DIM_B, DIM_A), ids(rankStd.getModel().getValue("realevaldim")));
        assertEquals(",12,11,", rankStd.getModel().getValue("evaldim"));
        FormView behaviour = page(rankStd, "rankstdbehandlevelentry_" + P5 + DIM_B);
        DynamicObject row = behaviour.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(ITEM_3, row.getLong("capacityitem.id"));
        // The keyword comes from item 3's main keyword; the negative behaviour has no stored text
        // and shows "-".
        assertEquals("客户", row.getString("keyword"));
        assertEquals("-", row.getString("nagbehavior"));
        assertEquals(P5, row.getLong("joblevel.id"));
        assertEquals(DIM_B, row.getLong("currrootgroup.id"));
        // The multi-select is expected in the same order as the dimensions, item 3 before item 1.
        assertEquals(Arrays.asList(ITEM_3, ITEM_1), ids(cap.getModel().getValue("mulcapacityitem")));
    }
}
