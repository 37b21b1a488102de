/*
 * Tests of the decider-resolution list (tjga_deciderassess) run against the in-memory store. Each
 * test starts from a cleared store holding only the fixture users and people, saves resolution
 * bills through decider, then opens the list. It checks which rows show, what the form column
 * reads, which status a hyperlink opens a bill in, and what the plan-status filter offers.
 */
package kd.tdc.tjga.formplugin.web.exam;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.list.ListView;

public class DexamDeciderListTest {

    @Before
    public void freshStore() {
        // Clearing first keeps bills saved by earlier tests out of the list; people() then
        // restores the users and people the bills refer to.
        MemoryStore.clear();
        ExamFixture.people();
    }

    /**
     * Saves one resolution bill owned by user with the given examine status, linked to a new apply
     * bill whose assessstatus is assessStatus, and returns the bill's key. The bill number only
     * embeds the user, so two bills of the same user share a number.
     */
    private static Object decider(long user, String status, String assessStatus) {
        return save("tjga_deciderassess", "billno", "JY-" + user, "secuser", user, "examinestatus", status,
                "assessapply", ExamFixture.apply("assessstatus", assessStatus).getPkValue()).getPkValue();
    }

    @Test
    public void listShowsMyResolutionsOfSubmittedApplications() {
        // Only this bill should be listed: the next one belongs to user 2, and the one after has
        // an apply bill in assessstatus 10 instead of 20.
        Object mine = decider(1L, "10", "20");
        decider(2L, "10", "20");
        decider(1L, "10", "10");

        assertEquals(asList(mine), openList("tjga_deciderassess").getRows().stream().map(row -> row.getPkValue())
                .collect(Collectors.toList()));
    }

    @Test
    public void formColumnReadsExamination() {
        decider(1L, "10", "20");

        assertEquals("考察评议", openList("tjga_deciderassess").getPackedRows().get(0).get("examform"));
    }

    @Test
    public void aPendingResolutionOpensForEditingAndADoneOneForViewing() {
        Object pending = decider(1L, "10", "20");
        // The status-10 bill must open in EDIT with a page id joined from the list's page id, the
        // entity and the key; the status-20 bill must open in VIEW.
        Object done = decider(1L, "20", "20");
        ListView list = openList("tjga_deciderassess");
        list.clickHyperLink("person_name", pending);
        list.clickHyperLink("person_name", done);

        BillShowParameter edit = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(asList(OperationStatus.EDIT, list.getPageId() + "_tjga_deciderassess_" + pending),
                asList(edit.getStatus(), edit.getPageId()));
        assertEquals(OperationStatus.VIEW, list.getShownForms().get(1).getStatus());
    }

    @Test
    public void planStatusFilterOffersNoDraftPlans() {
        // The filter must offer plan statuses 1, 2 and 3 only, in that order.
        assertEquals(asList("1", "2", "3"), openList("tjga_deciderassess").getFilterItems().get("assessplan.planstatus")
                .stream().map(item -> item.getValue()).collect(Collectors.toList()));
    }
}
