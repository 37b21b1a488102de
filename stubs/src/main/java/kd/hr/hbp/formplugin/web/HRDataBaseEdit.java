// Stand-in for the HR base platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit: the base of the HR edit and
// dynamic-form plug-ins; it adds nothing the plug-ins here rely on to the platform's form plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
