/*
 * Opens the reason detail form with the custom parameters a promotion row would pass, and checks
 * how it splits conditions into met and unmet lines per channel. The sysReason code picks the
 * outcome the form shows: "30" common pass, "40" green pass, "50" failure. Each channel's text
 * comes from its description and rule parameters. Per-field values such as age or service length
 * are judged against those rules and listed as "name：value；" lines. The last test calls the
 * judging methods directly on a new instance.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import static kd.tdc.tjga.formplugin.web.assessplan.PlanFixture.COMMON_RULE;
import static kd.tdc.tjga.formplugin.web.assessplan.PlanFixture.GREEN_RULE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;

public class SysReasonDetailEditTest {

    @Before
    public void freshStore() {
        // Conditions are seeded after the clear because the form looks up field names from them
        // when it builds condition lines.
        MemoryStore.clear();
        PlanFixture.seedConditions();
    }

    /**
     * Default parameters describe a P1 to P2 move with a common rule, a diploma and a service
     * length of 5; the green channel exists only if a test passes green-description and
     * green-rule.
     */
    private static FormView detail(String sysReason, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_reasondetail");
        parameter.setCustomParam("sysReason", sysReason);
        parameter.setCustomParam("curJobName", "P1");
        parameter.setCustomParam("nextJobGradeName", "P2");
        parameter.setCustomParam("common-description", "本科三年");
        parameter.setCustomParam("common-rule", COMMON_RULE);
        parameter.setCustomParam("diploma.name", "本科");
        parameter.setCustomParam("servicelen", 5);
        // The pairs are applied after the defaults, so a test can override one of them, as the
        // failure test does with the diploma.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormHost.open(parameter, null);
    }

    /**
     * Rows are sorted so the assertions do not depend on the order in which the form appends
     * condition lines.
     */
    private static List<String> lines(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void commonPassListsTheMetConditions() {
        // Age 32 is added to the defaults, so the common rule lists both the diploma and the age
        // as met, and with no green rule the green panel stays hidden.
        FormView view = detail("30", "age", 32);

        assertEquals("满足【P1-P2】常规通道晋升条件", view.getControlState("commonheadname").get("text"));
        assertEquals("本科三年", view.getControlState("commonheadcondition").get("text"));
        assertEquals(Arrays.asList("学历：本科；", "年龄：32；"), lines(view, "commonrightentry", "commonconditionname"));
        assertFalse(view.isVisible("greenpanelap"));
    }

    @Test
    public void greenPassListsTheGreenConditions() {
        // Service length 12 overrides the default 5 and is shown with one decimal, as "12.0年".
        FormView view = detail("40", "servicelen", 12, "green-description", "特批", "green-rule", GREEN_RULE);

        assertEquals("满足【P1-P2】绿色通道晋升条件", view.getControlState("greenheadname").get("text"));
        assertEquals(Collections.singletonList("工龄：12.0年；"), lines(view, "greenrightentry", "greenconditionname"));
        assertFalse(view.isVisible("commonpanelap"));
    }

    @Test
    public void failureListsTheUnmetConditionsOfEachChannel() {
        // With the diploma lowered and age 28, both common lines land in the unmet entry; the
        // green rule fails on the default service length 5, shown as "5.0年".
        FormView view = detail("50", "age", 28, "diploma.name", "大专", "green-description", "特批",
                "green-rule", GREEN_RULE);
        assertEquals("不满足【P1-P2】常规通道晋升条件", view.getControlState("commonheadname").get("text"));
        assertEquals(Arrays.asList("学历：大专；", "年龄：28；"), lines(view, "commonnorightentry", "commonnoconditionname"));
        assertEquals(Collections.singletonList("工龄：5.0年；"), lines(view, "greennorightentry", "greennoconditionname"));

        // A failure with no green rule must still hide the green panel.
        assertFalse(detail("50", "age", 28).isVisible("greenpanelap"));
    }

    @Test
    public void ruleOnAFieldTheConditionsLackShowsAMatchError() {
        // The rule tests a field, rank, that the seeded conditions do not define, so instead of
        // lines the form posts a single error.
        FormView view = detail("30", "common-rule", PlanFixture.rule("rank", "=", 3));

        assertEquals(Collections.singletonList("error: 条件匹配有误。"), view.getNotifications());
    }

    @Test
    public void diplomaAndNumberConditionsAreJudgedByRank() {
        SysReasonDetailEdit judge = new SysReasonDetailEdit();
        // Diplomas are compared by their rank, not as text: a higher degree passes ">=", a lower
        // one fails.
        assertTrue(judge.judgePassDip("diploma.name >= '本科'", "硕士"));
        assertFalse(judge.judgePassDip("diploma.name >= '硕士'", "本科"));
        // The value "EMPTY" passes a "not in" list, and it does not count as unmet for "is not
        // null".
        assertTrue(judge.judgePassDip("diploma.name not in ('大专')", "EMPTY"));
        assertFalse(judge.judgeNoPassDip("diploma.name is not null", "EMPTY"));
        // Equal values, the number 3 and the text "3", meet "<=", and "!=" adds no unmet line for
        // them.
        assertTrue(judge.addPassDescription("<=", 3, "age", "3", Collections.emptyMap()));
        assertFalse(judge.addNoPassDescription("!=", 3, "age", "3", Collections.emptyMap()));
    }
}
