/*
 * Opens the promotion list and the promotion detail list over two stored promotions and checks
 * which rows each list shows and which filter defaults it sets. The two promotions differ in
 * handler, in nomination and in prostatus. The own-list keeps only the rows with handler 1 and
 * drops status "0" from its plan status choices. The detail list shows all handlers and has no
 * plan status column. When opened from the workdesk or from the nomination list, the detail list
 * narrows its rows and presets its filters from the nomination ids and plans it is given.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class PromotionListTest {

    @Before
    public void freshStore() {
        MemoryStore.clear();
        // Nomination 61 comes from the fixture, and 62 is saved with plan 72; promotion 1 is open
        // with status "10", promotion 2 has status "20".
        PlanFixture.nomination("20", "1");
        save("tjga_nomination", "id", 62L, "assessplan", of("tjga_assessplan", "id", 72L));
        promotion(1L, 61L, "10");
        promotion(2L, 62L, "20");
    }

    /**
     * Every promotion is saved with count 3 and plan 71, so the rows differ only in handler,
     * nomination and status.
     */
    private static void promotion(long handler, long nomination, String proStatus) {
        save("tjga_promotion", "handler", of("bos_user", "id", handler), "nomination", of("tjga_nomination", "id",
                nomination), "prostatus", proStatus, "suppronum", 3, "assessplan", of("tjga_assessplan", "id", 71L));
    }

    private static List<Long> handlers(ListView list) {
        return list.getRows().stream().map(row -> row.getLong("handler")).collect(Collectors.toList());
    }

    /**
     * Only columns that have a default are collected; toMap throws if two columns share a field
     * name.
     */
    private static Map<String, Object> defaults(ListView list) {
        return list.getFilterColumns().stream().filter(c -> c.getDefaultValue() != null)
                .collect(Collectors.toMap(FilterColumn::getFieldName, FilterColumn::getDefaultValue));
    }

    @Test
    public void myPromotionsShowOnlyMyRows() {
        // Only the row whose handler is 1 is expected, and the row with handler 2 is left out.
        assertEquals(Arrays.asList(1L), handlers(openList("tjga_promotion")));
    }

    @Test
    public void myPromotionsOfferNoDraftPlanStatus() {
        ListView list = openList("tjga_promotion");

        assertFalse(list.getFilterItems().get("assessplan.planstatus").stream().anyMatch(i -> "0".equals(i.getValue())));
        // Status "0" must be missing from the filter items, from common filter column 1 and from
        // scheme filter column 1.
        assertFalse(((CommonFilterColumn) list.getFilterColumns().get(1)).getComboItems().stream()
                .anyMatch(i -> "0".equals(i.getValue())));
        assertFalse(((SchemeFilterColumn) list.getSchemeFilterColumns().get(1)).getComboItems().stream()
                .anyMatch(i -> "0".equals(i.getValue())));
    }

    @Test
    public void detailsShowEveryHandlersRowsWithoutThePlanStatusFilter() {
        ListView list = openList("tjga_promotiondetail");

        assertEquals(Arrays.asList(1L, 2L), handlers(list));
        assertFalse(list.getFilterColumns().stream().anyMatch(c -> "assessplan.planstatus".equals(c.getFieldName())));
    }

    @Test
    public void detailsFromTheWorkDeskShowThePassedListsOpenRowsOfThePlan() {
        // The ids arrive as JSON text; only nomination 61's row is kept, and the filters start on
        // status "10" and plan 71.
        ListView list = openList("tjga_promotiondetail", "fromWorktop", "1", "nominationIds", "[\"61\"]",
                "assessplan.name", "71");

        assertEquals(Arrays.asList(1L), handlers(list));
        assertEquals("10", defaults(list).get("prostatus"));
        assertEquals("71", defaults(list).get("assessplan.name"));
    }

    @Test
    public void detailsFromTheNominationListStartOnTheListsPlans() {
        // Nominations 61 and 62 belong to plans 71 and 72, so the plan filter default becomes both
        // names in that order.
        ListView list = openList("tjga_promotiondetail", "fromPage", "tjga_nomination", "nominationIds", "[61,62]");

        assertEquals(Arrays.asList("71", "72"), defaults(list).get("assessplan.name"));
    }

    @Test
    public void nominatorCountIsBlankWhileTheNominationIsOpen() {
        // Row 0 is still open with status "10", so its count cell is left empty even though 3 is
        // stored; row 1 has status "20" and shows its 3.
        List<Map<String, Object>> cells = openList("tjga_promotiondetail").getPackedRows();

        assertNull(cells.get(0).get("suppronum"));
        assertEquals(3, cells.get(1).get("suppronum"));
    }
}
