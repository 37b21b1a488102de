/*
 * Shows the person header card from a caller form and checks how its plug-in maps custom
 * parameters onto label texts, the photo URL and the visibility of fields and their icons.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;

public class HeadUserInfoPluginTest {

    @Test
    public void personCardShowsTheGivenFieldsAndHidesTheEmptyOnesAndTheListedOnes() {
        Map<String, Object> params = new HashMap<>();
        params.put("imageap", "photo/1001.png");
        params.put("name", "张三");
        params.put("number", "E1001");
        params.put("currjob", "");
        // The visibleFields parameter is a JSON array string, and the fields it lists end up
        // hidden in the assertions below.
        params.put("visibleFields", "[\"currlevel\",\"levelduration\"]");

        FormView card = CallerPlugin.showFrom("test_caller", "tjga_headuserinfo", params);

        assertEquals("张三", card.getControlState("name").get("text"));
        assertEquals("E1001", card.getControlState("number").get("text"));
        // A relative photo path is turned into a full URL under the file server base.
        assertEquals("http://localhost:8080/ierp/fileserver/photo/1001.png", card.getControlState("imageap").get("url"));
        assertTrue(card.isVisible("name"));
        assertTrue(card.isVisible("name_icon"));
        // a field left empty, or not given at all, is hidden with its icon
        for (String key : new String[]{"currjob", "currjob_icon", "diploma", "diploma_icon"}) {
            assertFalse(key, card.isVisible(key));
        }
        assertFalse(card.isVisible("currlevel"));
        assertFalse(card.isVisible("levelduration"));
        assertTrue(card.isVisible("currgrade"));
    }
}
