/*
 * Exercises four small rank-standard forms against an in-memory store: a job info panel filled
 * from custom parameters, a level picker built from the one option its caller names, a demo
 * evaluation form that carries fixed sample rows, and the rank-standard F7 list with its tree list
 * plugin. Each test either seeds records with Records.save or opens a view with
 * RankStdFixture.open, then checks model values, control state and visibility.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.formplugin.web.Records;

public class RankStdSmallFormsTest {

    @Before
    public void setUp() {
        // Clearing the store before each test keeps row positions such as get(0) fixed to the
        // records that test seeds.
        MemoryStore.clear();
    }

    @Test
    public void jobInfoShowsTheJobAndTheLevelSchemeWithItsRange() {
        // The job record must be stored before the form opens, because the test expects jobid "41"
        // to come back as job.name.
        save("hbjm_jobhr", "id", 41L, "name", "软件工程师");
        FormView info = open("test_rankstd", "tjga_rankstdjobinfo", "jobid", "41", "jobscmid", "42",
                "jobseqfclasstxt", "技术/研发/软件", "joblevelscmvid", "43", "currbasedon", "10", "levelgraderangetxt", "P5-P7");

        assertEquals("软件工程师", info.getModel().getDataEntity().getString("job.name"));
        assertEquals(42L, info.getModel().getDataEntity().getLong("jobscm.id"));
        assertEquals(43L, info.getModel().getDataEntity().getLong("joblevelscmv.id"));
        // The caller passes the range as "levelgraderangetxt", but the form shows it in
        // "levelrangetxt".
        assertEquals("P5-P7", info.getModel().getValue("levelrangetxt"));
        assertEquals("技术/研发/软件", info.getModel().getValue("jobseqfclasstxt"));
        // With only a level scheme version passed, the level field is shown while the grade scheme
        // version and grade range fields stay hidden.
        assertTrue(info.isVisible("joblevelscmv"));
        assertFalse(info.isVisible("jobgradescmv"));
        assertFalse(info.isVisible("graderangetxt"));
    }

    @Test
    public void levelSelectOffersTheOneOptionTheCallerNames() {
        FormView select = open("test_caller", "tjga_rankstdlevelselect", "radiofieldkey", "p6", "radiofieldname", "P6 高级");

        // The radio group holds one combo item built from radiofieldkey and radiofieldname, and
        // the control keyed by radiofieldkey ("p6") gets the same caption.
        ComboItem option = ((List<ComboItem>) select.getControlState("radiogroupfield").get("comboItems")).get(0);
        assertEquals("p6", option.getId());
        assertEquals("P6 高级", option.getCaption().getLocaleValue());
        assertEquals("radiogroupfield", select.getControlState("radiofield").get("group"));
        assertEquals("P6 高级", select.getControlState("p6").get("caption"));
    }

    @Test
    public void employeeEvaluationDemoShowsTwoSampleRows() {
        FormView demo = open("test_caller", "tjga_employeeevaldemo");

        List<DynamicObject> rows = demo.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Index 1 is the second sample row, and its seq of 2 shows that seq counts from 1.
        assertEquals("通用能力/学习能力/1级/符合", rows.get(1).get("group") + "/" + rows.get(1).get("item") + "/"
                + rows.get(1).get("rank") + "/" + rows.get(1).get("evalselfresult"));
        assertEquals(2, rows.get(1).get("seq"));
    }

    @Test
    public void rankStandardF7ListShowsTheStandards() {
        save("tjga_rankstandardinfo", "number", "RS-001", "name", "软件工程师职级标准");

        ListView list = Records.openList("tjga_rankstandardf7");

        // The F7 list must run the tree list plugin as its first plugin.
        assertTrue(list.getPlugins().get(0) instanceof RankStandardF7TreeListPlugin);
        assertEquals("RS-001", list.getRows().get(0).get("number"));
    }
}
