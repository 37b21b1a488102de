// Stand-in for the HR base platform class kd.hr.hbp.formplugin.web.HRCoreBaseList: the base of the HR core list
// plug-ins.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseList extends HRDataBaseList {
}
