/*
 * Opens the assessment dialogs from a "tjga_cerapply" list that is reopened before each test.
 * show() passes custom params, and the tests check what each dialog displays, validates and
 * returns. Termination cases seed a tjga_applybasebill through billOf() with the status, node and
 * approval codes they need.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class JobAssessDialogsTest {
    /**
     * Parent list that hosts every dialog. It is opened after the store is cleared, so it starts
     * empty.
     */
    private ListView caller;

    @Before
    public void seed() {
        MemoryStore.clear();
        caller = openList("tjga_cerapply");
    }

    /**
     * params alternate name and value. The view is looked up by the parameter's page id once the
     * caller has shown it.
     */
    private FormView show(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        caller.showForm(parameter);
        return FormHost.getView(parameter.getPageId());
    }

    /**
     * Every seeded bill uses billno "SQ-9", which is the name that appears in the in-approval
     * error.
     */
    private static Object billOf(String assessStatus, String node, String approval) {
        return MemoryStore.save(of("tjga_applybasebill", "billno", "SQ-9", "assessstatus", assessStatus,
                "assessnode", node, "approvalstatus", approval)).getPkValue();
    }

    @Test
    public void modificationDialogOpensWithTheBaseBehaviourOnly() {
        // With no custom params the dialog opens and posts no notification.
        FormView dialog = show("tjga_modificationapply");

        assertFalse(dialog.isClosed());
        assertTrue(dialog.getNotifications().isEmpty());
    }

    @Test
    public void notificationDialogHidesTheResendTipsWhenAsked() {
        // hiddenFlexPanelApTip set to true hides both tip panels.
        FormView dialog = show("tjga_notificationapply", "hiddenFlexPanelApTip", true);

        assertFalse(dialog.isVisible("flexpanelap_tip1"));
        assertFalse(dialog.isVisible("flexpanelap_tip2"));
    }

    @Test
    public void notificationDialogRequiresTheResendChoice() {
        FormView dialog = show("tjga_notificationapply");

        // The first confirm fails for want of radiosend. After "10" is set the count stays at 1,
        // so the second confirm adds nothing.
        dialog.invokeOperation("donothing");
        assertEquals("error: 请填写“是否重复发送”。", dialog.getNotifications().get(0));

        dialog.getModel().setValue("radiosend", "10");
        dialog.invokeOperation("donothing");
        assertEquals(1, dialog.getNotifications().size());
    }

    @Test
    public void terminationDialogShowsCountsForAListAndNoneForABill() {
        // terminate_list shows the export panel and takes its total from labelTotalCount. The pass
        // count is 0 because no billIdList is given.
        FormView list = show("tjga_terminationapply", "terminateFlag", "terminate_list", "labelTotalCount", 3);
        assertTrue(list.isVisible("flex_export"));
        assertEquals("3", list.getControlState("label_totalcount").get("text"));
        assertEquals("0", list.getControlState("label_passcount").get("text"));

        assertFalse(show("tjga_terminationapply", "terminateFlag", "terminate_bill").isVisible("flex_export"));
    }

    @Test
    public void terminationOfABillThatMovedOnIsRefused() {
        // A bill at status "40" is refused as already updated. Node "50" with approval "20" is
        // refused as in approval, and the dialog stays open.
        FormView done = show("tjga_terminationapply", "terminateFlag", "terminate_bill",
                "billIdList", Arrays.asList(billOf("40", "40", "10")));
        done.invokeOperation("donothing_termination");
        assertEquals("error: 操作失败，该单据评定状态已更新，请重新打开页面。", done.getNotifications().get(0));

        FormView approving = show("tjga_terminationapply", "terminateFlag", "terminate_bill",
                "billIdList", Arrays.asList(billOf("20", "50", "20")));
        approving.invokeOperation("donothing_termination");
        assertEquals("error: “SQ-9”已在审批中，不可终止。", approving.getNotifications().get(0));
        assertFalse(approving.isClosed());
    }

    @Test
    public void terminationReturnsTheParamsAndTheReason() {
        Map<String, Object> returned = new HashMap<>();
        // Status "20", node "40" and approval "10" pass. The dialog closes, and its custom params
        // carry terReason and terminateFlag back to the caller.
        FormView dialog = show("tjga_terminationapply", "terminateFlag", "terminate_bill",
                "billIdList", Arrays.asList(billOf("20", "40", "10")));
        dialog.getModel().setValue("terreason", "离职");

        dialog.invokeOperation("donothing_termination");

        assertTrue(dialog.isClosed());
        returned.putAll(dialog.getFormShowParameter().getCustomParams());
        assertEquals("离职", returned.get("terReason"));
        assertEquals("terminate_bill", returned.get("terminateFlag"));
    }
}
