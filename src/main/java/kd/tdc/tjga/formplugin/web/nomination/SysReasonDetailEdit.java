/*
 * Builds a detail view that explains why a candidate did or did not meet the regular or green
 * promotion track. Its inputs are the rule JSON and the candidate's values passed in the form's
 * custom parameters. After data binding, the reason code chooses which panels and grids stay
 * visible. For each track, the serialized filter becomes a rule string in which columns are
 * swapped for A-tags and single conditions for B-tags. A logic parser splits that string into
 * groups, and each B-tag is mapped back to one condition and checked against the candidate value
 * by a per-type routine. Conditions that match the wanted outcome are formatted through
 * conditionNameMap and written as rows into the chosen grid.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.tdc.tjga.eligibility.IEligibilityExtendService;
import kd.tdc.tdcs.common.util.LogicExpressionParserUtils;
import kd.tdc.tjga.business.domain.repository.HbssRepository;
import kd.tdc.tjga.common.enums.SysAdviceReasonEnum;
import kd.tdc.tjga.formplugin.web.nomination.utils.EligibilityExtendUtils;
import kd.tdc.tjga.formplugin.web.nomination.utils.SysReasonDetailUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 系统晋升原因详情编辑页面插件
 */
public class SysReasonDetailEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(SysReasonDetailEdit.class);

    /**
     * Grid names: RIGHT grids list the conditions that hold and are filled in pass mode. NORIGHT
     * grids list the conditions that fail and are filled in no-pass mode.
     */
    private static final String COMMON_RIGHT_ENTRY = "commonrightentry";
    private static final String COMMON_NORIGHT_ENTRY = "commonnorightentry";
    private static final String GREEN_RIGHT_ENTRY = "greenrightentry";
    private static final String GREEN_NORIGHT_ENTRY = "greennorightentry";

    /**
     * Maps a diploma name to its rank. It is shared by every instance and filled once in the
     * static block. The ordinal branches of judgePassDip and judgeNoPassDip compare these ranks,
     * and a higher rank means an earlier position in the query result.
     */
    private static final Map<String, Integer> DIPLOMA_MAP = new HashMap<>();

    /**
     * Maps a field key to a display template with one %s slot. initShowTextMap replaces it whole
     * and getShowText reads it, so it is empty until afterBindData runs.
     */
    private Map<String, String> conditionNameMap = new HashMap<>(16);
    /**
     * 静态代码块类型加载所有学历
     */
    static {
        // Runs once when the class loads, so all pages share one ranking until the class is loaded
        // again.
        DynamicObject[] diplomaDys = HbssRepository.queryDiploma();
        for (int i = diplomaDys.length - 1; i >= 0; i--) {
            // Index i counts down while the array position n-i-1 counts up. The first diploma
            // returned therefore gets rank n-1 and the last gets 0; for three rows [a, b, c] the
            // map is a=2, b=1, c=0. If two rows share a name, the later row overwrites the earlier
            // one with its lower rank.
            DIPLOMA_MAP.put(diplomaDys[diplomaDys.length - i - 1].getString("name"), i);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        try {
            // All inputs come from the form's custom parameters: the reason code, the two job
            // names used in headings, the rule JSON under common-rule and green-rule, the
            // description texts, and the candidate's values keyed by field name.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String sysReason = MapUtils.getString(customParams, "sysReason");
            String curJobName = MapUtils.getString(customParams, "curJobName");
            String nextJobGradeName = MapUtils.getString(customParams, "nextJobGradeName");
            // Must run before any SetPassEntries or SetNoPassEntries call, because every text
            // written into the grids is built from conditionNameMap.
            this.initShowTextMap();
            // 30-满足常规通道晋升 40-满足绿色通道晋升 50-不满足常规通道晋升
            if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_COMMON.getValue())) {
                // Regular track met: hide the whole green panel and the regular unmet grid, so
                // only the met regular conditions are listed.
                this.getView().setVisible(Boolean.FALSE, new String[]{"greenpanelap", COMMON_NORIGHT_ENTRY});
                Label commonHeadName = this.getView().getControl("commonheadname");
                commonHeadName.setText(String.format(ResManager.loadKDString("满足【%1$s-%2$s】常规通道晋升条件",
                        "SysReasonDetailEdit_0", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName));
                String commonDescriptionHeadName = String.format(ResManager.loadKDString("【%1$s-%2$s】常规通道晋升条件描述：",
                        "SysReasonDetailEdit_1", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName);
                updateDescriptionLabel("commonhead", "commonheadcondition", "common-description",
                        commonDescriptionHeadName);
                // Fills the met grid from the regular rule. If common-rule is missing,
                // setEntriesCommon returns early and the grid keeps its bound rows.
                SetPassEntries("common-rule", customParams, COMMON_RIGHT_ENTRY, "commonconditionname");
            } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_GREEN.getValue())) {
                // Green track met: mirrors the regular branch, hiding the regular panel and the
                // green unmet grid.
                this.getView().setVisible(Boolean.FALSE, new String[]{"commonpanelap", GREEN_NORIGHT_ENTRY});
                Label greenHeadName = this.getView().getControl("greenheadname");
                greenHeadName.setText(String.format(ResManager.loadKDString("满足【%1$s-%2$s】绿色通道晋升条件",
                        "SysReasonDetailEdit_2", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName));
                String greenDescriptionHeadName = String.format(ResManager.loadKDString("【%1$s-%2$s】绿色通道晋升条件描述：",
                        "SysReasonDetailEdit_3", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName);
                updateDescriptionLabel("greenhead", "greenheadcondition", "green-description", greenDescriptionHeadName);
                SetPassEntries("green-rule", customParams, GREEN_RIGHT_ENTRY, "greenconditionname");
            } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_PASS.getValue())) {
                // 不满足常规晋升条件时显示不满足的条件
                this.getView().setVisible(Boolean.FALSE, new String[]{COMMON_RIGHT_ENTRY});
                // In the failure case the regular panel stays visible with its unmet grid; only
                // the met grid was hidden above.
                Label commonHeadName = this.getView().getControl("commonheadname");
                commonHeadName.setText(String.format(ResManager.loadKDString("不满足【%1$s-%2$s】常规通道晋升条件",
                        "SysReasonDetailEdit_8", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName));
                String commonDescriptionHeadName = String.format(ResManager.loadKDString("【%1$s-%2$s】常规通道晋升条件描述：",
                        "SysReasonDetailEdit_1", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName);
                updateDescriptionLabel("commonhead", "commonheadcondition", "common-description", commonDescriptionHeadName);
                // Lists the regular-track conditions the candidate failed.
                SetNoPassEntries("common-rule", customParams, COMMON_NORIGHT_ENTRY, "commonnoconditionname");
                // 若绿色通道为空，则不显示绿色晋升提示框
                if (!Objects.isNull(customParams.get("green-description"))) {
                    // The green panel is filled only when a green description was passed, and its
                    // unmet conditions are then listed the same way.
                    this.getView().setVisible(Boolean.FALSE, new String[]{GREEN_RIGHT_ENTRY});
                    Label greenHeadName = this.getView().getControl("greenheadname");
                    greenHeadName.setText(String.format(ResManager.loadKDString("不满足【%1$s-%2$s】绿色通道晋升条件",
                            "SysReasonDetailEdit_9", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName));
                    String greenDescriptionHeadName = String.format(ResManager.loadKDString("【%1$s-%2$s】绿色通道晋升条件描述：",
                            "SysReasonDetailEdit_3", "tdc-tjga-formplugin", new Object[0]), curJobName, nextJobGradeName);
                    updateDescriptionLabel("greenhead", "greenheadcondition", "green-description", greenDescriptionHeadName);
                    SetNoPassEntries("green-rule", customParams, GREEN_NORIGHT_ENTRY, "greennoconditionname");
                } else {
                    // Without a green description the whole green panel is hidden.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"greenpanelap"});
                }
            }
        } catch (Exception ex) {
            // Any runtime failure while building headings or grids is logged under a fixed key and
            // shown as one error notification, so the page still opens. A sysReason matching none
            // of the three codes leaves the page as bound.
            LOGGER.error("sysReason.match.error", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("条件匹配有误。",
                    "SysReasonDetailEdit_10", "tdc-tjga-formplugin", new Object[0]));
        }
    }

    /**
     * 将描述内容赋值给Label控件
     */
    private void updateDescriptionLabel(String head, String headcondition, String des, String descriptionHeadName) {
        // Custom params are read again here rather than passed in. des names the param that holds
        // the description text, and a missing key gives the condition label a null text.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Label headLabel = this.getView().getControl(head);
        headLabel.setText(descriptionHeadName);
        Label headConditionLabel = this.getView().getControl(headcondition);
        headConditionLabel.setText(MapUtils.getString(customParams, des));
    }

    /**
     * 通过判断规则，设置符合晋升通道的条件分录
     */
    private void SetPassEntries(String ruleName, Map<String, Object> customParams, String entryName, String entryField) {
        // Pass mode: the grid lists conditions that hold, and a group stops being evaluated at its
        // first failing condition.
        this.setEntriesCommon(ruleName, customParams, entryName, entryField, Boolean.TRUE);
    }

    /**
     * 通过判断规则，设置不符合晋升通道的条件分录
     */
    private void SetNoPassEntries(String ruleName, Map<String, Object> customParams, String entryName, String entryField) {
        // No-pass mode: the grid lists conditions that fail, and every condition of every group is
        // evaluated.
        this.setEntriesCommon(ruleName, customParams, entryName, entryField, Boolean.FALSE);
    }

    /**
     * 通过判断规则，设置通道的条件分录(公共抽象)
     */
    private void setEntriesCommon(String ruleName, Map<String, Object> customParams, String entryName,
                                  String entryField, boolean judgePass) {
        // getReplaceRuleStr fills all three maps. The first maps a column to its A-tag, the second
        // maps an A-tag back to its column, and the third maps a tagged single condition to its
        // B-tag plus each B-tag back again.
        Map<String, String> reflectColumnToTagMap = new HashMap<>(16);
        Map<String, String> reflectTagToColumnMap = new HashMap<>(16);
        Map<String, String> reflectSqlMap = new HashMap<>(16);
        String replaceRuleStr = this.getReplaceRuleStr(reflectColumnToTagMap, reflectTagToColumnMap, reflectSqlMap,
                ruleName);
        // A missing rule for this track leaves the grid untouched.
        if (HRStringUtils.isEmpty(replaceRuleStr)) {
            return;
        }
        LOGGER.info("reflectColumnToTagMap:{}, reflectTagToColumnMap:{}, reflectSqlMap:{}",
                reflectColumnToTagMap, reflectTagToColumnMap, reflectSqlMap);
        LOGGER.info("replaceRuleStr:{}", replaceRuleStr);
        try {
            // 解析逻辑表达式
            List<List<String>> expressionList = LogicExpressionParserUtils.parse(replaceRuleStr,
                    "AND", "OR");
            // expressionList is read as groups of B-tags. The loop below ANDs the results within
            // each group and handles each group on its own.
            LOGGER.info("expressionList:{}", expressionList);

            // A set, so a condition text produced by several groups appears only once; HashSet
            // iteration gives no stable row order.
            Set<String> passConditionSets = new HashSet<>(1);
            // 获取不同类型的字段信息
            Map<String, Object> fieldPropertyMap = EligibilityExtendUtils.getFieldPropertyMap();
            // The field-property map above is fetched once per call and reused for every condition
            // in every group.
            for (List<String> expression : expressionList) {
                List<String> passConditionLists = new ArrayList<>(expression.size());
                // expRes记录遍历expression的一组由or或and连接的条件
                boolean expRes = true;
                // conditionListTemp holds the text of one condition and is kept only when that
                // condition's result equals the wanted outcome.
                for (String key : expression) {
                    // conditionListTemp记录一个由or或and连接的条件的所有字段条件描述
                    List<String> conditionListTemp = new ArrayList<>(10);
                    boolean childExpRes = parseSingle(key, reflectSqlMap, reflectTagToColumnMap,
                            conditionListTemp, customParams, judgePass, fieldPropertyMap);
                    // expRes becomes false as soon as any condition in the group fails.
                    expRes = expRes && childExpRes;
                    // 存在子条件与判定值相符的条件塞入此条件PASS集合
                    if (childExpRes == judgePass) {
                        // This keeps met conditions in pass mode and failed conditions in no-pass
                        // mode.
                        passConditionLists.addAll(conditionListTemp);
                    } else if (judgePass){
                        // In pass mode one failing condition already fails the group, so the rest
                        // are skipped. In no-pass mode the loop continues so that every failed
                        // condition is collected.
                        break;
                    }
                }
                // 若master与判定值相符以及子条件不是全不相符PASS集合不为空的情况下添加一下判定值
                if (expRes == judgePass && CollectionUtils.isNotEmpty(passConditionLists)) {
                    // A group contributes only if its combined result equals the wanted outcome
                    // and it produced at least one text. Example with group [B0, B1], B0 true and
                    // B1 false: pass mode stops at B1, expRes is false and nothing is added.
                    // No-pass mode gives expRes false and adds only B1's text.
                    passConditionSets.addAll(passConditionLists);
                }
            }
            // Also called with an empty set, which clears the grid.
            this.renderEntry(entryName, entryField, passConditionSets);
        } catch (ParseException ex) {
            // A parse failure is only logged, and the grid keeps whatever rows it had.
            LOGGER.error("LogicExpressionParserUtils-parse-error:", ex);
        }
    }

    /**
     * 解析规则
     *
     * @param key                 规则子条件
     * @param reflectSqlMap       规则map
     * @param reflectTagToColumnMap 字段标签map
     * @param passConditionLists         条件描述集合
     * @param customParams  上传的判断条件参数值
     * @param judgePass     通道标识
     * @param fieldPropertyMap  字段类型Map
     * @return              该子条件是否满足指定条件的布尔值
     */
    private boolean parseSingle(String key, Map<String, String> reflectSqlMap, Map<String, String> reflectTagToColumnMap,
                                List<String> passConditionLists, Map<String, Object> customParams, boolean judgePass,
                                Map<String, Object> fieldPropertyMap) {
        LOGGER.info("parseSingle.key:{}", key);
        // key is a B-tag. reflectSqlMap maps it back to one tagged condition such as A0 >= 3,
        // using the reverse entries added at the end of getReplaceRuleStr.
        String finalExpression = reflectSqlMap.get(key);
        String[] finalExpressionArr = finalExpression.split(" ");
        String columnTag = finalExpressionArr[0];
        // The first token is the column tag, and String.replace swaps every occurrence of it for
        // the column name.
        finalExpression = finalExpression.replace(columnTag, reflectTagToColumnMap.get(columnTag));
        // The last token is swapped only when it is itself a tag, that is, a tagged letter-only
        // value naming another field; numbers and quoted literals stay as they are. Example: A0 >=
        // 3 becomes divisionage >= 3.
        finalExpression = Objects.isNull(reflectTagToColumnMap.get(finalExpressionArr[finalExpressionArr.length - 1]))
                ? finalExpression : finalExpression.replace(finalExpressionArr[finalExpressionArr.length - 1],
                reflectTagToColumnMap.get(finalExpressionArr[finalExpressionArr.length - 1]));
        // Re-split on spaces into field, operator and third token. For multi-token forms such as
        // in lists or is not null, the third token is only part of the value, so the string-based
        // checks receive the whole finalExpression instead.
        String[] splitStr = finalExpression.split(" ");
        String field = splitStr[0];
        String comparison = splitStr[1];
        String value = splitStr[2];
        // The type is chosen by the field's root before any dot, so diploma.name is looked up as
        // diploma. A root missing from fieldPropertyMap throws here, and afterBindData catches it.
        String propertyType = fieldPropertyMap.get(field.split("\\.")[0]).getClass().getSimpleName();
        // Base data properties are found by the root key and other types by the full field. The
        // display name is the fallback label used by getShowText.
        String displayName = ((DynamicProperty) (HRStringUtils.equals(propertyType, "BasedataProp")
                ? (BasedataProp) fieldPropertyMap.get(field.split("\\.")[0])
                : (FieldProp) fieldPropertyMap.get(field)))
                .getDisplayName().getLocaleValue();
        // res stays true for a property type the switch does not list, so such a condition counts
        // as met and adds no text.
        boolean res = true;
        // Dispatches by the property's simple class name. Numeric types get the split operator and
        // value, while the other types get the whole expression.
        switch (propertyType) {
            case "BasedataProp" :
                res = this.parseBaseData(field, passConditionLists, customParams, finalExpression, judgePass, displayName);
                break;
            case "DecimalProp" :
                res = this.parseDouble(field, passConditionLists, customParams, comparison, value, judgePass, displayName);
                break;
            case "IntegerProp" :
                res = this.parseInteger(field, passConditionLists, customParams, comparison, value, judgePass, displayName);
                break;
            case "DateProp" :
                res = this.parseDate(field, passConditionLists, customParams, finalExpression, judgePass, displayName);
                break;
            case "BooleanProp" :
                res = this.parseBoolean(field, passConditionLists, customParams, finalExpression, judgePass, displayName);
                break;
            case "TextProp" :
                res = this.parseString(field, passConditionLists, customParams, finalExpression, judgePass, displayName);
                break;
            case "ComboProp" :
                res = this.parseEnum(field, passConditionLists, customParams, finalExpression, judgePass, displayName);
                break;
        }
        return res;
    }

    /**
     * 解析基础资料
     */
    private boolean parseBaseData(String field, List<String> passConditionLists, Map<String, Object> customParams,
                                  String finalExpression, boolean judgePass, String displayName) {
        // The candidate value is read under the full dotted field, e.g. diploma.name, while the
        // template is looked up by the root. The EMPTY marker is shown as an empty value but still
        // compared as EMPTY.
        String realValue = MapUtils.getString(customParams, field);
        String conditionDes = String.format(Locale.ROOT, this.getShowText(
                field.split("\\.")[0], displayName), HRStringUtils.equals(realValue, "EMPTY")
                ? "" : realValue);
        return this.parseCommon(passConditionLists, finalExpression, judgePass, realValue, conditionDes);
    }

    /**
     * 解析double类型数字
     */
    private boolean parseDouble(String field, List<String> passConditionLists, Map<String, Object> customParams,
                                String comparison, String value, boolean judgePass, String displayName) {
        // A missing value reads as 0.0. The value is rounded to one decimal half-up before both
        // comparison and display, so 2.45 becomes 2.5 and passes >= 2.5.
        double realValue = BigDecimal.valueOf(MapUtils.getDoubleValue(customParams, field)).setScale(1,
                RoundingMode.HALF_UP).doubleValue();
        String des = String.format(Locale.ROOT, this.getShowText(field, displayName), realValue);
        // Pass mode returns whether the condition holds and records the text only then.
        if (judgePass) {
            boolean res = this.addPassDescription(comparison, realValue, field, value, customParams);
            if (res) {
                passConditionLists.add(des);
                return true;
            }
            return false;
        }
        // No-pass mode records the text only when addNoPassDescription reports a failure, and
        // returns that result.
        boolean res = this.addNoPassDescription(comparison, realValue, field, value, customParams);
        if (!res) {
            passConditionLists.add(des);
            return false;
        }
        return true;
    }

    /**
     * 解析Integer类型数字
     */
    private boolean parseInteger(String field, List<String> passConditionLists, Map<String, Object> customParams,
                                String comparison, String value, boolean judgePass, String displayName) {
        // A missing value reads as 0. It widens to double for the shared numeric comparison, so
        // integer conditions follow the decimal rules without rounding.
        int realValue = MapUtils.getIntValue(customParams, field);
        String des = String.format(Locale.ROOT, this.getShowText(field, displayName), realValue);
        if (judgePass) {
            boolean res = this.addPassDescription(comparison, realValue, field,
                    value, customParams);
            if (res) {
                passConditionLists.add(des);
                return true;
            }
            return false;
        }
        boolean res = this.addNoPassDescription(comparison, realValue, field,
                value, customParams);
        if (!res) {
            passConditionLists.add(des);
            return false;
        }
        return true;
    }

    /**
     * 解析String字符串类型
     */
    private boolean parseString(String field, List<String> passConditionLists, Map<String, Object> customParams,
                                String comparison, boolean judgePass, String displayName) {
        String realValue = MapUtils.getString(customParams, field);
        // The whole expression arrives as comparison, because the string checks in judgePassDip
        // and judgeNoPassDip look for substrings in it.
        return this.parseCommon(field, passConditionLists, comparison, judgePass, displayName, realValue, HRStringUtils
                .equals(realValue, "EMPTY") ? "" : realValue);
    }

    /**
     * 字符串类型实现公共逻辑解析
     */
    private boolean parseCommon(String field, List<String> passConditionLists, String comparison, boolean judgePass,
                                String displayName, String realValue, String displayValue) {
        // The template is looked up by the full field here, unlike parseBaseData, which uses the
        // root.
        String conditionDes = String.format(Locale.ROOT, this.getShowText(field, displayName), displayValue);
        return this.parseCommon(passConditionLists, comparison, judgePass, realValue, conditionDes);
    }


    /**
     * 判断字符串条件并记录条件描述
     */
    private boolean parseCommon(List<String> passConditionLists, String comparison, boolean judgePass, String realValue,
                                String conditionDes) {
        // Pass mode: when judgePassDip accepts, record the text and return true.
        if (judgePass) {
            boolean res = this.judgePassDip(comparison, realValue);
            if (res) {
                passConditionLists.add(conditionDes);
                return true;
            }
            return false;
        }
        // No-pass mode: when judgeNoPassDip returns false the condition failed, so record the text
        // and return false. In both modes the return value is the condition's own result.
        boolean res = this.judgeNoPassDip(comparison, realValue);
        if (!res) {
            passConditionLists.add(conditionDes);
            return false;
        }
        return true;
    }

    /**
     * 解析Date时间类型
     */
    private boolean parseDate(String field, List<String> passConditionLists, Map<String, Object> customParams,
                              String comparison, boolean judgePass, String displayName) {
        String dateString = MapUtils.getString(customParams, field);
        // An empty date string becomes null before the check. The description shows the raw
        // string, not the parsed Date.
        Date realValue = HRStringUtils.isEmpty(dateString) ? null : DateUtils.stringToDate(dateString, DatePattern.YYYY_MM_DD_HH_MM_SS);
        String conditionDes = String.format(Locale.ROOT, this.getShowText(field, displayName), dateString);
        // The decision is made by SysReasonDetailUtils.judgeDataDip from the whole expression, and
        // the same call serves both modes.
        boolean res = SysReasonDetailUtils.judgeDataDip(comparison, realValue);
        // The text is recorded when the result equals the wanted outcome, which gives the same
        // effect as the paired pass and no-pass checks of the other types.
        if (res == judgePass) {
            passConditionLists.add(conditionDes);
        }
        return res;
    }

    /**
     * 解析Boolean类型
     */
    private boolean parseBoolean(String field, List<String> passConditionLists, Map<String, Object> customParams,
                                 String comparison, boolean judgePass, String displayName) {
        Boolean realValue = MapUtils.getBoolean(customParams, field);
        String conditionDes = String.format(Locale.ROOT, this.getShowText(field, displayName), realValue);
        // The boolean is compared as 1 or 0 inside the expression text, while the description
        // shows true or false.
        return this.parseCommon(passConditionLists, comparison, judgePass, realValue ? "1" : "0", conditionDes);
    }

    /**
     * 解析枚举类型
     */
    private boolean parseEnum(String field, List<String> passConditionLists, Map<String, Object> customParams,
                              String comparison, boolean judgePass, String displayName) {
        String realValue = MapUtils.getString(customParams, field);
        // Combo values are compared by their stored value but shown by the companion field.name
        // param; EMPTY is shown as empty.
        String display = MapUtils.getString(customParams, field + ".name");
        return this.parseCommon(field, passConditionLists, comparison, judgePass, displayName, realValue,
                HRStringUtils.equals(realValue, "EMPTY") ? "" : display);
    }

    /**
     * 初始化字段提示语映射
     */
    private void initShowTextMap() {
        // Default templates for six field keys, each with one %s slot for the candidate's value.
        Map<String, String> map = new HashMap<>(16);
        String divisionAgeDes = ResManager.loadKDString("司龄：%s年；", "SysReasonDetailEdit_11",
                "tdc-tjga-formplugin", new Object[0]);
        map.put("divisionage", divisionAgeDes);
        String ageDes = ResManager.loadKDString("年龄：%s；", "SysReasonDetailEdit_12",
                "tdc-tjga-formplugin", new Object[0]);
        map.put("age", ageDes);
        String positionGradeAgeDes = ResManager.loadKDString("现职等龄：%s年；",
                "SysReasonDetailEdit_13", "tdc-tjga-formplugin", new Object[0]);
        map.put("positiongradeage", positionGradeAgeDes);
        String positionLevelAgeDes = ResManager.loadKDString("现职级龄：%s年；",
                "SysReasonDetailEdit_16", "tdc-tjga-formplugin", new Object[0]);
        map.put("levelduration", positionLevelAgeDes);
        String diploma = ResManager.loadKDString("学历：%s；", "SysReasonDetailEdit_14",
                "tdc-tjga-formplugin", new Object[0]);
        map.put("diploma", diploma);
        String serviceLen = ResManager.loadKDString("工龄：%s年；", "SysReasonDetailEdit_15",
                "tdc-tjga-formplugin", new Object[0]);
        map.put("servicelen", serviceLen);
        // 扩展插件可调整字段的提示语
        PluginProxy<IEligibilityExtendService> pluginProxy = PluginProxy.create(null,
                IEligibilityExtendService.class, "kd.sdk.tdc.tjga.eligibility.IEligibilityExtendService",
                null);
        // Extension plugins may edit the map in place before it becomes conditionNameMap; the
        // callback returns nothing.
        pluginProxy.callReplace(plugin -> {
            plugin.updateShowTextMap(map);
            return null;
        });
        // Replaces any earlier map on each afterBindData.
        conditionNameMap = map;
    }

    /**
     * 如果几个复杂对象的控件映射提示信息存在，则返回映射中的提示信息
     */
    private String getShowText(String field, String displayName) {
        String showText = conditionNameMap.get(field);
        // A template is used only when it holds exactly one %s. Removing all %s shortens it by 2
        // for one occurrence but by 4 for two, which fails the length test. Example: 年龄：%s； is
        // kept, while a template with no %s or with two falls back to the display name plus ：%s.
        return (!HRStringUtils.isEmpty(showText) && (showText.contains("%s")) && showText
                .replace("%s", "").length() >= (showText.length() - 2))
                ? showText : displayName + "：%s";
    }

    /**
     * 判断晋升规则是否满足学历条件并返回判断结果
     */
    public boolean judgePassDip(String finalExpression, String diplomaName) {
        // in
        if (finalExpression.toLowerCase().contains("in") && !finalExpression.toLowerCase().contains("not")
                && finalExpression.contains(diplomaName)) {
            // Every check is a substring test on the whole expression, tried in order, and the
            // first one that matches returns true. in accepts when the candidate name appears
            // anywhere in the text and no not is present.
            return Boolean.TRUE;
        }
        // not in
        if (finalExpression.toLowerCase().contains("not in")
                && (!finalExpression.contains(diplomaName)
                || HRStringUtils.equals(diplomaName, "EMPTY")
                || HRStringUtils.isEmpty(diplomaName))) {
            // not in accepts when the name is absent, or when the candidate value is empty or
            // EMPTY.
            return Boolean.TRUE;
        }
        // =
        if (finalExpression.contains(" = ") && !finalExpression.toLowerCase().contains("empty")
                && finalExpression.contains(diplomaName)) {
            // = accepts when the name appears in the text, unless the expression mentions empty.
            return Boolean.TRUE;
        }
        // !=
        if (finalExpression.contains(" != ")
                && ((!finalExpression.toLowerCase().contains("is not null")
                && !finalExpression.contains(diplomaName))
                || (HRStringUtils.equals(diplomaName, "EMPTY"))
                || (HRStringUtils.isEmpty(diplomaName)))) {
            // != accepts when the name is absent and the expression is not an is not null test, or
            // when the candidate value is empty or EMPTY.
            return Boolean.TRUE;
        }
        // diploma.name = 'EMPTY' OR diploma = 'EMPTY'
        if (HRStringUtils.equalsIgnoreCase(finalExpression, "diploma.name = 'EMPTY' OR diploma = 'EMPTY'")
                && (HRStringUtils.equals(diplomaName, "EMPTY") || HRStringUtils.isEmpty(diplomaName))) {
            // Exact, case-insensitive match on the combined empty-diploma test; it accepts only an
            // empty or EMPTY value.
            return Boolean.TRUE;
        }
        // is not null
        if (finalExpression.toLowerCase().contains("is not null")
                && HRStringUtils.isNotEmpty(diplomaName)
                && !HRStringUtils.equals(diplomaName, "EMPTY")) {
            // is not null accepts any non-empty value other than EMPTY.
            return Boolean.TRUE;
        }
        // like
        if (finalExpression.toLowerCase().contains("like")
                && !finalExpression.toLowerCase().contains("not")
                && finalExpression.contains(diplomaName)) {
            // like is again a plain containment test on the name, not a pattern match.
            return Boolean.TRUE;
        }
        // not like
        if (finalExpression.toLowerCase().contains("not like")
                && (!finalExpression.contains(diplomaName)
                || HRStringUtils.equals(diplomaName, "EMPTY"))) {
            // not like accepts when the name is absent or the value is EMPTY.
            return Boolean.TRUE;
        }
        // > 列表
        if (finalExpression.contains(" > ")) {
            // The ordinal operators compare ranks from DIPLOMA_MAP, and an unknown candidate name
            // never passes them. The spaced " > " and " < " do not match >= or <=, which are
            // tested separately.
            String newDipName = this.getNewDipName(finalExpression);
            // Example with ranks a=2, b=1, c=0: candidate a against > 'b' gives 2 > 1, so it is
            // true.
            if ((DIPLOMA_MAP.get(diplomaName) != null)
                    && (DIPLOMA_MAP.get(diplomaName) > DIPLOMA_MAP.get(newDipName) )) {
                return Boolean.TRUE;
            }
        }
        // < 列表
        if (finalExpression.contains(" < ")) {
            String newDipName = this.getNewDipName(finalExpression);
            if ((DIPLOMA_MAP.get(diplomaName) != null)
                    && (DIPLOMA_MAP.get(diplomaName) < DIPLOMA_MAP.get(newDipName) )) {
                return Boolean.TRUE;
            }
        }
        // <= 列表
        if (finalExpression.contains("<=")) {
            String newDipName = this.getNewDipName(finalExpression);
            if ((DIPLOMA_MAP.get(diplomaName) != null)
                    && (DIPLOMA_MAP.get(diplomaName) <= DIPLOMA_MAP.get(newDipName))) {
                return Boolean.TRUE;
            }
        }
        // >= 列表
        if (finalExpression.contains(">=")) {
            String newDipName = this.getNewDipName(finalExpression);
            if ((DIPLOMA_MAP.get(diplomaName) != null)
                    && (DIPLOMA_MAP.get(diplomaName) >= DIPLOMA_MAP.get(newDipName))) {
                return Boolean.TRUE;
            }
        }
        // No check matched, so the condition counts as unmet.
        return Boolean.FALSE;
    }

    /**
     * 获取表达式中用于比较的学历名称（去掉两端引号）
     */
    private String getNewDipName(String finalExpression) {
        // Takes the last space-separated token and drops its first and last character, so
        // diploma.name >= 'abc' yields abc. A quoted name containing spaces would be cut at the
        // last space.
        String[] dipArr = finalExpression.split(" ");
        String dipName = dipArr[dipArr.length - 1];
        return dipName.substring(1, dipName.length() - 1);
    }


    /**
     * 替换规则字符串（规则按照压缩-排序-对换-还原的顺序使用）
     * @param reflectColumnToTagMap 对换列标签
     * @param reflectTagToColumnMap 标签对换列
     * @param reflectSqlMap         sql方案替换Map
     * @return                      最终替换后的规则字符串
     */
    private String getReplaceRuleStr(Map<String, String> reflectColumnToTagMap,
                                     Map<String, String> reflectTagToColumnMap, Map<String, String> reflectSqlMap,
                                     String ruleName) {
        // Tags keep column names and SQL fragments away from the logic parser. Each condition's
        // property gets A0, A1 and so on, letter-only string values get their own A-tags, and each
        // single condition is replaced in the full rule text by B0, B1 and so on. If the rule
        // reads (divisionage >= 3 AND age < 40), it becomes (B0 AND B1), with B0 mapped to A0 >=
        // 3.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleConditionStr = MapUtils.getString(customParams, ruleName);
        // 晋升规则为空时返回空
        if (HRStringUtils.isEmpty(ruleConditionStr)) {
            LOGGER.info("customParamsMap:{}", customParams);
            // No rule for this track. The caller then skips the grid, and the params are logged
            // for diagnosis.
            return null;
        }
        // 条件规则json反序列化为过滤条件
        FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleConditionStr, FilterCondition.class);
        // The tjga_conditionrule metadata supplies the fields the filter JSON refers to.
        // buildFilter runs before the filter text and the single filters are read.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("tjga_conditionrule");
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.buildFilter();
        // ruleStr is the whole rule as text, including AND/OR and brackets. The text of each
        // single filter is later looked for inside it.
        String ruleStr = filterBuilder.getQFilter().toString();
        LOGGER.info("ruleStr:{}", ruleStr);
        List<QFilter> qFilters = filterBuilder.getQFilters();
        // 对换
        int num = 0;
        //对换列与标签的关系
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            String tag = "A" + num;
            // Each distinct property gets the next A-tag; a repeated property reuses its tag and
            // num does not advance.
            if (!reflectColumnToTagMap.containsKey(property)) {
                reflectColumnToTagMap.put(property, tag);
                reflectTagToColumnMap.put(tag, property);
                num++;
            }
            Object value = qFilter.getValue();
            // A non-empty string made only of letters is treated as another field name and tagged
            // too, and addPassDescription later reads it from customParams. Numbers and other
            // literals are left alone.
            if (value instanceof String && HRStringUtils.isNotEmpty((String) value)
                    && validateValueIsNotNumber(value.toString())
                    && !reflectColumnToTagMap.containsKey(value.toString())) {
                reflectColumnToTagMap.put(value.toString(), "A" + num);
                reflectTagToColumnMap.put("A" + num, value.toString());
                num++;
            }
        }
        //不要改变整个规则对换顺序，原因是大字符对换列可能包含小字段
        String replaceColumnStr = ruleStr;
        // divisionage and positiongradeage go first because both contain age. If the map loop
        // reached age first, it would cut them apart.
        if (reflectColumnToTagMap.containsKey("divisionage")) {
            replaceColumnStr = replaceColumnStr.replace("divisionage", reflectColumnToTagMap.get("divisionage"));
        }
        if (reflectColumnToTagMap.containsKey("positiongradeage")) {
            replaceColumnStr = replaceColumnStr.replace("positiongradeage",
                    reflectColumnToTagMap.get("positiongradeage"));
        }
        // The remaining columns follow in HashMap order. The two longer names are already gone, so
        // age cannot cut into them.
        for (Map.Entry<String, String> entry : reflectColumnToTagMap.entrySet()) {
            String column = entry.getKey();
            String tag = entry.getValue();
            replaceColumnStr = replaceColumnStr.replace(column, tag);
        }
        //获取每一个的qFilter的sql，将其标签对换
        for (int i = 0; i < qFilters.size(); i++) {
            // Each single filter goes through the same replacements, so its text matches its
            // occurrence in replaceColumnStr.
            String qFilterStr = qFilters.get(i).toString();
            if (qFilterStr.contains("divisionage")) {
                qFilterStr = qFilterStr.replace("divisionage", reflectColumnToTagMap.get("divisionage"));
            }
            if (qFilterStr.contains("positiongradeage")) {
                qFilterStr = qFilterStr.replace("positiongradeage", reflectColumnToTagMap.get("positiongradeage"));
            }
            // age comes after the two longer names for the same reason as in the full-rule
            // replacement.
            if (qFilterStr.contains("age")) {
                qFilterStr = qFilterStr.replace("age", reflectColumnToTagMap.get("age"));
            }
            String property = qFilters.get(i).getProperty();
            // The property and a letter-only value are swapped for the tags assigned in the first
            // loop.
            qFilterStr = qFilterStr.replace(property, reflectColumnToTagMap.get(property));
            Object value = qFilters.get(i).getValue();
            if (value instanceof String && HRStringUtils.isNotEmpty((String) value)
                    && validateValueIsNotNumber(value.toString())) {
                qFilterStr = qFilterStr.replace(value.toString(), reflectColumnToTagMap.get(value.toString()));
            }
            // in算子替换掉左括号和右括号
            if (qFilterStr.contains("diploma") && qFilterStr.charAt(0) == '('
                    && qFilterStr.charAt(qFilterStr.length() - 1) == ')') {
                qFilterStr = qFilterStr.substring(1, qFilterStr.length() - 1);
            }
            // The map is keyed by tagged text and points to the B-index; if two filters produce
            // the same text, the later index overwrites the earlier one.
            reflectSqlMap.put(qFilterStr, "B" + i);
        }
        //替换qFilter的sql方案
        String replaceRuleStr = replaceColumnStr;
        //按照sql长度降序，先替换更长的sql，防止替换后出现有歧义的字符(或空字符)同ruleStr代码中该部分操作
        List<String> sqlKeysByLengthDesc = reflectSqlMap.keySet().stream().sorted((pre, next) ->
                next.length() - pre.length()).collect(Collectors.toList());
        // Longest keys are replaced first so a shorter condition cannot consume part of a longer
        // one; A0 > 1 would otherwise match inside A0 > 10.
        for (String key : sqlKeysByLengthDesc) {
            String value = reflectSqlMap.get(key);
            replaceRuleStr = replaceRuleStr.replace(key, value);
        }
        //对换标签与sql方案
        for (String key : sqlKeysByLengthDesc) {
            String value = reflectSqlMap.get(key);
            // The same map now also maps each B-tag back to its tagged condition, which
            // parseSingle relies on. The loop walks the copied key list, so adding entries during
            // it is allowed.
            reflectSqlMap.put(value, key);
        }
        // The result is the rule text with each matched condition replaced by its B-tag.
        return replaceRuleStr;
    }

    /**
     * 渲染分录内容
     */
    private void renderEntry(String entryName, String entryField, Set<String> conditionSets) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The grid is cleared first so that repeated binding does not stack rows.
        model.deleteEntryData(entryName);
        // Rows are created between beginInit and endInit, and updateView then refreshes the entry
        // on the client.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{entryField});
        List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(conditionSets.size());
        // One column per row; the intermediate maps only carry each text into the
        // TableValueSetter.
        conditionSets.forEach(condition -> {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            map.put(entryField, condition);
            mapList.add(map);
        });
        mapList.forEach(stringObjectMap -> vs.addRow(new Object[]{stringObjectMap.get(entryField)}));
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        this.getView().updateView(entryName);
    }

   /**
     * 判断数值是否符合规则条件（应用于如“=”、“>=”等运算符）
     */
    public boolean addPassDescription(String comparison, double reallyValue, String field, String value,
                                      Map<String, Object> customParams) {
        // A letter-only value names another field, and both sides are then read raw from
        // customParams, with a missing key read as 0.0 and no rounding. Otherwise value is parsed
        // as a number and compared with the rounded reallyValue; for example > with value 3 and
        // reallyValue 3.5 is true. <> and != share a branch.
        switch (comparison) {
            case "=" :
                if (!validateValueIsNotNumber(value) && Double.valueOf(value).compareTo(Double.valueOf(reallyValue)) == 0) {
                    return Boolean.TRUE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) == MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.TRUE;
                }
                break;
            case "<>":
            case "!=":
                if (!validateValueIsNotNumber(value) && Double.valueOf(value).compareTo(Double.valueOf(reallyValue)) != 0) {
                    return Boolean.TRUE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) != MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.TRUE;
                }
                break;
            case ">":
                if (!validateValueIsNotNumber(value) && reallyValue > Double.parseDouble(value)) {
                    return Boolean.TRUE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) > MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.TRUE;
                }
                break;
            case "<":
                if (!validateValueIsNotNumber(value) && reallyValue < Double.parseDouble(value)) {
                    return Boolean.TRUE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) < MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.TRUE;
                }
                break;
            case ">=":
                if (!validateValueIsNotNumber(value) && reallyValue >= Double.parseDouble(value)) {
                    return Boolean.TRUE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) >= MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.TRUE;
                }
                break;
            case "<=":
                if (!validateValueIsNotNumber(value) && reallyValue <= Double.parseDouble(value)) {
                    return Boolean.TRUE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) <= MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.TRUE;
                }
                break;
            default:
                break;
        }
        // Reached for an unmet condition or an operator outside the switch.
        return Boolean.FALSE;
    }

    /**
     * 判断数值是否不符合规则条件，不符合时返回false（应用于如“=”、“>=”等运算符）
     */
    public boolean addNoPassDescription(String comparison, double reallyValue, String field, String value,
                                        Map<String, Object> customParams) {
        // Returns false exactly when addPassDescription would also return false for the same
        // operator and inputs, so the two agree on known operators. An operator outside the switch
        // returns true here and is not counted as a failure.
        switch (comparison) {
            case "=" :
                // The literal and field-to-field rules mirror those in addPassDescription, with
                // each test inverted.
                if (!validateValueIsNotNumber(value)
                        && Double.valueOf(value).compareTo(Double.valueOf(reallyValue)) != 0) {
                    return Boolean.FALSE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) != MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.FALSE;
                }
                break;
            case "<>" :
            case "!=" :
                if (!validateValueIsNotNumber(value)
                        && Double.valueOf(value).compareTo(Double.valueOf(reallyValue)) == 0) {
                    return Boolean.FALSE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) == MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.FALSE;
                }
                break;
            case ">" :
                if (!validateValueIsNotNumber(value) && reallyValue <= Double.parseDouble(value)) {
                    return Boolean.FALSE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) <= MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.FALSE;
                }
                break;
            case "<" :
                if (!validateValueIsNotNumber(value) && reallyValue >= Double.parseDouble(value)) {
                    return Boolean.FALSE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) >= MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.FALSE;
                }
                break;
            case ">=" :
                if (!validateValueIsNotNumber(value) && reallyValue < Double.parseDouble(value)) {
                    return Boolean.FALSE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) < MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.FALSE;
                }
                break;
            case "<=" :
                if (!validateValueIsNotNumber(value) && reallyValue > Double.parseDouble(value)) {
                    return Boolean.FALSE;
                }
                if (validateValueIsNotNumber(value)
                        && MapUtils.getDoubleValue(customParams, field) > MapUtils.getDoubleValue(customParams, value)) {
                    return Boolean.FALSE;
                }
                break;
            default:
                break;
        }
        // No failure was detected.
        return Boolean.TRUE;
    }

    /**
     * 判断晋升规则是否不满足学历条件，不满足时返回false
     */
    public boolean judgeNoPassDip(String finalExpression, String diplomaName) {
        // Mirrors judgePassDip with the tests negated: each branch returns false on a detected
        // failure, the first one in order wins, and true means no failure was found. The branches
        // are not exact complements; for example not in never fails for an EMPTY value.
        LOGGER.info("DIPLOMA_MAP values is： {}", DIPLOMA_MAP.toString());
        LOGGER.info("judgeNoPassDip method params, finalExpression is {}, diplomaName is {}", finalExpression, diplomaName);
        // in
        if (finalExpression.toLowerCase().contains("in") && !finalExpression.toLowerCase().contains("not")
                && !finalExpression.contains(diplomaName)) {
            // in fails when the candidate name is absent from the text.
            return Boolean.FALSE;
        }
        // not in
        if (finalExpression.toLowerCase().contains("not in") && finalExpression.contains(diplomaName)
                && !HRStringUtils.equals(diplomaName, "EMPTY")) {
            // not in fails when the name appears and the value is not EMPTY.
            return Boolean.FALSE;
        }
        // =
        if (finalExpression.contains(" = ") && !finalExpression.toLowerCase().contains("empty")
                && !finalExpression.contains(diplomaName)) {
            // = fails when the name is absent, unless the expression mentions empty.
            return Boolean.FALSE;
        }
        // !=
        if (finalExpression.contains(" != ")
                && (!finalExpression.toLowerCase().contains("is not null") && finalExpression.contains(diplomaName))) {
            // != fails when the name appears in a non-is-not-null expression.
            return Boolean.FALSE;
        }
        // diploma.name = 'EMPTY' OR diploma = 'EMPTY'
        if (HRStringUtils.equalsIgnoreCase(finalExpression, "diploma.name = 'EMPTY' OR diploma = 'EMPTY'")
                && !HRStringUtils.equals(diplomaName, "EMPTY")) {
            // The combined empty test fails for any value other than EMPTY, including an empty
            // string.
            return Boolean.FALSE;
        }
        // is not null
        if (finalExpression.toLowerCase().contains("is not null")
                && (HRStringUtils.equals(diplomaName, "EMPTY") || HRStringUtils.isEmpty(diplomaName))) {
            // is not null fails for an empty or EMPTY value.
            return Boolean.FALSE;
        }
        // like
        if (finalExpression.toLowerCase().contains("like")
                && !finalExpression.toLowerCase().contains("not")
                && !finalExpression.contains(diplomaName)) {
            // like fails when the name is absent.
            return Boolean.FALSE;
        }
        // not like
        if (finalExpression.toLowerCase().contains("not like")
                && finalExpression.contains(diplomaName)) {
            // not like fails when the name appears.
            return Boolean.FALSE;
        }
        // > 列表
        if (finalExpression.contains(" > ")) {
            String newDipName = this.getNewDipName(finalExpression);
            // An unknown candidate name fails every ordinal test. Example with ranks a=2, b=1,
            // c=0: candidate c against > 'b' gives 0 <= 1, so it fails.
            if ((DIPLOMA_MAP.get(diplomaName) == null)
                    || (DIPLOMA_MAP.get(diplomaName) <= DIPLOMA_MAP.get(newDipName))) {
                return Boolean.FALSE;
            }
        }
        // < 列表
        if (finalExpression.contains(" < ")) {
            String newDipName = this.getNewDipName(finalExpression);
            if ((DIPLOMA_MAP.get(diplomaName) == null)
                    || (DIPLOMA_MAP.get(diplomaName) >= DIPLOMA_MAP.get(newDipName))) {
                return Boolean.FALSE;
            }
        }
        // <= 列表
        if (finalExpression.contains("<=")) {
            String newDipName = this.getNewDipName(finalExpression);
            if ((DIPLOMA_MAP.get(diplomaName) == null)
                    || (DIPLOMA_MAP.get(diplomaName) > DIPLOMA_MAP.get(newDipName))) {
                return Boolean.FALSE;
            }
        }
        // >= 列表
        if (finalExpression.contains(">=")) {
            String newDipName = this.getNewDipName(finalExpression);
            LOGGER.info("newDipName value is {}", newDipName);
            if ((DIPLOMA_MAP.get(diplomaName) == null)
                    || (DIPLOMA_MAP.get(diplomaName) < DIPLOMA_MAP.get(newDipName))) {
                return Boolean.FALSE;
            }
        }
        // Also the result for any expression that none of the branches recognise.
        return Boolean.TRUE;
    }

    /**
     * 判断规则值是否为非数字（只由字母组成，空串也视为匹配；适用于值已替换为字母标签的情况）
     */
    private boolean validateValueIsNotNumber(String value) {
        // True for strings made only of ASCII letters, including the empty string. Any digit, dot,
        // quote or space makes it false, e.g. 12.5 gives false.
        return Pattern.matches("^[a-zA-Z]*$", value);
    }
    
}
