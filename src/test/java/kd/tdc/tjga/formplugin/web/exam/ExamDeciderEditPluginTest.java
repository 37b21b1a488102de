/*
 * Tests of the decider resolution bill page (tjga_deciderassess): its caption and handler label,
 * and what a pending resolution shows compared with a done one. They also cover the examiner-row
 * actions and the do_submit operation. Submitting runs against a deployed and started workflow
 * instance saved on an arrangement of the same apply bill. Its effects are read from the store and
 * from the form reopened in VIEW.
 */
package kd.tdc.tjga.formplugin.web.exam;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ExamDeciderEditPluginTest {

    @Before
    public void freshStore() {
        MemoryStore.clear();
        ExamFixture.people();
    }

    /**
     * Saves a resolution bill for a new apply bill whose comment is 材料完整, owned by user, with more
     * overriding. It opens the bill in EDIT for status 10 and in VIEW for any other status.
     */
    private static FormView open(String status, long user, Object... more) {
        Object apply = ExamFixture.apply("resoluteresjudge", "材料完整").getPkValue();
        Object pk = save("tjga_deciderassess", ExamFixture.join(new Object[]{"billno", "JY-1", "assessapply", apply,
            "secuser", user, "examinestatus", status, "org", of("bos_org", "id", 5L, "name", "总部")}, more)).getPkValue();
        return openBill("tjga_deciderassess", pk, "10".equals(status) ? OperationStatus.EDIT : OperationStatus.VIEW);
    }

    @Test
    public void tabIsTitledWithTheApplicant() {
        assertEquals("结果决议-张三", open("10", 1L).getFormShowParameter().getCaption());
    }

    @Test
    public void pendingResolutionOffersTheChoiceAndADoneOneShowsItsResult() {
        FormView pending = open("10", 1L);
        FormView done = open("20", 1L, "deciderresult", "10");

        // The handler label shows user 4 钱决议 with number U004, the apply bill's decider, while the
        // bill itself is owned by user 1.
        assertEquals("钱决议 U004", pending.getControlState("labelap_handlervalue").get("text"));
        assertEquals(asList(true, true, false), asList(pending.isVisible("submit"),
                pending.isVisible("flexpanelap_select"), pending.isVisible("flexpanelap_result")));
        // A done bill shows the apply bill's comment disabled, and for result 10 the pass icon
        // without the fail icon.
        assertEquals("材料完整", done.getModel().getValue("resoluteresjudge"));
        assertEquals(false, done.getControlState("resoluteresjudge").get("enable"));
        assertEquals(asList(false, true, false), asList(done.isVisible("submit"), done.isVisible("ico_pass"),
                done.isVisible("ico_nopass")));
    }

    @Test
    public void examinerDetailsAreOfferedOnlyOnceExamined() {
        // The examstatus-20 row shows view details and the 10 row hides them; unlike on the
        // arrangement page, the action is not locked.
        FormView view = open("10", 1L, "reviewevaluateentry", rows(of("e", "examstatus", "20"), of("e", "examstatus", "10")));

        assertEquals("[viewdetails]", view.getPackedEntryCells("reviewevaluateentry", "operate").get(0).toString());
        assertEquals("[viewdetails hidden]",
                view.getPackedEntryCells("reviewevaluateentry", "operate").get(1).toString());
    }

    @Test
    public void submittingConsentsTheTaskMarksTheBillExaminedAndReopensItForViewing() {
        FormView view = open("10", 1L);
        long apply = view.getModel().getDataEntity().getLong("assessapply.id");
        // The started instance is saved on an arrangement of this apply bill; after submitting,
        // user 1 must be its only participant.
        WorkflowServiceHelper.deployProcess("tjga_cerapply", "submit");
        Long instance = WorkflowServiceHelper.startProcess("tjga_cerapply", "submit", String.valueOf(apply));
        save("tjga_examschedule", "assessapply", apply, "instanceid", instance);
        view.getModel().setValue("deciderresult", "10");
        view.getModel().setValue("resoluteresjudge", "同意");

        assertTrue(view.invokeOperation("do_submit").isSuccess());
        DynamicObject stored = MemoryStore.get("tjga_deciderassess", view.getModel().getDataEntity().getPkValue());
        // The stored bill turns status 20 with handler user 1.
        assertEquals(asList("20", 1L), asList(stored.getString("examinestatus"), stored.getLong("handler.id")));
        assertEquals(asList(1L), WorkflowServiceHelper.getParticipants(instance));
        // The last shown form is the same bill reopened in VIEW.
        BillShowParameter reopened = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(asList("tjga_deciderassess", OperationStatus.VIEW), asList(reopened.getFormId(), reopened.getStatus()));
    }

    @Test
    public void submittedResultAndCommentReachTheApplicationAndShowOnReopening() {
        FormView view = open("10", 1L);
        long apply = view.getModel().getDataEntity().getLong("assessapply.id");
        WorkflowServiceHelper.deployProcess("tjga_cerapply", "submit");
        save("tjga_examschedule", "assessapply", apply, "instanceid",
                WorkflowServiceHelper.startProcess("tjga_cerapply", "submit", String.valueOf(apply)));
        view.getModel().setValue("deciderresult", "10");
        view.getModel().setValue("resoluteresjudge", "同意晋升");
        // Result 10 and the comment must reach the apply bill as resoluteres and resoluteresjudge.
        // The reopened page shows the comment and the pass icon.
        view.invokeOperation("do_submit");

        FormView reopened = FormHost.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
        assertEquals(asList("同意晋升", true), asList(reopened.getModel().getValue("resoluteresjudge"),
                reopened.isVisible("ico_pass")));
        DynamicObject stored = MemoryStore.get("tjga_applybasebill", apply);
        assertEquals(asList("10", "同意晋升"), asList(stored.get("resoluteres"), stored.get("resoluteresjudge")));
    }

    @Test
    public void submittingNeedsAResultAndMustBeTheDecidersOwnBill() {
        FormView empty = open("10", 1L);
        FormView others = open("10", 2L, "deciderresult", "10");

        // Without a result the submit fails with a tip. On a bill owned by user 2 it fails with an
        // error and leaves the bill's status at 10.
        assertFalse(empty.invokeOperation("do_submit").isSuccess());
        assertEquals("tip: 请按要求填写“决议结果”。", empty.getNotifications().get(0));
        assertFalse(others.invokeOperation("do_submit").isSuccess());
        assertEquals("error: 您已不是当前单据的处理人，无法操作该单据。", others.getNotifications().get(0));
        assertEquals("10", MemoryStore.get("tjga_deciderassess", others.getModel().getDataEntity().getPkValue())
                .getString("examinestatus"));
    }
}
