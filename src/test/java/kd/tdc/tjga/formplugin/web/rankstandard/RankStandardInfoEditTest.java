/*
 * Drives the rank standard editor and checks how it reacts to loading, choosing, clearing or
 * switching a job, and editing its evaluation dimensions. Each test seeds the shared records
 * first. The ExternalService system parameter basedon is process-wide, so tests that switch it to
 * "10" rely on the after-hook to put it back to "20". Results are read from the model, control
 * states, shown child forms and the view's notifications list, whose entries keep the order in
 * which the messages were raised.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.BARE_JOB;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.FORM;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.G2;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.JAVA;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.JOB;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.L1;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.open;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.rowId;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.saved;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.shown;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.withJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

public class RankStandardInfoEditTest {

    @Before
    public void seed() {
        RankStdFixture.seed();
    }

    @After
    public void gradeMode() {
        // Tests here set basedon to "10" to build the standard by levels. Resetting it after each
        // test brings back grade-based standards, with G ranges and jobgradev rows, for the next
        // test.
        ExternalService.setSystemParam("tjga", "basedon", "20");
    }

    /**
     * Reads the persisted record straight from the store, not through a view, so a change saved
     * back to it is seen by the next form opened.
     */
    private static DynamicObject stored(Object pk) {
        return MemoryStore.get(FORM, pk);
    }

    @Test
    public void titleNamesTheStandard() {
        // A new standard has only the form title, and a saved one adds its name after a hyphen.
        assertEquals("职级标准", open(null, OperationStatus.ADDNEW).getFormShowParameter().getCaption());
        assertEquals("职级标准-工程师标准", open(saved(), OperationStatus.VIEW).getFormShowParameter().getCaption());
    }

    @Test
    public void loadingBuildsTheDimensionsOneTabPerGradeAndTheSubmittedButtons() {
        Object pk = saved();
        DynamicObject standard = stored(pk);
        // Marks the stored standard as status B before opening it, and the test then expects the
        // audit button to show, as for a submitted standard.
        standard.set("status", "B");
        MemoryStore.save(standard);

        FormView view = open(pk, OperationStatus.EDIT);

        // The dimension combo lists each dimension as id=name. The tab for grade 42 opens in the
        // editor's own status and gets its grade id as a custom parameter.
        assertEquals("[71=专业能力, 72=通用素质]", view.getControlState("evaldim").get("comboItems").toString());
        assertEquals("42", shown(view, "tjga_rankstdcapentry").getCustomParam("jobLevelGradeId"));
        assertEquals(OperationStatus.EDIT, shown(view, "tjga_rankstdcapentry").getStatus());
        assertTrue(view.isVisible("bar_audit"));
        // Building the combo and tabs on load must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void editShowsNextPageAndViewIsReadOnlyWithHistoryButtonsWhenEnabled() {
        Object pk = saved();
        FormView edit = open(pk, OperationStatus.EDIT);
        FormView view = open(pk, OperationStatus.VIEW);
        // The option showhisversion opens a historical view, which hides the insert-data button
        // that a normal view shows.
        FormView history = open(pk, OperationStatus.VIEW, "option", "showhisversion");

        // In edit mode the eligibility panel and the history button are hidden and the next-page
        // button is shown.
        assertFalse(edit.isVisible("eligilibityflexpanel"));
        assertFalse(edit.isVisible("btn_hisversion"));
        assertTrue(edit.isVisible("btn_nextpage"));
        assertTrue(view.isVisible("btn_insertdata"));
        assertFalse(view.isVisible("btn_save"));
        assertFalse(history.isVisible("btn_insertdata"));
    }

    @Test
    public void insertDataPageTakesTheChangedModeAndLocksTheJob() {
        Object pk = saved();
        // Switching basedon before opening makes the insert-data page build its rows from job
        // levels and take the current mode, 10.
        ExternalService.setSystemParam("tjga", "basedon", "10");

        // ADDNEW with boid pointing at the saved standard and the insert-data action opens a page
        // based on that standard, titled with its stored name.
        FormView view = open(null, OperationStatus.ADDNEW, "boid", pk, "his_action", "open_insert_data_page",
                "option", "insertdata_his", "fromPage", "fromHisAction");

        assertEquals("职级标准-工程师标准", view.getFormShowParameter().getCaption());
        assertEquals("10", view.getModel().getValue("basedon"));
        // Level rows run L1 and L1 + 1, shown as range L1-L2. Item rows start empty, the job field
        // is locked and save is hidden.
        assertEquals(L1 + 1, rowId(view, "rankstdrentry", 1, "joblevelv"));
        assertEquals("L1-L2", view.getModel().getValue("levelgraderangetxt"));
        assertTrue(view.getModel().getEntryEntity("rankstdablentry").isEmpty());
        assertEquals(false, view.getControlState("job").get("enable"));
        assertFalse(view.isVisible("btn_save"));
        assertEquals("1", view.getPageCache().get("skipValidateVersionChange"));
    }

    @Test
    public void choosingAJobFillsItsRangeDimensionsAndOneTabPerGrade() {
        // withJob opens a new standard and picks JOB, which uses grade scheme 31 and spans G1 to
        // G2.
        FormView view = withJob();

        assertEquals(31L, view.getModel().getDataEntity().getLong("jobgradescmv.id"));
        assertEquals("技术/-/软件", view.getModel().getValue("jobseqfclasstxt"));
        assertEquals("G1-G2", view.getModel().getValue("levelgraderangetxt"));
        assertEquals(G2, rowId(view, "rankstdrentry", 1, "jobgradev"));
        // Multi-select values are stored comma-wrapped, here both dimensions 71 and 72. One child
        // form is shown per grade, the second with target key 42, and the first grade's tab, 41,
        // is selected.
        assertEquals(",71,72,", view.getModel().getValue("evaldim"));
        assertEquals(2, view.getShownForms().size());
        assertEquals("42", view.getShownForms().get(1).getOpenStyle().getTargetKey());
        assertEquals("41", view.getControlState("ranktab").get("currentTab"));
    }

    @Test
    public void aJobWithoutRangeOrWithAStandardIsRejected() {
        // Saving a standard first makes JOB already used, which the second check needs.
        saved();
        FormView view = open(null, OperationStatus.ADDNEW);

        // BARE_JOB has no grade range, so the value is set back to null and an error is raised.
        view.getModel().setValue("job", BARE_JOB);
        assertNull(view.getModel().getValue("job"));
        assertEquals("error: 找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                view.getNotifications().get(0));
        // JOB now has a standard, so it is refused too, and its message is the second
        // notification.
        view.getModel().setValue("job", JOB);
        assertNull(view.getModel().getValue("job"));
        assertEquals("error: 所选职位已经存在对应的职级标准。", view.getNotifications().get(1));
    }

    @Test
    public void clearingTheJobAsksNoRestoresItYesResetsTheStandard() {
        FormView view = withJob();

        // Clearing the job asks first, with callback id job. Cancel puts JOB back, while Yes
        // clears the job, the dimensions and the grade rows and hides the level tab.
        view.getModel().setValue("job", null);
        assertEquals("job", view.getConfirms().get(0).listener.getCallBackId());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(JOB, view.getModel().getDataEntity().getLong("job.id"));
        view.getModel().setValue("job", null);
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(view.getModel().getValue("job"));
        assertNull(view.getModel().getValue("evaldim"));
        assertTrue(view.getModel().getEntryEntity("rankstdrentry").isEmpty());
        assertFalse(view.isVisible("leveldimtab"));
    }

    @Test
    public void switchingToAnotherJobTakesItsSchemeSequenceAndRange() {
        // Job 12 uses scheme 33 over grade scheme 31 and sequence 管理, spans grade G2 (seq 2) to
        // grade 43 (seq 3), and has the Java capacity item linked.
        save("hbjm_jobhr", "id", 12L, "name", "架构师", "jobscm", of("hbjm_jobscmhr", "id", 33L, "jobgradescm",
                of("x", "id", 31L)), "jobseq", of("s", "id", 62L, "name", "管理"), "lowjobgrade",
                of("g", "id", G2, "jobgradeseq", 2), "highjobgrade", of("g", "id", 43L, "jobgradeseq", 3));
        save("hrti_jobcapacityitem", "job", of("j", "id", 12L), "capacityitem", of("i", "id", JAVA));
        FormView view = withJob();

        // Changing to another job asks for confirmation as clearing does. After Yes the standard
        // is rebuilt from job 12: the first row is G2, the range is G2-G3, and the scheme and
        // sequence text come from that job.
        view.getModel().setValue("job", 12L);
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(G2, rowId(view, "rankstdrentry", 0, "jobgradev"));
        assertEquals("G2-G3", view.getModel().getValue("levelgraderangetxt"));
        assertEquals(33L, view.getModel().getDataEntity().getLong("jobscm.id"));
        assertEquals("管理/-/-", view.getModel().getValue("jobseqfclasstxt"));
    }

    @Test
    public void jobPickerShowsUsedJobsToo() {
        // The job F7 opens with isShowUsed true, so jobs that already have a standard stay listed.
        // Such a job is refused only when it is selected.
        assertEquals(true, open(null, OperationStatus.ADDNEW).openF7("job", -1).getCustomParam("isShowUsed"));
    }

    @Test
    public void viewJobInfoNeedsAJobThenShowsItsCard() {
        FormView view = open(null, OperationStatus.ADDNEW);
        // Without a job the operation only shows a tip.
        view.invokeOperation("viewjobinfo");
        assertEquals("tip: 请先选择“适用职位”。", view.getNotifications().get(0));

        view = withJob();
        view.invokeOperation("viewjobinfo");
        // With a job it opens the job card in view mode, passing the ids and the two texts as
        // strings.
        FormShowParameter card = shown(view, "tjga_rankstdjobinfo");
        assertEquals("10", card.getCustomParam("jobid"));
        assertEquals("31", card.getCustomParam("jobgradescmvid"));
        assertEquals("G1-G2", card.getCustomParam("levelgraderangetxt"));
        assertEquals("技术/-/软件", card.getCustomParam("jobseqfclasstxt"));
        assertEquals(OperationStatus.VIEW, card.getStatus());
    }

    @Test
    public void dimensionsNeedAJobAndAtLeastOneAndSyncTheRealOnes() {
        FormView view = open(null, OperationStatus.ADDNEW);
        // Clicking the dimension field before a job is chosen gives a tip.
        view.click("evaldim");
        assertEquals("tip: 请先选择“适用职位”。", view.getNotifications().get(0));

        view = withJob();
        // Emptying the dimensions is refused with a tip and the old value ",71,72," is kept. A
        // valid change also rewrites the realevaldim collection to match, here as one row, 72.
        view.getModel().setValue("evaldim", "");
        assertEquals("tip: 请选择至少一项评估维度。", view.getNotifications().get(0));
        assertEquals(",71,72,", view.getModel().getValue("evaldim"));
        view.getModel().setValue("evaldim", ",72,");
        assertEquals(1, view.getModel().getDataEntity().getDynamicObjectCollection("realevaldim").size());
        assertEquals(72L, rowId(view, "realevaldim", 0, "fbasedataid"));
    }
}
