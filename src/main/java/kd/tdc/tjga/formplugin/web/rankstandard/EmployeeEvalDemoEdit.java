/*
 * Fills the entry grid "entryentity" with two fixed sample rows just before data binding, so the
 * form shows example evaluation lines without querying any stored data.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class EmployeeEvalDemoEdit  extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The rows are added after the parent's beforeBindData has run, so they are already in the
        // model when binding takes place.
        this.initEntry();
    }


    private void initEntry() {
        IDataModel dataModel = this.getModel();
        // Batch row creation is available only on AbstractFormDataModel. With any other model
        // type, the entry stays empty and nothing is refreshed.
        if (dataModel instanceof AbstractFormDataModel) {
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // The order in which fields are added fixes the column order of every addRow array:
            // seq, group, item, rank, rankdescription, evalselfresult, evalselfdescription. Each
            // row must therefore supply seven values in that order.
            vs.addField("seq", new Object[0]);
            vs.addField("group", new Object[0]);
            vs.addField("item", new Object[0]);
            vs.addField("rank", new Object[0]);
            vs.addField("rankdescription", new Object[0]);
            vs.addField("evalselfresult", new Object[0]);
            vs.addField("evalselfdescription", new Object[0]);
            // Both rows hold the same localized texts and differ only in seq (1 and 2). The two
            // description columns are empty strings.
            vs.addRow(new Object[]{1, ResManager.loadKDString("通用能力", "EmployeeEvalDemoEdit_0", "tdc-tjga-formplugin", new Object[0]), ResManager.loadKDString("学习能力", "EmployeeEvalDemoEdit_1", "tdc-tjga-formplugin", new Object[0]), ResManager.loadKDString("1级", "EmployeeEvalDemoEdit_2", "tdc-tjga-formplugin", new Object[0]),
                    "",
                    ResManager.loadKDString("符合", "EmployeeEvalDemoEdit_3", "tdc-tjga-formplugin", new Object[0]), ""});
            vs.addRow(new Object[]{2, ResManager.loadKDString("通用能力", "EmployeeEvalDemoEdit_0", "tdc-tjga-formplugin", new Object[0]), ResManager.loadKDString("学习能力", "EmployeeEvalDemoEdit_1", "tdc-tjga-formplugin", new Object[0]), ResManager.loadKDString("1级", "EmployeeEvalDemoEdit_2", "tdc-tjga-formplugin", new Object[0]),
                    "",
                    ResManager.loadKDString("符合", "EmployeeEvalDemoEdit_3", "tdc-tjga-formplugin", new Object[0]), ""});
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The batch insert is wrapped in beginInit/endInit. updateView then sends the new
            // entry rows to the client.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }
}
