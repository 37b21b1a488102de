package kd.tdc.tjga.common.constants;

/**
 * 职级标准查看页常量，由职级标准查看插件实现
 */
public interface RankStandardInfoShowConstants {
}
