package kd.tdc.tjga.business.application.rankstd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 职级标准查看服务
 */
public final class RankStdService {
    /**
     * 职级标准信息展示页面
     */
    private static final String RANK_STD_INFO_FORM = "tjga_rankstdinfoshow";

    private RankStdService() {
    }

    /**
     * 打开单据晋升信息（promoentry）对应的职级标准：职级标准、目标职位、目标职等
     */
    public static void viewRankStdInfo(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RANK_STD_INFO_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("customKey", "afterShowSlideBill");
        showParameter.setCustomParam("rankstdid", bill.getLong("promoentry.rankstd.id"));
        showParameter.setCustomParam("supjobid", bill.getLong("promoentry.supjob.id"));
        showParameter.setCustomParam("supjobgradeid", bill.getLong("promoentry.supjobgrade.id"));
        view.showForm(showParameter);
    }
}
