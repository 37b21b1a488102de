/*
 * JUnit tests for the result-notice form. Each test seeds an in-memory store, builds assessment
 * applications through a fixture, and opens the form with custom parameters. The cases cover
 * closing when no application is linked, the leader view listing only applications the current
 * user handles, result colours, a staff view that hides data from other users, and the hyperlink
 * that opens an application.
 */
package kd.tdc.tjga.formplugin.web.resultnotice;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.applyBill;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.showFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class ResultNoticeEditTest {

    /**
     * The store is cleared before each test, so every test starts with only user 7 saved.
     */
    @Before
    public void seed() {
        MemoryStore.clear();
        save("bos_user", "id", 7L, "name", "王经理");
    }

    /**
     * Parameters alternate key, value. An odd count makes params[i + 1] run past the array end.
     */
    private static FormView notice(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_resultnotice");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return showFrom(parameter);
    }

    /**
     * A handler of 0 leaves prohandlersys null on the promotion entry. The person number is "P"
     * followed by the name.
     */
    private static Object apply(String result, long handler, String name) {
        return applyBill("C", "20", "assessresult", result, "person", of("hrpi_person", "id", 21L, "name", name, "number", "P" + name),
                "promotionid", of("tjga_promotion", "id", 3L, "entryentity", rows(of("e", "prohandlersys", handler == 0L ? null : of("bos_user", "id", handler)))),
                "adminorghis", of("o", "name", "研发部"), "reviewevaluateentry", rows(of("e", "id", 61L, "examoverall", "表现突出")))
                .getPkValue();
    }

    /**
     * Four applications are built: one with no handler, two handled by user 1 (results "10" and
     * "20"), and one handled by user 7. The message carries all four ids, and the notice receives
     * its id.
     */
    private FormView leaderNotice() {
        Object unhandled = apply("10", 0L, "赵六");
        Object mine = apply("10", 1L, "张三");
        Object failed = apply("20", 1L, "李四");
        Object others = apply("10", 7L, "王五");
        MessageInfo message = new MessageInfo();
        Map<String, Object> params = new HashMap<>();
        params.put("empApplyIds", Arrays.asList(unhandled, mine, failed, others));
        message.setParams(params);
        Long msgId = MessageCenterServiceHelper.sendMessage(message);
        return notice("templateNumber", "tjga_resultnotice_leader", "evalPlanId", "801", "empApplyId", mine.toString(),
                "msgId", msgId.toString());
    }

    @Test
    public void linkWithoutTheApplicationDoesNotOpen() {
        // With no empApplyId the form closes and shows the invalid-link message.
        FormView view = notice("templateNumber", "tjga_resultnotice_staff");

        assertTrue(view.isClosed());
        assertEquals("当前单据状态已变更，访问链接已失效。", view.getMessages().get(0));
    }

    @Test
    public void managerSeesTheResultsOfTheEmployeesHeHandles() {
        FormView view = leaderNotice();

        assertFalse(view.isVisible("staffflexpanelap"));
        assertEquals("在2026评定中，您部门员工的职级评定结果如下", view.getModel().getValue("leaderplanname"));
        // Two rows are expected, the ones for 张三 and 李四 handled by user 1. The unhandled
        // application and the one for user 7 are left out.
        assertEquals(2, view.getModel().getEntryRowCount("applyentity"));
        assertEquals("张三", view.getModel().getValue("entitystaffname", 0));
        assertEquals("研发部", view.getModel().getValue("entitystaffemp", 0));
        assertEquals("P5", view.getModel().getValue("entitysupjobgradename", 0));
        assertFalse(view.isVisible("entitysupjoblevelname"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultsAreColouredGreenOrRed() {
        FormView view = leaderNotice();

        List<CellStyle> styles = (List<CellStyle>) view.getControlState("applyentity").get("cellStyle");
        // Row 0 has result "10" and row 1 has result "20", so they are expected to be coloured
        // green and red.
        assertEquals("green", styles.get(0).getForeColor());
        assertEquals("red", styles.get(1).getForeColor());
    }

    @Test
    public void employeeSeesTheResultCommentsAndNewGrade() {
        Object pk = apply("10", 7L, "张三");
        FormView view = notice("templateNumber", "tjga_resultnotice_staff", "empApplyId", pk.toString());

        assertFalse(view.isVisible("leaderflexpanelap"));
        assertEquals("在2026评定中，您的职级评定结果如下", view.getModel().getValue("staffplanname"));
        assertFalse(view.isVisible("failresult"));
        assertEquals("#1BA854", view.getControlState("applyresult").get("fc"));
        assertEquals("1. 表现突出", ((List<Map<String, Object>>) view.getControlState("examoverall").get("items")).get(0).get("name"));
        assertEquals("工程师", view.getModel().getValue("supjobname"));
        assertEquals("P5", view.getModel().getValue("supjobgradename"));

        // With the current user switched to 2, the same link is expected to show no plan name or
        // result. The finally block restores user 1 so later tests see the default user again.
        RequestContext.get().setCurrUserId(2L);
        try {
            FormView other = notice("templateNumber", "tjga_resultnotice_staff", "empApplyId", pk.toString());
            assertNull(other.getModel().getValue("staffplanname"));
            assertNull(other.getModel().getValue("applyresult"));
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }

    @Test
    public void staffLinkOpensTheApplication() {
        FormView view = leaderNotice();

        // Row 1 is 李四's application, which is expected to open read-only in a separate form
        // captioned with the person's name.
        view.clickEntryHyperLink("applyentity", "entitystaffname", 1);

        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("tjga_nopermapproval", shown.getFormId());
        assertEquals("职级申报-李四", shown.getCaption());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}
