/*
 * Contract for rank-standard operations: a per-user cache of preview parameters, duplicate checks
 * against other rank standards, and stepping to the next grade or level within one standard.
 * getInstance obtains the implementation from the module ServiceFactory rather than constructing
 * it. Cached parameters stay until clearCacheForPreviewEvalScm is called for the same user.
 */
package kd.tdc.tjga.business.application.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.config.impl.RankStandardAppServiceImpl;

/**
 * 职级标准应用服务
 */
public interface IRankStandardAppService {

    /**
     * 取服务实例
     */
    static IRankStandardAppService getInstance() {
        return ServiceFactory.getService(RankStandardAppServiceImpl.class);
    }

    /**
     * 缓存当前用户预览评价方案的参数
     *
     * @param params 参数JSON
     */
    void putCacheForPreviewEvalScm(String params);

    /**
     * 取当前用户预览评价方案的参数；未缓存时返回null
     */
    String getParamsStrForPreviewEvalScm();

    /**
     * 清除当前用户预览评价方案的参数
     */
    void clearCacheForPreviewEvalScm();

    /**
     * 编码与创建组织的组合是否与其他职级标准重复
     *
     * @param rankStandard 职级标准
     * @return 重复时为true
     */
    boolean checkIfDuplicateByNumber(DynamicObject rankStandard);

    /**
     * 适用职位是否已有其他职级标准
     *
     * @param rankStandard 职级标准
     * @return 已有时为true
     */
    boolean checkIfDuplicateByJob(DynamicObject rankStandard);

    /**
     * 职级标准中当前职等的下一职等（按职等序号），无时返回空
     */
    DynamicObject getNextJobGrade(long rankStdId, long currJobGradeId);

    /**
     * 职级标准中当前职级的下一职级（按职级序号），无时返回空
     */
    DynamicObject getNextJobLevel(long rankStdId, long currJobLevelId);
}
