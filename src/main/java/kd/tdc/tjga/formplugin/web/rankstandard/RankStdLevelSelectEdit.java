/*
 * Builds a radio group at runtime with a single option. The option's id and caption come from the
 * "radiofieldkey" and "radiofieldname" show parameters.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.RadioEdit;
import kd.bos.form.field.RadioGroupEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class RankStdLevelSelectEdit extends HRDataBaseEdit {


    private static final Log LOGGER = LogFactory.getLog(RankStdLevelSelectEdit.class);

    
    @Override
    public void afterCreateNewData(EventObject event) {    	
    	//弹出表单的入参
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter(); 
    	Map<String, Object> customParams = formShowParameter.getCustomParams(); 
    	Object radiofieldkey = customParams.get("radiofieldkey"); //组件名
    	Object radiofieldname = customParams.get("radiofieldname"); //组件文案
    	
    	RadioGroupEdit radioGroupEdit = this.getControl("radiogroupfield");
    	ComboItem comboItem = new ComboItem();
    	// String.valueOf makes a missing parameter the text "null" instead of failing.
    	comboItem.setId(String.valueOf(radiofieldkey));
    	comboItem.setCaption(new LocaleString(String.valueOf(radiofieldname)));
		List<ComboItem> list = new ArrayList<>();
		list.add(comboItem );
		// The group's items are replaced by this one-element list.
		radioGroupEdit.setComboItems(list);
		
		
		RadioEdit radioEdit = this.getControl("radiofield");
		// The radio is tied to the group by its key, and its id and key equal the combo item id so
		// it stands for that one option.
		radioEdit.setGroup(radioGroupEdit.getKey());
		radioEdit.setId(String.valueOf(radiofieldkey));
		radioEdit.setKey(String.valueOf(radiofieldkey));
		radioEdit.setCaption(new LocaleString(String.valueOf(radiofieldname)));

		// Redraws the "radioflex" container so the options set at runtime appear.
		this.getView().updateView("radioflex");
    	
    }
    
    
}
