/*
 * Adds nothing to RankStandardTreeListPlugin; all of its behaviour is inherited unchanged.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

public class RankStandardF7TreeListPlugin extends RankStandardTreeListPlugin {
}
