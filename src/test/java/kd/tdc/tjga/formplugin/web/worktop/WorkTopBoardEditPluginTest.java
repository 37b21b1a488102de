/*
 * Opens the tjga_worktopboard form in the in-memory host and checks its five counters of
 * tjga_cerapply bills, one per assessment node. seed rebuilds the same three plans and five bills
 * before each test. The tests read each counter as control text, change the plan and organisation
 * filters through the model, and follow clicks into the list form the board shows.
 */
package kd.tdc.tjga.formplugin.web.worktop;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class WorkTopBoardEditPluginTest {
    /**
     * Control keys of the five counters; each has a twin label, the key plus noperm, that the
     * board shows when the user lacks permission.
     */
    private static final String[] COUNTS = {"applynum", "rechecknum", "arrangenum", "examinenum", "approvalnum"};

    @Before
    public void seed() {
        // Empties the shared static store so that each test starts from exactly these records.
        MemoryStore.clear();
        DynamicObject planA = save("tjga_assessplan", "id", 7001L, "name", "2026年度评定", "planstatus", "1");
        DynamicObject planB = save("tjga_assessplan", "id", 7002L, "name", "2026专项评定", "planstatus", "1");
        // Plan 7003 has planstatus 0, so its node-30 bill must stay out of the plan list and out
        // of every count.
        DynamicObject draft = save("tjga_assessplan", "id", 7003L, "name", "草稿计划", "planstatus", "0");
        bill(planA, "10", 1L);
        bill(planB, "10", 2L);
        bill(planA, "20", 1L);
        bill(draft, "30", 1L);
        bill(planA, "50", 2L);
    }

    /**
     * Saves one bill of the plan at the given node; its organisation sits behind
     * talentfileid.adminorg, which is the path the organisation filter has to follow.
     */
    private static void bill(DynamicObject plan, String node, long orgId) {
        save("tjga_cerapply", "assessplan", plan, "assessnode", node,
                "talentfileid", of("tdcs_talentfile", "adminorg", of("haos_adminorghr", "id", orgId)));
    }

    private static String count(FormView board, String key) {
        return (String) board.getControlState(key).get("text");
    }

    @Test
    public void boardOffersTheAssessingPlansAndStartsOnAllOfThem() {
        FormView board = FormHost.open("tjga_worktopboard");

        @SuppressWarnings("unchecked")
        List<String> plans = ((List<ComboItem>) board.getControlState("assessplan").get("comboItems")).stream()
                .map(item -> item.getValue() + " " + item.getCaption()).collect(Collectors.toList());
        // The first item, with value 0, stands for all assessing plans; the draft plan 7003 is
        // left out.
        assertEquals(java.util.Arrays.asList("0 全部进行中的计划", "7001 2026年度评定", "7002 2026专项评定"), plans);
        assertEquals("0", board.getModel().getValue("assessplan"));
        for (String key : COUNTS) {
            assertTrue(key, board.getControlState(key).containsKey("text"));
        }
    }

    @Test
    public void eachNodeCountsTheBillsOfAssessingPlans() {
        FormView board = FormHost.open("tjga_worktopboard");

        // Node 10 holds one bill of plan 7001 and one of 7002, so the count is 2; the asserted
        // counts sum to 4 of the 5 bills, leaving out the draft's.
        assertEquals("2", count(board, "applynum"));
        assertEquals("1", count(board, "rechecknum"));
        assertEquals("0", count(board, "arrangenum"));
        assertEquals("0", count(board, "examinenum"));
        assertEquals("1", count(board, "approvalnum"));
        assertFalse(board.isVisible("applynumnoperm"));
    }

    @Test
    public void withoutPermissionTheNoPermissionLabelsShowInsteadOfCounts() {
        // Revokes the permission of user 1, the current user, on tjga_cerapply; finally grants it
        // back so later tests do not inherit the change.
        PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_cerapply", "47150e89000000ac", false);
        try {
            FormView board = FormHost.open("tjga_worktopboard");

            for (String key : COUNTS) {
                assertFalse(key, board.isVisible(key));
                assertTrue(key, board.isVisible(key + "noperm"));
            }
        } finally {
            PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_cerapply", "47150e89000000ac", true);
        }
    }

    @Test
    public void choosingAPlanAndAnOrgCountsAgain() {
        FormView board = FormHost.open("tjga_worktopboard");

        // Narrowing to plan 7001 drops plan 7002's node-10 bill, so applynum falls from 2 to 1.
        board.getModel().setValue("assessplan", "7001");
        assertEquals("1", count(board, "applynum"));
        assertEquals("1", count(board, "approvalnum"));

        // Both filters apply together: plan 7001's node-10 bill belongs to organisation 1, so
        // applynum drops to 0, while approvalnum stays 1 from its bill of organisation 2.
        board.getModel().setValue("adminorg", of("haos_adminorghr", "id", 2L));
        assertEquals("0", count(board, "applynum"));
        assertEquals("1", count(board, "approvalnum"));
    }

    @Test
    public void clickingACountOpensTheApplicationsOfThatNode() {
        FormView board = FormHost.open("tjga_worktopboard");
        board.getModel().setValue("assessplan", "7001");

        // The no-permission label opens the same list as the count, passing the chosen plan id
        // under assessplan.name and rechecknum's node code 20.
        board.click("rechecknumnoperm");

        ListShowParameter list = (ListShowParameter) board.getShownForms().get(0);
        assertEquals("tjga_cerapply", list.getBillFormId());
        assertEquals("1", list.getCustomParam("fromWorktop"));
        assertEquals("7001", list.getCustomParam("assessplan.name"));
        assertEquals("20", list.getCustomParam("assessnode"));
    }

    @Test
    public void theOpenedListShowsOnlyThatPlansApplicationsAtThatNode() {
        FormView board = FormHost.open("tjga_worktopboard");
        board.getModel().setValue("assessplan", "7001");

        board.click("applynum");

        // The shown list is found by its page id to read the rows its filter kept: of plan 7001's
        // three bills, only the node-10 one.
        List<DynamicObject> rows = ((ListView) FormHost.getView(board.getShownForms().get(0).getPageId())).getRows();
        assertEquals(1, rows.size());
        assertEquals(java.util.Arrays.asList(7001L, "10"), java.util.Arrays.asList(rows.get(0).getLong("assessplan.id"),
                rows.get(0).getString("assessnode")));
    }
}
