/*
 * Copies a nomination row's values into a custom parameter map, keyed by the fields of the
 * tjga_conditionrule form. setValueFromEligibility reads that form's runtime layout to find field
 * controls whose visibility includes "init". It looks up each field's property through
 * getFieldPropertyMap and writes values in a shape chosen by the property's class: name and number
 * for base data, raw value plus display name for combos, and the raw value otherwise.
 * getComboDisplayName turns a combo value into its localized label.
 */
package kd.tdc.tjga.formplugin.web.nomination.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 条件规则的拓展工具
 */
public class EligibilityExtendUtils {

    private static final Log LOGGER = LogFactory.getLog(EligibilityExtendUtils.class);

    /**
     * 获取条件规则字段名->字段属性的映射
     */
    public static Map<String, Object> getFieldPropertyMap(){
        // Keys are property names and values are the property objects themselves, so callers can
        // switch on each value's runtime class.
        DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("tjga_conditionrule").getProperties();
        return (Map) properties.stream().collect(Collectors.toMap(IMetadata::getName, row -> row));
    }

    /**
     * 把提名行数据中条件规则可见字段的值填充到自定义参数里
     * @param customParamsMap 自定义参数
     * @param rowData 每行提名数据
     */
    public static void setValueFromEligibility(Map<String, Object> customParamsMap, DynamicObject rowData) {
        String id = MetadataDao.getIdByNumber("tjga_conditionrule", MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        // Only FieldAp items count, so non-field controls are left out even when their visibility
        // string includes "init".
        List<String> visible = formMeta.getItems().stream().filter(row -> row.getVisible().contains("init") && row instanceof FieldAp)
                .map(AbstractElement::getKey).collect(Collectors.toList());
        Map<String, Object> fieldPropertyMap = getFieldPropertyMap();
        DataEntityPropertyCollection propertiesRow = rowData.getDynamicObjectType().getProperties();
        visible.forEach(row->{
            // Matching on the simple class name is exact, so a property whose class is a subclass
            // of BasedataProp or ComboProp takes the default branch.
            String propertyType = fieldPropertyMap.get(row).getClass().getSimpleName();
            // A field missing from the row's own entity type is logged and skipped, leaving no key
            // for it in the map.
            if (HRStringUtils.isEmpty(propertyType) || propertiesRow.get(row) == null){
                LOGGER.warn("setValueFromEligibility.property_or_sourceProperty_is_empty,row:{}property:{}", row, propertyType);
                return;
            }
            switch (propertyType){
                case "BasedataProp":{
                    String name = rowData.getString(row + ".name");
                    String number = rowData.getString(row + ".number");
                    // An empty name or number is written as the text "EMPTY", so every base data
                    // field yields both keys; e.g. an empty field dept gives dept.name=EMPTY and
                    // dept.number=EMPTY.
                    customParamsMap.put(row + ".name", HRStringUtils.isEmpty(name)?  "EMPTY" : name);
                    customParamsMap.put(row + ".number", HRStringUtils.isEmpty(number)?  "EMPTY" : number);
                    break;
                }
                case "ComboProp":{
                    customParamsMap.put(row, rowData.get(row));
                    customParamsMap.put(row + ".name", getComboDisplayName(row, rowData.getString(row)));
                    break;
                }
                default:{
                    customParamsMap.put(row, rowData.get(row));
                    break;
                }
            }
        });
    }

    private static String getComboDisplayName(String field, String value){
        ComboProp comboProp = (ComboProp) new DynamicObject(MetadataServiceHelper.getDataEntityType("tjga_conditionrule"))
                .getDataEntityType().getProperties().get(field);
        // Returns the localized name of the first item whose value equals the stored value, or an
        // empty string when none matches.
        return comboProp.getComboItems().stream().filter(row -> HRStringUtils.equals(value, row.getValue()))
                .map(row -> row.getName().getLocaleValue()).findFirst().orElse("");
    }
}
