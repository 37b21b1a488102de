package kd.tdc.tjga.business.application.config;

import kd.tdc.tjga.business.ServiceFactory;

/**
 * 职级标准应用服务
 */
public interface IRankStandardAppService {

    /**
     * 取服务实例
     */
    static IRankStandardAppService getInstance() {
        return ServiceFactory.getService(RankStandardAppService.class);
    }

    /**
     * 缓存当前用户预览评价方案的参数（JSON串）
     */
    void putCacheForPreviewEvalScm(String paramsStr);

    /**
     * 取当前用户预览评价方案的参数；未缓存时返回null
     */
    String getParamsStrForPreviewEvalScm();

    /**
     * 清除当前用户预览评价方案的参数
     */
    void clearCacheForPreviewEvalScm();
}
