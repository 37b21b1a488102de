package kd.tdc.tjga.business.application.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 职级标准应用服务实现：预览评价方案的参数按用户缓存
 */
public class RankStandardAppServiceImpl implements IRankStandardAppService {
    private static final Map<Long, String> PREVIEW_EVAL_SCM_CACHE = new ConcurrentHashMap<>();

    @Override
    public void putCacheForPreviewEvalScm(String paramsJson) {
        PREVIEW_EVAL_SCM_CACHE.put(RequestContext.get().getCurrUserId(), paramsJson);
    }
}
