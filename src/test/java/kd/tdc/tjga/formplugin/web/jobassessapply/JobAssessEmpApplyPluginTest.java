/*
 * Exercises the "tjga_empapply" bill form on an applicant bill built by AssessFixture, after
 * seeding users, a review form and a rank standard. open() saves a bill with two self-assessment
 * rows, for ITEM_A (with attachment 51) and ITEM_B, and opens it in edit mode. The tests read
 * control state, the JSON "itemCache" in the page cache and the store. They cover the title,
 * buttons, page tracking, attachments, per-item summaries and save/submit checks.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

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
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class JobAssessEmpApplyPluginTest {
    /**
     * Record from the last open(), kept so a test can change and resave it behind the open view.
     */
    private DynamicObject bill;

    @Before
    public void seed() {
        MemoryStore.clear();
        users();
        reviewForm("20");
        rankStd(true, "10", "10");
    }

    private FormView open(String assessStatus, Object... more) {
        DynamicObject attached = AssessFixture.selfRow(AssessFixture.ITEM_A, "selfassresvalue", "6", "总结A");
        attached.getDynamicObjectCollection("attachmentfield").add(of("e", "fbasedataid",
                save("bd_attachment", "id", 51L, "uid", "u51", "name", "证书.pdf")));
        // values has room for more plus two slots. The selfassentry name and its rows go first,
        // and the caller's pairs follow.
        Object[] values = new Object[more.length + 2];
        values[0] = "selfassentry";
        values[1] = rows(attached, AssessFixture.selfRow(AssessFixture.ITEM_B, "selfassresvalue", "8", "总结B"));
        System.arraycopy(more, 0, values, 2, more.length);
        bill = applyBill("A", assessStatus, values);
        return openBill("tjga_empapply", bill.getPkValue(), OperationStatus.EDIT);
    }

    /**
     * Attachment list from the attachment panel's control state.
     */
    private static List<?> attachmentsOf(FormView view) {
        return (List<?>) view.getControlState("attachmentap").get("attachments");
    }

    /**
     * itemCache is a JSON map keyed by item id. This returns the entry for itemId, or null if
     * there is none.
     */
    private static Map<?, ?> cachedItem(FormView view, String itemId) {
        return (Map<?, ?>) SerializationUtils.fromJsonString(view.getPageCache().get("itemCache"), Map.class).get(itemId);
    }

    @Test
    public void titleAndHeadCardNameTheApplicantAndBill() {
        FormView view = open("10");

        assertEquals("职级申报-张三", view.getControlState("$form").get("title"));
        // The head card is a shown form with id tjga_headbillinfo, and its billno custom param
        // must match the seeded bill.
        assertEquals("SQ-001", view.getShownForms().stream().filter(f -> "tjga_headbillinfo".equals(f.getFormId()))
                .findFirst().get().getCustomParam("billno"));
    }

    @Test
    public void flowChartButtonShowsOnceApplied() {
        // The button is hidden at status "10" and shown from "20".
        assertFalse(open("10").isVisible("bar_viewflowchart"));
        assertTrue(open("20").isVisible("bar_viewflowchart"));
    }

    @Test
    public void openPageIsRecordedUntilClosed() {
        FormView view = open("10");
        // Opening the page writes one tjga_detailpagerecord keyed by page id, and closing removes
        // it.
        QFilter page = new QFilter("pageid", "=", view.getPageId());
        assertEquals(1, MemoryStore.query("tjga_detailpagerecord", new QFilter[]{page}).size());

        view.close();

        assertEquals(0, MemoryStore.query("tjga_detailpagerecord", new QFilter[]{page}).size());
    }

    @Test
    public void currentItemsAttachmentsAreShownWithTheirButtons() {
        FormView view = open("10");

        assertEquals("u51", ((Map<?, ?>) attachmentsOf(view).get(0)).get("uid"));
        assertEquals("1101", ((Map<?, ?>) ((List<?>) view.getControlState("attachmentap").get("v")).get(0)).get("visible"));
    }

    @Test
    public void terminatedBillShowsTheBannerReadOnlyUntilClosed() {
        // Status "40" shows the banner and forces VIEW. Clicking closewarn hides only the banner,
        // and a status "10" bill never shows it.
        FormView view = open("40");
        assertTrue(view.isVisible("terminatedap"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());

        view.click("closewarn");
        assertFalse(view.isVisible("terminatedap"));
        assertFalse(open("10").isVisible("terminatedap"));
    }

    @Test
    public void submitNeedsAWorkflowThenStoresTheSelfValues() {
        FormView view = open("10");
        // Submit is refused until a process is deployed for tjga_empapply.
        view.invokeOperation("submit");
        assertEquals("error: 未匹配到工作流，请先完成相关流程配置。", view.getNotifications().get(0));

        WorkflowServiceHelper.deployProcess("tjga_empapply", "submit");
        // changeMenu makes item "12" current, so the summary edit lands on the second self row.
        view.customEvent("customcontrolap", "changeMenu", "{\"itemId\":\"12\",\"topGroupId\":\"3\"}");
        view.getModel().setValue("selfsum", "改写B");
        view.invokeOperation("submit");

        DynamicObject stored = MemoryStore.get("tjga_empapply", bill.getPkValue());
        assertEquals("B", stored.get("billstatus"));
        assertEquals("改写B", stored.getDynamicObjectCollection("selfassentry").get(1).get("selfsummary"));
        // The second row's selfassresvalue of "8" survives the submit.
        assertEquals("8", stored.getDynamicObjectCollection("selfassentry").get(1).get("selfassresvalue"));
    }

    @Test
    public void saveIsRefusedWhenTheBillOrPlanMovedOn() {
        FormView view = open("10");
        // The stored status changes behind the open view, so the save is refused.
        bill.set("assessstatus", "20");
        MemoryStore.save(bill);
        view.invokeOperation("save");
        assertEquals("error: 保存失败，该单据评定状态已更新，请重新打开页面。", view.getNotifications().get(0));

        bill.set("assessstatus", "10");
        // The plan moves to status "2" with the bill back at "10", and submit is refused. This is
        // the second notification because errors accumulate.
        bill.getDynamicObject("assessplan").set("planstatus", "2");
        MemoryStore.save(bill);
        view.invokeOperation("submit");
        assertEquals("error: 提交失败，2026评定已结束。", view.getNotifications().get(1));
    }

    @Test
    public void updatingTheSelfAssessmentRedrawsTheNavigationAndAttachments() {
        FormView view = open("10");
        // Clearing both control states first shows that updateself draws them again.
        view.getControlState("customcontrolap").clear();
        view.getControlState("attachmentap").clear();

        view.invokeOperation("updateself");

        assertTrue(((Map<?, ?>) view.getControlState("customcontrolap").get("data")).containsKey("data"));
        assertEquals(1, attachmentsOf(view).size());
    }

    @Test
    public void summaryIsKeptForTheCurrentItem() {
        FormView view = open("10");

        // Item "11" is current on open, so the summary is cached under that id.
        view.getModel().setValue("selfsum", "新总结");

        assertEquals("新总结", cachedItem(view, "11").get("selfsum"));
    }

    @Test
    public void uploadedFileJoinsTheCurrentItem() {
        FormView view = open("10");
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u52");
        file.put("name", "奖状.png");

        // The upload adds to the first row (now 2 files) and to that item's cached attachIds, and
        // stores a bd_attachment record with uid u52.
        view.upload("attachmentap", file);

        DynamicObject row = view.getModel().getEntryEntity("selfassentry").get(0);
        assertEquals(2, row.getDynamicObjectCollection("attachmentfield").size());
        assertEquals(2, ((List<?>) cachedItem(view, "11").get("attachIds")).size());
        assertEquals(1, MemoryStore.query("bd_attachment", new QFilter[]{new QFilter("uid", "=", "u52")}).size());
    }

    @Test
    public void removedFileLeavesTheItemAndTheStore() {
        FormView view = open("10");

        // Removing the only file empties the row, the cache entry, the store and the panel.
        view.removeAttachment("attachmentap", (Map<String, Object>) attachmentsOf(view).get(0));

        assertEquals(0, view.getModel().getEntryEntity("selfassentry").get(0).getDynamicObjectCollection("attachmentfield").size());
        assertTrue(((List<?>) cachedItem(view, "11").get("attachIds")).isEmpty());
        assertEquals(0, MemoryStore.query("bd_attachment", null).size());
        assertTrue(attachmentsOf(view).isEmpty());
    }
}
