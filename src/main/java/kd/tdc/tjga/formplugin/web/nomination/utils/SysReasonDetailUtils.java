/*
 * Evaluates a condition expression against one date. judgeDataDip handles the " is not " and
 * "EMPTY" forms directly. Otherwise it splits the text on "AND" and requires every part to pass
 * judge, which picks a comparison operator and parses the date after it through
 * getDateFromExpression.
 */
package kd.tdc.tjga.formplugin.web.nomination.utils;

import java.util.Date;

import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p> 系统原因明细 工具类 </p>
 */
public class SysReasonDetailUtils {

    /**
     * 判断数据是因为什么不足
     * @param finalExpression 最终的公式
     * @param date 日期
     * @return 数据是否不足
     */
    public static boolean judgeDataDip( String finalExpression, Date date){
        // For "x is not null" the result is whether a date exists; any other text after " is not "
        // is parsed with the yyyy-MM-dd HH:mm:ss pattern, and the result is true when the date is
        // null or differs from it.
        if (finalExpression.contains(" is not ")){
            String[] split = finalExpression.split(" is not ");
            String value = split[1].trim();
            if (HRStringUtils.equals(value, "null")){
                return date != null;
            }else{
                return date == null || DateUtils.stringToDate(value, DatePattern.YYYY_MM_DD_HH_MM_SS).compareTo(date) != 0;
            }
        }else if (finalExpression.contains("EMPTY")){
            return date == null;
        }else{
            //多并且关系表达式：工龄：2年 AND 4年
            String[] ands = finalExpression.split("AND");
            for (String and : ands) {
                boolean res = judge(and, date);
                if (!res) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 单表达式判断
     * @param expression ">'2019-08-09 00:00:00'"
     * @param date 日期
     */
    private static boolean judge(String expression, Date date) {
        if (HRStringUtils.isEmpty(expression) || date == null) {
            return false;
        }
        // Two-character operators are tested before their one-character prefixes, and "=" last,
        // because ">=" also contains ">" and "="; reordering would parse ">=" expressions with the
        // wrong operator.
        if (expression.contains(">=")) {
            Date value = getDateFromExpression(expression, ">=");
            if (value == null){
                return false;
            }
            return date.compareTo(value) >= 0;
        } else if (expression.contains(">")) {
            Date value = getDateFromExpression(expression, ">");
            if (value == null){
                return false;
            }
            return date.compareTo(value) > 0;
        } else if (expression.contains("<=")) {
            Date value = getDateFromExpression(expression, "<=");
            if (value == null){
                return false;
            }
            return date.compareTo(value) <= 0;
        } else if (expression.contains("<")) {
            Date value = getDateFromExpression(expression, "<");
            if (value == null){
                return false;
            }
            return date.compareTo(value) < 0;
        } else if (expression.contains("=")) {
            Date value = getDateFromExpression(expression, "=");
            if (value == null){
                return false;
            }
            return date.compareTo(value) == 0;
        }else{
            // Text with no comparison operator counts as satisfied, so it never fails the AND
            // chain.
            return Boolean.TRUE;
        }
    }

    /**
     * 获取单表达式值 @see judge(String expression, Date date)
     * @param expression ">'2019-08-09 00:00:00'"
     * @param operator ">"|">=" 等
     * @return 2019-08-09 00:00:00
     */
    private static Date getDateFromExpression(String expression, String operator){
        if (HRStringUtils.isEmpty(expression)) {
            return null;
        }
        // The operator is used as a split pattern; e.g. ">'2019-08-09 00:00:00'" splits into an
        // empty part and "'2019-08-09 00:00:00'", whose quotes are stripped before parsing.
        String[] split = expression.split(operator);
        if (split.length<2){
            return null;
        }
        return DateUtils.stringToDate((split[1].trim()).replace("'", ""), DatePattern.YYYY_MM_DD_HH_MM_SS);
    }
}
