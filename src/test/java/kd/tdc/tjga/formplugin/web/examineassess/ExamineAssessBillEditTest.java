/*
 * Checks the examine-assess bill opened for editing. The store is seeded with user 1, a score-type
 * review form, a rank standard for grade 501 and an application bill in assess status "20" whose
 * finished review gave user 1 scores 8 and 6. open() builds an examine bill that points at that
 * application, saves it and opens it in EDIT. The page loads an evaluation sub-page
 * (tjga_evaluation), and the tests read its show parameters, drive its fields and submit through
 * the bill. The tests cover the caption, the head card, hiding when the standard lacks the applied
 * grade, locking of examined bills, submit contents and refusals, storage read back by the decider
 * bill, and closing. Because one test switches the signed-in user, @After restores user 1.
 */
package kd.tdc.tjga.formplugin.web.examineassess;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.ITEM_A;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.ITEM_B;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.applyBill;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.rankStd;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.reviewRows;
import static kd.tdc.tjga.formplugin.web.jobassessapply.AssessFixture.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

public class ExamineAssessBillEditTest {
    /**
     * Holds the application that open() copies plan, promotion and id from; some tests replace it
     * before opening.
     */
    private DynamicObject apply;

    @Before
    public void seed() {
        MemoryStore.clear();
        users();
        reviewForm("20");
        rankStd(true, "10", "20");
        // These review rows are the source of the 6.8 total expected later.
        apply = applyBill("C", "20", "reviewevaluateentry", reviewRows());
    }

    @After
    public void signBackIn() {
        // A test signs in as user 2, and the request context is not reset by clearing the store,
        // so user 1 must be put back here.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * examineStatus "10" gives an editable bill and "20" an examined one; more holds key/value
     * pairs that overwrite fields of the built bill.
     */
    private FormView open(String examineStatus, Object... more) {
        DynamicObject examine = of("tjga_examineassess", "assessapply", of("tjga_applybasebill", "id", apply.getPkValue(),
                "billno", "SQ-001", "assessstatus", "20"), "assessplan", apply.get("assessplan"),
                "promoentry", apply.get("promoentry"), "examinestatus", examineStatus, "org", of("bos_org", "id", 5L, "name", "总部"),
                "secuser", of("bos_user", "id", 1L), "examschedule", of("tjga_examschedule", "id", 81L, "reviewvenue", "A301"),
                "selfassentry", rows(of("e", "abilityitemid", of("hbss_capacityitem", "id", 11L))));
        // Pairs are read at i and i+1, so an odd-length more would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            examine.set((String) more[i], more[i + 1]);
        }
        return openBill("tjga_examineassess", MemoryStore.save(examine).getPkValue(), OperationStatus.EDIT);
    }

    private static FormShowParameter evaluation(FormView view) {
        // Returns the first shown form with id tjga_evaluation, or null when none was shown.
        return view.getShownForms().stream().filter(f -> "tjga_evaluation".equals(f.getFormId())).findFirst().orElse(null);
    }

    @Test
    public void tabIsTitledWithTheApplicant() {
        assertEquals("评审评议-张三", open("10").getFormShowParameter().getCaption());
    }

    @Test
    public void headCardAndEvaluationPageWithMyCurrentTotal() {
        FormView view = open("10");

        // The head card is expected as the first shown form, carrying the application's bill
        // number.
        assertEquals("SQ-001", view.getShownForms().get(0).getCustomParam("billno"));
        FormShowParameter page = evaluation(view);
        assertEquals("evaluationpanelap", page.getOpenStyle().getTargetKey());
        // Weighted total of the review: 8 × 40% + 6 × 60% = 3.2 + 3.6 = 6.8.
        assertEquals("6.8", page.getCustomParam("allScore"));
        assertEquals(1L, page.getCustomParam("resoerId"));
        // "20" is the judge-evaluation way given as rankStd's third argument in seed().
        assertEquals("20", page.getCustomParam("judgeevalway"));
        // The schedule's reviewvenue A301 is passed on as examdes in a JSON string.
        assertEquals("{\"examdes\":\"A301\"}", page.getCustomParam("examScheduleInfo"));
        // The evaluation page id is cached so later operations such as submit can find that page.
        assertEquals(page.getPageId(), view.getPageCache().get("evaluation-pageid"));
    }

    @Test
    public void standardWithoutTheAppliedGradeHidesTheEvaluation() {
        // The promotion now asks for grade 9, while standard 601 has rows only for grade 501.
        apply.set("promoentry", of("tjga_promotion", "id", 902L, "rankstd", of("r", "id", 601L), "supjobgrade", of("g", "id", 9L)));
        FormView view = open("10");

        assertFalse(view.isVisible("examinerightflexap"));
        assertEquals(null, evaluation(view));
    }

    @Test
    public void examinedBillIsLockedWithoutSubmit() {
        // Examine status "20" turns the edit request into VIEW, hides submit and passes "1" as
        // operationStatusView.
        FormView view = open("20");

        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertFalse(view.isVisible("submit"));
        assertEquals("1", evaluation(view).getCustomParam("operationStatusView"));
    }

    @Test
    public void loadedSelfRowsAreMarkedChanged() {
        FormView view = open("10");

        // Rows loaded with the bill are flagged as business-changed.
        assertTrue(view.getModel().getEntryEntity("selfassentry").get(0).getDataEntityState().isBizChanged());
    }

    @Test
    public void rankStandardLinkSlidesInTheStandardOfTheAppliedGrade() {
        FormView view = open("10");

        view.invokeOperation("viewstdinfo");

        FormShowParameter std = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("tjga_rankstdinfoshow", std.getFormId());
        // Both ids come from the promotion entry: standard 601 and grade 501.
        assertEquals(601L, std.getCustomParam("rankstdid"));
        assertEquals(501L, std.getCustomParam("supjobgradeid"));
    }

    @Test
    public void submitHandsTheResultOpinionAndAttachmentsToTheOperationThenRefreshes() {
        FormView view = open("10");
        FormView page = FormHost.getView(evaluation(view).getPageId());
        page.getModel().setValue("textareafield", "同意晋升");
        page.getModel().setValue("radiogroupfield", "1");
        page.upload("attachmentpanelap", Collections.singletonMap("uid", "u1"));

        view.invokeOperation("submit");

        // Submit puts the evaluation's results into the operation option as JSON under
        // fieldsResultMaps; a radio value of "1" is expected as assessResult "10".
        Map<?, ?> result = SerializationUtils.fromJsonString(view.getOperationOption("submit").getVariableValue("fieldsResultMaps"), Map.class);
        assertEquals("10", result.get("assessResult"));
        assertEquals("同意晋升", result.get("opinion"));
        // Read through Number because the JSON parser picks the numeric type.
        assertEquals(1, ((Number) result.get("resoer.id")).intValue());
        // The attachment uploaded on the evaluation page ends up in the bill's
        // examattachmentpanel.
        assertEquals("[{uid=u1}]", String.valueOf(view.getControlState("examattachmentpanel").get("attachments")));
        assertTrue(view.getOperations().contains("refresh"));
    }

    private static FormView item(FormView page, long itemId) {
        // The evaluation page caches each item's sub-page id under the item id as a string.
        return FormHost.getView(page.getPageCache().get(String.valueOf(itemId)));
    }

    @Test
    public void submittedScoresAndResultAreStoredSoTheBillReopensReadOnlyAndTheDeciderSeesThem() {
        // Saved again under the same standard id, now with judge-evaluation way "10", which the
        // item score fields here rely on.
        rankStd(true, "10", "10");
        // User 1's review row is only in status "10" and has no scores, so all scores come from
        // this test.
        apply = applyBill("C", "20", "reviewevaluateentry", rows(of("e", "examsysuser", 1L, "examstatus", "10")));
        FormView view = open("10");
        FormView page = FormHost.getView(evaluation(view).getPageId());
        item(page, ITEM_A).getModel().setValue("decimalfield", new BigDecimal("8.5"));
        item(page, ITEM_B).getModel().setValue("decimalfield", new BigDecimal("7"));
        page.getModel().setValue("radiogroupfield", "1");
        view.invokeOperation("submit");

        FormView reopened = openBill("tjga_examineassess", view.getModel().getDataEntity().getPkValue(), OperationStatus.EDIT);
        FormView shown = FormHost.getView(evaluation(reopened).getPageId());
        // Reopening shows the bill in VIEW, with the stored item scores and result back on the
        // evaluation page.
        assertEquals(asList(OperationStatus.VIEW, new BigDecimal("8.5"), new BigDecimal("7"), "1"),
                asList(reopened.getFormShowParameter().getStatus(), item(shown, ITEM_A).getModel().getValue("decimalfield"),
                        item(shown, ITEM_B).getModel().getValue("decimalfield"), shown.getModel().getValue("radiogroupfield")));
        FormView decider = openBill("tjga_deciderassess", save("tjga_deciderassess", "assessapply", apply.getPkValue(),
                "promoentry", apply.get("promoentry"), "assessplan", apply.get("assessplan"), "examinestatus", "10",
                "examschedule", of("tjga_examschedule", "id", 81L)).getPkValue(), OperationStatus.EDIT);
        decider.invokeOperation("viewdetails");
        FormShowParameter slide = decider.getShownForms().get(decider.getShownForms().size() - 1);
        // The decider sees the new total: 8.5 × 40% + 7 × 60% = 3.4 + 4.2 = 7.6.
        assertEquals(asList("7.6", "1"), asList(slide.getCustomParam("allScore"), slide.getCustomParam("radiogroupfield")));
    }

    @Test
    public void submitIsRefusedForALongOpinionOrAnotherReviewer() {
        FormView view = open("10");
        FormView page = FormHost.getView(evaluation(view).getPageId());
        // 256 characters are expected to be over the opinion limit.
        page.getModel().setValue("textareafield", String.join("", Collections.nCopies(256, "长")));
        view.invokeOperation("submit");
        assertEquals("error: 评审意见输入超过最大长度限制。", view.getNotifications().get(0));

        page.getModel().setValue("textareafield", "同意");
        // The bill's reviewer is user 1, so submitting as user 2 is refused; that is the second
        // notification.
        RequestContext.get().setCurrUserId(2L);
        view.invokeOperation("submit");
        assertEquals("error: 操作失败，该单据的评委发生变化，请重新打开页面。", view.getNotifications().get(1));
        // Neither refusal triggers the refresh a successful submit does.
        assertFalse(view.getOperations().contains("refresh"));
    }

    @Test
    public void closingDoesNotAskForTheLoadedEntries() {
        FormView view = open("10");
        // Clearing the loaded entry is expected not to make close ask for confirmation.
        view.getModel().setValue("selfassentry", rows());

        view.close();

        assertTrue(view.isClosed());
    }
}
