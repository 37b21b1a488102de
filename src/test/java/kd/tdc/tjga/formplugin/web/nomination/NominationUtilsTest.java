/*
 * Calls the nomination utility classes directly, without opening a form. One group of tests checks
 * the map from condition field names to property types. Another checks how an eligibility row is
 * copied into a parameter map keyed the way conditions name fields. The last judges date
 * conditions, written as filter text, against a single date.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.host.MemoryStore;
import kd.tdc.tjga.formplugin.web.assessplan.PlanFixture;
import kd.tdc.tjga.formplugin.web.nomination.utils.EligibilityExtendUtils;
import kd.tdc.tjga.formplugin.web.nomination.utils.SysReasonDetailUtils;

public class NominationUtilsTest {

    @Before
    public void freshStore() {
        // Only the nominee test needs data, so the store is just cleared here and each test seeds
        // what it uses.
        MemoryStore.clear();
    }

    @Test
    public void conditionFieldsMapToTheirProperties() {
        Map<String, Object> fields = EligibilityExtendUtils.getFieldPropertyMap();

        assertTrue(fields.get("diploma") instanceof BasedataProp);
        assertTrue(fields.get("age") instanceof IntegerProp);
    }

    @Test
    public void rowValuesOfTheConditionFieldsAreCopiedByType() {
        // The nominee row is read back from the store, so the copy works on the persisted record;
        // basedata fields arrive as separate .name and .number keys.
        Object pk = PlanFixture.nominee("1", "30", "gender", "1").getPkValue();
        Map<String, Object> params = new HashMap<>();
        EligibilityExtendUtils.setValueFromEligibility(params, MemoryStore.get("tjga_nominationentry", pk));

        assertEquals("本科", params.get("diploma.name"));
        assertEquals("D2", params.get("diploma.number"));
        assertEquals("男", params.get("gender.name"));
        assertEquals(32, params.get("age"));
        // gradeduration is not set on this row and must not appear as a key at all, not even with
        // a null value.
        assertFalse(params.containsKey("gradeduration"));
    }

    @Test
    public void dateConditionsAreJudged() {
        // Calendar months are zero-based, so month 5 is June; the join day then equals the bound
        // of the strict condition two lines below and fails it.
        Date joined = new GregorianCalendar(2021, 5, 1).getTime();

        // Both parts of an AND condition must hold; the join date lies inside the half-open range.
        assertTrue(SysReasonDetailUtils.judgeDataDip("joindate >= '2020-01-01 00:00:00' AND joindate < "
                + "'2022-01-01 00:00:00'", joined));
        assertFalse(SysReasonDetailUtils.judgeDataDip("joindate > '2021-06-01 00:00:00'", joined));
        assertTrue(SysReasonDetailUtils.judgeDataDip("joindate is not null", joined));
        // The literal 'EMPTY' compared against a real date is expected to be false.
        assertFalse(SysReasonDetailUtils.judgeDataDip("joindate = 'EMPTY'", joined));
    }
}
