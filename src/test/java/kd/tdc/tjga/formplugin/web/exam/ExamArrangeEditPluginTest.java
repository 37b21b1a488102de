/*
 * Tests of the exam arrangement bill page (tjga_examschedule) over the in-memory store. Each test
 * saves an arrangement through ExamFixture.arrange with a status and overriding key/values, then
 * opens it. It drives the page as a user would, through clicks, pickers closed with chosen
 * records, operations and confirm answers. It then checks the model, control state, notifications
 * and stored records. Status-30 arrangements turn read-only yet still let a judge be replaced,
 * which also moves that judge's assessment bill and pending message to the new user.
 */
package kd.tdc.tjga.formplugin.web.exam;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.openBill;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.GROUP;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.arrange;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.column;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.offered;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.picked;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tdc.tjga.formplugin.web.Records;

@SuppressWarnings("unchecked")
public class ExamArrangeEditPluginTest {

    @Before
    public void freshStore() {
        // Every test starts with only the fixture users, people and certification group 60 in the
        // store.
        MemoryStore.clear();
        ExamFixture.people();
        ExamFixture.group();
    }

    /**
     * Always asks for EDIT; the page may switch to VIEW itself, as the status-30 tests show.
     */
    private static FormView open(String status, Object... more) {
        return openBill("tjga_examschedule", arrange(status, more), OperationStatus.EDIT);
    }

    @Test
    public void tabIsTitledWithTheApplicant() {
        assertEquals("评审安排-张三", open("20").getFormShowParameter().getCaption());
    }

    @Test
    public void notStartedArrangementIsEditedWithTheApplyBillsJudges() {
        // With no group, the judge tables are filled from the apply bill: examiners users 2 and 3
        // (李评委, 赵委员) and decider user 4 (钱决议).
        FormView view = open("20");

        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertEquals("arrangeinfotabpage", view.getControlState("tabap").get("currentTab"));
        assertEquals(asList("李评委", "赵委员"), column(view, "examiner_entry", "examiner_name"));
        assertEquals(asList("钱决议"), column(view, "decider_entry", "decider_name"));
        assertTrue(view.getShownForms().stream().anyMatch(form -> "tjga_headbillinfo".equals(form.getFormId())));
    }

    @Test
    public void withAGroupTheApplyBillsJudgesBecomeItsMembers() {
        // The apply bill names its decider by group person 41 and its examiner by person 21, so
        // both are resolved through group 60. Person 21 is member 61 周一, and ctteeper 41 belongs
        // to member 62 赵委员, which becomes the decider value 62.
        DynamicObject apply = ExamFixture.apply("resoluteuser", null, "resolutemem", 41L,
                "reviewevaluateentry", rows(of("e", "personid", 21L)));
        FormView view = open("10", "cergroup", GROUP, "assessapply", apply.getPkValue());

        assertEquals(asList("周一"), column(view, "examiner_entry", "examiner_name"));
        assertEquals(asList("赵委员"), column(view, "decider_entry", "decider_name"));
        assertEquals(62L, ((DynamicObject) view.getModel().getValue("decider")).getPkValue());
    }

    @Test
    public void arrangedArrangementIsShownReadOnlyWithItsSchedule() {
        // A status-30 arrangement with a mode, venue, duration and time must open in VIEW with
        // save hidden and the assessment record tab current. The values show as labels, and a
        // duration of 30 reads 30分钟.
        FormView view = open("30", "reviewmode", of("tjga_reviewmode", "id", 9L, "name", "答辩"),
                "reviewvenue", "三楼", "reviewduration", 30, "reviewtime", "2026-05-06 09:00~09:30");

        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertFalse(view.isVisible("save"));
        assertEquals("assrecord", view.getControlState("tabap").get("currentTab"));
        assertEquals("答辩", view.getControlState("reviewmode_show").get("text"));
        assertEquals("30分钟", view.getControlState("reviewduration_show").get("text"));
        assertEquals("2026-05-06 09:00~09:30", view.getControlState("reviewtime_show").get("text"));
    }

    @Test
    public void addingJudgesOpensTheUserPickerWithoutAGroupAndTheMemberPickerWithOne() {
        FormView plain = open("20");
        // Without a group the examiner click opens the user picker bos_examinermul, not the member
        // picker examinermul. With group 60 the decider picker is filtered on group members and
        // must offer only 61 and 62, leaving out disabled 63 and 64, whose ctteeper has no user.
        plain.click("add_examiner_label");
        FormView grouped = open("10", "cergroup", GROUP);
        grouped.click("add_decider_flex");

        assertTrue(plain.getControlState("bos_examinermul").containsKey("f7List"));
        assertFalse(plain.getControlState("examinermul").containsKey("f7List"));
        assertEquals(asList(61L, 62L), offered(grouped, "decider", "tdcs_cergroupmember"));
    }

    @Test
    public void replacementPickerOffersOnlyActiveMembersNotYetJudging() {
        // The single examiner row is person 21 (member 61) still waiting with examstatus 10. The
        // replacement picker must then offer 62 alone, leaving out 61, which already judges, as
        // well as 63 and 64.
        FormView view = open("30", "cergroup", GROUP, "assessapply", ExamFixture.apply("reviewevaluateentry",
                rows(of("e", "personid", 21L, "examstatus", "10"))).getPkValue());
        view.<EntryGrid>getControl("reviewevaluateentry").selectRows(0);
        view.invokeOperation("do_changeexaminer");

        assertEquals(asList(62L), offered(view, "certmember", "tdcs_cergroupmember"));
    }

    @Test
    public void pickedJudgesFillTheJudgeTablesUpToTwenty() {
        FormView view = open("10", "cergroup", GROUP);
        view.click("add_examiner_flex");
        // Member 61 is an employee and 62 an outside member whose ctteeper has user 3, so the
        // second examiner row must carry user 3.
        view.closeF7("examinermul", picked(61L, 62L));
        view.click("add_decider_label");
        view.closeF7("decider", picked(62L));
        // A picker closed with null must leave the decider table as it was picked.
        view.closeF7("decider", null);

        assertEquals(asList("周一", "赵委员"), column(view, "examiner_entry", "examiner_name"));
        assertEquals(3L, ((DynamicObject) column(view, "examiner_entry", "examiner_user").get(1)).getPkValue());
        assertEquals(asList("赵委员"), column(view, "decider_entry", "decider_name"));
        FormView users = open("20");
        users.click("add_examiner_flex");
        // Twenty-one users exceed the cap of twenty, so the pick is refused with a tip and the two
        // rows from the apply bill stay.
        users.closeF7("bos_examinermul", selected(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L,
                16L, 17L, 18L, 19L, 20L, 21L));
        assertEquals("tip: 最多可以选择20名评委。", users.getNotifications().get(0));
        assertEquals(2, users.getModel().getEntryRowCount("examiner_entry"));
    }

    @Test
    public void removingAJudgeResyncsTheChoice() {
        FormView view = open("20");
        view.<EntryGrid>getControl("examiner_entry").selectRows(0);
        // After deleting the first examiner and the decider, the hidden multi-select fields must
        // follow the tables: bos_examinermul keeps only user 3 and bos_decider is emptied.
        view.invokeOperation("deleexam");
        view.invokeOperation("delereso");

        assertEquals(asList("赵委员"), column(view, "examiner_entry", "examiner_name"));
        assertEquals(asList(3L), ExamFixture.ids(view.getModel().getValue("bos_examinermul")));
        assertEquals(0, view.getModel().getEntryRowCount("decider_entry"));
        assertNull(view.getModel().getValue("bos_decider"));
    }

    @Test
    public void changingTheGroupAsksFirstCancelKeepsTheJudgesOkClearsThem() {
        FormView view = open("20");
        // Setting a group must ask for confirmation first. Cancel puts the group back to empty,
        // and that reset must not raise a second confirm.
        view.getModel().setValue("cergroup", GROUP);
        view.answerConfirm(MessageBoxResult.Cancel);

        assertEquals("调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？", view.getConfirms().get(0).message);
        assertNull(view.getModel().getValue("cergroup"));
        assertEquals(1, view.getConfirms().size());
        view.getModel().setValue("cergroup", GROUP);
        // Yes keeps the group and empties both judge tables.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("examiner_entry"));
        assertEquals(0, view.getModel().getEntryRowCount("decider_entry"));
    }

    /**
     * Saves an assessment bill of the entity for the arrangement's apply bill, owned by user with
     * the given examine status. It also saves a status-10 message record tying a newly sent
     * message to that bill, then returns the bill key.
     */
    private static Object assessOf(String entity, DynamicObject arrangement, long user, String status) {
        Object pk = Records.save(entity, "assessapply", arrangement.getLong("assessapply.id"), "secuser", user,
                "examinestatus", status).getPkValue();
        Records.save("tjga_msgmaintain", "msgid", MessageCenterServiceHelper.sendMessage(new MessageInfo()),
                "billid", pk, "entityname", entity, "status", "10");
        return pk;
    }

    /**
     * Selects the first row, runs the change operation, closes the picker field with pick and
     * confirms Yes, in the order the page asks for them.
     */
    private static FormView changeJudge(FormView view, String entry, String operation, String field, Object pick) {
        view.<EntryGrid>getControl(entry).selectRows(0);
        view.invokeOperation(operation);
        view.closeF7(field, pick);
        view.answerConfirm(MessageBoxResult.Yes);
        return view;
    }

    @Test
    public void replacingAnExaminerMovesTheAssessmentAndItsMessageToTheNewUser() {
        // User 2 李评委 is replaced by user 5 孙新人. The confirm names both users, and the existing
        // message record is expected to turn status 20 while a new status-10 record is added.
        FormView view = open("30", "reviewevaluateentry", rows(of("e", "examsysuser", 2L, "examername", "李评委")));
        DynamicObject arrangement = view.getModel().getDataEntity();
        Object assess = assessOf("tjga_examineassess", arrangement, 2L, "10");
        long oldMessage = MemoryStore.query("tjga_msgmaintain", null).get(0).getLong("msgid");
        changeJudge(view, "reviewevaluateentry", "do_changeexaminer", "bos_user_f7", selected(5L));

        assertEquals("变更后，将取消李评委的评审评议处理权限，并向孙新人推送评审评议待处理消息，确认变更吗？",
                view.getConfirms().get(0).message);
        // Both the assessment bill and the apply bill's examiner row must now point at user 5.
        assertEquals(5L, MemoryStore.get("tjga_examineassess", assess).getLong("secuser.id"));
        DynamicObject apply = MemoryStore.get("tjga_applybasebill", arrangement.getLong("assessapply.id"));
        assertEquals(5L, apply.getDynamicObjectCollection("reviewevaluateentry").get(0).getLong("examsysuser.id"));
        List<DynamicObject> messages = MemoryStore.query("tjga_msgmaintain", null);
        assertEquals(asList("20", "10"), messages.stream().map(m -> m.getString("status")).collect(Collectors.toList()));
        // Of the two messages fetched, the first info must carry template tjga_evaluation and user
        // 5 alone.
        Map<String, Object> sent = ((List<MessageInfo>) MessageCenterServiceHelper.getMessageById(asList(
                oldMessage, messages.get(1).getLong("msgid"))).get("messageInfos")).get(0).getParams();
        assertEquals("tjga_evaluation", sent.get("templateNumber"));
        assertEquals(asList(5L), sent.get("userIds"));
        assertTrue(view.getNotifications().contains("success: 操作成功"));
    }

    @Test
    public void replacingTheDeciderByAGroupMemberFindsTheMembersUser() {
        // The decider row names ctteeper 41, which belongs to member 62. The pick is the raw
        // member-picker payload for member 61 周一, whose person 21 maps to user 6 through
        // hrpi_personuserrel. The decider bill must therefore get user 6, employee 31 and person
        // 21, and the apply bill's resoluteuser must become 6.
        FormView view = open("30", "cergroup", GROUP, "deciderentry", rows(of("e", "decidermem", 41L, "decidername", "赵委员")));
        Object assess = assessOf("tjga_deciderassess", view.getModel().getDataEntity(), 3L, "10");
        Map<String, String> member = new HashMap<>();
        member.put("personId", "21");
        member.put("employee", "31");
        member.put("entryid", "61");
        member.put("memberName", "周一");
        Map<String, Object> pick = new HashMap<>();
        pick.put("btn", "btnok");
        pick.put("allMembers", Collections.singletonList(member));
        changeJudge(view, "deciderentry", "do_changedecider", "certmember", pick);

        DynamicObject decider = MemoryStore.get("tjga_deciderassess", assess);
        assertEquals(asList(6L, 31L, 21L), asList(decider.getLong("secuser.id"), decider.getLong("empresoer.id"),
                decider.getLong("resoer.id")));
        assertEquals(6L, MemoryStore.get("tjga_applybasebill", view.getModel().getDataEntity().getLong("assessapply.id"))
                .getLong("resoluteuser.id"));
    }

    @Test
    public void anExaminerWhoHasAlreadyAssessedCannotBeReplaced() {
        FormView view = open("30", "reviewevaluateentry", rows(of("e", "examsysuser", 2L, "examername", "李评委")));
        // The examiner's assessment already has status 20, so the change is refused with an error
        // naming 李评委 and the bill keeps user 2.
        Object assess = assessOf("tjga_examineassess", view.getModel().getDataEntity(), 2L, "20");
        changeJudge(view, "reviewevaluateentry", "do_changeexaminer", "bos_user_f7", selected(5L));

        assertEquals("error: 评委变更失败，“李评委”已评议。", view.getNotifications().get(0));
        assertEquals(2L, MemoryStore.get("tjga_examineassess", assess).getLong("secuser.id"));
    }

    @Test
    public void rowActionsShowViewOnlyOnAssessedRowsAndChangeOnlyOnWaitingRows() {
        // The row with examstatus 20 shows view details but hides and locks the change action; the
        // row with 30 hides and locks both.
        FormView view = open("30", "reviewevaluateentry", rows(of("e", "examstatus", "20"), of("e", "examstatus", "30")));

        assertEquals("[viewdetails, do_changeexaminer hidden locked]",
                view.getPackedEntryCells("reviewevaluateentry", "operate").get(0).toString());
        assertEquals("[viewdetails hidden locked, do_changeexaminer hidden locked]",
                view.getPackedEntryCells("reviewevaluateentry", "operate").get(1).toString());
    }

    @Test
    public void viewStandardOpensTheRankStandardOfThePromotion() {
        // The promotion row links rank standard 81, so viewing the standard must open
        // tjga_rankstdinfoshow with rankstdid 81.
        FormView view = open("30", "promoentry", of("tjga_promotion", "id", 8L, "rankstd", Records.save("tjga_rankstandardinfo", "id", 81L),
                "reviewform", Records.save("tjga_reviewform", "reviewtype", "10")));
        view.invokeOperation("viewstdinfo");

        // The last shown form is taken, because opening the page already showed others, such as
        // the header info form.
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("tjga_rankstdinfoshow", shown.getFormId());
        assertEquals(81L, shown.getCustomParam("rankstdid"));
    }

    @Test
    public void savingReloadsThePage() {
        FormView view = open("20");
        view.getModel().setValue("reviewvenue", "三楼");
        view.invokeOperation("save");

        // Save must be followed by a refresh, and the new venue must reach the store.
        assertEquals(asList("save", "refresh"), view.getOperations());
        assertEquals("三楼", MemoryStore.get("tjga_examschedule", view.getModel().getDataEntity().getPkValue())
                .getString("reviewvenue"));
    }

    @Test
    public void savingKeepsTheChosenJudgesAndStartingCreatesTheirAssessmentsWithTheChangeLink() {
        // A status-10 page picks users 5 and 6 (孙新人, 周一) and saves, which must move it to status
        // 20 and keep the picked rows first. A separate status-20 page runs saveandstart.
        FormView saved = open("10");
        saved.click("add_examiner_flex");
        saved.closeF7("bos_examinermul", selected(5L, 6L));
        saved.invokeOperation("save");
        FormView started = open("20");
        started.invokeOperation("saveandstart");

        assertEquals(asList("20", "孙新人", "周一"), asList(saved.getModel().getValue("examinestatus"),
                column(saved, "examiner_entry", "examiner_name").get(0), column(saved, "examiner_entry", "examiner_name").get(1)));
        // Starting must create examine bills for users 2 and 3 and a decider bill for user 4 from
        // the apply bill, plus one message record per bill, three in all. It must also turn the
        // status to 30 and leave the change action usable on the waiting row.
        QFilter ofApply = new QFilter("assessapply", "=", started.getModel().getDataEntity().getLong("assessapply.id"));
        assertEquals(asList(2L, 3L), MemoryStore.query("tjga_examineassess", new QFilter[]{ofApply}).stream()
                .map(bill -> bill.getLong("secuser.id")).collect(Collectors.toList()));
        assertEquals(4L, MemoryStore.query("tjga_deciderassess", new QFilter[]{ofApply}).get(0).getLong("secuser.id"));
        assertEquals(asList("30", "[viewdetails hidden locked, do_changeexaminer]", 3),
                asList(started.getModel().getValue("examinestatus"), started.getPackedEntryCells("reviewevaluateentry",
                        "operate").get(0).toString(), MemoryStore.query("tjga_msgmaintain", null).size()));
    }

    @Test
    public void closingAsksNothingForTheJudgesFilledIn() {
        FormView view = open("20");
        // Closing right after opening, with the judge tables filled from the apply bill, must
        // close at once without asking to save.
        view.close();

        assertTrue(view.isClosed());
    }
}
