package kd.tdc.tjga.common.constants;

/**
 * 职级评定申请常量，由评定申请相关的插件实现
 */
public interface JobAssessApplyConstants {
}
