/*
 * Shows person details in a header subform. Each field listed in
 * CommonConstants.HEAD_PERSON_FIELDS is filled from the custom parameter with the same key, either
 * as label text or as an image URL. When that parameter is empty, the control and its icon are
 * hidden. A JSON list under visibleFields then names further controls to hide.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.constants.CommonConstants;

import org.apache.commons.collections.MapUtils;

/**
 * 显示人员信息插件类
 *
 */
public class HeadUserInfoPlugin extends HRDataBaseEdit {

    /**
     * 在模型绑定数据之前进行操作
     *
     * @param beforeBindDataEvent 模型绑定数据之前的事件对象
     */
    @Override
    public void beforeBindData(EventObject beforeBindDataEvent) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        setPersonInfo(customParams);
    }

    /**
     * 设置人员信息控件
     *
     * @param customParams 自定义参数
     */
    private void setPersonInfo(Map<String, Object> customParams) {
        for (String key : CommonConstants.HEAD_PERSON_FIELDS) {
            // Because of the cast, values must be strings or null; the parameter key also serves
            // as the control key.
            String val = (String) customParams.get(key);
            if (HRStringUtils.isEmpty(val)) {
                //值为空时隐藏该控件及其图标
                getView().setVisible(Boolean.FALSE, key, key + "_icon");
            } else {
                Control control = getView().getControl(key);
                if (control instanceof Label) {
                    Label label = (Label) control;
                    label.setText(val);
                } else if (control instanceof Image) {
                    Image image = (Image) control;
                    // Image values are turned into full URLs by HRImageUrlUtil; controls of any
                    // other type are left unchanged.
                    image.setUrl(HRImageUrlUtil.getImageFullUrl(val));
                }
            }
        }
        // Every key listed under visibleFields is set invisible; for example, ["a","b"] hides
        // controls a and b.
        String visibleFieldsStr = MapUtils.getString(customParams, "visibleFields");
        if (HRStringUtils.isEmpty(visibleFieldsStr)) {
            return;
        }
        List<String> visibleFields = SerializationUtils.fromJsonString(visibleFieldsStr, List.class);
        getView().setVisible(Boolean.FALSE, visibleFields.toArray(new String[0]));
    }


}
