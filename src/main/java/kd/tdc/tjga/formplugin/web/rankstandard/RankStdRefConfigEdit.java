/*
 * A form plug-in that embeds one level-selection page per referable level and, on the OK
 * operation, copies the chosen level id into its own model. Both steps read the same level list
 * from the custom parameter. Both derive each embedded page's id from the host page id and the
 * level id, so the page opened in afterBindData is the one read back in beforeDoOperation.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 引用其他等级配置：可引用的每个等级（参数rankstdrefconfig）以一个单选页（tjga_rankstdlevelselect）展示，
 * 确定时记下所选等级的id（selectlevel），由确定操作带回
 */
public class RankStdRefConfigEdit extends HRDynamicFormBasePlugin {
    private static final String LEVEL_SELECT_FORM = "tjga_rankstdlevelselect";
    private static final String LEVEL_FLEX = "levelflex";
    private static final String SELECT_LEVEL = "selectlevel";
    private static final String BTN_OK = "btnok";

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        for (Map<String, String> level : getLevels()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(LEVEL_SELECT_FORM);
            // A fixed page id per level lets beforeDoOperation find this embedded view again; two
            // levels with the same id would share one page.
            showParameter.setPageId(getLevelPageId(level));
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(LEVEL_FLEX);
            showParameter.setCustomParam("radiofieldkey", level.get("id"));
            showParameter.setCustomParam("radiofieldname", level.get("name"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the OK operation collects the selection; other operations pass through untouched.
        if (!BTN_OK.equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        for (Map<String, String> level : getLevels()) {
            // Each level page has its own radio group, and a non-null value means a choice was
            // made there. If several pages have one, the last in list order wins, because each
            // match overwrites selectlevel.
            Object selected = this.getView().getView(getLevelPageId(level)).getModel().getValue("radiogroupfield");
            if (selected != null) {
                this.getModel().setValue(SELECT_LEVEL, selected);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getLevels() {
        String levels = (String) this.getView().getFormShowParameter().getCustomParam("rankstdrefconfig");
        // The parameter is a JSON array of maps, each read by its id and name keys, for example
        // [{"id":"1","name":"A"}].
        return SerializationUtils.fromJsonString(levels, List.class);
    }

    private String getLevelPageId(Map<String, String> level) {
        return this.getView().getPageId() + "_" + level.get("id");
    }
}
