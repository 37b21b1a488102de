/*
 * Opens the tjga_worktoptrackflow board in the in-memory host and checks its ten counters, each of
 * which counts one kind of record for assessing plans, often only those that user 1 handles.
 * Beside each record that should count, seed saves one of another plan, status or user that should
 * not. The tests read counts as control text, switch the plan filter, revoke one entity's
 * permission, and check the list forms that clicks open.
 */
package kd.tdc.tjga.formplugin.web.worktop;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.Records.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class WorkTopTrackFlowEditPluginTest {
    /**
     * User 1 is the current user of the host's request context; OTHER is user 2, whose records
     * must not count.
     */
    private static final DynamicObject ME = of("bos_user", "id", 1L);
    private static final DynamicObject OTHER = of("bos_user", "id", 2L);
    /**
     * Primary keys generated when the two plan-7001 nominations are saved; they are reused to link
     * promotions and to check the ids a click passes.
     */
    private Object nominationA;
    private Object nominationDone;

    /** Plan A and B are assessing, the draft plan is not; each counter has one record of another kind beside. */
    @Before
    public void seed() {
        MemoryStore.clear();
        DynamicObject planA = save("tjga_assessplan", "id", 7001L, "name", "2026年度评定", "planstatus", "1");
        DynamicObject planB = save("tjga_assessplan", "id", 7002L, "name", "2026专项评定", "planstatus", "1");
        DynamicObject draft = save("tjga_assessplan", "id", 7003L, "name", "草稿计划", "planstatus", "0");
        // Has dstributestatus 0; nominationDone below has 1 and must drop out of nominationnum.
        nominationA = save("tjga_nomination", "assessplan", planA, "dstributestatus", "0").getPkValue();
        save("tjga_nomination", "assessplan", planB, "dstributestatus", "0");
        nominationDone = save("tjga_nomination", "assessplan", planA, "dstributestatus", "1").getPkValue();
        save("tjga_nomination", "assessplan", draft, "dstributestatus", "0");
        save("tjga_promotion", "nomination", of("tjga_nomination", "id", nominationA), "prostatus", "10");
        save("tjga_promotion", "nomination", of("tjga_nomination", "id", nominationDone), "prostatus", "10");
        save("tjga_promotion", "nomination", of("tjga_nomination", "id", nominationA), "prostatus", "20");
        save("tjga_datareview", "assessplan", planA, "recheckstatus", "10", "candidatereview", users(1L),
                "approvalstatus", "10", "candidateapproval", users(1L), "assessstatus", "10");
        save("tjga_datareview", "assessplan", planB, "recheckstatus", "10", "candidatereview", users(2L),
                "approvalstatus", "10", "candidateapproval", users(2L), "assessstatus", "20");
        save("tjga_examschedule", "assessplan", planA, "examinestatus", "10", "arrangehandlers", users(1L));
        save("tjga_examschedule", "assessplan", planB, "examinestatus", "20", "arrangehandlers", users(1L));
        save("tjga_examschedule", "assessplan", planA, "examinestatus", "30", "arrangehandlers", users(1L));
        save("tjga_examschedule", "assessplan", planA, "examinestatus", "10", "arrangehandlers", users(2L));
        for (String entity : new String[]{"tjga_examineassess", "tjga_deciderassess"}) {
            save(entity, "assessplan", planA, "examinestatus", "10", "secuser", ME);
            save(entity, "assessplan", planA, "examinestatus", "20", "secuser", ME);
            save(entity, "assessplan", planB, "examinestatus", "10", "secuser", OTHER);
        }
        save("tjga_resultapproval", "assessplan", planA, "billstatus", "B", "creator", ME);
        save("tjga_resultapproval", "assessplan", planB, "billstatus", "C", "creator", ME);
    }

    private static String count(FormView board, String key) {
        return (String) board.getControlState(key).get("text");
    }

    @Test
    public void boardStartsOnAllAssessingPlansWithEveryCounterFilled() {
        FormView board = FormHost.open("tjga_worktoptrackflow");

        @SuppressWarnings("unchecked")
        List<ComboItem> plans = (List<ComboItem>) board.getControlState("assessplan").get("comboItems");
        // Three items: the all-plans entry with value 0 and the two plans at planstatus 1.
        assertEquals(3, plans.size());
        assertEquals("0", board.getModel().getValue("assessplan"));
        for (String key : new String[]{"nominationnum", "promotionnum", "rechecknum", "arrangenum", "examnum",
                "examinenum", "decidernum", "approvalnum", "applynum", "approvalmannum"}) {
            assertTrue(key, board.getControlState(key).containsKey("text"));
        }
    }

    @Test
    public void choosingAPlanCountsItsRecordsOnly() {
        FormView board = FormHost.open("tjga_worktoptrackflow");

        // Under plan 7002, its one nomination has no promotion, and its only schedule, at status
        // 20 and handled by user 1, gives arrangenum 1.
        board.getModel().setValue("assessplan", "7002");

        assertEquals("1", count(board, "nominationnum"));
        assertEquals("0", count(board, "promotionnum"));
        assertEquals("1", count(board, "arrangenum"));
        assertEquals("0", count(board, "examnum"));
    }

    @Test
    public void nominationsCountTheUndistributedAndTheirPendingPromotions() {
        FormView board = FormHost.open("tjga_worktoptrackflow");

        // Plans 7001 and 7002 each have one nomination at dstributestatus 0. promotionnum is 2 of
        // the three seeded promotions, all of which sit under plan 7001's nominations.
        assertEquals("2", count(board, "nominationnum"));
        assertEquals("2", count(board, "promotionnum"));
    }

    @Test
    public void checksAndArrangementsCountWhatIHandle() {
        FormView board = FormHost.open("tjga_worktoptrackflow");

        // rechecknum counts plan 7001's review with user 1 as candidate, not plan 7002's, which
        // names user 2. arrangenum counts user 1's schedules at status 10 or 20: plan 7001's at 10
        // and plan 7002's at 20, leaving out status 30 and user 2's.
        assertEquals("1", count(board, "rechecknum"));
        assertEquals("2", count(board, "arrangenum"));
        assertEquals("1", count(board, "examnum"));
    }

    @Test
    public void assessmentsCountMyWaitingExamineAndDeciderRecords() {
        FormView board = FormHost.open("tjga_worktoptrackflow");

        // In each entity, only plan 7001's record at status 10 for user 1 counts; the one at 20
        // and user 2's do not.
        assertEquals("1", count(board, "examinenum"));
        assertEquals("1", count(board, "decidernum"));
    }

    @Test
    public void approvalsCountMyCandidaciesTheUnappliedBillsAndMyOpenApprovals() {
        FormView board = FormHost.open("tjga_worktoptrackflow");

        // approvalnum counts plan 7001's review with user 1 as approval candidate; plan 7002's
        // names user 2.
        assertEquals("1", count(board, "approvalnum"));
        assertEquals("1", count(board, "applynum"));
        assertEquals("1", count(board, "approvalmannum"));
    }

    @Test
    public void aCounterWithoutPermissionShowsItsNoPermissionLabel() {
        // Revoking tjga_examineassess hides only examinenum, while decidernum, which reads
        // tjga_deciderassess, keeps its count.
        PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_examineassess", "47150e89000000ac", false);
        try {
            FormView board = FormHost.open("tjga_worktoptrackflow");

            assertFalse(board.isVisible("examinenum"));
            assertTrue(board.isVisible("examinenumnoperm"));
            assertTrue(board.isVisible("decidernum"));
            assertFalse(board.isVisible("decidernumnoperm"));
        } finally {
            PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_examineassess", "47150e89000000ac", true);
        }
    }

    @Test
    public void clickingACounterOpensItsListWithThePlanAndStatusOrNominations() {
        FormView board = FormHost.open("tjga_worktoptrackflow");

        // Shown forms keep the order of the clicks, so the schedule list is at index 0 and the
        // promotion list at index 1.
        board.click("arrangenum");
        board.click("promotionnumnoperm");

        ListShowParameter arrange = (ListShowParameter) board.getShownForms().get(0);
        assertEquals("tjga_examschedule", arrange.getBillFormId());
        assertEquals("10,20", arrange.getCustomParam("examinestatus"));
        // With no plan chosen, the filter value 0, which means all assessing plans, is passed on
        // as it stands.
        assertEquals("0", arrange.getCustomParam("assessplan.name"));
        ListShowParameter promotions = (ListShowParameter) board.getShownForms().get(1);
        assertEquals("tjga_promotiondetail", promotions.getBillFormId());
        // The ids arrive as a JSON array of strings; it includes the distributed nominationDone,
        // so the promotion list is not limited to undistributed nominations.
        List<String> ids = JSON.parseArray((String) promotions.getCustomParam("nominationIds"), String.class);
        assertTrue(ids.contains(String.valueOf(nominationA)) && ids.contains(String.valueOf(nominationDone)));
        assertEquals(3, ids.size());
    }
}
