// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.formservice.FormCommonService: form
// helpers shared by the talent-development apps.
package kd.tdc.tdcs.bussiness.formservice;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormDataModel;

public class FormCommonService {

    /** Marks the properties as not changed, so that they alone don't make the page ask before it closes. */
    public void setPropertyNotDataChanged(IDataModel model, String... properties) {
        for (String property : properties) {
            ((FormDataModel) model).getChangedProperties().remove(property);
        }
    }
}
