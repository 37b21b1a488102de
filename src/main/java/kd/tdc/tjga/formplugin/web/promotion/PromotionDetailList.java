/*
 * Detail list plugin for promotion nominations that builds on PromotionList's plan-status
 * filtering. setFilter drops the per-handler restriction and, when opened from the worktop, limits
 * rows to the nomination ids passed in the custom parameters. filterContainerInit removes the
 * plan-status filter and presets the plan and status filters, depending on whether the page came
 * from the nomination page or the worktop. packageData blanks the suppronum count for rows whose
 * prostatus is "10".
 */
package kd.tdc.tjga.formplugin.web.promotion;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tjga.business.domain.service.assessplan.INominationDomainService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * <p> 晋升提名明细 列表插件 </p>
 */
public class PromotionDetailList extends PromotionList {

    private static final Log LOGGER = LogFactory.getLog(PromotionDetailList.class);

    /**
     * PromotionList.setFilter is not called here, so its handler filter is never added; removeIf
     * clears any handler filter already in the event.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 屏蔽handler过滤
        event.getQFilters().removeIf(row -> HRStringUtils.equals(row.getProperty(), "handler"));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        // Without the fromWorktop parameter, no nomination restriction is added.
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        // nominationIds arrives as a JSON array of strings, e.g. ["101","102"], which becomes
        // [101L, 102L] for the "in" filter; a non-numeric entry makes parseLong throw.
        List<String> nominationIds = SerializationUtils.fromJsonString(MapUtils.getString(params, "nominationIds"), List.class);
        List<Long> nominationIdList = nominationIds.stream().map(Long::parseLong).collect(Collectors.toList());
        QFilter nominationQFilter = new QFilter("nomination", "in", nominationIdList);
        event.getQFilters().add(nominationQFilter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        // Runs after PromotionList has pruned the plan-status combo items, then removes the
        // plan-status column from the common filters altogether.
        args.getCommonFilterColumns().removeIf(filterColumn -> HRStringUtils.equals("assessplan.planstatus",filterColumn.getFieldName()));
        // 从晋升提名那边过来过滤
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String fromPage = MapUtils.getString(params, "fromPage");
        // From the nomination page, the plan-name filter defaults to the plans of the given
        // nominations; an empty result leaves its default unchanged.
        if (HRStringUtils.equals(fromPage, "tjga_nomination")) {
            List<Long> nominationIds = SerializationUtils.fromJsonString(MapUtils.getString(params, "nominationIds"), List.class);
            DynamicObject[] nominationDys = INominationDomainService.getInstance().queryNominations("id,assessplan.id", new QFilter("id", "in", nominationIds));
            List<String> assessPlanIds = Arrays.stream(nominationDys).map(dy -> dy.getString("assessplan.id")).collect(Collectors.toList());
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                if (HRStringUtils.equals(commonFilterColumn.getFieldName(), "assessplan.name") && CollectionUtils.isNotEmpty(assessPlanIds)) {
                    commonFilterColumn.setDefaultValues(assessPlanIds.toArray());
                }
            }
        }
        // 待办查询
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("prostatus".equals(fieldName)) {
                commonFilterColumn.setDefaultValue("10");
            }
            // A plan id of "0" leaves the plan filter's default unset, while on this worktop path
            // prostatus defaults to "10".
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
            }
        }

    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        if (evt.getSource() instanceof IntegerColumnDesc) {
            IntegerColumnDesc integerColumnDesc = (IntegerColumnDesc)evt.getSource();
            DynamicObject rowData = evt.getRowData();
            // Clears only the displayed value of the suppronum integer column for status "10"
            // rows, matching the detail page, which hides that field for the same status.
            if (HRStringUtils.equals(integerColumnDesc.getKey(), "suppronum")
                    && HRStringUtils.equals(rowData.getString("prostatus"), "10")) {
                evt.setFormatValue(null);
            }
        }
    }
}
