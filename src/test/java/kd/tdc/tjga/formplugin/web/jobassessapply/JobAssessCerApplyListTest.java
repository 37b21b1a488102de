/*
 * Tests the "tjga_cerapply" list against in-memory stores. Before each test the records and sent
 * messages are cleared. Each test seeds bills through bill(), opens the list, selects rows by
 * primary key and invokes a list operation. When an operation opens a dialog, dialog() picks the
 * newest shown form and confirm() fills its fields and fires "donothing". The assertions then read
 * stored records, sent messages, control state, list notifications or the confirm summary.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class JobAssessCerApplyListTest {
    /**
     * Default ordertime of every seeded bill. GregorianCalendar months are zero-based, so month 0
     * is the first month of the year.
     */
    private static final Date DAY = new GregorianCalendar(2026, 0, 5).getTime();

    @Before
    public void seed() {
        // Both stores are static, so clearing them here keeps records and sent messages from one
        // test out of the next.
        MemoryStore.clear();
        MessageCenterServiceHelper.clear();
    }

    /**
     * Defaults used across the tests are assessstatus "20", plan 801, secuser user 1 and a
     * promotion entry whose prohandlersys is user 7. The notification test expects users 1 and 7
     * as receivers.
     */
    private static DynamicObject bill(String billNo, Object... more) {
        DynamicObject bill = of("tjga_cerapply", "billno", billNo, "assessstatus", "20", "ordertime", DAY,
                "secuser", of("bos_user", "id", 1L), "assessplan", of("tjga_assessplan", "id", 801L),
                "promoentry", of("tjga_promotion", "id", 901L, "prohandlersys", of("bos_user", "id", 7L)));
        // more holds name/value pairs applied after the defaults, so bill("SQ-2", "assessnode",
        // "50") overrides or adds that field. The array must have an even length.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        // Returns the saved record, whose getPkValue is what list.select expects.
        return MemoryStore.save(bill);
    }

    /**
     * The last shown form is the one opened most recently, so right after an operation this
     * returns the dialog it opened. With nothing shown, get(-1) throws.
     */
    private static FormView dialog(ListView list) {
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        return FormHost.getView(shown.getPageId());
    }

    /**
     * Sets each name/value pair on the dialog model before firing the confirm operation, so
     * validation sees the values just entered.
     */
    private static void confirm(FormView dialog, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            dialog.getModel().setValue((String) values[i], values[i + 1]);
        }
        dialog.invokeOperation("donothing");
    }

    @Test
    public void newestApplicationsComeFirst() {
        // SQ-2 is four days newer than SQ-1, so it heads the list only if rows are sorted by
        // ordertime descending.
        bill("SQ-1", "ordertime", DAY);
        bill("SQ-2", "ordertime", new GregorianCalendar(2026, 0, 9).getTime());

        assertEquals("SQ-2", openList("tjga_cerapply").getRows().get(0).get("billno"));
    }

    @Test
    public void bulkTerminationStopsTheEligibleBillsAndReportsTheOthers() {
        Object ok = bill("SQ-1").getPkValue();
        // Node "50" together with approvalstatus "20" puts SQ-2 in approval. SQ-1 and SQ-3 keep
        // the terminable defaults.
        Object inApproval = bill("SQ-2", "assessnode", "50", "approvalstatus", "20").getPkValue();
        DynamicObject late = bill("SQ-3");
        ListView list = openList("tjga_cerapply");
        list.select(ok, inApproval, late.getPkValue());

        list.invokeOperation("terminate_list");
        FormView dialog = dialog(list);
        // The counts are taken when the dialog opens: the two default bills pass and SQ-2 fails.
        assertEquals("2", dialog.getControlState("label_passcount").get("text"));
        assertEquals("1", dialog.getControlState("label_nopasscount").get("text"));
        // SQ-3 moves into approval after the counts were shown, which checks that confirming
        // checks each bill again instead of trusting the earlier counts.
        late.set("assessnode", "50");
        late.set("approvalstatus", "20");
        MemoryStore.save(late);
        dialog.getModel().setValue("terreason", "计划调整");
        dialog.invokeOperation("donothing_termination");

        DynamicObject stopped = MemoryStore.get("tjga_cerapply", ok);
        assertEquals("40", stopped.get("assessstatus"));
        assertEquals("计划调整", stopped.get("terreason"));
        // SQ-3 keeps status "20". The summary counts only the two bills that passed at open, one
        // stopped and one refused, and the detail names SQ-3.
        assertEquals("20", MemoryStore.get("tjga_cerapply", late.getPkValue()).get("assessstatus"));
        assertEquals("共2条数据，操作成功1条，失败1条。", list.getConfirms().get(0).message);
        assertTrue(list.getConfirms().get(0).detail.contains("“SQ-3”已在审批中，不可终止。"));
    }

    @Test
    public void bulkTerminationWithNoReasonEnteredStoresAnEmptyReason() {
        // No terreason is entered, so both bills get status "40" and an empty-string reason, not
        // null.
        Object first = bill("SQ-1").getPkValue();
        Object second = bill("SQ-2").getPkValue();
        ListView list = openList("tjga_cerapply");
        list.select(first, second);
        list.invokeOperation("terminate_list");
        dialog(list).invokeOperation("donothing_termination");

        assertEquals(asList("40", "", "40", ""), asList(MemoryStore.get("tjga_cerapply", first).get("assessstatus"),
                MemoryStore.get("tjga_cerapply", first).get("terreason"),
                MemoryStore.get("tjga_cerapply", second).get("assessstatus"),
                MemoryStore.get("tjga_cerapply", second).get("terreason")));
    }

    @Test
    public void notificationSendsLeaderAndStaffMessagesOnceUnlessResent() {
        // Only SQ-1 is selected, and it carries assessresult "10". SQ-2 exists only to show that
        // unselected bills get no messages.
        Object first = bill("SQ-1", "assessresult", "10").getPkValue();
        bill("SQ-2");
        ListView list = openList("tjga_cerapply");
        list.select(first);

        list.invokeOperation("notification");
        FormView dialog = dialog(list);
        // The resend tip stays hidden because SQ-1 has not yet been notified.
        assertFalse(dialog.isVisible("flexpanelap_tip1"));
        confirm(dialog);

        // toMap keys the messages by template number and throws IllegalStateException on a
        // duplicate key, so each template must have been sent once.
        Map<String, Long> receivers = MessageCenterServiceHelper.getSentMessages().stream()
                .collect(Collectors.toMap(MessageInfo::getTemplateNumber, m -> m.getUserIds().get(0)));
        // The leader message goes to the promotion handler (7) and the staff message to secuser
        // (1), as seeded in bill().
        assertEquals(Long.valueOf(7L), receivers.get("tjga_resultnotice_leader"));
        assertEquals(Long.valueOf(1L), receivers.get("tjga_resultnotice_staff"));
        assertTrue(MemoryStore.get("tjga_cerapply", first).getBoolean("isnotification"));

        // isnotification is now true, so the dialog shows the tip and needs a resend choice.
        list.invokeOperation("notification");
        FormView again = dialog(list);
        assertTrue(again.isVisible("flexpanelap_tip1"));
        confirm(again);
        // Confirming with no radiosend value posts an error and leaves the dialog open.
        assertEquals("error: 请填写“是否重复发送”。", again.getNotifications().get(0));
        assertFalse(again.isClosed());
        // After choosing "20" the message count stays at 2, so this choice sends nothing further.
        confirm(again, "radiosend", "20");
        assertEquals(2, MessageCenterServiceHelper.getSentMessages().size());
    }

    @Test
    public void bulkModificationChangesResultsOfPlansNotYetEffective() {
        // SQ-1's plan 801 has no effecttime, SQ-2's plan 802 took effect on DAY, and SQ-3 has no
        // result. Only SQ-1 should be changed.
        Object open = bill("SQ-1", "assessresult", "10").getPkValue();
        // Plan 802 is stored on its own as well as being referenced from SQ-2.
        save("tjga_assessplan", "id", 802L, "effecttime", DAY);
        Object effective = bill("SQ-2", "assessresult", "10", "assessplan", of("tjga_assessplan", "id", 802L,
                "effecttime", DAY)).getPkValue();
        Object noResult = bill("SQ-3").getPkValue();
        ListView list = openList("tjga_cerapply");
        list.select(open, effective, noResult);

        list.invokeOperation("modification");
        confirm(dialog(list), "assessresult", "20");

        assertEquals("20", MemoryStore.get("tjga_cerapply", open).get("assessresult"));
        assertEquals("10", MemoryStore.get("tjga_cerapply", effective).get("assessresult"));
        assertNull(MemoryStore.get("tjga_cerapply", noResult).get("assessresult"));
        // Only one tjga_tjgarecord row appears, matching the one bill whose result changed.
        assertEquals(1, MemoryStore.query("tjga_tjgarecord", null).size());
        assertTrue(list.getNotifications().contains("success: 操作成功。"));
    }

    @Test
    public void flowChartNeedsExactlyOneRow() {
        ListView list = openList("tjga_cerapply");
        // Two rows are selected for an operation that accepts exactly one, and the tip reports the
        // count of 2.
        list.select(bill("SQ-1").getPkValue(), bill("SQ-2").getPkValue());

        list.invokeOperation("viewchart");

        assertEquals("tip: 请选择一行数据，您当前选择了[2]行。", list.getNotifications().get(0));
    }

    @Test
    public void savedPlansAreNotOfferedInThePlanStatusFilter() {
        ListView list = openList("tjga_cerapply");

        // No planstatus filter item may have the value "0".
        assertFalse(list.getFilterItems().get("assessplan.planstatus").stream().anyMatch(item -> "0".equals(item.getValue())));
    }

    @Test
    public void workDeskPresetsPlanStatusOrgAndNode() {
        // Custom params after the form id come as name/value pairs, and fromWorktop "1" turns the
        // others into filter defaults.
        ListView list = openList("tjga_cerapply", "fromWorktop", "1", "assessplan.name", "801", "adminorg", "9",
                "assessnode", "20");

        Map<String, Object> defaults = new HashMap<>();
        for (FilterColumn column : list.getFilterColumns()) {
            defaults.put(column.getFieldName(), column.getDefaultValue());
        }
        // The adminorg param lands on talentfileid.adminorg.name. planstatus defaults to "1"
        // although it was not passed, and assessstatus gets no default.
        assertEquals("801", defaults.get("assessplan.name"));
        assertEquals("1", defaults.get("assessplan.planstatus"));
        assertEquals("9", defaults.get("talentfileid.adminorg.name"));
        assertEquals("20", defaults.get("assessnode"));
        assertEquals(null, defaults.get("assessstatus"));
    }
}
