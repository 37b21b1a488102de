package kd.sdk.tdc.tjga.eligibility;

import java.util.Map;

/**
 * 申请资格扩展服务：二次开发可调整晋升条件各字段的提示语
 */
public interface IEligibilityExtendService {

    /**
     * 调整字段提示语映射（字段名 -> 含一个 %s 的提示语）
     */
    void updateShowTextMap(Map<String, String> showTextMap);
}
