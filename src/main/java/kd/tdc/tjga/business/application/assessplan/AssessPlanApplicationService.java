/*
 * Reads assessment plans and works out which administrative organizations the current user may see
 * under a form permission item. The functional permission check runs first; only when it passes
 * are the authorized organizations fetched.
 */
package kd.tdc.tjga.business.application.assessplan;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 评定计划应用服务
 */
public class AssessPlanApplicationService {
    private static final String ENTITY = "tjga_assessplan";

    /**
     * Application id passed to both permission calls; ResultApprovalApplicationService uses the
     * same value.
     */
    private static final String APP_ID = "326PLYR3VT8A";

    /**
     * View number handed to getAuthorizedBizOrg as the organization view.
     */
    private static final String ADMIN_ORG_VIEW = "01";

    /**
     * 按id查询评定计划，不存在时返回空
     */
    public DynamicObject queryAssessPlanById(String selectFields, Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 当前用户在该表单权限项下可见的行政组织：有权限时为其授权的组织（全部或所列组织），否则无组织
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String permItemId, String orgField,
                                                Map<?, ?> params) {
        long userId = RequestContext.get().getCurrUserId();
        // Without the functional permission the result is no full access and an empty list, so the
        // user sees no organizations even if organization grants exist.
        if (!PermissionServiceHelper.checkPermission(userId, APP_ID, entityNumber, permItemId)) {
            return new AuthorizedOrgResult(false, Collections.emptyList());
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAuthorizedBizOrg(userId, ADMIN_ORG_VIEW, APP_ID,
                entityNumber, permItemId);
        // The all-organizations flag and the listed organizations are copied as returned, so
        // callers must check the flag before relying on the list.
        return new AuthorizedOrgResult(permOrgs.hasAllOrgPerm(), permOrgs.getHasPermOrgs());
    }
}
