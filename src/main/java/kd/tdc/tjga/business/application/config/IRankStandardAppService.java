package kd.tdc.tjga.business.application.config;

/**
 * 职级标准应用服务
 */
public interface IRankStandardAppService {

    /**
     * 取服务实例
     */
    static IRankStandardAppService getInstance() {
        return new RankStandardAppServiceImpl();
    }

    /**
     * 缓存当前用户预览评价方案的参数（JSON），供评价页面读取
     */
    void putCacheForPreviewEvalScm(String paramsJson);
}
