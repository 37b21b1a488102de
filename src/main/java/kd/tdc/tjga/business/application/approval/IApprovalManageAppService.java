/*
 * Contract for tracking open detail pages of a bill. getInstance constructs a new implementation
 * on every call instead of going through the module service factory.
 */
package kd.tdc.tjga.business.application.approval;

/**
 * 审批管理应用服务：记录打开中的单据详情页
 */
public interface IApprovalManageAppService {

    /**
     * 取服务实例
     */
    static IApprovalManageAppService getInstance() {
        return new ApprovalManageAppServiceImpl();
    }

    /**
     * 记下单据的一个打开中的详情页
     */
    void addDetailPageRecord(String formId, long pkId, String pageId);

    /**
     * 去掉单据的一个详情页记录（页面关闭时）
     */
    void deleteDetailPageRecord(String formId, long pkId, String pageId);
}
