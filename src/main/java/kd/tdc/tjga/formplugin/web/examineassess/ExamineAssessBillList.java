/*
 * Shapes the examination-assessment application list: the query shows only rows whose security
 * user is the logged-in user and whose application status differs from the wait-apply value. The
 * dynamic text column "examform" always shows a localized fixed label. The SAVE status is dropped
 * from the filter choices of the plan status column.
 */
package kd.tdc.tjga.formplugin.web.examineassess;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;

/**
 * 考察申请领取列表
 */
public class ExamineAssessBillList extends HRCoreBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are kept, and both filters below are appended to the same list.
        super.setFilter(setFilterEvent);
        //限定当前登录人--只能查看自己的考察记录
        Long currSysUserId = RequestContext.get().getCurrUserId();
        QFilter currUserFilter = new QFilter("secuser.id", "=", currSysUserId);
        setFilterEvent.getQFilters().add(currUserFilter);
        //过滤申请状态是待申请的数据
        QFilter assessStatusQFilter = new QFilter("assessapply.assessstatus", "!=", AssessStatusEnum.WAITAPPLY.getValue());
        setFilterEvent.getQFilters().add(assessStatusQFilter);
    }

    public void packageData(PackageDataEvent event) {
        // Only dynamic text columns are handled, so cells of other columns keep their value.
        if (event.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc col = (DynamicTextColumnDesc) event.getSource();
            if (HRStringUtils.equals("examform", col.getKey())) {
                //考察评议
                event.setFormatValue(ResManager.loadKDString("考察评议", "ExamineAssessBillList_1", "tdc-tjga-formplugin"));
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if (HRStringUtils.equals("assessplan.planstatus",args.getListFieldKey())){
            List<ValueMapItem> comboItems = args.getComboItems();
            // Only the first item equal to SAVE is removed from the event's own list, and nothing
            // changes if none matches.
            comboItems.stream().filter(comboItem->HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue()))
                    .findFirst().ifPresent(comboItems::remove);
        }
    }
}
