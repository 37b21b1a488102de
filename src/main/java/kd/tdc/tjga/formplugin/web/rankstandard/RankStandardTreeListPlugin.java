package kd.tdc.tjga.formplugin.web.rankstandard;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 职级标准树形列表插件
 */
public class RankStandardTreeListPlugin extends HRDataBaseList {
}
