// Stand-in for the HR base platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit: the base of the HR edit and
// dynamic-form plug-ins; it adds short readers of the page's values.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    protected Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }

    protected String getModelValStr(String key) {
        Object value = getModel().getValue(key);
        return value == null ? "" : value.toString();
    }
}
