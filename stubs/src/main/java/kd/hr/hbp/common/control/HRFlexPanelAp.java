// Stand-in for the HR base platform class kd.hr.hbp.common.control.HRFlexPanelAp: builds flex-panel descriptions.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    /** Builds a flex panel with the given key (also its id) and name. */
    public static class Builder {
        private final FlexPanelAp panel = new FlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
            panel.setId(key);
        }

        public Builder setName(String name) {
            panel.setName(new LocaleString(name));
            return this;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
