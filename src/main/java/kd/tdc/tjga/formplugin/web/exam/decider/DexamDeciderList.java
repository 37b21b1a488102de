/*
 * Shows the current user's decider-assessment rows and adjusts how the list looks and behaves.
 * setFilter adds two conditions alongside the base filters: secuser must be the logged-in user,
 * and the linked application's assessstatus must not be WAITAPPLY. packageData gives the examform
 * column fixed text. A click on person_name opens the tjga_deciderassess bill in a new main tab,
 * and the plan-status filter drops its SAVE option.
 */
package kd.tdc.tjga.formplugin.web.exam.decider;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * 考察决议页面插件
 **/
public class DexamDeciderList extends HRCoreBaseList implements JobAssessApplyConstants {


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are built first, and the two conditions below are appended to the same
        // QFilter list instead of replacing it.
        super.setFilter(setFilterEvent);
        // 只查询当前用户的考察决议（secuser字段为当前用户）
        Long currSysUserId = RequestContext.get().getCurrUserId();
        QFilter currUserFilter = new QFilter("secuser.id", "=", currSysUserId);
        setFilterEvent.getQFilters().add(currUserFilter);

        // 只查询申请单状态不为待提交的
        QFilter assessStatusQFilter = new QFilter("assessapply.assessstatus", "!=", AssessStatusEnum.WAITAPPLY.getValue());
        setFilterEvent.getQFilters().add(assessStatusQFilter);
    }




    public void packageData(PackageDataEvent event) {
        if (event.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc col = (DynamicTextColumnDesc) event.getSource();
            // Only the examform dynamic column is rewritten, and every row gets the same localized
            // text whatever the row's data.
            if (HRStringUtils.equals("examform", col.getKey())){
                // 动态列固定显示为考察评议
                event.setFormatValue(ResManager.loadKDString("考察评议","DexamDeciderList_1", "tdc-tjga-formplugin", new Object[0]));
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (HRStringUtils.equals("person_name", args.getHyperLinkClickEvent().getFieldName())){
            // Cancelling stops the list's default link action, so the only form opened is the one
            // built below.
            args.setCancel(true);
            Object focusRowPkId = getFocusRowPkId();
            DynamicObject deciderDyn =
                    DeciderAssessRepository.queryOneById("examinestatus",focusRowPkId);
            String deciderStatus = deciderDyn.getString("examinestatus");

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("tjga_deciderassess");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 待考察时以编辑状态打开，否则以查看状态打开
            if (HRStringUtils.equals(DeciderStatusEnum.WAIT_EXAM.getValue(), deciderStatus)) {
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
            }else {
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
            }


            // The helper builds the page id from the form id, the row key and the root page id,
            // and it is applied only when non-empty; otherwise the platform assigns the page id.
            String pageId = TjgaObjectUtils.getUniquePageId("tjga_deciderassess",
                    getFocusRowPkId(), getView().getFormShowParameter().getRootPageId());
            if (HRStringUtils.isNotEmpty(pageId)) {
                showParameter.setPageId(pageId);
            }

            showParameter.setPkId(getFocusRowPkId());

            getView().showForm(showParameter);

        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // 计划状态字段筛选项中，移除已保存的选项
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // The combo list is changed in place. Only the first item whose value equals SAVE is
            // removed, so a second SAVE item would stay.
            comboItems.stream().filter(
                    comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue()))
                    .findFirst().ifPresent(comboItems::remove);
        }
    }
}
