/*
 * Shows the bill header card from a caller form with custom parameters, and checks how the card's
 * plug-in maps them onto field values, label texts, visibility and status colours. The third test
 * keeps the parameters but uses a different caller form, showing that the parent form decides
 * whether operator and time appear.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;

public class HeadBillInfoPluginTest {

    /**
     * A fresh map per call lets each test add its own optional keys without affecting the others.
     */
    private static Map<String, Object> billParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("billtypename", "职级评定申请");
        params.put("billno", "APPLY-0001");
        params.put("org", "总部");
        return params;
    }

    @Test
    public void billCardShowsTheBillOperatorLabelsAndStyledStatus() {
        Map<String, Object> params = billParams();
        params.put("operator", "李四");
        params.put("operationtime", "2026-12-01 10:00");
        // The operatorkey and operationtimekey parameters become the texts of the label controls,
        // not model values.
        params.put("operatorkey", "复核人");
        params.put("operationtimekey", "复核时间");
        // The status tip becomes the linkstatus value and makes it visible, while fc and bc go to
        // that control's font and background colours.
        params.put("statustip", "待复核");
        params.put("fc", "#FF991C");
        params.put("bc", "#FFF5E8");

        FormView card = CallerPlugin.showFrom("test_caller", "tjga_headbillinfo", params);

        assertEquals("职级评定申请", card.getModel().getValue("billtypename"));
        assertEquals("APPLY-0001", card.getModel().getValue("billno"));
        assertEquals("总部", card.getModel().getValue("org"));
        assertEquals("李四", card.getModel().getValue("operator"));
        assertEquals("2026-12-01 10:00", card.getModel().getValue("operationtime"));
        assertEquals("复核人", card.getControlState("operatorkey").get("text"));
        assertEquals("复核时间", card.getControlState("operationtimekey").get("text"));
        assertTrue(card.isVisible("operatorap"));
        assertEquals("待复核", card.getModel().getValue("linkstatus"));
        assertTrue(card.isVisible("linkstatus"));
        assertEquals("#FF991C", card.getControlState("linkstatus").get("fc"));
        assertEquals("#FFF5E8", card.getControlState("linkstatus").get("bc"));
    }

    @Test
    public void billCardWithoutOperatorOrStatusShowsDashesAndHidesTheStatus() {
        // Without operator or time the fields show "-"; without a status tip the status stays null
        // and hidden, and no label text is set.
        FormView card = CallerPlugin.showFrom("test_caller", "tjga_headbillinfo", billParams());

        assertEquals("-", card.getModel().getValue("operator"));
        assertEquals("-", card.getModel().getValue("operationtime"));
        assertFalse(card.isVisible("linkstatus"));
        assertNull(card.getModel().getValue("linkstatus"));
        assertNull(card.getControlState("operatorkey").get("text"));
    }

    @Test
    public void billCardUnderADataReviewHidesOperatorAndTime() {
        // Only the caller form changes here, so hiding the operator and time panels comes from the
        // parent being a data review form.
        FormView card = CallerPlugin.showFrom("test_datareviewcaller", "tjga_headbillinfo", billParams());

        assertFalse(card.isVisible("operatorap"));
        assertFalse(card.isVisible("operationtimeap"));
    }
}
