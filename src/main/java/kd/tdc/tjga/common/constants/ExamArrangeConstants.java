package kd.tdc.tjga.common.constants;

/**
 * 评审安排常量，由评审安排的插件实现
 */
public interface ExamArrangeConstants {
}
