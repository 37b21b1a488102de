/*
 * Opens "tjga_rankstdinfoshow" with rank standard 601, eligibility entry 41, job 31 and a grade
 * id. It checks the title, the standard rows and the eligibility conditions, and that a slide
 * event reloads the page with new params. Setup seeds grades 501 and 502 and conditions for two
 * channels.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.host.MemoryStore;

public class RankStandardInfoShowPluginTest {

    @Before
    public void seed() {
        MemoryStore.clear();
        AssessFixture.rankStd(true, "10", "10");
        save("hbjm_jobhr", "id", 31L, "name", "工程师");
        save("hbjm_jobgradehr", "id", 501L, "name", "P5");
        save("hbjm_jobgradehr", "id", 502L, "name", "P6");
        // Eligibility 4 has isopengreen true and conditions for channels "1" and "2", and both
        // must be shown.
        save("tjga_eligibilityentry", "id", 41L, "eligibility", of("tjga_eligibility", "id", 4L, "isopengreen", true),
                "entryentity", rows(of("e", "channel", "1", "realcondescription", "司龄满2年"),
                        of("e", "channel", "2", "realcondescription", "特殊贡献")));
    }

    private static FormView show(long gradeId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_rankstdinfoshow");
        // customKey names the custom event that later reloads the form.
        parameter.setCustomParam("customKey", "afterShowSlideBill");
        parameter.setCustomParam("rankstdid", 601L);
        parameter.setCustomParam("eligibilityentryid", 41L);
        parameter.setCustomParam("supjobid", 31L);
        parameter.setCustomParam("supjobgradeid", gradeId);
        return FormHost.open(parameter, null);
    }

    @Test
    public void showsTheGradesItemsAndBothChannelsConditions() {
        FormView view = show(501L);

        assertEquals("工程师-P5-职级标准", view.getControlState("titlelabel").get("text"));
        // Grade 501 gives two standard rows from the rank standard fixture, the first weighted 40.
        assertEquals(2, view.getModel().getEntryRowCount("rankstdentry"));
        assertEquals(40, view.getModel().getValue("weightper", 0));
        assertEquals("司龄满2年", view.getModel().getValue("realcondescription", 0));
        assertEquals("特殊贡献", view.getModel().getValue("realcondescription", 1));
    }

    @Test
    public void slideContainerReloadsItWithNewParams() {
        FormView view = show(501L);

        // The event's params replace supjobgradeid with 502. The title follows, and grade 502 has
        // no standard rows.
        view.customEvent("afterShowSlideBill", "afterShowSlideBill", "{\"params\":{\"supjobgradeid\":502}}");

        assertEquals("工程师-P6-职级标准", view.getControlState("titlelabel").get("text"));
        assertEquals(0, view.getModel().getEntryRowCount("rankstdentry"));
    }
}
