/*
 * Checks the rank standard's save, submit, unaudit, confirm-change and insert-history operations.
 * A save or insert stops and shows a tjga_dialogtip dialog when stored data no longer matches the
 * standard: a new capacity item version, a wider job grade range or a changed basedon mode. The
 * tests expect the standard brought up to date once that dialog is closed. Saved results are
 * checked by reading the stored record from MemoryStore, and the after-hook sets basedon back to
 * "20" because some tests set it to "10".
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.FORM;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.JAVA;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.JOB;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.L1;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.filled;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.layTabs;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.open;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.page;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.rowId;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.saved;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.shown;
import static kd.tdc.tjga.formplugin.web.rankstandard.RankStdFixture.withJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * Saving, submitting and changing the rank standard.
 */
public class RankStandardOperationsTest {

    @Before
    public void seed() {
        RankStdFixture.seed();
    }

    @After
    public void gradeMode() {
        ExternalService.setSystemParam("tjga", "basedon", "20");
    }

    /**
     * Checks the tip dialog's text, closes it through its own page id and returns the editor. The
     * asserts that follow see how the editor reacted to that close.
     */
    private static FormView closeDialog(FormView view, String text) {
        FormShowParameter dialog = shown(view, "tjga_dialogtip");
        assertEquals(text, dialog.getCustomParam("textContent"));
        FormHost.getView(dialog.getPageId()).close();
        return view;
    }

    @Test
    public void saveBuildsTheEntriesFromTheTabsAndStoresThem() {
        // The standard completed by filled saves without prompts, and the stored record then holds
        // four item rows built from the tab pages.
        FormView view = filled(open(null, OperationStatus.ADDNEW));

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject standard = MemoryStore.get(FORM, view.getModel().getDataEntity().getPkValue());
        assertEquals(4, standard.getDynamicObjectCollection("rankstdablentry").size());
        // The item row refers to id JAVA + 100 rather than JAVA. Review form 191 is stored on the
        // second grade row, and bsed must be set.
        assertEquals(JAVA + 100, standard.getDynamicObjectCollection("rankstdablentry").get(2).getLong("capitemv.id"));
        assertEquals(191L, standard.getDynamicObjectCollection("rankstdrentry").get(1).getLong("reviewformv.id"));
        assertTrue(standard.get("bsed") != null);
    }

    @Test
    public void savingWithoutNumberNameOrJobTellsWhatIsMissing() {
        FormView view = open(null, OperationStatus.ADDNEW);

        // With nothing filled, the three missing fields are named in one tip and nothing reaches
        // the store.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("tip: 请填写“编码”、“名称”、“适用职位”。", view.getNotifications().get(0));
        assertTrue(MemoryStore.query(FORM, null).isEmpty());
    }

    @Test
    public void savingFromAListReopensTheStandardInViewAndClosesTheEditor() {
        // The editor is opened from another page as a bill, so the saved record can be handed
        // back. The caller gets a second shown form in view mode for the same pk with the success
        // message, and the editor closes.
        FormView list = FormHost.open("test_caller");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        list.showForm(parameter);
        FormView view = filled(FormHost.getView(parameter.getPageId()));

        view.invokeOperation("save");

        BillShowParameter reopened = (BillShowParameter) list.getShownForms().get(1);
        assertEquals(view.getModel().getDataEntity().getPkValue(), reopened.getPkId());
        assertEquals(OperationStatus.VIEW, reopened.getStatus());
        assertEquals("[success: 保存成功。]", FormHost.getView(reopened.getPageId()).getNotifications().toString());
        assertTrue(view.isClosed());
    }

    @Test
    public void submitViewsTheTabPagesUnauditEditsThemAndConfirmingMakesAllReadOnly() {
        FormView view = open(saved(), OperationStatus.EDIT);
        // layTabs lays out the tab pages so their views exist. pro is the page for grade 41 and
        // dimension 71.
        layTabs(view);
        FormView pro = page(view, "rankstdbehandlevelentry_4171");

        // Submit puts the tab pages in view mode and disables their entry grids. Unaudit brings
        // them back to edit with save visible, and confirmchange locks them again, hides its own
        // button and shows the eligibility panel.
        view.invokeOperation("submit");
        assertEquals(OperationStatus.VIEW, page(view, "rankstdcapentry_42").getFormShowParameter().getStatus());
        assertEquals(false, pro.getControlState("entryentity").get("enable"));
        view.invokeOperation("unaudit");
        assertEquals(OperationStatus.EDIT, page(view, "rankstdevalsch_41").getFormShowParameter().getStatus());
        assertTrue(view.isVisible("bar_save"));
        view.invokeOperation("confirmchange");
        // The page is looked up again after confirmchange before its status is checked.
        pro = page(view, "rankstdbehandlevelentry_4171");
        assertEquals(OperationStatus.VIEW, pro.getFormShowParameter().getStatus());
        assertFalse(view.isVisible("btn_confirmchange"));
        assertTrue(view.isVisible("eligilibityflexpanel"));
    }

    @Test
    public void insertingDataNeedsTheCreatingOrgAndTheCurrentMode() {
        Object pk = saved();
        // useorgId 2 is not the org that created the standard, so the insert is refused with a
        // tip.
        FormView view = open(pk, OperationStatus.VIEW, "useorgId", "2");
        assertFalse(view.invokeOperation("insertdata_his").isSuccess());
        assertEquals("tip: 不能变更非本组织创建的数据。", view.getNotifications().get(0));

        // In level mode the saved grade-based standard no longer matches, so the insert stops at
        // the mode-change dialog. After the dialog closes basedon reads 10, and both attempts are
        // recorded as operations.
        ExternalService.setSystemParam("tjga", "basedon", "10");
        view = open(pk, OperationStatus.VIEW);
        assertFalse(view.invokeOperation("insertdata_his").isSuccess());
        closeDialog(view, "检测到职级评定参数设置更改为“基于职级进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。");

        assertEquals("10", view.getModel().getValue("basedon"));
        assertEquals(Arrays.asList("insertdata_his", "insertdata_his"), view.getOperations());
    }

    @Test
    public void closingAnEditedStandardDoesNotAsk() {
        FormView view = withJob();
        // A new standard with edits closes at once, without a confirm.
        view.getModel().setValue("name", "工程师标准");

        view.close();

        assertTrue(view.isClosed());
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    public void aNewItemVersionStopsTheSaveAndIsTakenWhenTheDialogCloses() {
        Object pk = saved();
        // Points the JAVA item at a newer version, 281, through sourcevid, and stores 281 as a
        // non-current version of JAVA.
        DynamicObject java = MemoryStore.get("hbss_capacityitem", JAVA);
        java.set("sourcevid", 281L);
        MemoryStore.save(java);
        save("hbss_capacityitem", "id", 281L, "boid", JAVA, "iscurrentversion", false, "type", "1");
        FormView view = open(pk, OperationStatus.EDIT);
        layTabs(view);

        // The item-change dialog stops the save. After it closes, the first item row refers to 281
        // and its required level is cleared.
        assertFalse(view.invokeOperation("save").isSuccess());
        closeDialog(view, "检测到“能力素质项”发生变更，将会更新发生变化的能力素质项，请重新确认能力素质项配置信息。");

        assertEquals(281L, rowId(view, "rankstdablentry", 0, "capitemv"));
        assertNull(view.getModel().getValue("caprankv", 0));
    }

    @Test
    public void aWiderJobRangeKeepsTheRestoredRowsRootGroupsSoTheNextSaveStoresThem() {
        Object pk = saved();
        // Raising the job's high grade to 43 widens its range beyond the saved standard.
        DynamicObject job = MemoryStore.get("hbjm_jobhr", JOB);
        job.set("highjobgrade", MemoryStore.get("hbjm_jobgradehr", 43L));
        MemoryStore.save(job);
        FormView view = open(pk, OperationStatus.EDIT);

        assertFalse(view.invokeOperation("save").isSuccess());
        closeDialog(view, "检测到当前职位对应的“职等范围”发生变更，将会清空您已录入的部分信息，请重新确认标准配置及申请资格信息。");
        // The new grade 43 tab needs a review form and a total-score choice before the save
        // passes. The second save stores four item rows whose root groups are 71, 72, 71, 72.
        page(view, "rankstdevalsch_43").getModel().setValue("reviewformv", 191L);
        page(view, "rankstdevalsch_43").getModel().setValue("issumscore", "10");

        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("[71, 72, 71, 72]", MemoryStore.get(FORM, pk).getDynamicObjectCollection("rankstdablentry").stream()
                .map(row -> row.getLong("rootgroup.id")).collect(Collectors.toList()).toString());
    }

    @Test
    public void aChangedModeStopsTheSaveAndRebuildsTheStandardByLevels() {
        Object pk = saved();
        // Switching to level mode after saving under grades makes the next save stop at the mode
        // dialog. After it the standard is rebuilt by levels L1-L2 with no item rows, and the item
        // tab gets currbasedon 10.
        ExternalService.setSystemParam("tjga", "basedon", "10");
        FormView view = open(pk, OperationStatus.EDIT);

        assertFalse(view.invokeOperation("save").isSuccess());
        closeDialog(view, "检测到职级评定参数设置更改为“基于职级进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。");

        assertEquals("L1-L2", view.getModel().getValue("levelgraderangetxt"));
        assertEquals(L1, rowId(view, "rankstdrentry", 0, "joblevelv"));
        assertTrue(view.getModel().getEntryEntity("rankstdablentry").isEmpty());
        assertEquals("10", shown(view, "tjga_rankstdcapentry").getCustomParam("currbasedon"));
    }

    @Test
    public void aStandardByLevelsStoresItsLevels() {
        // Built from scratch in level mode, the second stored row holds level L1 + 1 and no grade,
        // with review form 191.
        ExternalService.setSystemParam("tjga", "basedon", "10");
        FormView view = filled(open(null, OperationStatus.ADDNEW));

        view.invokeOperation("save");

        DynamicObject row = MemoryStore.get(FORM, view.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("rankstdrentry").get(1);
        assertEquals(L1 + 1, row.getLong("joblevelv.id"));
        assertNull(row.get("jobgradev"));
        assertEquals(191L, row.getLong("reviewformv.id"));
    }
}
