/*
 * Form plugin for a promotion nomination detail page. Before opening, it titles the page with the
 * nomination's name. After binding data, it switches between the real superior-review fields and
 * placeholder controls, based on prostatus and the assessment plan's basis.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.domain.service.assessplan.IPromotionDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * <p> 晋升提名明细详细页面插件 </p>
 */
public class PromotionDetailEdit extends HRDataBaseEdit {

    private static final String EMPTYLABEL = "emptylabel";
    private static final String SUP_ADVICE_EMPTY = "supadviceempty";
    private static final String SUP_JOB_EMPTY = "supjobempty";
    private static final String SUP_JOBGRADE_EMPTY = "supjobgradeempty";

    private static final String SUP_REASON_EMPTY = "supreasonempty";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 设置页面标题
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter) showParameter).getPkId());
        // A zero id leaves the default caption; otherwise the caption becomes the localized
        // prefix, a hyphen and the record's name.
        if (id != 0L) {
            DynamicObject promotionDy = IPromotionDomainService.getInstance().queryById(id, "name");
            String prefix = ResManager.loadKDString("晋升提名明细", "PromotionDetailEdit_0", "tdc-tjga-formplugin", new Object[0]);
            showParameter.setCaption(prefix + "-" + promotionDy.getString("name"));
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        String proStatus = (String)getModel().getValue("prostatus");
        String basedOn = getModel().getDataEntity().getString("assessplan.basedon");
        // True for any basis other than the LEVEL code, including an empty one, so only LEVEL
        // plans get the level placeholders.
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // Status "10" hides every superior field and shows one placeholder set; emptylabel,
        // supjobempty and supreasonempty are not touched in this branch and keep their layout
        // visibility.
        if (HRStringUtils.equals(proStatus, "10")) {
            getView().setVisible(false, new String[]{"suppronum", "supadvice", "supjob", "supjobgrade", "supjoblevel", "supreason"});
            if (isBasedOnGrade){
                getView().setVisible(true, new String[]{SUP_ADVICE_EMPTY, SUP_JOBGRADE_EMPTY});
                getView().setVisible(false, new String[]{"supjoblevelempty", "supadviceempty_level"});
            }else{
                getView().setVisible(false, new String[]{SUP_ADVICE_EMPTY, SUP_JOBGRADE_EMPTY});
                getView().setVisible(true, new String[]{"supjoblevelempty", "supadviceempty_level"});
            }
        }else{
            // Any other status hides all placeholders, so only the real fields remain.
            getView().setVisible(false, new String[]{EMPTYLABEL, SUP_ADVICE_EMPTY, SUP_JOB_EMPTY, SUP_JOBGRADE_EMPTY,"supjoblevelempty","supadviceempty_level", SUP_REASON_EMPTY});
        }
    }
}
