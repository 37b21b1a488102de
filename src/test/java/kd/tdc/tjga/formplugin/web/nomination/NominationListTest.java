/*
 * Drives the nomination list view against an in-memory store and checks which child forms the list
 * opens or refuses to open. Before each test the store is seeded with nomination 61, which the
 * tests rely on. The hyperlink and promotiondetail operations open forms, and the tests read those
 * forms' parameters back from getShownForms. The confirmsend operation rewrites the stored
 * distribution status, and that new status is what lets promotiondetail succeed afterwards. Filter
 * choices and default filter values are read right after opening, with and without the workdesk
 * parameters.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class NominationListTest {

    /**
     * MemoryStore is static, so clearing it first keeps records saved by one test out of the next;
     * the fixture then seeds the nomination with id 61 that every test here uses.
     */
    @Before
    public void freshStore() {
        MemoryStore.clear();
        PlanFixture.nomination("20", "1");
    }

    @Test
    public void hyperlinkOpensThePeopleOfTheListWithTheirCounts() {
        ListView list = openList("tjga_nomination");
        // Clicking record 61's name link is expected to open the people form with push counts 2
        // and 1 and the plan status as custom parameters, and its send button label must carry the
        // pushable count, 2.
        list.clickHyperLink("name", 61L);

        FormShowParameter people = list.getShownForms().get(0);
        assertEquals("tjga_employeelist", people.getFormId());
        assertEquals("研发名单", people.getCaption());
        assertEquals(2, people.getCustomParam("isPushPersonNum"));
        assertEquals(1, people.getCustomParam("isNotPushPersonNum"));
        assertEquals("1", people.getCustomParam("assessplan.planstatus"));
        assertEquals("{zh_CN=可下发员工（2）}", FormHost.getView(people.getPageId()).getControlState("sendemployee")
                .get("text").toString());
    }

    @Test
    public void promotionDetailsOpenOnlyForDistributedLists() {
        // Record 62 is saved with distribution status "0", so a selection mixing it with 61 must
        // fail as a whole and post one error notice.
        save("tjga_nomination", "id", 62L, "name", "待下发", "dstributestatus", "0");
        ListView list = openList("tjga_nomination");
        list.select(61L, 62L);
        assertFalse(list.invokeOperation("promotiondetail").isSuccess());
        assertEquals("error: 仅可查看下发状态为“已确认下发”的名单的提名明细。", list.getNotifications().get(0));

        // With 61 alone the operation succeeds, and the selected ids travel as list text, here
        // "[61]", together with the page they came from.
        list.select(61L);
        assertTrue(list.invokeOperation("promotiondetail").isSuccess());
        ListShowParameter details = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("tjga_promotiondetail", details.getBillFormId());
        assertEquals("[61]", details.getCustomParam("nominationIds"));
        assertEquals("tjga_nomination", details.getCustomParam("fromPage"));
    }

    @Test
    public void confirmedDistributionRefreshesTheList() {
        ListView list = openList("tjga_nomination");
        list.invokeOperation("confirmsend");

        // The refresh is expected as the second recorded operation, after confirmsend itself.
        assertEquals("refresh", list.getOperations().get(1));
    }

    @Test
    public void confirmedDistributionDistributesTheSelectedListsSoTheirDetailsOpen() {
        // Both records start at status "0", which promotiondetail rejects; confirmsend must store
        // "1" on each selected record, checked here on 63, before the same selection can open its
        // details.
        save("tjga_nomination", "id", 62L, "name", "待下发", "dstributestatus", "0");
        save("tjga_nomination", "id", 63L, "name", "待下发2", "dstributestatus", "0");
        ListView list = openList("tjga_nomination");
        list.select(62L, 63L);
        assertTrue(list.invokeOperation("confirmsend").isSuccess());

        assertEquals("1", MemoryStore.get("tjga_nomination", 63L).getString("dstributestatus"));
        assertTrue(list.invokeOperation("promotiondetail").isSuccess());
    }

    @Test
    public void filtersDropDraftPlansAndTheBlankCondition() {
        ListView list = openList("tjga_nomination");

        // The value "0" must be absent from both the plan status choices and the condition
        // choices.
        assertFalse(list.getFilterItems().get("assessplan.planstatus").stream().anyMatch(i -> "0".equals(i.getValue())));
        assertFalse(list.getFilterItems().get("procondition").stream().anyMatch(i -> "0".equals(i.getValue())));
    }

    @Test
    public void fromTheWorkDeskFiltersStartOnUndistributedListsOfThePlan() {
        // Custom parameters are passed as name/value pairs; fromWorktop "1" together with a plan
        // name makes the list preset its filters.
        ListView list = openList("tjga_nomination", "fromWorktop", "1", "assessplan.name", "71");
        // Only columns that have a default are collected; toMap would throw if two columns shared
        // a field name.
        Map<String, Object> defaults = list.getFilterColumns().stream().filter(c -> c.getDefaultValue() != null)
                .collect(Collectors.toMap(FilterColumn::getFieldName, FilterColumn::getDefaultValue));

        assertEquals("0", defaults.get("dstributestatus"));
        assertEquals("71", defaults.get("assessplan.name"));
        // In this path the org filter is left without a default.
        assertNull(defaults.get("talorg.name"));
    }
}
