/*
 * Checks the quick-arrange dialog of the batch arrangement page. Before each test the in-memory
 * store is cleared and reseeded with the fixture's people and certification group. quick() then
 * drives the full path: exam-schedule list, batch-arrange operation, both grid rows selected,
 * quick-arrange operation. It also keeps the batch page in a field so tests can read what the
 * dialog wrote back. The tests cover which judge fields show with and without a group, the
 * confirmation when the group changes, the limit of 20 examiners, the member pickers, the OK
 * result and closing.
 */
package kd.tdc.tjga.formplugin.web.exam;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.GROUP;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.arrange;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.column;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.ids;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.offered;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.picked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class QuickArrangePluginTest {
    /**
     * Set only as a side effect of quick(), so it is null in any test that has not called it yet.
     */
    private FormView batch;

    @Before
    public void freshStore() {
        // Clearing first means each test sees only the records the fixture seeds next.
        MemoryStore.clear();
        ExamFixture.people();
        ExamFixture.group();
    }

    /** The quick-arrange dialog of both rows of a batch page of two arrangements. */
    private FormView quick() {
        ListView list = openList("tjga_examschedule");
        // Both selections come from ExamFixture.arrange with the same argument "20"; the batch
        // page must end up with two grid rows for rows 0 and 1 to exist.
        list.select(arrange("20"), arrange("20"));
        list.invokeOperation("do_arrange_list");
        // The batch page is read as the first form the list operation showed, so any earlier shown
        // form would break this lookup.
        batch = FormHost.getView(list.getShownForms().get(0).getPageId());
        // Selecting both rows is what makes the dialog's OK write into rows 0 and 1; the OK test
        // checks row 1.
        batch.<EntryGrid>getControl("examerentity").selectRows(new int[]{0, 1});
        batch.invokeOperation("quickarrange");
        return FormHost.getView(batch.getShownForms().get(0).getPageId());
    }

    @Test
    public void judgeFieldsFollowWhetherAGroupIsChosen() {
        FormView view = quick();
        assertTrue(view.isVisible("bos_examinermul"));
        assertFalse(view.isVisible("examinermul"));
        view.getModel().setValue("cergroup", GROUP);

        // Once a group is chosen, the user-based fields are hidden and the group-member fields
        // shown; no judges were filled, so no confirmation is raised.
        assertFalse(view.isVisible("bos_decider"));
        assertTrue(view.isVisible("decider"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    public void changingTheGroupWithJudgesAsksFirstCancelRestoresOkClears() {
        FormView view = quick();
        // A judge filled before choosing a group is what makes the group change ask for
        // confirmation.
        view.getModel().setValue("bos_decider", 4L);
        view.getModel().setValue("cergroup", GROUP);
        // Cancel takes the group back to empty, and the one confirmation stays recorded.
        view.answerConfirm(MessageBoxResult.Cancel);

        assertNull(view.getModel().getValue("cergroup"));
        assertEquals(1, view.getConfirms().size());
        view.getModel().setValue("cergroup", GROUP);
        // Yes keeps the new group and clears the judge filled earlier.
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(view.getModel().getValue("bos_decider"));
        assertEquals(GROUP, ((DynamicObject) view.getModel().getValue("cergroup")).getPkValue());
    }

    @Test
    public void moreThanTwentyExaminersAreRefused() {
        FormView view = quick();
        Object[] users = new Object[21];
        // There are 21 entries, one over the limit; they all repeat user 2, and the refusal is
        // still expected.
        java.util.Arrays.fill(users, 2L);
        view.getModel().setValue("bos_examinermul", users);

        assertEquals("tip: 最多可以选择20名评委。", view.getNotifications().get(0));
        // The refused value is emptied whole, not cut down to 20.
        assertTrue(ids(view.getModel().getValue("bos_examinermul")).isEmpty());
    }

    @Test
    public void memberPickersNeedAGroupAndOfferItsActiveMembers() {
        FormView view = quick();
        // Without a group, openF7 returns null, so the member picker does not open.
        assertNull(view.openF7("examinermul", -1));
        view.getModel().setValue("cergroup", GROUP);
        view.openF7("decider", -1);
        view.closeF7("decider", picked(62L));

        // Members 61 and 62 of the group are offered, and picking 62 fills the field with its
        // member name.
        assertEquals(asList(61L, 62L), offered(view, "decider", "tdcs_cergroupmember"));
        assertEquals("赵委员", ((DynamicObject) view.getModel().getValue("decider")).getString("membername"));
    }

    @Test
    public void okReturnsTheChoicesAfterConfirmingToReplaceOtherGroupsJudges() {
        FormView view = quick();
        // OK with nothing filled stops with a tip and leaves the dialog open.
        view.invokeOperation("btnok");
        assertEquals("tip: 请填写至少一项安排信息。", view.getNotifications().get(0));
        view.getModel().setValue("cergroup", GROUP);
        view.getModel().setValue("examinermul", new Object[]{61L, 62L});
        view.invokeOperation("btnok");

        assertEquals("调整认证组后，将清空替换已选数据的评议评委、决议评委信息，是否确认继续？", view.getConfirms().get(0).message);
        view.answerConfirm(MessageBoxResult.Yes);
        // After Yes, both batch rows get the two member names joined by a comma.
        assertEquals(asList("周一,赵委员", "周一,赵委员"), column(batch, "examerentity", "all_examer_entry"));
        assertEquals(GROUP, ((DynamicObject) batch.getModel().getValue("cergroup", 1)).getPkValue());
    }

    @Test
    public void closingLeavesTheJudgeFieldsUnchanged() {
        FormView view = quick();
        // Closing after filling a judge must not leave that field among the changed properties.
        view.getModel().setValue("bos_decider", 4L);
        view.close();

        assertFalse(view.getModel().getChangedProperties().contains("bos_decider"));
    }
}
