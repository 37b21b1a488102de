// Stand-in for the HR base platform class kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin: the base of the HR
// dynamic-form plug-ins.
package kd.hr.hbp.formplugin.web;

public class HRDynamicFormBasePlugin extends HRDataBaseEdit {
}
