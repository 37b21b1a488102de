/*
 * Opens the evaluation form under a rank standard page or an assessment page, passing its setup as
 * custom parameters built with RankStdFixture. Capability items are turned into one child page per
 * item, grouped by dimension, with scoring-standard entries built from the chosen review form.
 * When the form is opened with a bill id and a reviewer id, it reads that reviewer's answers and
 * handling data back from the store. The tests also cover the slide-bill event, which reloads the
 * form from parameters cached in the rank standard service, and the later sideslippingFlex event,
 * which clears that cache.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.item;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.items;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.open;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.page;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.reviewForm;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;

public class EvaluationEditTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The preview cache lives in a shared service instance, so it is cleared with the store to
        // keep tests independent.
        IRankStandardAppService.getInstance().clearCacheForPreviewEvalScm();
    }

    @Test
    public void previewShowsTheScoringStandardAndOneItemPagePerItemGroupedByDimension() {
        // Item weights are 30, 50 and 20, with items 1 and 3 in the same dimension.
        FormView eval = open("test_rankstd", "tjga_evaluation", "caption", "P5-评议表", "isweighton", true,
                "issumscore", "10", "judgeevalway", "10", "reviewformv", reviewForm("20", "差", "好").getString("id"),
                "capItemEvalParamInfos", items(item(1, "通用能力", 30), item(2, "专业能力", 50), item(3, "通用能力", 20)));

        assertEquals("P5-评议表", text(eval, "caption"));
        assertTrue(eval.isVisible("evalscopeflexap"));
        assertEquals(true, eval.getModel().getValue("isscore"));
        // The full score is shown as 100.00, and nothing has been scored yet.
        assertEquals("100.00", text(eval, "totalscope"));
        assertEquals("0.00", text(eval, "sumscope"));
        DynamicObjectCollection scores = eval.getModel().getEntryEntity("entryscore");
        // With a two-option review form, row 0's upper bound is expected to be 50, and row 1's
        // upper bound cell is disabled.
        assertEquals(new BigDecimal(50), scores.get(0).get("high0"));
        assertEquals("20", scores.get(1).get("expression"));
        assertEquals(false, eval.getControlState("high0#1").get("enable"));
        // The first group sums items 1 and 3, 30 + 20 = 50%.
        assertEquals("通用能力 （50%）", text(page(eval, "1"), "groupname"));
        // Pages follow the grouped order, so item 3 is shown second and item 2 third; item 3
        // repeats no group header.
        assertEquals("2", page(eval, "3").getFormShowParameter().getCustomParam("seq"));
        assertFalse(page(eval, "3").isVisible("groupflexap"));
        assertEquals("3", page(eval, "2").getFormShowParameter().getCustomParam("seq"));
        // Each page's score starts in the page cache at "0".
        assertEquals("0", eval.getPageCache().get("2-calculate-score"));
    }

    @Test
    public void generalOnlyHidesTheItemsAndNoSumScoreHidesTheScope() {
        // Evaluation way "20" hides the item panels and opens no item page.
        FormView general = open("test_rankstd", "tjga_evaluation", "judgeevalway", "20",
                "capItemEvalParamInfos", items(item(1, "通用能力", -1)));
        assertFalse(general.isVisible("flexpanelap"));
        assertFalse(general.isVisible("itemsflexap"));
        assertTrue(general.getShownForms().isEmpty());

        // Sum mode "20" hides the score area, clears isscore and still opens the one item page.
        FormView noSum = open("test_rankstd", "tjga_evaluation", "judgeevalway", "10", "issumscore", "20",
                "reviewformv", reviewForm("10", "好").getString("id"), "capItemEvalParamInfos", items(item(1, "通用能力", -1)));
        assertFalse(noSum.isVisible("evalscopeflexap"));
        assertEquals(false, noSum.getModel().getValue("isscore"));
        assertEquals(1, noSum.getShownForms().size());
    }

    @Test
    public void reviewerFoundByTheResoerIdHasEachAnswerOnItsItemAndTheirTotal() {
        // The bill has two reviewer rows: the first is matched by person id 501, the second by
        // system user id 502.
        DynamicObject bill = save("tjga_applybasebill", "reviewevaluateentry", rows(
                of("e", "personid", of("p", "id", 501L), "reviewevaluatesubentry", rows(of("s", "seq", 1, "score", 70))),
                of("e", "examsysuser", of("u", "id", 502L), "reviewevaluatesubentry",
                        rows(of("s", "seq", 1, "score", 90), of("s", "seq", 2, "score", 80)))));

        // Reviewer 502 is found through the system user field, so their two answers, 90 and 80,
        // are loaded.
        FormView eval = open("test_examineassess", "tjga_evaluation", "fromPage", "tjga_evaluation",
                "applyBillId", bill.getPkValue(), "resoerId", 502L, "isweighton", true, "issumscore", "10",
                "judgeevalway", "10", "reviewformv", reviewForm("20", "差", "好").getString("id"),
                "capItemEvalParamInfos", items(item(1, "通用能力", 50), item(2, "通用能力", 50)));

        assertEquals(new BigDecimal("90"), page(eval, "1").getModel().getValue("decimalfield"));
        assertEquals(new BigDecimal("80"), page(eval, "2").getModel().getValue("decimalfield"));
        // With weights 50 and 50, the total is 90 × 0.5 + 80 × 0.5 = 85.00.
        assertEquals("85.00", text(eval, "sumscope"));
    }

    @Test
    public void underAnAssessmentTheReviewerResultHandlerAndAttachmentsShowReadOnly() {
        DynamicObject assess = save("tjga_examineassess", "handletime", Timestamp.valueOf("2025-03-01 10:30:00"));
        String assessId = assess.getString("id");
        // The uploaded URL carries a trailing ampersand part that the form is expected to strip.
        AttachmentServiceHelper.upload("tjga_examineassess", assessId, "examattachmentpanel",
                Collections.singletonMap("url", "http://files/a.pdf&t=1"));
        DynamicObject bill = save("tjga_applybasebill", "reviewevaluateentry", rows(of("e", "personid",
                of("p", "id", 501L, "name", "张三", "number", "E001"), "examres", "10", "examoverall", "同意晋升")));

        // Passing the assessment id and view flag "1" makes the form show the stored result,
        // handler and attachments, all read-only.
        FormView eval = open("test_examineassess", "tjga_evaluation", "applyBillId", bill.getPkValue(),
                "resoerId", 501L, "examAssessId", assessId, "operationStatusView", "1", "judgeevalway", "20");

        // Result "10" is shown as radio option "1", and the overall comment goes into the text
        // area.
        assertEquals("1", eval.getModel().getValue("radiogroupfield"));
        assertEquals("同意晋升", eval.getModel().getValue("textareafield"));
        assertEquals("综合评价", text(eval, "commentopinion"));
        assertEquals("http://files/a.pdf", attachments(eval).get(0).get("url"));
        assertTrue(eval.isVisible("flexpanelap_handler"));
        assertEquals("张三 E001", text(eval, "labelap_handlervalue"));
        // The handle time is shown to the minute, and the handler is shown as name and number.
        assertEquals("2025-03-01 10:30", text(eval, "labelap_handletimevalue"));
        assertEquals(OperationStatus.VIEW, eval.getFormShowParameter().getStatus());
        assertEquals(false, eval.getControlState("attachmentpanelap").get("enable"));
    }

    @Test
    public void slidBillFromARankStandardRefreshesWithItsParamsEmptyAndTipsCarryTheDetails() {
        DynamicObject assess = save("tjga_examineassess");
        AttachmentServiceHelper.upload("tjga_examineassess", assess.getString("id"), "examattachmentpanel",
                Collections.singletonMap("url", "http://files/b.pdf"));
        DynamicObject bill = save("tjga_applybasebill", "reviewevaluateentry", rows(of("e", "personid", of("p", "id", 501L))));
        FormView eval = open("test_examineassess", "tjga_evaluation", "applyBillId", bill.getPkValue(), "resoerId", 501L,
                "examAssessId", assess.getString("id"), "judgeevalway", "20");
        assertEquals(1, attachments(eval).size());
        // The preview parameters are cached under the rank standard page that the event will name.
        FormView rankStd = FormHost.open("test_rankstd");
        IRankStandardAppService.getInstance().putCacheForPreviewEvalScm("{\"caption\":\"P5-评议表\",\"judgeevalway\":\"20\"}");

        // The event payload names the rank standard page and carries extra parameters that end up
        // in the tips.
        eval.customEvent("afterShowSlideBill", "", "{\"pageId\":\"" + rankStd.getPageId()
                + "\",\"params\":{\"captionIns\":\"填写说明\"}}");

        assertEquals("P5-评议表", text(eval, "caption"));
        assertEquals(rankStd, eval.getParentView());
        // Reloading from the cache drops the assessment data shown before: the attachments and the
        // handler panel.
        assertTrue(attachments(eval).isEmpty());
        assertFalse(eval.isVisible("flexpanelap_handler"));
        // Tips merge the event's captionIns with the caption from the cached parameters.
        eval.showTips("labeltip");
        Map<?, ?> tips = (Map<?, ?>) eval.getControlState("labeltip").get("tips");
        assertEquals("填写说明", tips.get("captionIns"));
        assertEquals("P5-评议表", tips.get("caption"));
        // Closing the side slip clears the cached parameters.
        eval.customEvent("sideslippingFlex", "", "{}");
        assertNull(IRankStandardAppService.getInstance().getParamsStrForPreviewEvalScm());
    }

    @Test
    public void starScoreStandardShowsStarsWithScoresAndTotalsByWeighting() {
        // Review form type "40" with three options gives each star ten points, so row 1 reads
        // "2颗星-20分".
        String form = reviewForm("40", "差", "中", "好").getString("id");
        String twoItems = items(item(1, "通用能力", 50), item(2, "通用能力", 50));

        FormView plain = open("test_rankstd", "tjga_evaluation", "judgeevalway", "10", "reviewformv", form,
                "capItemEvalParamInfos", twoItems);
        assertEquals("2颗星-20分", plain.getModel().getEntryEntity("entrystarscore").get(1).get("starscore"));
        // Unweighted, the full score is 3 stars × 10 × 2 items = 60.
        assertEquals("60", text(plain, "totalscope"));
        FormView weighted = open("test_rankstd", "tjga_evaluation", "judgeevalway", "10", "reviewformv", form,
                "isweighton", true, "allScore", "12.345", "capItemEvalParamInfos", twoItems);
        // Weighted 50/50, each item contributes 30 × 0.5, so the total is 30.00.
        assertEquals("30.00", text(weighted, "totalscope"));
        // The passed score is cut to two decimals, showing 12.34 rather than 12.35.
        assertEquals("12.34", text(weighted, "sumscope"));
        FormView starOptions = open("test_rankstd", "tjga_evaluation", "judgeevalway", "10",
                "reviewformv", reviewForm("30", "差", "中", "好").getString("id"), "capItemEvalParamInfos", twoItems);
        // Type "30" lists star counts only, without points.
        assertEquals("2颗", starOptions.getModel().getEntryEntity("entrystaroption").get(1).get("staroptionnum"));
    }

    /**
     * Unchecked cast of the attachment control state to its list of attachment maps.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> attachments(FormView eval) {
        return (List<Map<String, Object>>) eval.getControlState("attachmentpanelap").get("attachments");
    }
}
