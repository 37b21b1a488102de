/*
 * Tests the grid that edits one capacity group's self-assessment inside an application bill's list
 * mode. grid() seeds a review form and an apply bill, opens the bill and runs changelist, which
 * shows one tjga_selfviewlistsingle page per group. Tests edit a grid page and read the results
 * back from the parent: its page cache ("itemCache", a JSON map of item ids, and "data", a JSON
 * list of groups), its entry rows, operations and control states. grid() sets the parent field, so
 * it must run before cachedItem, finished or grids.
 */
package kd.tdc.tjga.formplugin.web.common;

import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.applyBill;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.rankStd;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.selfRows;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

public class SelfViewListSingleEditPluginTest {
    private FormView parent;

    @Before
    public void seed() {
        // Only the shared fixtures are seeded here; the review form and bill vary per test and are
        // created in grid().
        MemoryStore.clear();
        users();
        rankStd(true, "10", "10");
    }

    /** The grid of the first root group (item 11) in list mode of a bill on the form. */
    private FormView grid(String formId, String reviewType, String valueField, Object valueA, String billStatus) {
        // The review type picks the scale: "20" gives numeric score fields and "40" gives option
        // lists in these tests.
        reviewForm(reviewType);
        // The value field and value go into the self rows of the first item; a null value leaves
        // that item unrated.
        Object pk = applyBill(billStatus, "20", "selfassentry", selfRows(valueField, valueA, null)).getPkValue();
        parent = openBill(formId, pk, OperationStatus.EDIT);
        // The grid pages only exist after changelist; running it again shows a further set of
        // pages, which grids() also returns.
        parent.invokeOperation("changelist");
        return grids().get(0);
    }

    private Map<?, ?> cachedItem() {
        // The item cache is keyed by item id as a string, and "11" is the first item of the first
        // group.
        return (Map<?, ?>) SerializationUtils.fromJsonString(parent.getPageCache().get("itemCache"), Map.class).get("11");
    }

    private boolean finished() {
        List<?> groups = SerializationUtils.fromJsonString(parent.getPageCache().get("data"), List.class);
        // This reads the finished flag of the first item in the first group from the parent's
        // cached data.
        return (Boolean) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) groups.get(0)).get("capItems")).get(0)).get("finished");
    }

    @Test
    public void gridHasOneRowPerItemOfTheGroup() {
        FormView grid = grid("tjga_empapply", "20", "selfassresvalue", "6", "A");

        assertEquals("维度1（40%）", grid.getControlState("capacitygroup").get("text"));
        assertEquals(1, grid.getModel().getEntryRowCount("entryentity"));
        assertEquals("项11（40%）", grid.getModel().getValue("capacityitemname", 0));
        assertEquals("沟通", grid.getModel().getValue("longgroupname", 0));
        assertEquals("总结A", grid.getModel().getValue("selfsummary", 0));
        assertFalse(grid.isVisible("capitemdef"));
    }

    @Test
    public void scoreFormShowsOnlyItsScaleFieldLockedUnderACertificationAndStarFormsFillOptions() {
        FormView score = grid("tjga_cerapply", "20", "selfassresvalue", "6", "C");
        assertTrue(score.isVisible("selfassresvalue1"));
        assertFalse(score.isVisible("selfassresvalue"));
        assertFalse(score.isVisible("selfassres"));
        assertEquals(new BigDecimal("6"), score.getModel().getValue("selfassresvalue1", 0));
        // Cell control state is keyed as field#row, so "#0" is the first row's cell.
        assertEquals(false, score.getControlState("selfassresvalue1#0").get("enable"));

        FormView star = grid("tjga_empapply", "40", "selfassres", "72", "A");
        // Combo items are listed as value=caption pairs in option order.
        assertEquals("[71=2分-好, 72=4分-优]", String.valueOf(star.getControlState("selfassres").get("comboItems")));
    }

    @Test
    public void viewModeDisablesValueSummaryAndAttachmentCells() {
        FormView grid = grid("tjga_cerapply", "40", "selfassres", "72", "C");

        assertEquals(false, grid.getControlState("selfsummary#0").get("enable"));
        assertEquals(false, grid.getControlState("attachmentfield#0").get("enable"));
    }

    @Test
    public void choosingAnOptionRecordsItInTheParentAndRedrawsItsTotal() {
        FormView grid = grid("tjga_empapply", "40", "selfassres", null, "A");

        grid.getModel().setValue("selfassres", "72", 0);

        assertEquals("72", cachedItem().get("value"));
        // Choosing "72", the second option listed, gives a value index of "2", so the index counts
        // from 1.
        assertEquals("2", cachedItem().get("valueIndex"));
        assertTrue(finished());
        assertTrue(parent.getOperations().contains("updateself"));
        assertEquals("员工自评（总分：1.60/10.00）", parent.getControlState("selflist").get("text").toString());
    }

    @Test
    public void scoreOutOfRangeIsTippedAndLeavesTheItemUnfinished() {
        FormView grid = grid("tjga_empapply", "20", "selfassresvalue", "6", "A");

        // A score of 12 is above the [0,10] range, so a tip is shown, yet the value is still
        // cached and the item stays unfinished until a valid 9 replaces it.
        grid.getModel().setValue("selfassresvalue1", new BigDecimal("12"), 0);
        assertEquals("tip: 超出数值范围[0,10]", grid.getNotifications().get(0));
        assertEquals("12", cachedItem().get("value"));
        assertFalse(finished());

        grid.getModel().setValue("selfassresvalue1", new BigDecimal("9"), 0);
        assertEquals("9", cachedItem().get("value"));
        assertTrue(finished());
    }

    @Test
    public void summaryIsKeptInTheParentsItemCache() {
        FormView grid = grid("tjga_empapply", "20", "selfassresvalue", "6", "A");

        grid.getModel().setValue("selfsummary", "新总结", 0);

        assertEquals("新总结", cachedItem().get("selfsum"));
    }

    @Test
    public void attachedFilesGoToTheParentsSelfRow() {
        save("bd_attachment", "id", 51L, "uid", "u51", "name", "证书.pdf", "url", "a/51.pdf");
        FormView grid = grid("tjga_empapply", "20", "selfassresvalue", "6", "A");

        grid.getModel().setValue("attachmentfield", new Object[]{51L}, 0);

        // The chosen attachment id is written into the parent's first self row as an attachment
        // base data reference.
        assertEquals(51L, parent.getModel().getEntryEntity("selfassentry").get(0)
                .getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid").getPkValue());
        // The cache keeps attachment ids as strings, so 51L appears as "51".
        assertEquals("[\"51\"]", String.valueOf(cachedItem().get("attachIds")));
    }

    @Test
    public void aFileAttachedInTheSecondGroupIsListedUnderItsOwnItemWhenRedrawn() {
        save("bd_attachment", "id", 51L, "uid", "u51", "name", "证书.pdf", "url", "a/51.pdf");
        grid("tjga_empapply", "20", "selfassresvalue", "6", "A");

        // Index 1 is the second group's grid from the first changelist.
        grids().get(1).getModel().setValue("attachmentfield", new Object[]{51L}, 0);
        parent.invokeOperation("changelist");

        // After the second changelist, pages 2 and 3 are the redrawn groups; the first shows 0
        // files and the second 1, so the file stays with its own item.
        assertEquals("[0, 1]", grids().subList(2, 4).stream().map(g -> g.getModel().getEntryRowEntity("entryentity", 0)
                .getDynamicObjectCollection("attachmentfield").size()).collect(Collectors.toList()).toString());
    }

    private List<FormView> grids() {
        return parent.getShownForms().stream().filter(f -> "tjga_selfviewlistsingle".equals(f.getFormId()))
                .map(f -> FormHost.getView(f.getPageId())).collect(Collectors.toList());
    }

    @Test
    public void valueTipsCarryTheParentsEvaluationDetails() {
        FormView grid = grid("tjga_empapply", "20", "selfassresvalue", "6", "A");

        // Showing tips on the score field fills its tips from the parent's evaluation details,
        // including the caption instructions and the item's evaluation parameters.
        grid.showTips("selfassresvalue1");

        Map<?, ?> tips = (Map<?, ?>) grid.getControlState("selfassresvalue1").get("tips");
        assertEquals("填写说明", tips.get("captionIns"));
        assertTrue(tips.containsKey("capItemEvalParamInfos"));
    }
}
