/*
 * Tests the "tjga_employeelist" people page: opening on a given tab, tab captions that count
 * nominees, loading a tab's list into its own target, and reaching the page from the nomination
 * list link. Setup seeds nomination 61 with one pushed and one unpushed nominee, both with reason
 * "30".
 */
package kd.tdc.tjga.formplugin.web.nomination;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.Records;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class EmployeeListEditTest {

    @Before
    public void freshStore() {
        MemoryStore.clear();
        PlanFixture.nomination("20", "0");
        PlanFixture.nominee("1", "30");
        PlanFixture.nominee("0", "30");
    }

    /**
     * Package-private so EmployeeEntryListTest can reuse it. Both count params are 1, and tabName
     * picks the tab the page opens on.
     */
    static FormView people(String tabName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_employeelist");
        parameter.setCustomParam("tabName", tabName);
        parameter.setCustomParam("nominationId", 61L);
        parameter.setCustomParam("isPushPersonNum", 1);
        parameter.setCustomParam("isNotPushPersonNum", 1);
        return FormHost.open(parameter, null);
    }

    @Test
    public void opensOnTheGivenTabWithCountedCaptions() {
        FormView view = people("nosendemployee");

        assertEquals("nosendemployee", view.getControlState("tabap").get("currentTab"));
        // The unpushed caption carries the count 1 in brackets.
        assertEquals("{zh_CN=不可下发员工（1）}", view.getControlState("nosendemployee").get("text").toString());
    }

    @Test
    public void selectingATabLoadsItsPeopleIntoTheTab() {
        FormView view = people("sendemployee");
        view.selectTab("tabap", "nosendemployee");

        // Index 1 because the starting tab's list was shown first. The new list targets
        // nosendemployeelist and carries the tab key.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("nosendemployeelist", list.getOpenStyle().getTargetKey());
        assertEquals("nosendemployee", list.getCustomParam("tabKey"));
        assertEquals("0", ((ListView) FormHost.getView(list.getPageId())).getRows().get(0)
                .getString("ispush"));
    }

    @Test
    public void openedFromTheNominationListsLinkItShowsThePushedPeople() {
        // A third, pushed nominee with reason "40" is added. The link on nomination 61 opens the
        // people page, whose first list holds only the pushed nominees, 30 then 40.
        PlanFixture.nominee("1", "40");
        ListView nominations = Records.openList("tjga_nomination");
        nominations.clickHyperLink("name", 61L);

        FormView view = FormHost.getView(nominations.getShownForms().get(0).getPageId());
        ListView people = (ListView) FormHost.getView(view.getShownForms().get(0).getPageId());
        assertEquals(Arrays.asList("30", "40"), people.getRows().stream().map(row -> row.getString("sysreason"))
                .collect(Collectors.toList()));
    }
}
