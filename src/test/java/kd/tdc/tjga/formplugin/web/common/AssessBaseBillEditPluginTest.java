/*
 * Tests the edit behaviour shared by the assessment bills: employee apply, certification and
 * decider assessment. Before each test the MemoryStore is emptied and seeded with users, a review
 * form ("20") and a rank standard. open stores one apply bill through AssessFixture.applyBill and
 * reopens it under a chosen form id, so the same record is seen through different bill forms. The
 * checks cover the person card, the self-assessment grid, guide and list navigation, score totals,
 * examiner statistics, attachments, downloads, instruction tips and closing.
 */
package kd.tdc.tjga.formplugin.web.common;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.applyBill;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.rankStd;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.selfRows;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AssessBaseBillEditPluginTest {

    /**
     * Clears the store before seeding so every test starts from the same users, review form and
     * standard.
     */
    @Before
    public void seed() {
        MemoryStore.clear();
        users();
        reviewForm("20");
        rankStd(true, "10", "10");
    }

    /**
     * The bill and assess statuses and the name/value extras go to applyBill; the form id alone
     * decides which bill form opens the stored record in EDIT.
     */
    private static FormView open(String formId, String billStatus, String assessStatus, Object... more) {
        Object pk = applyBill(billStatus, assessStatus, more).getPkValue();
        return openBill(formId, pk, OperationStatus.EDIT);
    }

    /**
     * An employee apply in A/"10" with two self-assessment rows scored "6" and "8".
     */
    private static FormView empApply() {
        return open("tjga_empapply", "A", "10", "selfassentry", selfRows("selfassresvalue", "6", "8"));
    }

    /**
     * Keeps the last matching shown form; if none was shown, get() throws and fails the test.
     */
    private static FormShowParameter shown(FormView view, String formId) {
        return view.getShownForms().stream().filter(f -> formId.equals(f.getFormId())).reduce((a, b) -> b).get();
    }

    /**
     * Returns the "text" entry of a control's state, which is null when the plugin never set it.
     */
    private static Object text(FormView view, String key) {
        return view.getControlState(key).get("text");
    }

    @Test
    public void personCardShowsPersonJobOrgAndPlan() {
        DynamicObject person = save("hrpi_person", "id", 21L, "name", "张三", "number", "P21", "gender", "男");
        FormView view = empApplyWith("person", person, "talentfileid", of("t", "id", 3L,
                "company", of("c", "name", "金蝶"), "adminorg", of("o", "name", "研发部")));

        FormShowParameter card = shown(view, "tjga_headuserinfo");
        assertEquals("personinfoflex", card.getOpenStyle().getTargetKey());
        assertEquals("张三", card.getCustomParam("name"));
        assertEquals("男", card.getCustomParam("gender"));
        assertEquals("金蝶", card.getCustomParam("company"));
        assertEquals("研发部", card.getCustomParam("adminorg"));
        assertEquals("2026评定", card.getCustomParam("plan"));
        assertEquals("2026年度", card.getCustomParam("range"));
        // The visible fields reach the card as a JSON array string.
        assertEquals("[\"currlevel\",\"levelduration\"]", card.getCustomParam("visibleFields"));
    }

    /**
     * Puts the self-assessment pair first and copies the caller's pairs after it from index 2, so
     * every bill built here has the two self rows.
     */
    private static FormView empApplyWith(Object... more) {
        Object[] all = new Object[more.length + 2];
        all[0] = "selfassentry";
        all[1] = selfRows("selfassresvalue", "6", "8");
        System.arraycopy(more, 0, all, 2, more.length);
        return open("tjga_empapply", "A", "10", all);
    }

    @Test
    public void deciderAssessmentCopiesTheApplyBillsRowsWithoutBecomingDirty() {
        DynamicObject apply = applyBill("C", "20", "selfassentry", selfRows("selfassresvalue", "6", "8"),
                "reviewevaluateentry", rows(of("e", "examsysuser", of("bos_user", "id", 1L, "name", "张三", "number", "U001"),
                        "examstatus", "20", "examres", "10")),
                "resolutestatus", "20", "resoluteres", "10", "resoluteuser", of("bos_user", "id", 1L, "name", "张三", "number", "U001"));
        // The decider bill stores only a link to the apply bill plus plan and promotion. The self
        // rows, examiner and decider rows must come from the apply bill when it is opened.
        DynamicObject decider = save("tjga_deciderassess", "assessapply", of("tjga_applybasebill", "id", apply.getPkValue()),
                "assessplan", apply.get("assessplan"), "promoentry", apply.get("promoentry"), "examinestatus", "10");

        FormView view = openBill("tjga_deciderassess", decider.getPkValue(), OperationStatus.VIEW);

        assertEquals(2, view.getModel().getEntryRowCount("selfassentry"));
        assertEquals("张三", view.getModel().getValue("examername", 0));
        assertEquals("U001", view.getModel().getValue("examernumber", 0));
        assertEquals(1, view.getModel().getEntryRowCount("deciderentry"));
        assertEquals("张三", view.getModel().getValue("decidername", 0));
        assertEquals("10", view.getModel().getEntryEntity("deciderentry").get(0).get("deciderres"));
        // Copying those rows in on load must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void selfGridShowsWeightsAndTheScaleFieldOrTheTagOptions() {
        FormView score = empApply();
        // With review form "20", item 1 shows its weight 40 and the numeric field selfassresvalue1
        // holding 6 as a BigDecimal, while the other result fields stay hidden.
        assertEquals(40, score.getModel().getValue("weightper", 0));
        assertTrue(score.isVisible("weightper"));
        assertFalse(score.isVisible("selfassres"));
        assertFalse(score.isVisible("selfassresvalue"));
        assertTrue(score.isVisible("selfassresvalue1"));
        assertEquals(new BigDecimal("6"), score.getModel().getValue("selfassresvalue1", 0));

        // Re-seeding the review form as "40" switches the grid to a combo of tag options, with the
        // numeric field hidden.
        reviewForm("40");
        FormView star = empApply();
        assertEquals("[71=2分-好, 72=4分-优]", String.valueOf(star.getControlState("selfassres").get("comboItems")));
        assertFalse(star.isVisible("selfassresvalue1"));
    }

    @Test
    public void examinerStatisticsCountFinishedAndPassedReviews() {
        // Of two reviews, one is finished ("20") and passed ("10"). That gives 2 examiners, a
        // finish rate of 1/2 = 50.0, 1 pass and a pass rate of 50.0. The material entry is hidden
        // here.
        FormView view = empApplyWith("reviewevaluateentry", rows(of("e", "examstatus", "20", "examres", "10"),
                of("e", "examstatus", "10")));

        assertEquals("2", text(view, "examernum"));
        assertEquals("50.0", text(view, "finishpercent"));
        assertEquals("1", text(view, "passnum"));
        assertEquals("50.0", text(view, "passpercent"));
        assertFalse(view.isVisible("applymaterialentry"));
    }

    @Test
    public void certificationBillShowsTheApplicantsAttachmentsUnlessItWaitsForTheApplication() {
        // The stored URL carries a "&fid=1" suffix that the certification bill strips from the
        // displayed attachment; a bill still in A/"10" shows no attachments at all.
        Object pk = applyBill("C", "20").getPkValue();
        AttachmentServiceHelper.upload("tjga_empapply", pk.toString(), "attachmentpanel",
                Collections.singletonMap("url", "http://localhost/a.pdf&fid=1"));
        FormView view = openBill("tjga_cerapply", pk, OperationStatus.VIEW);
        assertEquals("[{url=http://localhost/a.pdf}]", String.valueOf(view.getControlState("attachmentpanel").get("attachments")));

        Object waiting = applyBill("A", "10").getPkValue();
        AttachmentServiceHelper.upload("tjga_empapply", waiting.toString(), "attachmentpanel",
                Collections.singletonMap("url", "http://localhost/b.pdf"));
        assertNull(openBill("tjga_cerapply", waiting, OperationStatus.VIEW).getControlState("attachmentpanel").get("attachments"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void guideGroupsTheItemsByRootGroupWithWeightSums() {
        FormView view = empApply();

        // The guide data groups items by root group with summed weights, 40% and 60%. It marks
        // item 11 active and also caches that item in the page cache for later navigation.
        Map<String, Object> data = (Map<String, Object>) view.getControlState("customcontrolap").get("data");
        List<Map<String, Object>> groups = (List<Map<String, Object>>) data.get("data");
        assertEquals("[维度1（40%）, 维度3（60%）]", groups.stream().map(g -> g.get("topGroupName")).collect(Collectors.toList()).toString());
        assertEquals("11", data.get("activeItemId"));
        assertEquals("11", view.getPageCache().get("currItemId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void guideSumsTheItemsOfOneRootGroupUnderItsCurrentName() {
        DynamicObject std = rankStd(true, "10", "10");
        // The second item is moved into root group 1, whose copy on the standard is named "维度1"
        // while the stored group 1 has another name. Both items now fall into one group, 40 + 60 =
        // 100%, shown under the stored name.
        std.getDynamicObjectCollection("rankstdablentry").get(1).set("rootgroup",
                of("hbss_capacitygroup", "id", 1L, "name", "维度1", "number", "R1"));
        MemoryStore.save(std);
        save("hbss_capacitygroup", "id", 1L, "name", "专业能力", "number", "R1");

        Map<String, Object> data = (Map<String, Object>) empApply().getControlState("customcontrolap").get("data");
        List<Map<String, Object>> groups = (List<Map<String, Object>>) data.get("data");
        assertEquals("[专业能力（100%）]", groups.stream().map(g -> g.get("topGroupName")).collect(Collectors.toList()).toString());
    }

    @Test
    public void currentItemShowsItsNameLevelDefinitionSummaryAndPreview() {
        // Item 11 is current on opening. Its name carries its 40% weight, the summary comes from
        // the first self row, and the preview receives that row's value "6".
        FormView view = empApply();

        assertEquals("项11（40%）", text(view, "itemname"));
        assertEquals("L11", text(view, "applylevel"));
        assertEquals("等级定义", text(view, "itemdefinition"));
        assertEquals("总结A", view.getModel().getValue("selfsum"));
        FormShowParameter preview = shown(view, "tjga_reviewformpreview");
        assertEquals("selfassessflex", preview.getOpenStyle().getTargetKey());
        assertEquals("6", ((Map<?, ?>) preview.getCustomParam("params")).get("value"));
    }

    @Test
    public void navigationEventSwitchesTheItem() {
        FormView view = empApply();

        // The payload's itemId picks the item; switching also loads that item's summary.
        view.customEvent("customcontrolap", "changeMenu", "{\"itemId\":\"12\",\"topGroupId\":\"3\"}");

        assertEquals("项12（60%）", text(view, "itemname"));
        assertEquals("总结B", view.getModel().getValue("selfsum"));
    }

    @Test
    public void listModeShowsOneGridPerRootGroupAndGuideModeOneItem() {
        FormView view = empApply();

        // In list mode one single-list form is shown per root group, two here, and the guide panel
        // is hidden.
        view.invokeOperation("changelist");
        assertEquals(2, view.getShownForms().stream().filter(f -> "tjga_selfviewlistsingle".equals(f.getFormId())).count());
        assertTrue(view.isVisible("selflist"));
        assertFalse(view.isVisible("selfguide"));

        view.invokeOperation("changeguide");
        assertTrue(view.isVisible("selfguide"));
        assertFalse(view.isVisible("selflist"));
    }

    @Test
    public void nextAndPreviousStepRoundTheItems() {
        FormView view = empApply();

        // Moving past the last item wraps to the first and back again.
        view.invokeOperation("nextitem");
        assertEquals("项12（60%）", text(view, "itemname"));
        view.invokeOperation("nextitem");
        assertEquals("项11（40%）", text(view, "itemname"));
        view.invokeOperation("previtem");
        assertEquals("项12（60%）", text(view, "itemname"));
    }

    @Test
    public void titleShowsTheWeightedScoreSumAgainstTheTotal() {
        // Weighted total: 6 × 40% + 8 × 60% = 2.4 + 4.8 = 7.20 of 10.00.
        FormView weighted = empApply();
        assertEquals("员工自评（总分：7.20/10.00）", weighted.getControlState("selfguide").get("text").toString());

        // The store is rebuilt because this bill needs a standard made with false as its first
        // argument and review form "40".
        MemoryStore.clear();
        users();
        reviewForm("40");
        rankStd(false, "10", "10");
        FormView star = open("tjga_empapply", "A", "10", "selfassentry", selfRows("selfassres", 72L, 71L));
        star.invokeOperation("changelist");
        // The option scores 4 and 2 are added without weights, 6.00, and the list title shows that
        // sum.
        assertEquals("员工自评（总分：6.00/20.00）", star.getControlState("selflist").get("text").toString());
    }

    @Test
    public void viewedBillShowsTheSummaryAsALabelAndLocksAttachments() {
        // A certification bill in C/"20" opens as viewed.
        FormView view = open("tjga_cerapply", "C", "20", "selfassentry", selfRows("selfassresvalue", "6", "8"));

        assertFalse(view.isVisible("selfsum"));
        assertTrue(view.isVisible("selfsumviewflex"));
        assertEquals("总结A", view.getModel().getValue("selfsumviewlabel"));
        // The summary is shown as a label instead of the editor, attachments are disabled, and the
        // preview gets the VIEW status.
        assertEquals(false, view.getControlState("attachmentap").get("enable"));
        assertEquals(OperationStatus.VIEW.getValue(),
                ((Map<?, ?>) shown(view, "tjga_reviewformpreview").getCustomParam("params")).get("status"));
    }

    @Test
    public void materialTemplateLinkDownloadsTheTemplate() {
        AttachmentServiceHelper.upload("tjga_applymaterial", "41", "attachmentpanel",
                Collections.singletonMap("url", "tjga/tpl.docx"));
        // The material row points at material 41, whose template was uploaded above; the download
        // URL carries the base apply-bill form id.
        FormView view = empApplyWith("applymaterialentry", rows(of("e", "materialscmid", of("tjga_applymaterial", "id", 41L))));

        view.clickEntryHyperLink("applymaterialentry", "download", 0);

        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=/tjga/tpl.docx&fId=tjga_applybasebill&appId=tjga",
                view.getDownloads().get(0));
    }

    @Test
    public void instructionTipsCarryTheItemsToEvaluate() {
        FormView view = empApply();

        // The tips are expected to carry the caption, review form 701 and a JSON list of the items
        // to evaluate.
        view.showTips("selfmustlabel");

        Map<?, ?> tips = (Map<?, ?>) view.getControlState("selfmustlabel").get("tips");
        assertEquals("填写说明", tips.get("captionIns"));
        assertEquals(701, ((Number) tips.get("reviewformv")).intValue());
        assertTrue(tips.get("capItemEvalParamInfos").toString().contains("\"capItemName\":\"执行力\""));
    }

    @Test
    public void closingAViewedBillDoesNotAskForTheShownSummary() {
        FormView view = open("tjga_cerapply", "C", "20", "selfassentry", selfRows("selfassresvalue", "6", "8"));
        // Editing the summary on a viewed bill must not trigger a save prompt on close.
        view.getModel().setValue("selfsum", "改过");

        view.close();

        assertTrue(view.isClosed());
    }
}
