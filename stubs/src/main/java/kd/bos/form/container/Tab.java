// Stand-in for the platform class kd.bos.form.container.Tab: tab pages; the page made current is recorded in its
// view ("currentTab") and announced to the tab's select listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {

    /** The page becomes current and, as the client then reports, the tab's listeners get tabSelected. */
    public void activeTab(String tabPageKey) {
        show("currentTab", tabPageKey);
        ((FormView) getView()).tabActivated(getKey(), tabPageKey);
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
