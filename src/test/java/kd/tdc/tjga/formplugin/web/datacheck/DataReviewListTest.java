/*
 * Exercises the data review list. Bills are saved straight into the in-memory store with a bill
 * number, recheck status, result and candidate reviewer, then the list is opened. The tests check
 * which rows appear, what the filters offer and default to, and how a person hyperlink opens a
 * bill. They also check how quick review gathers pending rows into a dialog and submits them.
 * Between the list operation and the dialog's OK, quick review keeps the selected pending keys in
 * the list's page cache under "applyIds". It reports the outcome through notifications, or through
 * a confirm with per-bill detail.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.Records.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.Records;

public class DataReviewListTest {

    @Before
    public void freshStore() {
        MemoryStore.clear();
    }

    /**
     * Every bill shares person 11 and assessment status "20", so only status, result and reviewer
     * vary. The returned primary key is what rows, selections and hyperlinks use.
     */
    private static Object bill(String billNo, String recheckStatus, String recheckRes, long reviewer) {
        return save("tjga_datareview", "billno", billNo, "person", of("hrpi_person", "id", 11L, "name", "张三"),
                "recheckstatus", recheckStatus, "recheckres", recheckRes, "assessstatus", "20",
                "candidatereview", users(reviewer)).getPkValue();
    }

    /**
     * Returns the default of the first filter column with that field name, or null when no column
     * matches, so a missing filter fails as a null comparison.
     */
    private static Object defaultOf(ListView list, String field) {
        return list.getFilterColumns().stream().filter(column -> column.getFieldName().equals(field))
                .map(FilterColumn::getDefaultValue).findFirst().orElse(null);
    }

    @Test
    public void listShowsOnlyTheReviewsWaitingForOrDoneByMe() {
        // Only SQ-1 (status "10", no result) and SQ-2 (status "20", result "10") are shown. SQ-3
        // differs from SQ-2 only by result "30", SQ-4 only by reviewer 2, and SQ-5 only by an
        // empty status. The comparison is order-sensitive and follows save order.
        bill("SQ-1", "10", null, 1L);
        bill("SQ-2", "20", "10", 1L);
        bill("SQ-3", "20", "30", 1L);
        bill("SQ-4", "10", null, 2L);
        bill("SQ-5", "", null, 1L);

        List<String> shown = Records.openList("tjga_datareview").getRows().stream()
                .map(row -> row.getString("billno")).collect(Collectors.toList());

        assertEquals(java.util.Arrays.asList("SQ-1", "SQ-2"), shown);
    }

    @Test
    public void planStatusFilterOffersNoDraftPlans() {
        ListView list = Records.openList("tjga_datareview");

        // The plan status filter offers exactly these three values, in this order.
        List<String> values = list.getFilterItems().get("assessplan.planstatus").stream()
                .map(item -> item.getValue()).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("1", "2", "3"), values);
    }

    @Test
    public void openedFromTheWorkDeskTheFiltersStartOnThePlanAndAssessingPlans() {
        // Extra arguments become custom parameters. With fromWorktop "1", the list presets the
        // plan-name filter to the passed value "7001" and plan status to "1".
        ListView list = Records.openList("tjga_datareview", "fromWorktop", "1", "assessplan.name", "7001");

        assertEquals("7001", defaultOf(list, "assessplan.name"));
        assertEquals("1", defaultOf(list, "assessplan.planstatus"));
    }

    @Test
    public void clickingAPendingReviewOpensItForEditingInANewTab() {
        Object pk = bill("SQ-1", "10", null, 1L);
        ListView list = Records.openList("tjga_datareview");

        // The opened page id joins the list's page id, the form id and the key with underscores;
        // list page P and key 5 give "P_tjga_datareview_5". A bill with status "10" opens in EDIT.
        list.clickHyperLink("person_name", pk);

        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("tjga_datareview", shown.getFormId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(list.getPageId() + "_tjga_datareview_" + pk, shown.getPageId());
        assertEquals("资料复核-张三", FormHost.getView(shown.getPageId()).getFormShowParameter().getCaption());
    }

    @Test
    public void clickingAReviewThatIsGoneGivesATip() {
        Object pk = bill("SQ-1", "10", null, 1L);
        ListView list = Records.openList("tjga_datareview");
        // Deleting after the list loaded leaves a stale row behind, so the click must find the
        // bill gone, show a tip and open nothing.
        MemoryStore.delete("tjga_datareview", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", pk)});

        list.clickHyperLink("person_name", pk);

        assertTrue(list.getShownForms().isEmpty());
        assertEquals("tip: 数据已不存在，请刷新页面。", list.getNotifications().get(0));
    }

    @Test
    public void quickReviewAsksForTheResultOfThePendingRowsThenSubmitsThem() {
        Object pending = bill("SQ-1", "10", null, 1L);
        Object done = bill("SQ-2", "20", "10", 1L);
        ListView list = Records.openList("tjga_datareview");
        // Of the two selected rows only SQ-1 has status "10". The operation returns unsuccessful
        // and opens the quick review dialog, caching only that key in bracket form, e.g. key 5 as
        // "[5]".
        list.select(pending, done);

        assertFalse(list.invokeOperation("quickreview").isSuccess());

        assertEquals("[" + pending + "]", list.getPageCache().get("applyIds"));
        FormView dialog = FormHost.getView(list.getShownForms().get(0).getPageId());
        assertEquals("tjga_quickreview", dialog.getFormShowParameter().getFormId());
        // The dialog's reason becomes recheckres and its details the judgement. OK submits the
        // cached bills and asks the list to refresh.
        dialog.getModel().setValue("reason", "10");
        dialog.getModel().setValue("details", "同意");
        dialog.invokeOperation("btnok");

        DynamicObject stored = MemoryStore.get("tjga_datareview", pending);
        assertEquals("20", stored.getString("recheckstatus"));
        assertEquals("10", stored.getString("recheckres"));
        assertEquals("同意", stored.getLocaleString("recheckjudge").getLocaleValue());
        assertTrue(list.getNotifications().contains("success: 提交成功"));
        assertTrue(list.getOperations().contains("refresh"));
    }

    @Test
    public void quickReviewReportsThePendingBillsWhoseAssessmentEnded() {
        Object first = bill("SQ-1", "10", null, 1L);
        Object second = bill("SQ-2", "10", null, 1L);
        // The second bill's assessment status is set to "40" in the store before the list opens,
        // so at OK one bill succeeds and one fails. A mixed outcome gives a confirm with a count
        // summary and detail lines keyed by bill number, not a plain notice.
        DynamicObject ended = MemoryStore.get("tjga_datareview", second);
        ended.set("assessstatus", "40");
        MemoryStore.save(ended);
        ListView list = Records.openList("tjga_datareview");
        list.select(first, second);
        list.invokeOperation("quickreview");
        FormView dialog = FormHost.getView(list.getShownForms().get(0).getPageId());
        dialog.getModel().setValue("reason", "30");
        dialog.getModel().setValue("details", "材料不全");
        dialog.invokeOperation("btnok");

        FormView.Confirm report = list.getConfirms().get(0);
        assertEquals("共2条数据，驳回成功1条，失败1条。", report.message);
        assertTrue(report.detail.startsWith("SQ-2：仅可操作复核状态为“待复核”的数据。"));
        assertEquals("30", MemoryStore.get("tjga_datareview", first).getString("recheckres"));
        assertEquals(null, MemoryStore.get("tjga_datareview", second).getString("recheckres"));
    }

    @Test
    public void quickReviewDialogCancelledChangesNothingAndConfirmedRejectsBothPendingRows() {
        Object first = bill("SQ-1", "10", null, 1L);
        Object second = bill("SQ-2", "10", null, 1L);
        ListView list = Records.openList("tjga_datareview");
        list.select(first, second);
        list.invokeOperation("quickreview");
        // Cancel leaves both bills untouched. The second quick review opens a new dialog, so shown
        // form index 1 is read.
        FormHost.getView(list.getShownForms().get(0).getPageId()).invokeOperation("btncancel");
        assertEquals("10", MemoryStore.get("tjga_datareview", first).getString("recheckstatus"));

        list.invokeOperation("quickreview");
        FormView dialog = FormHost.getView(list.getShownForms().get(1).getPageId());
        dialog.getModel().setValue("reason", "30");
        // No details are entered, so each stored judgement is an empty string, not null.
        dialog.invokeOperation("btnok");

        for (Object pk : new Object[]{first, second}) {
            DynamicObject stored = MemoryStore.get("tjga_datareview", pk);
            assertEquals("30", stored.getString("recheckres"));
            assertEquals("", stored.getLocaleString("recheckjudge").getLocaleValue());
        }
        assertTrue(dialog.isClosed());
        assertTrue(list.getNotifications().contains("success: 驳回成功"));
    }

    @Test
    public void quickReviewWithoutPendingRowsGivesATipAndNoDialog() {
        Object done = bill("SQ-2", "20", "10", 1L);
        ListView list = Records.openList("tjga_datareview");
        list.select(done);

        // With no row in status "10" selected, the operation stops with a tip before any dialog
        // opens.
        list.invokeOperation("quickreview");

        assertTrue(list.getShownForms().isEmpty());
        assertEquals("tip: 请选择复核状态为“待复核”的数据。", list.getNotifications().get(0));
    }
}
