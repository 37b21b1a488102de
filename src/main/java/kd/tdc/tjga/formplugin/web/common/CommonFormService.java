/*
 * Static helpers that a form plugin calls to open a modal tip form, show confirm boxes with
 * relabelled buttons, and restyle a status label. Each method acts on the view of the plugin
 * passed in. The dialog and confirm methods route their close or confirm callbacks back to that
 * same plugin under a caller-given action key or callback id, so the plugin's own callback handler
 * must check that key to react to the right dialog.
 */
package kd.tdc.tjga.formplugin.web.common;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public class CommonFormService {
    /**
     * 显示提示对话框
     *
     * @param content
     * @param plugin
     * @param actionKey
     * @return
     */
    public static String showDialogTip(String content, AbstractFormPlugin plugin, String actionKey) {
        // Opens the tjga_dialogtip form modally and passes the text as the textContent custom
        // parameter, the same key DialogTipEdit reads into its content field. The returned page id
        // identifies the opened form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tjga_dialogtip");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("textContent", content);
        showParameter.setCustomParams(customMap);
        // On close, the platform calls back into the given plugin with actionKey, which lets the
        // plugin tell this dialog apart from its others.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionKey);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
        return showParameter.getPageId();
    }

    /**
     * 默认确认取消
     *
     * @param plugin
     * @param message
     * @param callBackId
     */
    public static void showDefaultConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        // Loads localized captions for the two buttons, then delegates to the five-argument
        // overload.
        String yesMsg = ResManager.loadKDString("确认切换", "CommonFormService_0", "tdc-tjga-formplugin");
        String cancelMsg = ResManager.loadKDString("返回编辑", "CommonFormService_1", "tdc-tjga-formplugin");
        showDefaultConfirm(plugin, message, callBackId, yesMsg, cancelMsg);
    }

    /**
     * 默认确认取消
     *
     * @param plugin
     * @param message
     * @param callBackId
     * @param yesMsg
     * @param cancelMsg
     */
    public static void showDefaultConfirm(AbstractFormPlugin plugin, String message, String callBackId, String yesMsg, String cancelMsg) {
        // Keys are MessageBoxResult codes. The Cancel and Yes entries replace the captions of the
        // two buttons of the OKCancel box.
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancelMsg);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesMsg);
        plugin.getView().showConfirm(message, "",
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(callBackId, plugin),
                btnNameMaps);
    }

    /**
     * Shows the message with MessageBoxOptions.None and relabels only the Cancel entry with a
     * localized acknowledge caption. The callback id still reaches the plugin through the
     * listener.
     */
    public static void showDefaultCancelConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        String cancelMsg = ResManager.loadKDString("我知道了", "CommonFormService_2", "tdc-tjga-formplugin");
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancelMsg);
        plugin.getView().showConfirm(message, "",
                MessageBoxOptions.None, ConfirmTypes.Default, new ConfirmCallBackListener(callBackId, plugin),
                btnNameMaps);
    }

    /**
     * 设置状态提示和按钮样式
     *
     * @param plugin
     * @param labelAp
     */
    public static void showStatusBtnControl(AbstractFormPlugin plugin, String labelAp,
                                            String statusTip, String foreColor, String backColor) {
        // An empty statusTip keeps the label's current value, but the colour and border updates
        // below still run.
        if (HRStringUtils.isNotEmpty(statusTip)) {
            //设置值
            plugin.getView().getModel().setValue(labelAp, statusTip);
        }
        // Three separate metadata updates go to the same control: fc receives the foreground
        // colour, bc the background colour, and s.b a map with four sides l, r, t, b. For example,
        // foreColor #ff0000 gives each side 1px_solid_#ff0000.
        HashMap<String, Object> itemMap = new HashMap<>(1);
        itemMap.put("fc", foreColor);
        plugin.getView().updateControlMetadata(labelAp, itemMap);
        HashMap<String, Object> flexMap = new HashMap<>(1);
        flexMap.put("bc", backColor);
        plugin.getView().updateControlMetadata(labelAp, flexMap);

        HashMap<String, Object> leftBordMap = new HashMap<>(4);
        HashMap<String, Object> leftBordStyleMap = new HashMap<>(1);
        HashMap<String, Object> styleMap = new HashMap<>(1);
        leftBordMap.put("l", "1px_solid_" + foreColor);
        leftBordMap.put("r", "1px_solid_" + foreColor);
        leftBordMap.put("t", "1px_solid_" + foreColor);
        leftBordMap.put("b", "1px_solid_" + foreColor);
        leftBordStyleMap.put("b", leftBordMap);
        styleMap.put("s", leftBordStyleMap);
        plugin.getView().updateControlMetadata(labelAp, styleMap);
    }

}
