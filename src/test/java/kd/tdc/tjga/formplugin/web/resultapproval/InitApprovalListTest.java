/*
 * Tests the list of initial approval applications: which rows the running user sees, the links
 * that open an application or its approval bill, and the "initapproval" operation that starts a
 * result approval bill from selected rows. It also covers adjusting a decision and the plan filter
 * defaults. The apply helper stores an application with user 1 as candidate approver, person 21
 * and plan 801, and lets a test override any field with name/value pairs. A dialog opened by an
 * operation is reached as the last shown form and answered through confirm, so each test invokes
 * the operation first and confirms after. Authorized orgs are reset after every test, so a test
 * that narrows them does not affect the next.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.Records.users;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.listFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class InitApprovalListTest {

    @Before
    public void seed() {
        MemoryStore.clear();
    }

    @After
    public void allOrgs() {
        // A null org list gives user 1 back the full org set for the result approval form after a
        // test narrowed it to org 9.
        PermissionServiceHelper.setAuthorizedOrgs(1L, "326PLYR3VT8A", "tjga_resultapproval", "47150e89000000ac", null);
    }

    private static Object apply(String billNo, String status, Object... more) {
        // Only the bill number and approval status come from the arguments; the candidate approver
        // (user 1), person, plan "2026评定" and decision result "10" are the same for every
        // application.
        DynamicObject bill = of("tjga_initapproval", "billno", billNo, "approvalstatus", status,
                "candidateapproval", users(1L), "person", of("hrpi_person", "id", 21L, "name", "张三"),
                "assessplan", of("tjga_assessplan", "id", 801L, "name", "2026评定"), "resoluteres", "10");
        // more is read as name/value pairs, so it must hold an even number of items.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        // The stored primary key is returned because tests select rows and click links by it.
        return MemoryStore.save(bill).getPkValue();
    }

    private static FormShowParameter last(ListView list) {
        // Dialogs and bills are appended to getShownForms, so the newest one is the last entry; an
        // empty list fails with an index error.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private static void confirm(ListView list, Object... values) {
        // The live dialog is looked up by page id so its fields can be set before btnok runs its
        // confirmation.
        FormView dialog = FormHost.getView(last(list).getPageId());
        for (int i = 0; i < values.length; i += 2) {
            dialog.getModel().setValue((String) values[i], values[i + 1]);
        }
        dialog.invokeOperation("btnok");
    }

    @Test
    public void showsTheApplicationsIAmCandidateApproverOf() {
        // Only SQ-1 should be listed: SQ-2 has status "40" and SQ-3 names user 2 as candidate
        // approver, so neither is shown to user 1.
        apply("SQ-1", "10");
        apply("SQ-2", "40");
        apply("SQ-3", "20", "candidateapproval", users(2L));

        ListView list = listFrom("tjga_initapproval");

        assertEquals(1, list.getRows().size());
        assertEquals("SQ-1", list.getRows().get(0).get("billno"));
    }

    @Test
    public void approvalNumberIsBlankUntilApproved() {
        apply("SQ-1", "10", "approvalid", of("tjga_resultapproval", "id", 3L, "billno", "BP-1"));
        apply("SQ-2", "20", "approvalid", of("tjga_resultapproval", "id", 4L, "billno", "BP-2"));

        ListView list = listFrom("tjga_initapproval");

        // Both applications link an approval bill, but the one with status "10" shows no number
        // while the one with status "20" shows "BP-2".
        assertNull(list.getPackedRows().get(0).get("approvalid.billno"));
        assertEquals("BP-2", list.getPackedRows().get(1).get("approvalid.billno"));
    }

    @Test
    public void personLinkOpensTheApplicationInANewTab() {
        Object pk = apply("SQ-1", "10");
        ListView list = listFrom("tjga_initapproval");

        // The link is clicked by its list column key "person_name" together with the row's primary
        // key.
        list.clickHyperLink("person_name", pk);

        BillShowParameter shown = (BillShowParameter) last(list);
        assertEquals("tjga_initapprovalitem", shown.getFormId());
        assertEquals(pk, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        // The caption is "结果报批-" followed by the person's name.
        assertEquals("结果报批-张三", shown.getCaption());
    }

    @Test
    public void approvalLinkOpensMyApprovalBillOnly() {
        save("tjga_resultapproval", "id", 3L, "billno", "BP-1", "creator", of("bos_user", "id", 1L));
        save("tjga_resultapproval", "id", 4L, "billno", "BP-2", "creator", of("bos_user", "id", 2L));
        Object mine = apply("SQ-1", "20", "approvalid", of("tjga_resultapproval", "id", 3L));
        Object others = apply("SQ-2", "20", "approvalid", of("tjga_resultapproval", "id", 4L));
        ListView list = listFrom("tjga_initapproval");

        // The approval bill opens only when its creator is the running user: BP-1 was created by
        // user 1 and opens, while BP-2 by user 2 yields a tip instead.
        list.clickHyperLink("approvalid_billno", mine);
        assertEquals(3L, ((BillShowParameter) last(list)).getPkId());

        list.clickHyperLink("approvalid_billno", others);
        assertEquals("tip: 仅单据创建人有权限查看。", list.getNotifications().get(0));
    }

    @Test
    public void pendingApplicationsOfOnePlanOpenANewApprovalBillInMyPermittedOrg() {
        // Narrowing the authorized orgs to the single org 9 lets the new bill take that org, which
        // reaches it as the string "9".
        PermissionServiceHelper.setAuthorizedOrgs(1L, "326PLYR3VT8A", "tjga_resultapproval", "47150e89000000ac",
                Arrays.asList(9L));
        Object first = apply("SQ-1", "10");
        Object second = apply("SQ-2", "10");
        ListView list = listFrom("tjga_initapproval");
        list.select(first, second);

        // Both rows are pending and share plan 801, so the bill opens directly with both keys in
        // selection order and a caption built from the plan name.
        list.invokeOperation("initapproval");

        FormShowParameter bill = last(list);
        assertEquals("tjga_resultapproval", bill.getFormId());
        assertEquals(Arrays.asList(first, second), bill.getCustomParam("applyBill"));
        assertEquals("9", bill.getCustomParam("SELECT_ORG_ID"));
        assertEquals("结果报批-2026评定", bill.getCaption());
    }

    @Test
    public void mixedSelectionAsksFirstThenApprovesThePendingOnes() {
        Object pending = apply("SQ-1", "10");
        Object approved = apply("SQ-2", "20");
        ListView list = listFrom("tjga_initapproval");
        list.select(pending, approved);

        // One of the two selected rows is not pending, so a batch confirmation opens first and
        // reports 1 that does not pass; once confirmed, the bill opens with the pending key only.
        list.invokeOperation("initapproval");
        assertEquals("tjga_batchopconfirm", last(list).getFormId());
        assertEquals(1, last(list).getCustomParam("labelNoPassCount"));
        confirm(list);

        assertEquals("tjga_resultapproval", last(list).getFormId());
        assertEquals(Arrays.asList(pending), last(list).getCustomParam("applyBill"));
    }

    @Test
    public void applicationsOfTwoPlansAreRefused() {
        Object first = apply("SQ-1", "10");
        Object second = apply("SQ-2", "30", "assessplan", of("tjga_assessplan", "id", 802L, "name", "2027评定"));
        ListView list = listFrom("tjga_initapproval");
        list.select(first, second);

        // Plans 801 and 802 differ, so the operation fails with an error notification before any
        // form is shown.
        assertFalse(list.invokeOperation("initapproval").isSuccess());
        assertEquals("error: 请选择同一评定计划的申请单发起报批。", list.getNotifications().get(0));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void adjustingTheDecisionChangesThePendingApplications() {
        Object pending = apply("SQ-1", "10");
        ListView list = listFrom("tjga_initapproval");
        list.select(pending);

        list.invokeOperation("adjust_resolution_result");
        assertEquals("tjga_adjustresolution", last(list).getFormId());
        // In the adjust dialog, "reason" is written to the application's resoluteres and "details"
        // to its resoluteresjudge.
        confirm(list, "reason", "20", "details", "业绩不足");

        DynamicObject adjusted = MemoryStore.get("tjga_initapproval", pending);
        assertEquals("20", adjusted.get("resoluteres"));
        assertEquals("业绩不足", adjusted.get("resoluteresjudge"));
        assertTrue(list.getNotifications().contains("success: 操作成功"));
    }

    @Test
    public void adjustingWithoutDetailsStoresNoNullText() {
        Object pending = apply("SQ-1", "10");
        ListView list = listFrom("tjga_initapproval");
        list.select(pending);

        list.invokeOperation("adjust_resolution_result");
        // Confirming without details must store an empty string in resoluteresjudge, not null.
        confirm(list, "reason", "20");

        DynamicObject adjusted = MemoryStore.get("tjga_initapproval", pending);
        assertEquals("20", adjusted.get("resoluteres"));
        assertEquals("", adjusted.get("resoluteresjudge"));
    }

    @Test
    public void planFiltersDropSavedPlansAndTakeTheWorkDesksPlan() {
        // Opening from the work desk with a plan name parameter sets that name ("801") as the plan
        // filter default and the plan status default to "1", while status "0" is left out of the
        // status choices.
        ListView list = listFrom("tjga_initapproval", "fromWorktop", "1", "assessplan.name", "801");

        assertFalse(list.getFilterItems().get("assessplan.planstatus").stream().anyMatch(item -> "0".equals(item.getValue())));
        Map<String, Object> defaults = new HashMap<>();
        // Each filter column's default is collected under its field name so the assertions can
        // look it up.
        for (FilterColumn column : list.getFilterColumns()) {
            defaults.put(column.getFieldName(), column.getDefaultValue());
        }
        assertEquals("801", defaults.get("assessplan.name"));
        assertEquals("1", defaults.get("assessplan.planstatus"));
    }
}
