// Stand-in for the HR base platform class kd.hr.hbp.common.control.HRFieldAp: builds field-control descriptions.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.FieldAp;

public class HRFieldAp {

    /** Builds a field control with the given key (also its id) and name. */
    public static class Builder {
        private final FieldAp field = new FieldAp();

        public Builder(String key) {
            field.setKey(key);
            field.setId(key);
        }

        public Builder setName(String name) {
            field.setName(new LocaleString(name));
            return this;
        }

        public FieldAp build() {
            return field;
        }
    }
}
