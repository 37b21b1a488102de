/*
 * Tests the result approval bill editor: refusing expired links, filling a new bill from chosen
 * applications, the terminated banner and status colours, and the detail page record. It also
 * covers the employee multi-select that rebuilds the approval entry table, permission and submit
 * checks, and what submission writes back to the applications. Every test starts from user 1 and
 * two applications for person 21, both with approval status "10": SQ-1 with decision "10" and SQ-2
 * with decision "20". newBill opens an add-new bill with both keys and org 9, the same custom
 * parameters the list operation passes. The save permission is granted back after each test
 * because one test revokes it.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.Records.users;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.applyBill;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.listFrom;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.showFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ResultApprovalEditTest {
    private Object first;
    private Object second;

    @Before
    public void seed() {
        MemoryStore.clear();
        save("bos_user", "id", 1L, "name", "张三");
        first = apply("SQ-1", "10", "20");
        second = apply("SQ-2", "20", "20");
        // The plan nested in the first application is also saved as a record of its own.
        MemoryStore.save(stored(first).getDynamicObject("assessplan"));
    }

    @After
    public void grantAgain() {
        PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_resultapproval", "save", true);
    }

    private static Object apply(String billNo, String resoluteRes, String assessStatus) {
        // "C" and assessStatus go straight to AssessFixture.applyBill; the person's head picture
        // path is what the new bill's entry row shows.
        return applyBill("C", assessStatus, "billno", billNo, "approvalstatus", "10", "resoluteres", resoluteRes,
                "candidateapproval", users(1L),
                "person", of("hrpi_person", "id", 21L, "name", "张三", "headsculpture", "p/21.png")).getPkValue();
    }

    private static FormView open(Object pkId, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tjga_resultapproval");
        parameter.setPkId(pkId);
        // A null key opens the bill in add-new mode and any other key in view mode; the remaining
        // arguments become custom parameters in name/value pairs.
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return showFrom(parameter);
    }

    private FormView newBill() {
        return open(null, "applyBill", Arrays.asList(first, second), "SELECT_ORG_ID", "9");
    }

    private static DynamicObject stored(Object applyId) {
        return MemoryStore.get("tjga_applybasebill", applyId);
    }

    @Test
    public void expiredLinkDoesNotOpen() {
        // A "pkId" of "0" closes the view and shows the expired-link message, and an unknown key
        // such as "999" also closes it.
        FormView zero = open(null, "pkId", "0");
        assertTrue(zero.isClosed());
        assertEquals("当前单据状态已变更，访问链接已失效。", zero.getMessages().get(0));

        assertTrue(open(null, "pkId", "999").isClosed());
    }

    @Test
    public void newBillIsFilledFromTheChosenApplications() {
        FormView view = newBill();

        assertEquals(1L, ((DynamicObject) view.getModel().getValue("submiter")).getPkValue());
        assertEquals(2, view.getModel().getValue("approvalnum"));
        // approvalnum counts the 2 chosen applications and agreesize the 1 agreeing one, so
        // agreerate reads 1 / 2 = "50.0%", with one decimal.
        assertEquals(1L, view.getModel().getValue("agreesize"));
        assertEquals("50.0%", view.getModel().getValue("agreerate"));
        assertEquals("2026评定", view.getModel().getValue("planname"));
        assertEquals(2, view.getModel().getEntryRowCount("approvalentry"));
        // Row 0 is SQ-1; its job and grade names come from the fixture's application data.
        assertEquals("工程师", view.getModel().getValue("supjobname", 0));
        assertEquals("P5", view.getModel().getValue("supjobgradename", 0));
        assertTrue(view.getModel().getValue("headsculpture", 0).toString().endsWith("p/21.png"));
    }

    @Test
    public void terminatedApplicationShowsTheBannerWithoutEditing() {
        DynamicObject terminated = stored(first);
        // Setting assessment status "40" on one chosen application shows the terminated banner and
        // hides save and add-entry; closewarn then hides only the banner.
        terminated.set("assessstatus", "40");
        MemoryStore.save(terminated);
        FormView view = newBill();

        assertTrue(view.isVisible("terminatedap"));
        assertFalse(view.isVisible("bar_save"));
        assertFalse(view.isVisible("addentry"));

        view.click("closewarn");
        assertFalse(view.isVisible("terminatedap"));
    }

    @Test
    public void statusIsColouredAndANewBillTakesTheChosenOrg() {
        FormView view = newBill();

        // A new bill shows its status in "#666666"; a saved bill with status "B" shows it in
        // "#276FF5".
        assertEquals("#666666", view.getControlState("billstatus").get("fc"));
        assertEquals(9L, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertFalse(view.isVisible("bar_viewflowchart"));
        // Filling the new bill on open must not leave the model marked as changed, and the flow
        // chart button stays hidden until submit.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void savedBillRecordsItsOpenPageUntilClosed() {
        DynamicObject bill = save("tjga_resultapproval", "billno", "BP-1", "billstatus", "B",
                "approvalentry", rows(of("e", "applybasedata", of("tjga_applybasebill", "id", first))));
        FormView view = open(bill.getPkValue());
        // Opening a saved bill writes one detail page record under its page id, and closing the
        // view removes it, so the count goes from 1 to 0.
        QFilter page = new QFilter("pageid", "=", view.getPageId());

        assertEquals("#276FF5", view.getControlState("billstatus").get("fc"));
        assertEquals(1, MemoryStore.query("tjga_detailpagerecord", new QFilter[]{page}).size());
        view.close();
        assertEquals(0, MemoryStore.query("tjga_detailpagerecord", new QFilter[]{page}).size());
    }

    @Test
    public void personLinkOpensTheApplication() {
        FormView view = newBill();

        // Row 1 holds SQ-2, so the link opens the second application in view.
        view.clickEntryHyperLink("approvalentry", "personname", 1);

        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("tjga_initapprovalitem", shown.getFormId());
        assertEquals(second, shown.getPkId());
        assertEquals("结果报批-张三", shown.getCaption());
    }

    @Test
    public void changingTheEmployeesRebuildsTheTableAndDeletedOnesArePendingAgain() {
        FormView view = newBill();
        // Replacing the multi-select value rebuilds the entry table and approvalnum from the
        // chosen keys, here down to 1.
        view.getModel().setValue("mulbasedatafield", new Object[]{first});
        assertEquals(1, view.getModel().getEntryRowCount("approvalentry"));
        assertEquals(1, view.getModel().getValue("approvalnum"));

        view.getModel().setValue("mulbasedatafield", new Object[]{first, second});
        DynamicObject secondApply = stored(second);
        // SQ-2 is marked approved in the store first, so the check after the delete shows that
        // removing its row sets the stored approval status back to "10".
        secondApply.set("approvalstatus", "20");
        MemoryStore.save(secondApply);
        view.<EntryGrid>getControl("approvalentry").selectRows(1);
        view.invokeOperation("deleteentry");

        assertEquals("10", stored(second).get("approvalstatus"));
        assertEquals(1, view.getModel().getEntryRowCount("approvalentry"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void employeePickerOffersPendingApplicationsOfThePlan() {
        // SQ-9 has approval status "20", so the picker's filters match only the two pending
        // applications of the plan.
        DynamicObject approved = stored(apply("SQ-9", "10", "20"));
        approved.set("approvalstatus", "20");
        MemoryStore.save(approved);
        FormView view = newBill();

        view.openF7("mulbasedatafield", -1);

        List<QFilter> filters = (List<QFilter>) view.getControlState("mulbasedatafield").get("f7Filters");
        assertEquals(2, MemoryStore.query("tjga_applybasebill", filters.toArray(new QFilter[0])).size());
    }

    @Test
    public void operationsNeedPermission() {
        // Denying save to user 1 makes save store nothing and show a permission error.
        PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_resultapproval", "save", false);
        FormView view = newBill();

        view.invokeOperation("save");

        assertEquals(0, MemoryStore.query("tjga_resultapproval", null).size());
        assertEquals("error: 无该操作的权限。", view.getNotifications().get(0));
    }

    @Test
    public void submitNeedsAWorkflowEmployeesAndPendingApplications() {
        FormView view = newBill();
        // With no workflow deployed, submit fails with a notification; clearing the employees then
        // makes save fail with a tip, which becomes the second notification.
        view.invokeOperation("submit");
        assertEquals("error: 未匹配到工作流，请先完成相关流程配置。", view.getNotifications().get(0));

        view.getModel().setValue("mulbasedatafield", null);
        view.invokeOperation("save");
        assertEquals("tip: 请添加至少1位员工。", view.getNotifications().get(1));

        view.getModel().setValue("mulbasedatafield", new Object[]{first, second});
        DynamicObject firstApply = stored(first);
        firstApply.set("approvalstatus", "20");
        MemoryStore.save(firstApply);
        // SQ-1 is already approved, so save fails with a confirm whose detail names it; answering
        // Yes leaves one row in the table.
        view.invokeOperation("save");
        assertEquals("保存失败", view.getConfirms().get(0).message);
        assertTrue(view.getConfirms().get(0).detail.contains("SQ-1：报批状态为已报批，不可保存。"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("approvalentry"));
    }

    @Test
    public void submittedBillMarksItsApplicationsAndLeavesATrace() {
        // Deploying a submit process lets submit succeed: save alone leaves the application at
        // "10", while submit sets it to "20", links approvalid to this bill and writes one trace
        // record.
        WorkflowServiceHelper.deployProcess("tjga_resultapproval", "submit");
        FormView view = newBill();

        view.invokeOperation("save");
        assertEquals("10", stored(first).get("approvalstatus"));
        view.invokeOperation("submit");

        DynamicObject apply = stored(first);
        assertEquals("20", apply.get("approvalstatus"));
        assertEquals(view.getModel().getDataEntity().getPkValue(), apply.getDynamicObject("approvalid").getPkValue());
        assertEquals(1, MemoryStore.query("tjga_tjgarecord", null).size());
        assertFalse(view.isVisible("addentry"));
        assertTrue(view.isVisible("bar_viewflowchart"));
    }

    @Test
    public void submittedBillOpensForItsCreatorFromTheApprovalList() {
        WorkflowServiceHelper.deployProcess("tjga_resultapproval", "submit");
        FormView view = newBill();
        view.invokeOperation("submit");
        ListView list = listFrom("tjga_initapproval");

        // After submit, the list shows the new bill number on SQ-2's row (index 1), and the
        // creator, user 1, can open the bill through that link.
        assertEquals(view.getModel().getValue("billno"), list.getPackedRows().get(1).get("approvalid.billno"));
        list.clickHyperLink("approvalid_billno", second);
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals(view.getModel().getDataEntity().getPkValue(), shown.getPkId());
    }

    @Test
    public void closingDoesNotAskForTheFilledHeader() {
        FormView view = newBill();
        // Even with the employee field changed, closing must finish without a confirmation.
        view.getModel().setValue("mulbasedatafield", new Object[]{first});

        view.close();

        assertTrue(view.isClosed());
    }
}
