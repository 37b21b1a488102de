// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.formservice.FormCommonService: form
// helpers shared by the talent-development apps.
package kd.tdc.tdcs.bussiness.formservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormDataModel;

public class FormCommonService {
    /** The platform's dialog that lists the result of an operation. */
    private static final String OPERATION_RESULT_FORM = "bos_operationresult";

    /**
     * Marks the properties as not changed, so that they alone don't make the page ask before it closes; an entry
     * takes the fields of its rows with it.
     */
    public void setPropertyNotDataChanged(IDataModel model, String... properties) {
        FormDataModel dataModel = (FormDataModel) model;
        for (String property : properties) {
            dataModel.getChangedProperties().remove(property);
            IDataEntityProperty entry = dataModel.getProperty(property);
            if (entry instanceof DynamicCollectionProperty) {
                ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType().getProperties()
                        .forEach(field -> dataModel.getChangedProperties().remove(field.getName()));
            }
        }
    }

    /** The operation-result dialog with its title and one line per message (custom params title, messages). */
    public FormShowParameter buildBosDefaultOperationResult(String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_RESULT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", new ArrayList<>(messages));
        return parameter;
    }

    /** Shows the operation-result dialog in the view. */
    public void showBosDefaultOperationResult(String title, List<String> messages, IFormView view) {
        view.showForm(buildBosDefaultOperationResult(title, messages));
    }
}
