/*
 * Exercises the CommonFormService helpers against a caller form hosted in memory. Each test asks
 * the service to show a dialog, a confirm box or a styled status label for the CallerPlugin, then
 * checks what the host recorded. It then drives the answer back and reads the callbacks the
 * plug-in stored. The before-method opens a fresh caller view for every test, so the caller's
 * callback lists and queued confirms always start empty.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

public class CommonFormServiceTest {
    private FormView callerView;
    private CallerPlugin caller;

    @Before
    public void openCaller() {
        // Each test gets its own caller page, so confirms queued by one test can't show up at
        // index 0 in another.
        callerView = FormHost.open("test_caller");
        // The cast relies on test_caller having a CallerPlugin as its first plug-in; its closed
        // and answered lists are the only way the tests see callbacks.
        caller = (CallerPlugin) callerView.getPlugins().get(0);
    }

    @Test
    public void dialogTipShowsTheTextModallyAndReportsItsCloseWithTheActionKey() {
        // The service returns the page id of the dialog it showed, which is the handle used to
        // fetch the dialog's view.
        String pageId = CommonFormService.showDialogTip("评估维度已变更", caller, "dimCallBack");

        FormView dialog = FormHost.getView(pageId);
        assertEquals("tjga_dialogtip", dialog.getFormShowParameter().getFormId());
        // The dialog's parent must be the caller's own view, otherwise closing it would not reach
        // caller.closed below.
        assertSame(callerView, dialog.getParentView());
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("评估维度已变更", dialog.getModel().getValue("content"));

        // Return data is set before close because the closed callback takes whatever was returned
        // at that moment; closing first would report no data.
        dialog.returnDataToParent("ok");
        dialog.close();
        assertEquals(1, caller.closed.size());
        assertEquals("dimCallBack", caller.closed.get(0).getActionId());
        assertEquals("ok", caller.closed.get(0).getReturnData());
    }

    @Test
    public void defaultConfirmOffersSwitchOrReturnAndReportsTheAnswer() {
        CommonFormService.showDefaultConfirm(caller, "切换后数据将丢失", "switchCallBack");

        FormView.Confirm confirm = callerView.getConfirms().get(0);
        assertEquals("切换后数据将丢失", confirm.message);
        assertEquals(MessageBoxOptions.OKCancel, confirm.options);
        Map<Integer, String> buttons = confirm.btnNameMaps;
        // Button captions are keyed by the integer value of MessageBoxResult, so Yes carries the
        // switch caption and Cancel the return-to-edit caption, even though the box uses OKCancel
        // options.
        assertEquals("确认切换", buttons.get(MessageBoxResult.Yes.getValue()));
        assertEquals("返回编辑", buttons.get(MessageBoxResult.Cancel.getValue()));

        callerView.answerConfirm(MessageBoxResult.Yes);
        assertEquals("switchCallBack", caller.answered.get(0).getCallBackId());
        assertEquals(MessageBoxResult.Yes, caller.answered.get(0).getResult());
    }

    @Test
    public void cancelConfirmOffersOnlyIKnowAndReportsTheAnswer() {
        CommonFormService.showDefaultCancelConfirm(caller, "已有进行中的评定", "knowCallBack");

        FormView.Confirm confirm = callerView.getConfirms().get(0);
        // With None options the single custom Cancel button is the only way to answer, which is
        // why Cancel is the reply tested below.
        assertEquals(MessageBoxOptions.None, confirm.options);
        assertEquals(1, confirm.btnNameMaps.size());
        assertEquals("我知道了", confirm.btnNameMaps.get(MessageBoxResult.Cancel.getValue()));

        callerView.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("knowCallBack", caller.answered.get(0).getCallBackId());
        assertEquals(MessageBoxResult.Cancel, caller.answered.get(0).getResult());
    }

    @Test
    public void statusLabelWithoutTipKeepsItsValueButTakesTheColours() {
        callerView.getModel().setValue("linkstatus", "已提交");

        // An empty tip leaves the value set above untouched; only the font colour, background
        // colour and border are applied.
        CommonFormService.showStatusBtnControl(caller, "linkstatus", "", "#1BA854", "#EBF8EE");

        assertEquals("已提交", callerView.getModel().getValue("linkstatus"));
        Map<String, Object> state = callerView.getControlState("linkstatus");
        assertEquals("#1BA854", state.get("fc"));
        assertEquals("#EBF8EE", state.get("bc"));
        // The border sits under "s" then "b", and each of the four sides must be 1px solid in the
        // font colour, not the background colour.
        Map<?, ?> border = (Map<?, ?>) ((Map<?, ?>) state.get("s")).get("b");
        for (String side : new String[]{"l", "r", "t", "b"}) {
            assertEquals("1px_solid_#1BA854", border.get(side));
        }
    }
}
