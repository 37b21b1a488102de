/*
 * Base list plugin for promotion nominations. It shows only records whose handler is the current
 * user. It also removes the SAVE plan status from the plan-status choices in the filter panel and
 * in the list column's compare options.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;

/**
 * <p> 晋升提名 列表插件 </p>
 */
public class PromotionList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Added after the base filters, so each query is restricted to the logged-in user as
        // handler; PromotionDetailList overrides this without calling it.
        QFilter handlerQFilter = new QFilter("handler", "=", RequestContext.getOrCreate().getCurrUserId());
        event.getQFilters().add(handlerQFilter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        removeComboItemWithPlanstatus(commonFilterColumns);
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        removeComboItemWithPlanstatus(schemeFilterColumns);
    }

    // 去掉计划状态过滤项中值为"0"的下拉项
    private void removeComboItemWithPlanstatus(List<FilterColumn> filterColumns){
        for(FilterColumn filterColumn : filterColumns){
            String fieldName = filterColumn.getFieldName();
            if (!"assessplan.planstatus".equals(fieldName)) {
                continue;
            }
            List<ComboItem> comboItems = null;
            if (filterColumn instanceof CommonFilterColumn) {
                comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
            } else if (filterColumn instanceof SchemeFilterColumn) {
                comboItems = ((SchemeFilterColumn) filterColumn).getComboItems();
            }
            // An absent or empty item list ends the loop, so later columns are not examined.
            if(comboItems == null || comboItems.isEmpty()){
                break;
            }
            // Removes only the first item whose value equals the value of
            // AssessPlanStatusEnum.SAVE.
            comboItems.stream().filter(comboItem -> AssessPlanStatusEnum.SAVE.getValue().equals(comboItem.getValue())).findFirst().ifPresent(comboItems::remove);
        }

    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if("assessplan.planstatus".equals(args.getListFieldKey())){
            List<ValueMapItem> comboItems = args.getComboItems();
            // The same removal on the compare items of the planstatus list column keeps SAVE out
            // of column filtering as well.
            comboItems.stream().filter(comboItem -> AssessPlanStatusEnum.SAVE.getValue().equals(comboItem.getValue())).findFirst().ifPresent(comboItems::remove);
        }
    }
    
    
}
