/*
 * Holds the self-assessment score control keys, indexed by decimal places 0, 1 and 2.
 */
package kd.tdc.tjga.common.constants;

/**
 * 评定申请单常量
 */
public final class ApplyBaseConstants {

    /**
     * 自评分值控件：0位、1位小数各一个，2位小数用selfassresvalue本身
     */
    public static final String[] SELF_ASS_RES_VALUE_ARR = {"selfassresvalue0", "selfassresvalue1", "selfassresvalue"};

    private ApplyBaseConstants() {
    }
}
