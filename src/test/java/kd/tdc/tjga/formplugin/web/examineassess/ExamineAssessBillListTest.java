/*
 * Checks the examine-assess list. Three bills are seeded that differ in reviewer (user 1 or 2) and
 * application status ("20" or "10"). Of these, only PS-1, with user 1 and status "20", is expected
 * in the list. The other tests check the review-form column text and the plan-status filter
 * options.
 */
package kd.tdc.tjga.formplugin.web.examineassess;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.MemoryStore;
import kd.bos.mvc.list.ListView;

public class ExamineAssessBillListTest {

    @Before
    public void seed() {
        MemoryStore.clear();
        save("tjga_examineassess", "billno", "PS-1", "secuser", of("bos_user", "id", 1L), "assessapply", of("a", "assessstatus", "20"));
        save("tjga_examineassess", "billno", "PS-2", "secuser", of("bos_user", "id", 2L), "assessapply", of("a", "assessstatus", "20"));
        save("tjga_examineassess", "billno", "PS-3", "secuser", of("bos_user", "id", 1L), "assessapply", of("a", "assessstatus", "10"));
    }

    @Test
    public void showsOnlyMyReviewsOfAppliedBills() {
        ListView list = openList("tjga_examineassess");

        assertEquals(1, list.getRows().size());
        assertEquals("PS-1", list.getRows().get(0).get("billno"));
    }

    @Test
    public void formColumnReadsExamineReview() {
        // The examform column is read from the packed rows, not the raw rows.
        assertEquals("考察评议", openList("tjga_examineassess").getPackedRows().get(0).get("examform"));
    }

    @Test
    public void savedPlansAreNotOfferedInThePlanStatusFilter() {
        ListView list = openList("tjga_examineassess");

        // The plan-status filter must not offer the value "0".
        assertFalse(list.getFilterItems().get("assessplan.planstatus").stream().anyMatch(item -> "0".equals(item.getValue())));
    }
}
