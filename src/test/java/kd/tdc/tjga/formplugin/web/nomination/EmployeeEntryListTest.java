/*
 * Tests the nominee lists embedded in the "tjga_employeelist" people page under its pushed and
 * unpushed tabs. list() seeds a nomination, can resave nomination 61 with extra fields, opens the
 * people page on a tab and returns its embedded list. Tests check the reasons, the
 * operation-column links, visible panels and columns, filter combos, the handler change and the
 * reason-detail dialog.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.assessplan.PlanFixture.nominee;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class EmployeeEntryListTest {
    /**
     * People page from the last list() call, kept so closing the list can be checked against it.
     */
    private FormView people;

    @Before
    public void freshStore() {
        MemoryStore.clear();
        PlanFixture.seedJobs();
        PlanFixture.seedConditions();
    }

    /**
     * basedOn and distributed go to PlanFixture.nomination. Each pair in nomination resaves
     * nomination 61 with that field, the given dstributestatus and plan 71 at planstatus "1".
     */
    private ListView list(String tab, String basedOn, String distributed, Object... nomination) {
        PlanFixture.nomination(basedOn, distributed);
        for (int i = 0; i < nomination.length; i += 2) {
            MemoryStore.save(of("tjga_nomination", "id", 61L, "dstributestatus", distributed, (String) nomination[i],
                    nomination[i + 1], "assessplan", of("tjga_assessplan", "id", 71L, "planstatus", "1")));
        }
        // people() comes from EmployeeListEditTest. The first shown form is the list loaded into
        // the tab.
        people = EmployeeListEditTest.people(tab);
        people.selectTab("tabap", tab);
        return (ListView) FormHost.getView(people.getShownForms().get(0).getPageId());
    }

    /**
     * Columns are compared by list field key.
     */
    private static List<String> columns(ListView list) {
        return list.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    public void unpushedPeopleShowWhyNot() {
        // An unpushed nominee with reason "30" shows its reason text on the unpushed tab.
        nominee("0", "30");

        assertEquals("已在上年评定中，不可下发", list("nosendemployee", "20", "0").getRows().get(0).getString("nopushreason"));
    }

    @Test
    public void reasonLinkIsHiddenForPeopleAtTheTopOrWithoutCondition() {
        // The link for the first nominee (reason "10") is hidden and locked, and the second's
        // (reason "30") is visible.
        nominee("1", "10");
        nominee("1", "30");
        List<Object> links = list("sendemployee", "20", "0").getPackedRows().stream()
                .map(cells -> cells.get("viewreasondetail")).collect(Collectors.toList());

        OperationColItem top = ((List<OperationColItem>) links.get(0)).get(0);
        assertFalse(top.isVisible());
        assertTrue(top.isLocked());
        assertTrue(((List<OperationColItem>) links.get(1)).get(0).isVisible());
    }

    @Test
    public void pushedTabHidesTheReasonsAndOffersAHandlerChangeOnlyBeforeDistribution() {
        // Before distribution ("0") the pushed tab offers the handler change and hides the reason
        // parts. With distribution "1" it is hidden, and nomination status "20" shows
        // nominationing.
        ListView open = list("sendemployee", "20", "0");
        assertFalse(open.isVisible("nosendemployeeap"));
        assertFalse(open.isVisible("nopushreason"));
        assertTrue(open.isVisible("updateprohandler"));
        assertFalse(open.isVisible("nominationing"));

        assertFalse(list("sendemployee", "20", "1").isVisible("updateprohandler"));
        ListView running = list("nosendemployee", "20", "0", "status", "20");
        assertTrue(running.isVisible("nominationing"));
        assertFalse(running.isVisible("flexpanelap2"));
    }

    @Test
    public void columnsFollowTheTabAndThePlanMode() {
        // Basis "20" drops nopushreason and currjoblevel.name on the pushed tab. Basis "10" keeps
        // nopushreason on the unpushed tab without gradeduration.
        List<String> pushed = columns(list("sendemployee", "20", "0"));
        assertFalse(pushed.contains("nopushreason"));
        assertFalse(pushed.contains("currjoblevel.name"));
        assertTrue(pushed.contains("currjobgrade.name"));

        List<String> unpushed = columns(list("nosendemployee", "10", "0"));
        assertTrue(unpushed.contains("nopushreason"));
        assertFalse(unpushed.contains("gradeduration"));
    }

    @Test
    public void filterCombosDropTheOtherModesItems() {
        // With basis "20", sysreason offers "10" but not "60", and sysproadvice offers exactly
        // "10" then "20".
        ListView list = list("sendemployee", "20", "0");
        List<String> reasons = list.getFilterItems().get("sysreason").stream().map(i -> i.getValue())
                .collect(Collectors.toList());
        List<String> advices = list.getFilterItems().get("sysproadvice").stream().map(i -> i.getValue())
                .collect(Collectors.toList());

        assertFalse(reasons.contains("60"));
        assertTrue(reasons.contains("10"));
        assertEquals(java.util.Arrays.asList("10", "20"), advices);
    }

    @Test
    public void handlerChangeIsRefusedAfterDistributionElseSetsTheChosenHandler() {
        // The operation opens tjga_updateprohandler, and btnok writes handler 9 into the nominee's
        // prohandlersys.
        Object pk = nominee("1", "30").getPkValue();
        ListView list = list("sendemployee", "20", "0");
        list.select(pk);
        assertTrue(list.invokeOperation("updateprohandler").isSuccess());
        FormView dialog = FormHost.getView(list.getShownForms().get(0).getPageId());
        assertEquals("tjga_updateprohandler", list.getShownForms().get(0).getFormId());
        dialog.getModel().setValue("handler", 9L);
        dialog.invokeOperation("btnok");
        assertEquals(9L, MemoryStore.get("tjga_nominationentry", pk).getLong("prohandlersys"));

        // Once the nomination is distributed, the operation fails and reports that the status
        // changed.
        MemoryStore.save(of("tjga_nomination", "id", 61L, "dstributestatus", "1", "status", "50"));
        assertFalse(list.invokeOperation("updateprohandler").isSuccess());
        assertEquals("error: 操作失败，该名单下发状态已更新，请重新打开页面。", list.getNotifications().get(0));
    }

    @Test
    public void reasonDetailGetsTheJobsReasonConditionsAndRules() {
        // The passing nominee's next grade is P2. The other sits at P2, so its next is P3, and it
        // gets the green rule instead of the common rule.
        Object pass = nominee("1", "30").getPkValue();
        Object fail = nominee("1", "50", "currjobgrade", of("hbjm_jobgradehr", "id", 12L, "name", "P2")).getPkValue();
        ListView list = list("sendemployee", "20", "0");
        list.select(pass);
        list.invokeOperation("viewreasondetail");
        FormShowParameter detail = list.getShownForms().get(0);
        assertEquals("tjga_reasondetail", detail.getFormId());
        assertEquals("开发", detail.getCustomParam("curJobName"));
        assertEquals("P2", detail.getCustomParam("nextJobGradeName"));
        assertEquals(PlanFixture.COMMON_RULE, detail.getCustomParam("common-rule"));
        assertEquals("本科", detail.getCustomParam("diploma.name"));
        assertEquals(2, FormHost.getView(detail.getPageId()).getModel().getEntryRowCount("commonrightentry"));

        list.select(fail);
        list.invokeOperation("viewreasondetail");
        assertEquals("P3", list.getShownForms().get(1).getCustomParam("nextJobGradeName"));
        assertEquals(PlanFixture.GREEN_RULE, list.getShownForms().get(1).getCustomParam("green-rule"));
    }

    @Test
    public void reasonOfAChannelTheConditionsLackShowsAMatchError() {
        // Entry 52 has a condition only for channel "2", so a reason "30" nominee gets a match
        // error and no dialog opens.
        save("tjga_eligibilityentry", "id", 52L, "entryentity", rows(of("entryentity", "channel", "2")));
        Object pk = nominee("1", "30", "eligibilityentry", of("tjga_eligibilityentry", "id", 52L)).getPkValue();
        ListView list = list("sendemployee", "20", "0");
        list.select(pk);
        list.invokeOperation("viewreasondetail");

        assertEquals("error: 条件匹配有误。", list.getNotifications().get(0));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void closingTheListClosesThePeoplePage() {
        // Closing the embedded list invokes close on the people page that hosts it.
        list("sendemployee", "20", "0").close();

        assertTrue(people.getOperations().contains("close"));
        assertTrue(people.isClosed());
    }
}
