package kd.tdc.tjga.formplugin.web.assessplan;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Test fixture of the plan, eligibility, nomination and promotion area: jobs, grades and levels with their rank
 * standards, grade schemes and diplomas.
 */
public final class PlanFixture {
    /** Jobs: 1 and 2 have grade standards 21 and 23, 4 a level standard 22, 3 none. */
    public static final long DEV = 1L;
    public static final long TEST = 2L;
    public static final long OPS = 3L;
    public static final long LEVELED = 4L;

    private PlanFixture() {
    }

    /** Grades 11..13 (P1..P3), levels 15..16 (L1, L2), the jobs and their standards. */
    public static void seedJobs() {
        // Grade 11+i is named P(i+1) with jobgradeseq i+1: 11 is P1 at seq 1, 12 is P2, 13 is P3.
        // Tests compare against these ids.
        DynamicObject[] grades = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            grades[i] = save("hbjm_jobgradehr", "id", 11L + i, "name", "P" + (i + 1), "jobgradeseq", i + 1);
        }
        DynamicObject l1 = save("hbjm_joblevelhr", "id", 15L, "name", "L1", "joblevelseq", 1);
        DynamicObject l2 = save("hbjm_joblevelhr", "id", 16L, "name", "L2", "joblevelseq", 2);
        save("hbjm_jobhr", "id", DEV, "name", "开发");
        save("hbjm_jobhr", "id", TEST, "name", "测试");
        save("hbjm_jobhr", "id", OPS, "name", "运维");
        save("hbjm_jobhr", "id", LEVELED, "name", "销售");
        // Standard 21 lists P2, P1, P3, out of sequence order. AssessPlanEditTest still expects
        // the range 11..13 from it.
        standard(21L, DEV, "20", "jobgrade", grades[1], grades[0], grades[2]);
        standard(23L, TEST, "20", "jobgrade", grades[0], grades[1]);
        // The level standard also lists L2 before L1.
        standard(22L, LEVELED, "10", "joblevel", l2, l1);
    }

    /** Grade schemes 41 (P1, P2) and 42 (P1..P3). */
    public static void seedSchemes() {
        scheme(41L, 2);
        scheme(42L, 3);
    }

    /** Stores the grade scheme with its first n grades as entries. */
    public static DynamicObject scheme(long id, int grades) {
        // Entry ids reuse the grade ids 11+i. scheme(41, 2) gives 11 as P1 at seq 1 and 12 as P2
        // at seq 2.
        DynamicObject[] entry = new DynamicObject[grades];
        for (int i = 0; i < grades; i++) {
            entry[i] = of("entryentity", "id", 11L + i, "seq", i + 1, "jobgrade_name", "P" + (i + 1));
        }
        // boid is set equal to the id.
        return save("hbjm_jobgradescmhr", "id", id, "boid", id, "name", "方案" + id, "entryentity", rows(entry));
    }

    /** A condition of one row on a condition-rule field, as JSON. */
    public static String rule(String field, String compareType, Object... values) {
        return rules(new SimpleFilterRow(field, compareType, null, values));
    }

    /** A condition of these rows, as JSON. */
    public static String rules(SimpleFilterRow... rows) {
        FilterCondition condition = new FilterCondition();
        // Rows keep their argument order in the condition.
        condition.getFilterRow().addAll(java.util.Arrays.asList(rows));
        return SerializationUtils.toJsonString(condition);
    }

    /** Common rule of eligibility entry 51: age >= 30 and a bachelor's or master's degree. */
    public static final String COMMON_RULE = rules(new SimpleFilterRow("age", ">=", null, 30),
            new SimpleFilterRow("diploma.name", "in", null, "本科", "硕士"));

    /** Green rule of eligibility entry 51: more than 10 years of service. */
    public static final String GREEN_RULE = rule("servicelen", ">", 10);

    /** Diplomas 81..84, highest first; eligibility entry 51 with both channels. */
    public static void seedConditions() {
        // Diploma 81+i takes names[i] and number "D"+i. 本科 is 83 with "D2", which nominee repeats.
        String[] names = {"博士", "硕士", "本科", "大专"};
        for (int i = 0; i < names.length; i++) {
            save("hbss_diploma", "id", 81L + i, "name", names[i], "number", "D" + i);
        }
        save("tjga_eligibilityentry", "id", 51L, "entryentity", rows(
                of("entryentity", "channel", "1", "realcondescription", "本科三年", "rulecondition_tag", COMMON_RULE),
                of("entryentity", "channel", "2", "realcondescription", "特批", "rulecondition_tag", GREEN_RULE)));
    }

    /** Plan 71 (assessing, by the given mode) and its nomination 61, finished, with two people pushed, one not. */
    public static DynamicObject nomination(String basedOn, String distributed) {
        // Of nomination 61's three rows, two are pushed and one is not. The field name
        // "dstributestatus" is used as it stands.
        DynamicObject plan = save("tjga_assessplan", "id", 71L, "name", "年度评定", "basedon", basedOn, "planstatus", "1");
        return save("tjga_nomination", "id", 61L, "name", "研发名单", "dstributestatus", distributed, "status", "50",
                "assessplan", plan, "entryentity", rows(of("entryentity", "ispush", true),
                        of("entryentity", "ispush", true), of("entryentity", "ispush", false)));
    }

    /** A nominee of nomination 61: 开发 at P1 proposed for P2, aged 32, 本科, 5 years of service. */
    public static DynamicObject nominee(String push, String sysReason, Object... more) {
        // Extra field/value pairs in more override these defaults before the store. An odd-length
        // more throws.
        DynamicObject nominee = of("tjga_nominationentry", "nomination", of("tjga_nomination", "id", 61L),
                "ispush", push, "sysreason", sysReason, "currjob", of("hbjm_jobhr", "id", DEV, "name", "开发"),
                "currjobgrade", of("hbjm_jobgradehr", "id", 11L, "name", "P1"),
                "sysjobgrade", of("hbjm_jobgradehr", "id", 12L, "name", "P2"),
                "rankstd", of("tjga_rankstandardinfo", "id", 21L), "eligibilityentry", of("tjga_eligibilityentry", "id", 51L),
                "age", 32, "diploma", of("hbss_diploma", "id", 83L, "name", "本科", "number", "D2"), "servicelen", 5,
                "entservicelen", 3, "gradeduration", 2, "lastassessol", of("tjga_assessplan", "name", "上年评定"));
        for (int i = 0; i < more.length; i += 2) {
            nominee.set((String) more[i], more[i + 1]);
        }
        return kd.bos.host.MemoryStore.save(nominee);
    }

    /**
     * A stored eligibility on scheme 41, grade mode: P1 with a common condition (本科三年, age >= 30) and a green
     * one (特批, no rule), P2 with only a common description (硕士两年).
     */
    public static DynamicObject eligibility(String status, boolean green) {
        // The green condition on P1 has no rule tag, only a description.
        DynamicObject p1 = of("eligibilityentry", "seq", 1, "jobgradevid", of("hbjm_jobgradehr", "id", 11L),
                "realablconentry", rows(of("realablconentry", "channel", "1", "realcondescription", "本科三年",
                        "rulecondition_tag", rule("age", ">=", 30)),
                        of("realablconentry", "channel", "2", "realcondescription", "特批")));
        DynamicObject p2 = of("eligibilityentry", "seq", 2, "jobgradevid", of("hbjm_jobgradehr", "id", 12L),
                "realablconentry", rows(of("realablconentry", "channel", "1", "realcondescription", "硕士两年")));
        // scheme(41L, 2) is saved again on every call.
        return save("tjga_eligibility", "name", "研发资格", "basedon", "20", "isopengreen", green, "status", status,
                "jobgradescmhr", scheme(41L, 2), "eligibilityentry", rows(p1, p2));
    }

    /**
     * Entry ids restart at 30 for every standard, so they repeat across standards. field selects
     * the grade or the level column.
     */
    private static void standard(long id, long job, String basedOn, String field, DynamicObject... steps) {
        DynamicObject[] entry = new DynamicObject[steps.length];
        for (int i = 0; i < steps.length; i++) {
            entry[i] = of("rankstdablentry", "id", 30L + i, field, steps[i]);
        }
        save("tjga_rankstandardinfo", "id", id, "job", of("hbjm_jobhr", "id", job), "basedon", basedOn,
                "iscurrentversion", "1", "status", "C", "rankstdablentry", rows(entry));
    }
}
