// Stand-in for the platform class kd.bos.form.container.Tab: tab pages; the page made current is recorded in its
// view ("currentTab").
package kd.bos.form.container;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {

    public void activeTab(String tabPageKey) {
        show("currentTab", tabPageKey);
    }

    public String getCurrentTab() {
        return (String) ((FormView) getView()).getControlState(getKey()).get("currentTab");
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listen("tabSelect", listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listen("itemClick", listener);
    }
}
