package kd.tdc.tjga.business.application.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 职级标准应用服务：预览评价方案的参数按用户缓存
 */
public class RankStandardAppService implements IRankStandardAppService {

    private final Map<Long, String> previewEvalScmParams = new ConcurrentHashMap<>();

    @Override
    public void putCacheForPreviewEvalScm(String paramsStr) {
        previewEvalScmParams.put(RequestContext.get().getCurrUserId(), paramsStr);
    }

    @Override
    public String getParamsStrForPreviewEvalScm() {
        return previewEvalScmParams.get(RequestContext.get().getCurrUserId());
    }

    @Override
    public void clearCacheForPreviewEvalScm() {
        previewEvalScmParams.remove(RequestContext.get().getCurrUserId());
    }
}
