/*
 * Reads result-approval bills by id or bill number, counts them by id, and checks the current
 * user's operation permission on that entity. A refused check shows an error notification on the
 * given view before returning false.
 */
package kd.tdc.tjga.business.application.resultapproval;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 结果报批单应用服务（tjga_resultapproval）
 */
public class ResultApprovalApplicationService {
    private static final String ENTITY = "tjga_resultapproval";
    private static final String APP_ID = "326PLYR3VT8A";

    /**
     * 按id查询报批单，不存在时返回null
     */
    public DynamicObject querySimpleDynamicObject(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按单据编号查询报批单，不存在时返回null
     */
    public DynamicObject querySimpleDataByBillNo(String billNo) {
        // Only id and the approval entry are loaded. If several bills share the number, the first
        // loaded is returned.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, "id,approvalentry",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * 当前用户是否有报批单该操作的权限，没有时提示
     */
    public boolean checkPermission(String operateKey, IFormView view) {
        // The check uses the entity's own number with the given operation key, under the same
        // application id as the assessment plan service.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), APP_ID, ENTITY, operateKey)) {
            return true;
        }
        // The text goes through ResManager with its resource key and project so it can be
        // localized.
        view.showErrorNotification(ResManager.loadKDString("无该操作的权限。", "ResultApprovalApplicationService_0",
                "tdc-tjga-business"));
        return false;
    }

    /**
     * 该id的报批单数量
     */
    public int count(Long id) {
        // Loads only ids to count them, giving 0 when no bill has this id.
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("id", "=", id)}).length;
    }
}
