/*
 * Tests the review form editor: titles, the option table and its radio preview, switching review
 * types behind a confirm, the ten-option limit, star count and weight, chained score segments,
 * saving, and the star preview. saved stores a form with three options in entryentity and opens it
 * for editing, while blank opens a new form. The editor shows the stored entryentity rows in its
 * entryoption table and writes edits back to entryentity on save. The store is cleared before each
 * test.
 */
package kd.tdc.tjga.formplugin.web.reviewform;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

public class ReviewFormEditPluginTest {

    @Before
    public void seed() {
        MemoryStore.clear();
    }

    private static FormView saved(String type, String isScore) {
        // Weight 2 with three stars yields star rows such as "3颗星-6分"; the partition, range and
        // decimal values seed the score settings.
        DynamicObject form = save("tjga_reviewform", "name", "评议表", "reviewtype", type, "isscore", isScore,
                "decimal", "10", "partition", 1, "rangelow", 0, "rangehigh", 0, "scoreweight", 2, "starnum", 3,
                "entryentity", rows(of("e", "seq", 1, "scoretag", "好", "entryboid", 1L),
                        of("e", "seq", 2, "scoretag", "优", "entryboid", 2L), of("e", "seq", 3, "scoretag", "卓越", "entryboid", 3L)));
        return openBill("tjga_reviewform", form.getPkValue(), OperationStatus.EDIT);
    }

    private static FormView blank() {
        return openBill("tjga_reviewform", null, OperationStatus.ADDNEW);
    }

    private static Object state(FormView view, String key, String property) {
        return view.getControlState(key).get(property);
    }

    @Test
    public void savedFormIsTitledWithItsName() {
        // A saved form is titled "评议形式-" followed by its name, while a new form has no title.
        assertEquals("评议形式-评议表", state(saved("10", "0"), "$form", "title"));
        assertNull(state(blank(), "$form", "title"));
    }

    @Test
    public void savedOptionsFillTheOptionTableAndTheRadioPreview() {
        FormView view = saved("10", "0");

        assertEquals(3, view.getModel().getEntryRowCount("entryoption"));
        // Option rows keep the stored order, so row 1 is "优"; preview radios count from 1, which
        // makes radiofield3 the third option and leaves radiofield4 hidden.
        assertEquals("优", String.valueOf(view.getModel().getValue("optiontag", 1)));
        assertTrue(view.isVisible("flexoption"));
        assertEquals("卓越", state(view, "radiofield3", "caption"));
        assertFalse(view.isVisible("radiofield4"));
    }

    @Test
    public void blankFormHidesTheTypePanelsAndPreparesScoreInput() {
        FormView view = blank();

        assertFalse(view.isVisible("flexoption"));
        assertFalse(view.isVisible("flexstarscore"));
        assertFalse(view.isVisible("rateapscore4"));
        // A new form shows the first segment's low bound and one score row, with the option, star
        // and extra rate panels hidden.
        assertTrue(view.isVisible("low0"));
        assertEquals(1, view.getModel().getEntryRowCount("entryscore"));
    }

    @Test
    public void scoredOrNotOffersOnlyItsTypesAndClearsTheType() {
        FormView view = blank();
        // Switching isscore from "0" to "1" leaves only types 20 and 40 in the list and clears the
        // type "10" chosen before.
        view.getModel().setValue("isscore", "0");
        view.getModel().setValue("reviewtype", "10");

        view.getModel().setValue("isscore", "1");

        assertEquals("[20=录入得分, 40=星级评分]", String.valueOf(state(view, "reviewtype", "comboItems")));
        assertEquals("", view.getModel().getValue("reviewtype"));
    }

    @Test
    public void switchingTheTypeAsksAndYesClearsTheOldTable() {
        FormView view = saved("10", "0");
        // Changing the type asks before the options are cleared; Yes empties entryoption and shows
        // the star option panel, whose third row reads "3颗".
        view.getModel().setValue("reviewtype", "30");
        assertEquals("切换后，将清空已填写的选项，是否确认切换？", view.getConfirms().get(0).message);

        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(0, view.getModel().getEntryRowCount("entryoption"));
        assertTrue(view.isVisible("flexstaroption"));
        assertFalse(view.isVisible("flexoption"));
        assertEquals("3颗", view.getModel().getValue("staroptionnum", 2));
    }

    @Test
    public void answeringNoRestoresTheType() {
        FormView view = saved("10", "0");
        view.getModel().setValue("reviewtype", "20");

        // Cancel puts back the old type "10" and keeps all three options.
        view.answerConfirm(MessageBoxResult.Cancel);

        assertEquals("10", view.getModel().getValue("reviewtype"));
        assertEquals(3, view.getModel().getEntryRowCount("entryoption"));
    }

    @Test
    public void optionTagsUpdateThePreviewAndTenOptionsAreTheMost() {
        FormView view = saved("10", "0");
        // Editing a tag updates the matching preview caption right away, so row 1 maps to
        // radiofield2.
        view.getModel().setValue("optiontag", "良", 1);
        assertEquals("良", state(view, "radiofield2", "caption"));

        // Seven direct row creations take the three options to ten, so the newentry operation
        // refuses an eleventh and shows a tip.
        for (int i = 3; i < 10; i++) {
            view.getModel().createNewEntryRow("entryoption");
        }
        view.invokeOperation("newentry");
        assertEquals("tip: 最多可以配置10个选项。", view.getNotifications().get(0));
    }

    @Test
    public void newEntryAddsAnOptionAndDeleteEntryDropsTheSelectedOne() {
        FormView view = saved("10", "0");
        view.invokeOperation("newentry");
        assertEquals(4, view.getModel().getEntryRowCount("entryoption"));

        // Deleting row 1 ("优") moves "卓越" up to the second preview radio.
        view.clickRow("entryoption", 1);
        view.invokeOperation("deleteentry");
        assertEquals(3, view.getModel().getEntryRowCount("entryoption"));
        assertEquals("卓越", state(view, "radiofield2", "caption"));
    }

    @Test
    public void starCountAndWeightSetTheStarsAndTheirScores() {
        FormView view = saved("40", "1");
        assertEquals("3颗星-6分", view.getModel().getValue("starscore", 2));

        // Raising the star count to 5 rebuilds five star rows; after the weight changes to 3, the
        // fifth row reads 5 × 3 = 15 points.
        view.getModel().setValue("starnum", 5);
        assertEquals(5, view.getModel().getEntryRowCount("entrystarscore"));
        view.getModel().setValue("scoreweight", 3);
        assertEquals("5颗星-15分", view.getModel().getValue("starscore", 4));
    }

    @Test
    public void scoreSegmentsKeepLowBelowHighAndChainTheirBounds() {
        FormView view = blank();
        // Setting low equal to high (100 and 100) is refused with a tip and clears rangehigh.
        view.getModel().setValue("rangehigh", 100);
        view.getModel().setValue("rangelow", 100);
        assertEquals("tip: 能力素质项的最高分必须大于最低分。", view.getNotifications().get(0));
        assertNull(view.getModel().getValue("rangehigh"));

        view.getModel().setValue("rangelow", 0);
        view.getModel().setValue("rangehigh", 100);
        // A 0–100 range in three partitions gives three score rows; row 0's high of 30 becomes row
        // 1's low, so a high of 20 in row 1 raises a confirm that names it as row 2.
        view.getModel().setValue("partition", 3);
        assertEquals(3, view.getModel().getEntryRowCount("entryscore"));
        view.getModel().setValue("high0", new BigDecimal("30"), 0);
        assertEquals(new BigDecimal("30"), view.getModel().getValue("low0", 1));
        view.getModel().setValue("high0", new BigDecimal("20"), 1);
        assertEquals("能力素质项-分值说明第2行：“最高分”需大于“最低分”。", view.getConfirms().get(0).message);
    }

    @Test
    public void savingWritesTheEditedTableBackAndLeavesNothingDirty() {
        FormView view = saved("10", "0");
        view.getModel().setValue("optiontag", "良", 1);

        // Save copies the edited tag into the stored entryentity and leaves the model unchanged
        // afterwards.
        view.invokeOperation("save");

        DynamicObject stored = MemoryStore.get("tjga_reviewform", view.getModel().getDataEntity().getPkValue());
        assertEquals("良", stored.getDynamicObjectCollection("entryentity").get(1).getString("scoretag"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void previewScoreFieldIsInjected() {
        FormView view = blank();

        // A new form's preview score field carries the "得分：" label in its items.
        assertTrue(String.valueOf(view.getControlState("previewscore").get("items")).contains("得分："));
    }

    @Test
    public void clickingAStarPreviewsItsScoreAndTag() {
        FormView view = saved("40", "1");

        // Rating 2 in the star preview shows 2 × weight 2 = "4分" and the second option's tag "优".
        view.rate("rateapscore3", 2);

        assertEquals("4分", state(view, "labelprestarscore", "text"));
        assertEquals("优", state(view, "labelprestartag", "text"));
    }
}
