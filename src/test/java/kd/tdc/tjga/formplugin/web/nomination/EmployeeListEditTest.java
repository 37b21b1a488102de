package kd.tdc.tjga.formplugin.web.nomination;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class EmployeeListEditTest {

    @Before
    public void freshStore() {
        MemoryStore.clear();
        PlanFixture.nomination("20", "0");
        PlanFixture.nominee("1", "30");
        PlanFixture.nominee("0", "30");
    }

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
        assertEquals("{zh_CN=不可下发员工（1）}", view.getControlState("nosendemployee").get("text").toString());
    }

    @Test
    public void selectingATabLoadsItsPeopleIntoTheTab() {
        FormView view = people("sendemployee");
        view.selectTab("tabap", "nosendemployee");

        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("nosendemployeelist", list.getOpenStyle().getTargetKey());
        assertEquals("nosendemployee", list.getCustomParam("tabKey"));
        assertEquals("0", ((kd.bos.mvc.list.ListView) FormHost.getView(list.getPageId())).getRows().get(0)
                .getString("ispush"));
    }
}
