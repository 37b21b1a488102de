/*
 * Persists which detail pages are open, one row per form id, bill id and page id in
 * tjga_detailpagerecord. Adding reuses the delete method first and then saves a fresh row.
 * Deleting removes rows matching all three values at once.
 */
package kd.tdc.tjga.business.application.approval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审批管理应用服务实现：详情页记录存于 tjga_detailpagerecord（表单、单据id、页面id）
 */
public class ApprovalManageAppServiceImpl implements IApprovalManageAppService {
    private static final String DETAIL_PAGE_ENTITY = "tjga_detailpagerecord";

    @Override
    public void addDetailPageRecord(String formId, long pkId, String pageId) {
        // Clearing matching rows before saving means opening the same page twice still leaves one
        // row for that triple rather than two.
        deleteDetailPageRecord(formId, pkId, pageId);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(DETAIL_PAGE_ENTITY);
        record.set("formid", formId);
        record.set("pkid", pkId);
        record.set("pageid", pageId);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    @Override
    public void deleteDetailPageRecord(String formId, long pkId, String pageId) {
        DeleteServiceHelper.delete(DETAIL_PAGE_ENTITY, new QFilter[]{new QFilter("formid", "=", formId),
                new QFilter("pkid", "=", pkId), new QFilter("pageid", "=", pageId)});
    }
}
