/*
 * Drives the data review bill form against the in-memory store. Each test resets the store with
 * one user, saves a review bill with fixed organization, person and candidate reviewer, and opens
 * it in a form view. The tests then check caption, visibility, control state, notifications, or
 * the stored bill read back after the "rechecksubmit" operation. Submissions record that user's
 * number "U001" as the stored operator.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.Records;

public class DataReviewEditTest {
    /**
     * Fixed review time that the expected text formats as year-month-day hour:minute.
     * GregorianCalendar months are zero-based, so the month printed is one above the constructor
     * argument.
     */
    private static final Date TIME = new GregorianCalendar(2026, 11, 1, 9, 30).getTime();

    @Before
    public void freshStore() {
        // Clearing first keeps bills from earlier tests out of lookups. The user saved next is the
        // only candidate reviewer of every bill built by the helper below.
        MemoryStore.clear();
        save("bos_user", "id", 1L, "name", new LocaleString("王复核"), "number", "U001");
    }

    /**
     * Saves a review bill with the given recheck and assessment statuses, then applies extra
     * field/value pairs from more in order. more needs an even length with a String at each even
     * index, or the cast or index fails. For example, bill("20", "20", "recheckres", "10") sets
     * recheckres to "10" after the first save.
     */
    private static DynamicObject bill(String recheckStatus, String assessStatus, Object... more) {
        DynamicObject bill = save("tjga_datareview", "billno", "SQ-001", "org", of("bos_org", "id", 5L, "name", "总部"),
                "person", of("hrpi_person", "id", 11L, "name", "张三"), "recheckstatus", recheckStatus,
                "assessstatus", assessStatus, "candidatereview", Records.users(1L));
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        // Saved a second time so the pairs set after the first save reach the store; the tests
        // open the bill by this object's primary key.
        return MemoryStore.save(bill);
    }

    @Test
    public void savedReviewIsTitledWithThePersonsName() {
        // The caption joins the form's name and the person's name "张三" with a hyphen.
        FormView view = openBill("tjga_datareview", bill("10", "20").getPkValue(), OperationStatus.EDIT);

        assertEquals("资料复核-张三", view.getFormShowParameter().getCaption());
    }

    @Test
    public void headCardAndHandlerShowTheBillAndWhoReviewedItWhen() {
        DynamicObject operator = of("bos_user", "id", 1L, "name", new LocaleString("王复核"), "number", "U001");
        // With recheck status "20", the operator and time stored on the bill feed both the head
        // card and the handler labels. The operator text is name, a space, then number.
        FormView view = openBill("tjga_datareview", bill("20", "20", "recheckres", "10", "recheckoperator", operator,
                "rechecktime", TIME).getPkValue(), OperationStatus.VIEW);

        // The first shown form is the head card, placed in the flex panel named by its open
        // style's target key and filled only through custom parameters.
        FormShowParameter card = view.getShownForms().get(0);
        assertEquals("tjga_headbillinfo", card.getFormId());
        assertEquals("headbillflex", card.getOpenStyle().getTargetKey());
        assertEquals("资料复核", card.getCustomParam("billtypename"));
        assertEquals("SQ-001", card.getCustomParam("billno"));
        assertEquals("总部", card.getCustomParam("org"));
        assertEquals("王复核 U001", card.getCustomParam("operator"));
        assertEquals("2026-12-01 09:30", card.getCustomParam("operationtime"));
        assertEquals("王复核 U001", view.getControlState("labelap_handlervalue").get("text"));
        assertEquals("2026-12-01 09:30", view.getControlState("labelap_handletimevalue").get("text"));
        // the card sits under a data review: it hides its own operator and time
        assertFalse(FormHost.getView(card.getPageId()).isVisible("operatorap"));
    }

    @Test
    public void pendingReviewOfATerminatedAssessmentIsReadOnlyWithTheBanner() {
        // Recheck status "10" with assessment status "40": though opened in EDIT, the form
        // switches its own status to VIEW, shows the banner, hides submit and disables the radio
        // group.
        FormView view = openBill("tjga_datareview", bill("10", "40").getPkValue(), OperationStatus.EDIT);

        assertFalse(view.isVisible("recheckresap"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertTrue(view.isVisible("terminatedap"));
        assertFalse(view.isVisible("rechecksubmit"));
        assertEquals(false, view.getControlState("radiogroup").get("enable"));
        // Whatever the form sets while locking itself must not leave the model marked as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void reviewedBillShowsOnlyItsResult() {
        // Result "20" shows the result area with the disagree panel and not the agree one; the
        // judgement field is disabled in view mode.
        FormView view = openBill("tjga_datareview", bill("20", "20", "recheckres", "20").getPkValue(),
                OperationStatus.VIEW);

        assertTrue(view.isVisible("recheckresap"));
        assertFalse(view.isVisible("aggreeflexap"));
        assertTrue(view.isVisible("unaggreeflexap"));
        assertFalse(view.isVisible("rechecksubmit"));
        assertFalse(view.isVisible("terminatedap"));
        assertEquals(false, view.getControlState("recheckjudge").get("enable"));
    }

    @Test
    public void closedReviewWithoutResultShowsTheBanner() {
        // Recheck status "30" with no result stored shows the banner in place of the result area.
        FormView view = openBill("tjga_datareview", bill("30", "40").getPkValue(), OperationStatus.VIEW);

        assertTrue(view.isVisible("terminatedap"));
        assertFalse(view.isVisible("recheckresap"));
        assertEquals(false, view.getControlState("recheckjudge").get("enable"));
    }

    @Test
    public void choosingAgreeOrDisagreeSetsTheResult() {
        FormView view = openBill("tjga_datareview", bill("10", "20").getPkValue(), OperationStatus.EDIT);

        // The radio group carries no stored field of its own; its value is copied into recheckres,
        // here "20" unchanged.
        view.getModel().setValue("radiogroup", "20");

        assertEquals("20", view.getModel().getValue("recheckres"));
    }

    @Test
    public void submittingAPendingReviewStoresTheResultAndShowsIt() {
        Object pk = bill("10", "20").getPkValue();
        FormView view = openBill("tjga_datareview", pk, OperationStatus.EDIT);
        view.getModel().setValue("radiogroup", "10");
        view.getModel().setValue("recheckjudge", new LocaleString("材料齐全"));

        // Submit writes status "20", the chosen result, the judgement and the current user as
        // operator, then reshows the same view with the result area. Result "10" keeps the
        // disagree panel hidden.
        view.invokeOperation("rechecksubmit");

        DynamicObject stored = MemoryStore.get("tjga_datareview", pk);
        assertEquals("20", stored.getString("recheckstatus"));
        assertEquals("10", stored.getString("recheckres"));
        assertEquals("材料齐全", stored.getLocaleString("recheckjudge").getLocaleValue());
        assertEquals("U001", stored.getString("recheckoperator.number"));
        assertTrue(view.getNotifications().contains("success: 提交成功"));
        assertTrue(view.isVisible("recheckresap"));
        assertFalse(view.isVisible("unaggreeflexap"));
    }

    @Test
    public void rejectingFromTheListClosesTheReviewAndRefreshesTheList() {
        Object pk = bill("10", "20").getPkValue();
        ListView list = Records.openList("tjga_datareview");
        // Opening through the list's person hyperlink makes the list the parent. After a "30"
        // submit the form closes, and the success notice and refresh go to the list, whose
        // reloaded rows no longer include this bill.
        list.clickHyperLink("person_name", pk);
        FormView view = FormHost.getView(list.getShownForms().get(0).getPageId());
        view.getModel().setValue("radiogroup", "30");

        view.invokeOperation("rechecksubmit");

        assertTrue(view.isClosed());
        assertEquals("30", MemoryStore.get("tjga_datareview", pk).getString("recheckres"));
        assertTrue(list.getNotifications().contains("success: 驳回成功"));
        assertTrue(list.getOperations().contains("refresh"));
        assertTrue(list.getRows().isEmpty());
    }

    @Test
    public void submittingAReviewThatWasHandledMeanwhileIsRefused() {
        DynamicObject bill = bill("10", "20");
        FormView view = openBill("tjga_datareview", bill.getPkValue(), OperationStatus.EDIT);
        // The stored copy changes after the view loaded, so at submit the stored status is no
        // longer "10". The submit is refused with an error notice and recheckres stays unset.
        bill.set("recheckstatus", "20");
        MemoryStore.save(bill);
        view.getModel().setValue("radiogroup", "10");

        view.invokeOperation("rechecksubmit");

        assertTrue(view.getNotifications().contains("error: 操作失败，该单据复核状态已更新，请重新打开页面。"));
        assertEquals(null, MemoryStore.get("tjga_datareview", bill.getPkValue()).getString("recheckres"));
    }

    @Test
    public void closingTheBannerHidesIt() {
        FormView view = openBill("tjga_datareview", bill("10", "40").getPkValue(), OperationStatus.EDIT);

        // The banner's close control hides only the banner; the form stays in the state it opened
        // in.
        view.click("closewarn");

        assertFalse(view.isVisible("terminatedap"));
    }

    @Test
    public void closingDoesNotCountTheRadioGroupAsAChange() {
        FormView view = openBill("tjga_datareview", bill("10", "20").getPkValue(), OperationStatus.EDIT);
        // The radio group is edited before closing, yet it must be left out of the changed
        // properties the close sees.
        view.getModel().setValue("radiogroup", "10");

        view.close();

        assertFalse(view.getModel().getChangedProperties().contains("radiogroup"));
    }
}
