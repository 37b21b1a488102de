// Stand-in for the HR base platform class kd.hr.hbp.formplugin.web.HRDataBaseList: the base of the HR list
// plug-ins; it adds nothing the plug-ins here rely on to the platform's list plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
