/*
 * Tests drive the assess-plan bill form through the in-memory host. Before each test the
 * MemoryStore is emptied and refilled with PlanFixture's jobs, grades, levels and rank standards.
 * Each test then opens the form, either as a new bill or on a stored plan, and acts through the
 * FormView with F7 picks, operations, row and link clicks and close. It checks model values,
 * visibility, control state, notifications and confirms. Tests that change shared permissions or
 * system parameters put them back in a finally block so later tests start from the defaults.
 */
package kd.tdc.tjga.formplugin.web.assessplan;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

public class AssessPlanEditTest {

    /**
     * Runs before every test so no test sees records saved by another; the store is cleared before
     * seeding because seedJobs writes into that same store.
     */
    @Before
    public void freshStore() {
        MemoryStore.clear();
        PlanFixture.seedJobs();
    }

    /**
     * A null primary key with ADDNEW gives an unsaved plan whose defaults come from the plugin,
     * not from the store.
     */
    private static FormView newPlan() {
        return openBill("tjga_assessplan", null, OperationStatus.ADDNEW);
    }

    /**
     * Stores a plan with one range row on job 1 and standard 21, then applies the extra arguments
     * as name/value pairs: plan("3", VIEW, "terminatereason", "撤销") sets one field. An odd number
     * of extras reads past the array end and throws.
     */
    private static FormView plan(String planStatus, OperationStatus status, Object... more) {
        DynamicObject plan = save("tjga_assessplan", "name", "年度评定", "planstatus", planStatus, "basedon", "20",
                "assessrangeentry", rows(of("assessrangeentry", "jobid", of("hbjm_jobhr", "id", 1L),
                        "rankstandardid", of("tjga_rankstandardinfo", "id", 21L))));
        for (int i = 0; i < more.length; i += 2) {
            plan.set((String) more[i], more[i + 1]);
        }
        // Saved a second time so the extra fields are stored before reopening; the requested
        // status is only a request, since the plugin can turn EDIT into VIEW.
        return openBill("tjga_assessplan", MemoryStore.save(plan).getPkValue(), status);
    }

    /**
     * Reads one long field from each row of an entry in row order; an empty entry gives an empty
     * list.
     */
    private static List<Long> ids(FormView view, String entry, String field) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        return rows.stream().map(row -> row.getLong(field)).collect(Collectors.toList());
    }

    @Test
    public void planIsTitledByNameOrCaptionAndRetitledAfterSave() {
        // A stored plan is captioned on opening, while a new plan only gets its title in the
        // "$form" control state after a successful save.
        assertEquals("评定计划-年度评定", plan("0", OperationStatus.EDIT).getFormShowParameter().getCaption());

        FormView view = newPlan();
        view.getModel().setValue("name", "新计划");
        // Both an admin org and a job are picked because save refuses a plan without either.
        view.selectF7("adminorghr", -1, 7L);
        view.selectF7("jobhr", -1, PlanFixture.DEV);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("评定计划-新计划", view.getControlState("$form").get("title"));
    }

    @Test
    public void newPlanTakesTheModeAndShowsItsColumns() {
        FormView view = newPlan();

        // With the system mode left at "20", a new plan takes "20" and shows the grade columns
        // while hiding the level and effect-time columns.
        assertEquals("20", view.getModel().getValue("basedon"));
        assertFalse(view.isVisible("effecttime"));
        assertTrue(view.isVisible("lowestjobgrade"));
        assertFalse(view.isVisible("highestjoblevel"));
    }

    @Test
    public void savedPlanIsEditableOthersReadOnlyTerminatedShowsItsReason() {
        FormView saved = plan("0", OperationStatus.EDIT);
        assertEquals(OperationStatus.EDIT, saved.getFormShowParameter().getStatus());
        // The job multi-select is rebuilt from the single range row on load, and this filling must
        // not mark the model as changed.
        assertEquals(1, saved.getModel().getDataEntity().getDynamicObjectCollection("jobhr").size());
        assertFalse(saved.getModel().getDataChanged());

        // Plan status "1" forces VIEW even though EDIT was asked for.
        assertEquals(OperationStatus.VIEW, plan("1", OperationStatus.EDIT).getFormShowParameter().getStatus());

        FormView ended = plan("3", OperationStatus.VIEW, "terminatereason", "撤销");
        assertTrue(ended.isVisible("terminatereason"));
        assertFalse(ended.isVisible("bar_start"));
        assertFalse(ended.isVisible("bar_save"));
    }

    @Test
    public void adminOrgPickIsLimitedToPermittedOrgsAndFillsTheEntry() {
        FormView view = newPlan();
        assertTrue(view.openF7("adminorghr", -1).getListFilterParameter().getQFilters().isEmpty());
        assertEquals("adminorgvid", view.getFormShowParameter().getCustomParam("custom_parent_f7_prop"));

        view.selectF7("adminorghr", -1, 7L, 8L);
        assertEquals(java.util.Arrays.asList(7L, 8L), ids(view, "adminorgentry", "adminorgvid"));

        // Revokes this permission for user 1; the finally block grants it back so the revocation
        // cannot leak into other tests.
        PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_assessplan", "47150e89000000ac", false);
        try {
            // The state is cleared first, so the filter read below can only come from the toolbar
            // operation.
            view.getControlState("adminorghr").clear();
            view.invokeOperation("addadminorgentry");
            // Without the permission the picker is narrowed to an empty id list, so it offers
            // nothing.
            assertEquals("[id in ()]", view.getControlState("adminorghr").get("f7Filters").toString());
        } finally {
            PermissionServiceHelper.setPermission(1L, "326PLYR3VT8A", "tjga_assessplan", "47150e89000000ac", true);
        }
    }

    @Test
    public void adminOrgPickOffersOnlyTheUsersAuthorizedOrgs() {
        // Only orgs 802 and 803 are authorized; passing null in the finally block removes the
        // setting again.
        PermissionServiceHelper.setAuthorizedOrgs(1L, "326PLYR3VT8A", "tjga_assessplan", "47150e89000000ac",
                java.util.Arrays.asList(802L, 803L));
        try {
            FormView view = newPlan();
            view.openF7("adminorghr", -1);
            assertEquals("[id in (802,803)]", view.getControlState("adminorghr").get("f7Filters").toString());
        } finally {
            PermissionServiceHelper.setAuthorizedOrgs(1L, "326PLYR3VT8A", "tjga_assessplan", "47150e89000000ac", null);
        }
    }

    @Test
    public void pickedJobsGetTheirStandardAndRangeUnfitJobsAreDroppedWithTips() {
        FormView view = newPlan();
        // DEV has grade standard 21, OPS has no standard, and LEVELED has a level-based standard.
        // Only DEV yields a row. Its grades are stored in the order 12, 11, 13, yet the row gets
        // lowest 11 and highest 13, and each dropped job adds one tip.
        view.selectF7("jobhr", -1, PlanFixture.DEV, PlanFixture.OPS, PlanFixture.LEVELED);

        DynamicObject row = view.getModel().getEntryRowEntity("assessrangeentry", 0);
        assertEquals(1, view.getModel().getEntryRowCount("assessrangeentry"));
        assertEquals(21L, row.getLong("rankstandardid"));
        assertEquals(11L, row.getLong("lowestjobgrade"));
        assertEquals(13L, row.getLong("highestjobgrade"));
        assertEquals(1, view.getModel().getDataEntity().getDynamicObjectCollection("jobhr").size());
        assertEquals(java.util.Arrays.asList("tip: 职位“运维”没有配置职级标准。",
                "tip: 职位“销售”不是基于职等建立职级标准，请重新调整。"), view.getNotifications());
    }

    @Test
    public void pickedMaterialsFillTheEntryAndToolbarItemsOpenTheirPicks() {
        FormView view = newPlan();
        view.selectF7("applymaterial", -1, 31L, 32L);
        assertEquals(java.util.Arrays.asList(31L, 32L), ids(view, "assmataentry", "applymaterialid"));

        // Cleared so the check below proves that the toolbar click itself opened the material
        // picker and no job picker.
        view.getControlState("applymaterial").clear();
        view.itemClick("addmaterialentry", null);
        assertTrue(view.getControlState("applymaterial").containsKey("f7Filters"));
        assertFalse(view.getControlState("jobhr").containsKey("f7Filters"));
    }

    @Test
    public void deletingRangeRowsResyncsThePickedJobs() {
        FormView view = newPlan();
        // Two jobs give two range rows. Deleting row 0, which is DEV, must leave only TEST in the
        // jobhr multi-select.
        view.selectF7("jobhr", -1, PlanFixture.DEV, PlanFixture.TEST);
        view.clickRow("assessrangeentry", 0);
        view.invokeOperation("deleteassessrangeentry");

        DynamicObjectCollection jobs = view.getModel().getDataEntity().getDynamicObjectCollection("jobhr");
        assertEquals(1, jobs.size());
        assertEquals(PlanFixture.TEST, jobs.get(0).getLong("fbasedataid_id"));
    }

    @Test
    public void newPlanSavedWithoutTheDeletedRowsReopensAsAnEditableDraft() {
        FormView view = newPlan();
        view.selectF7("adminorghr", -1, 7L, 8L);
        view.selectF7("jobhr", -1, PlanFixture.DEV);
        view.selectF7("applymaterial", -1, 31L, 32L);
        // Row 0 of the org entry holds org 7 and row 1 of the material entry holds material 32.
        // After both deletions, org 8 and material 31 are the ones expected to survive the save
        // and reopen.
        view.clickRow("adminorgentry", 0);
        view.invokeOperation("deleteadminorgentry");
        view.clickRow("assmataentry", 1);
        view.invokeOperation("deletematerialentry");
        assertTrue(view.invokeOperation("save").isSuccess());

        Object pk = view.getModel().getDataEntity().getPkValue();
        FormView saved = openBill("tjga_assessplan", pk, OperationStatus.EDIT);
        assertEquals(OperationStatus.EDIT, saved.getFormShowParameter().getStatus());
        assertEquals(Collections.singletonList(8L), ids(saved, "adminorgentry", "adminorgvid"));
        assertEquals(Collections.singletonList(31L), ids(saved, "assmataentry", "applymaterialid"));
        // The material multi-select is expected to match the one surviving material row after
        // reload.
        assertEquals(1, saved.getModel().getDataEntity().getDynamicObjectCollection("applymaterial").size());
    }

    @Test
    public void highestGradePickOffersTheStandardsGradesFromTheLowestUp() {
        FormView view = newPlan();
        // Standard 21 covers grades 11 to 13. Setting the lowest to 12 on row 0 should make the
        // highest-grade picker offer only 12 and 13, ordered by grade sequence.
        view.selectF7("jobhr", -1, PlanFixture.DEV);
        view.getModel().setValue("lowestjobgrade", 12L, 0);

        ListShowParameter list = view.openF7("highestjobgrade", 0);
        assertEquals("[id in (12,13)]", list.getListFilterParameter().getQFilters().toString());
        assertEquals("jobgradeseq asc", list.getListFilterParameter().getOrderBy());
    }

    @Test
    public void materialLinkDownloadsItsTemplate() {
        // The template is stored without a leading slash, and the download path is expected to
        // start with one.
        AttachmentServiceHelper.upload("tjga_applymaterial", "31", "attachmentpanel",
                Collections.singletonMap("url", "tjga/tpl.docx"));
        FormView view = newPlan();
        view.selectF7("applymaterial", -1, 31L);
        view.clickEntryHyperLink("assmataentry", "download", 0);

        assertTrue(view.getDownloads().get(0).endsWith("path=/tjga/tpl.docx&fId=tjga_assessplan&appId=tjga"));
    }

    @Test
    public void saveNeedsAnAdminOrgAndTheRange() {
        FormView view = newPlan();
        // The admin org is checked before the range. Notifications pile up across attempts, so the
        // second tip is at index 1, and neither failed save stores a plan.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("tip: 请填写\"行政组织\"。", view.getNotifications().get(0));

        view.selectF7("adminorghr", -1, 7L);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("tip: 请填写\"评定范围\"。", view.getNotifications().get(1));
        assertTrue(MemoryStore.query("tjga_assessplan", null).isEmpty());
    }

    @Test
    public void changedModeIsConfirmedAndCancelResetsTheRange() {
        FormView view = newPlan();
        view.selectF7("jobhr", -1, PlanFixture.DEV);
        // The system mode now differs from the plan's "20", so save stops to confirm. The
        // parameter is restored before the assertions, which read only the view.
        ExternalService.setSystemParam("tjga", "basedon", "10");
        try {
            assertFalse(view.invokeOperation("save").isSuccess());
            assertTrue(view.getConfirms().get(0).message.contains("基于职级进行评定"));
            // Cancel makes the plan take the system mode "10", clears the range rows and jobs, and
            // shows the level columns.
            view.answerConfirm(MessageBoxResult.Cancel);
        } finally {
            ExternalService.setSystemParam("tjga", "basedon", "20");
        }
        assertEquals("10", view.getModel().getValue("basedon"));
        assertEquals(0, view.getModel().getEntryRowCount("assessrangeentry"));
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("jobhr")).isEmpty());
        assertTrue(view.isVisible("lowestjoblevel"));
    }

    @Test
    public void startIsRefusedByTheLicence() {
        // The plan is given an admin org row so that the licence check, rather than a missing
        // field, is what refuses start.
        FormView view = plan("0", OperationStatus.EDIT, "adminorgentry", rows(of("adminorgentry", "adminorgvid",
                of("haos_adminorghr", "id", 7L))));

        assertFalse(view.invokeOperation("start").isSuccess());
        assertEquals("error: 产品未授权，请联系管理员。", view.getNotifications().get(0));
        // A refused start must leave the status unset and open no other form.
        assertEquals(null, view.getModel().getValue("status"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void closingAfterPicksDoesNotAskToSave() {
        // Values filled in by picks alone must not count as unsaved changes when closing.
        FormView view = newPlan();
        view.selectF7("adminorghr", -1, 7L);
        view.selectF7("jobhr", -1, PlanFixture.DEV);
        view.close();

        assertTrue(view.isClosed());
        assertTrue(view.getConfirms().isEmpty());
    }
}
