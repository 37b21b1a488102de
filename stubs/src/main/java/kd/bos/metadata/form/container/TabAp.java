// Stand-in for the platform class kd.bos.metadata.form.container.TabAp: the description of tab pages.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;

public class TabAp extends ContainerAp<Tab> {
    private int tabStyle;

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("tabStyle", tabStyle);
        return control;
    }

    @Override
    protected Container newContainer() {
        return new Tab();
    }
}
