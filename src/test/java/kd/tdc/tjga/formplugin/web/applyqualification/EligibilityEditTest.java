/*
 * Drives the tjga_eligibility bill form end to end on the in-memory FormHost and MemoryStore: each
 * test opens a bill, sets values, clicks rows, tabs and links, edits filter grids with JSON
 * conditions, answers confirm dialogs and then checks the model, control state, page cache, shown
 * forms and stored records. Every test starts from a cleared store with the fixture schemes
 * seeded, and the base mode parameter is put back to "20" after each, since several tests change
 * it.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import static kd.tdc.tjga.formplugin.web.assessplan.PlanFixture.eligibility;
import static kd.tdc.tjga.formplugin.web.assessplan.PlanFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.formplugin.web.Records;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class EligibilityEditTest {
    /**
     * A serialized condition built by the fixture; it is both fed into filter grids and compared
     * with their serialized state, so the checks rely on the JSON round trip being exact.
     */
    private static final String AGE_RULE = rule("age", ">=", 30);

    @Before
    public void freshStore() {
        // Clearing before seeding keeps records and ids of an earlier test from leaking into this
        // one.
        MemoryStore.clear();
        PlanFixture.seedSchemes();
    }

    @After
    public void gradeMode() {
        // Restores the grade mode that most tests assume, after tests that switch the mode to
        // "10".
        ExternalService.setSystemParam("tjga", "basedon", "20");
    }

    private static FormView open(Object pk, OperationStatus status, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tjga_eligibility");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        // Custom parameters come as key/value pairs; an odd count throws at the last key.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormHost.open(parameter, null);
    }

    private static FormView saved(String status, boolean green) {
        // Stores a fixture eligibility with the given status and green flag, then opens it for
        // editing.
        return open(eligibility(status, green).getPkValue(), OperationStatus.EDIT);
    }

    private static FilterGrid grid(FormView view, String key) {
        return view.getControl(key);
    }

    private static void edit(FormView view, String grid, String json) {
        grid(view, grid).SetValue(SerializationUtils.fromJsonString(json, FilterCondition.class));
    }

    private static String shown(FormView view, String grid) {
        // Reads back what the grid shows as JSON; an empty grid reads {"filterRow":[]}, as the
        // row-click test checks.
        return SerializationUtils.toJsonString(grid(view, grid).getFilterGridState().getFilterCondition());
    }

    private static String real(DynamicObject row, String channel, String field) {
        // First stored condition row of the channel; get() throws when the channel has none,
        // failing the test. Channel "1" holds the rule edited in commonfiltergridap, as the save
        // test shows.
        return row.getDynamicObjectCollection("realablconentry").stream()
                .filter(real -> channel.equals(real.getString("channel"))).findFirst().get().getString(field);
    }

    private static void confirmIn(FormView view, Object... values) {
        // The most recently shown form is taken as the dialog to confirm; the values are set in
        // its model before btnok.
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        FormView child = FormHost.getView(shown.getPageId());
        for (int i = 0; i < values.length; i += 2) {
            child.getModel().setValue((String) values[i], values[i + 1]);
        }
        child.invokeOperation("btnok");
    }

    @Test
    public void savedEligibilityIsTitledWithItsName() {
        // The caption joins the fixed prefix with the record's name.
        assertEquals("申请资格-研发资格", saved("A", false).getFormShowParameter().getCaption());
    }

    @Test
    public void newEligibilityTakesTheModeAndGradeWording() {
        FormView view = open(null, OperationStatus.ADDNEW);

        // With basedon "20" a new form uses grade wording and keeps the green tab and the advanced
        // condition panel hidden.
        assertEquals("20", view.getModel().getValue("basedon"));
        assertEquals("引用其他职等条件", view.getControlState("quotelabel").get("text"));
        assertEquals("请先选择职等方案。", view.getControlState("labelap").get("text"));
        assertFalse(view.isVisible("greentab"));
        assertFalse(view.isVisible("advconap"));
    }

    @Test
    public void greenChannelSwitchShowsOrHidesItsTab() {
        FormView view = open(null, OperationStatus.ADDNEW);
        view.getModel().setValue("isopengreen", true);
        assertTrue(view.isVisible("greentab"));

        // Selecting the green tab first shows that hiding it moves the current tab back to
        // commontab.
        view.selectTab("tabap", "greentab");
        view.getModel().setValue("isopengreen", false);
        assertFalse(view.isVisible("greentab"));
        assertEquals("commontab", view.getControlState("tabap").get("currentTab"));
    }

    @Test
    public void savedEligibilityShowsGradeNamesAndDescriptionsPerChannel() {
        FormView view = saved("A", true);

        DynamicObject p1 = view.getModel().getEntryRowEntity("eligibilityentry", 0);
        DynamicObject p2 = view.getModel().getEntryRowEntity("eligibilityentry", 1);
        assertEquals("P1", p1.getString("jobgradename"));
        assertEquals("本科三年", p1.getDynamicObjectCollection("ablconentry").get(0).getString("condescription"));
        assertEquals("特批", p1.getDynamicObjectCollection("greenablconentry").get(0).getString("greencondescription"));
        // one real row: a blank green row for the page
        assertEquals(1, p2.getDynamicObjectCollection("greenablconentry").size());
    }

    @Test
    public void conditionEditorsOfferOnlyTheOpeningFieldsOfTheMode() {
        FormView view = saved("A", false);

        List<Object> fields = grid(view, "commonfiltergridap").getFilterColumns().stream()
                .map(column -> column.get("fieldName")).collect(Collectors.toList());
        // In this mode the editor lists position-grade age and diploma name but not level
        // duration, diploma number or remark.
        assertTrue(fields.contains("positiongradeage"));
        assertTrue(fields.contains("diploma.name"));
        assertFalse(fields.contains("levelduration"));
        assertFalse(fields.contains("diploma.number"));
        assertFalse(fields.contains("remark"));
        assertTrue(view.isVisible("advconap"));
        // Opening a saved bill selects row 0 and caches its condition under
        // entry-condition-index-0.
        assertEquals(0, ((int[]) view.getControlState("eligibilityentry").get("selectRows"))[0]);
        assertTrue(view.getPageCache().get("entry-condition-index-0").contains("age"));
    }

    @Test
    public void copyRebuildsRowsFromTheSchemeAndKeepsTheDescriptions() {
        Object pk = eligibility("C", false).getPkValue();
        // Re-seeding scheme 41 with three grades after the record was stored makes the copy
        // rebuild three rows; descriptions follow their grade, e.g. row 1 with jobgradevid 12
        // keeps its stored description.
        PlanFixture.scheme(41L, 3);
        FormView view = open(pk, OperationStatus.ADDNEW, "iscopy", true);

        // A copy is a new record: id 0, status back to "A", and the model counts as unchanged.
        assertEquals(0L, view.getModel().getDataEntity().getLong("id"));
        assertEquals("A", view.getModel().getValue("status"));
        assertEquals(3, view.getModel().getEntryRowCount("eligibilityentry"));
        DynamicObject p2 = view.getModel().getEntryRowEntity("eligibilityentry", 1);
        assertEquals(12L, p2.getLong("jobgradevid"));
        assertEquals("硕士两年", p2.getDynamicObjectCollection("ablconentry").get(0).getString("condescription"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void choosingASchemeFillsRowsAndAReplacementAsksFirst() {
        FormView view = open(null, OperationStatus.ADDNEW);
        view.getModel().setValue("jobgradescmhr", 41L);
        assertEquals(2, view.getModel().getEntryRowCount("eligibilityentry"));
        assertEquals("P2", view.getModel().getEntryRowEntity("eligibilityentry", 1).getString("jobgradename"));

        // Switching to another scheme asks first; the rows stay at 2 until Yes rebuilds them to
        // scheme 42's three, and Cancel on a later switch keeps 42.
        view.getModel().setValue("jobgradescmhr", 42L);
        assertEquals(2, view.getModel().getEntryRowCount("eligibilityentry"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(3, view.getModel().getEntryRowCount("eligibilityentry"));

        view.getModel().setValue("jobgradescmhr", 41L);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(42L, ((DynamicObject) view.getModel().getValue("jobgradescmhr")).getLong("id"));
    }

    @Test
    public void rowClickKeepsTheLeftRowsConditionAndShowsTheClickedOnes() {
        FormView view = open(null, OperationStatus.ADDNEW);
        view.getModel().setValue("jobgradescmhr", 41L);
        edit(view, "commonfiltergridap", AGE_RULE);

        // Clicking another row caches row 0's rule under its index and shows row 1's empty
        // condition; clicking back restores row 0's rule.
        view.clickRow("eligibilityentry", 1);
        assertTrue(view.getPageCache().get("entry-condition-index-0").contains("age"));
        assertEquals("{\"filterRow\":[]}", shown(view, "commonfiltergridap"));

        view.clickRow("eligibilityentry", 0);
        assertEquals(AGE_RULE, shown(view, "commonfiltergridap"));
    }

    @Test
    public void quotingCopiesAnotherRowsDescriptionAndRule() {
        FormView view = saved("A", false);
        // Clicking 0 then 1 leaves row 1 selected, which the quote dialog receives as
        // selectRownum.
        view.clickRow("eligibilityentry", 0);
        view.clickRow("eligibilityentry", 1);
        view.selectTab("tabap", "commontab");
        view.click("quotelabel");

        FormShowParameter quote = view.getShownForms().get(0);
        assertEquals("tjga_quotecondition", quote.getFormId());
        assertEquals(1, quote.getCustomParam("selectRownum"));
        // basedon arrives as true under the grade mode "20" set up for this test.
        assertEquals(true, quote.getCustomParam("basedon"));
        // Quoting channel "0" of row 0 copies its description and age rule into row 1, in the
        // model, the page cache and the grid.
        confirmIn(view, "entryRownum", 0, "channel", "0");

        DynamicObject p2 = view.getModel().getEntryRowEntity("eligibilityentry", 1);
        assertEquals("本科三年", p2.getDynamicObjectCollection("ablconentry").get(0).getString("condescription"));
        assertTrue(view.getPageCache().get("entry-condition-index-1").contains("age"));
        assertEquals(AGE_RULE, shown(view, "commonfiltergridap"));
    }

    @Test
    public void saveShowsTheSummaryAndSavesOnceConfirmed() {
        FormView view = open(null, OperationStatus.ADDNEW);
        view.getModel().setValue("name", "新资格");
        view.getModel().setValue("status", "A");
        view.getModel().setValue("jobgradescmhr", 41L);
        view.getModel().setValue("condescription", "本科", 0);
        edit(view, "commonfiltergridap", AGE_RULE);

        // The first save stops to show the summary dialog; its entryData JSON marks a system rule
        // with √ and an empty description with -, and nothing is stored until the dialog is
        // confirmed.
        assertFalse(view.invokeOperation("save").isSuccess());
        FormShowParameter summary = view.getShownForms().get(0);
        assertEquals("tjga_operateconfirm", summary.getFormId());
        List<Map> rows = com.alibaba.fastjson.JSON.parseArray((String) summary.getCustomParam("entryData"), Map.class);
        assertEquals("√", rows.get(0).get("commonsyscheckcondition"));
        assertEquals("-", rows.get(1).get("commondescription"));
        assertTrue(MemoryStore.query("tjga_eligibility", null).isEmpty());

        confirmIn(view);
        DynamicObject stored = MemoryStore.query("tjga_eligibility", null).get(0);
        DynamicObject p1 = stored.getDynamicObjectCollection("eligibilityentry").get(0);
        assertEquals("本科", real(p1, "1", "realcondescription"));
        assertEquals(AGE_RULE, real(p1, "1", "rulecondition_tag"));
        assertTrue(view.isVisible("quotelabel"));
    }

    @Test
    public void saveWithoutASchemeGoesOnToTheSummary() {
        FormView view = open(null, OperationStatus.ADDNEW);
        // Even with no scheme chosen, save opens the summary dialog.
        view.invokeOperation("save");

        assertEquals("tjga_operateconfirm", view.getShownForms().get(0).getFormId());
    }

    @Test
    public void saveAsksWhenTheSchemeOrTheModeChanged() {
        FormView view = saved("A", false);
        // Changing scheme 41 after opening makes save ask about the grade scheme; cancelling still
        // reloads the rows to the new three grades.
        PlanFixture.scheme(41L, 3);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getConfirms().get(0).message.contains("职等方案"));
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(3, view.getModel().getEntryRowCount("eligibilityentry"));

        // Switching the system mode to "10" makes submit ask too; after Cancel the form takes the
        // new mode, clears the scheme, shows the no-data panel and opens no summary.
        ExternalService.setSystemParam("tjga", "basedon", "10");
        assertFalse(view.invokeOperation("submit").isSuccess());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("10", view.getModel().getValue("basedon"));
        assertNull(view.getModel().getValue("jobgradescmhr"));
        assertTrue(view.isVisible("nodataflexpanelap"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void greenRuleWithoutACommonRuleIsRefused() {
        DynamicObject record = eligibility("A", true);
        DynamicObject p1 = record.getDynamicObjectCollection("eligibilityentry").get(0);
        // P1 keeps a rule only in its second condition row, so it has a green rule without a
        // common one.
        p1.getDynamicObjectCollection("realablconentry").get(0).set("rulecondition_tag", null);
        p1.getDynamicObjectCollection("realablconentry").get(1).set("rulecondition_tag", AGE_RULE);
        FormView view = open(MemoryStore.save(record).getPkValue(), OperationStatus.EDIT);
        view.clickRow("eligibilityentry", 0);

        // The save is refused with an error naming the grade, and no summary dialog is shown.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("error: “P1”只配置了绿色晋升通道的系统检验条件，请填写常规晋升通道的系统检验条件。",
                view.getNotifications().get(0));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void unsubmitReturnsTheEligibilityToDraftShowsTheQuoteLinkAndRefreshes() {
        FormView view = saved("B", false);
        // Unsubmit writes status "A" back to the store, shows the quote link again and queues a
        // refresh.
        view.invokeOperation("unsubmit");

        assertEquals("A", MemoryStore.query("tjga_eligibility", null).get(0).getString("status"));
        assertTrue(view.isVisible("quotelabel"));
        assertTrue(view.getOperations().contains("refresh"));
    }

    @Test
    public void changePageIsEnteredAfterConfirmingAChangedScheme() {
        FormView view = saved("C", false);
        PlanFixture.scheme(41L, 3);
        // A status "C" bill with a changed scheme asks before entering the change page; after
        // Cancel the flag is cached in customParamMap and insertdata_his runs a second time.
        assertFalse(view.invokeOperation("insertdata_his").isSuccess());
        view.answerConfirm(MessageBoxResult.Cancel);

        assertEquals("{\"isChangeJobGrade\":\"true\"}", view.getPageCache().get("customParamMap"));
        assertEquals(2, view.getOperations().stream().filter("insertdata_his"::equals).count());
        // The change page gets isChangeJobGrade and the new scheme's three rows; confirmchange
        // there writes its conditions straight into the stored record.
        FormView change = FormHost.getView(view.getShownForms().get(0).getPageId());
        assertEquals("true", change.getFormShowParameter().getCustomParam("isChangeJobGrade"));
        assertEquals(3, change.getModel().getEntryRowCount("eligibilityentry"));

        String serviceRule = rule("servicelen", ">", 12);
        edit(change, "commonfiltergridap", serviceRule);
        assertTrue(change.invokeOperation("confirmchange").isSuccess());
        List<DynamicObject> stored = MemoryStore.get("tjga_eligibility", view.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("eligibilityentry");
        assertEquals(3, stored.size());
        assertEquals(serviceRule, real(stored.get(0), "1", "rulecondition_tag"));
    }

    @Test
    public void changePageOfAChangedModeTakesTheNewModeWithoutScheme() {
        ExternalService.setSystemParam("tjga", "basedon", "10");
        // Opening the insert-data page with isBasedOnChange under mode "10" takes that mode, with
        // level wording and no scheme.
        FormView view = open(null, OperationStatus.ADDNEW, "his_action", "open_insert_data_page",
                "isBasedOnChange", "true");

        assertEquals("10", view.getModel().getValue("basedon"));
        assertEquals("请先选择职级方案。", view.getControlState("labelap").get("text"));
        assertTrue(view.isVisible("nodataflexpanelap"));
    }

    @Test
    public void confirmingAChangeChecksTheSchemeThenWritesTheConditions() {
        FormView view = saved("A", false);
        view.clickRow("eligibilityentry", 1);
        String serviceRule = rule("servicelen", ">", 5);
        edit(view, "commonfiltergridap", serviceRule);
        // confirmchange succeeds and writes row 1's edited rule into its channel "1" condition
        // row.
        assertTrue(view.invokeOperation("confirmchange").isSuccess());
        assertEquals(serviceRule, real(view.getModel().getEntryRowEntity("eligibilityentry", 1), "1", "rulecondition_tag"));

        PlanFixture.scheme(41L, 3);
        // Once the scheme has changed, confirmchangenoaudit asks first; Cancel marks the form
        // isChangeJobGrade and queues a refresh.
        assertFalse(view.invokeOperation("confirmchangenoaudit").isSuccess());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("true", view.getFormShowParameter().getCustomParam("isChangeJobGrade"));
        assertTrue(view.getOperations().contains("refresh"));
    }

    @Test
    public void closingANewEligibilityDoesNotAskToSave() {
        FormView view = open(null, OperationStatus.ADDNEW);
        // An untouched new bill closes without a save prompt.
        view.close();

        assertTrue(view.isClosed());
    }
}
