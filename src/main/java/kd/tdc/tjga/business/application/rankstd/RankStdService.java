/*
 * Opens a slide-in preview of the rank-standard info form, passing ids read from the current
 * bill's promotion entry as form parameters.
 */
package kd.tdc.tjga.business.application.rankstd;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.tdc.tjga.common.util.ControlUtil;

/**
 * 职级标准查看服务
 */
public final class RankStdService {
    /**
     * 职级标准信息展示页
     */
    private static final String RANK_STD_INFO_SHOW_FORM = "tjga_rankstdinfoshow";

    private RankStdService() {
    }

    /**
     * 侧滑展示单据申报岗位、职等的职级标准及资格条件
     */
    public static void viewRankStdInfo(IFormView view) {
        DynamicObject promoEntry = view.getModel().getDataEntity().getDynamicObject("promoentry");
        Map<String, Object> params = new HashMap<>(8);
        // customKey is sent in every case, including when the bill has no promotion entry.
        params.put("customKey", "afterShowSlideBill");
        // Without a promotion entry no ids are passed, so the opened form receives only customKey.
        if (promoEntry != null) {
            // Each id is read through its reference field; an empty reference yields 0 rather than
            // being omitted.
            params.put("rankstdid", promoEntry.getLong("rankstd.id"));
            params.put("eligibilityentryid", promoEntry.getLong("eligibilityentry.id"));
            params.put("supjobid", promoEntry.getLong("supjob.id"));
            params.put("supjobgradeid", promoEntry.getLong("supjobgrade.id"));
        }
        ControlUtil.slidePreviewForm(view, RANK_STD_INFO_SHOW_FORM, params, true);
    }
}
