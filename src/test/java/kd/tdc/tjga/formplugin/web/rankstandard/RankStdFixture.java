package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * Test fixture of the rank standard: a job with grades G1-G2 (levels L1-L2) and two capacity items in two
 * dimensions, review forms and an eligibility; it opens the standard and lays out the pages its tab plug-ins add.
 * For the sub-forms: review forms; a job whose capacity items sit in two first-level dimensions (A: level kind, with
 * sub-dimension A1; B: behaviour kind); a rank standard page on job level P5.
 */
final class RankStdFixture {
    /**
     * These ids appear verbatim in assertions ("[id in (21,22)]", "[id in (31,32)]", ",12,11,")
     * and in concatenated page keys, so changing one means changing those strings. Values repeat
     * across constants: L1 and P5 are both 51, G1 and CAP_JOB both 41, DIM_A and BARE_JOB both 11.
     */
    static final String FORM = "tjga_rankstandardinfo";
    static final long JOB = 10L;
    static final long BARE_JOB = 11L;
    static final long G1 = 41L;
    static final long G2 = 42L;
    static final long L1 = 51L;
    static final long PRO = 71L;
    static final long SOFT = 72L;
    static final long JAVA = 81L;
    static final long TALK = 82L;
    static final long SCORED = 91L;
    static final long UNSCORED = 92L;
    static final long ELIGIBILITY = 95L;
    static final long DIM_A = 11L;
    static final long DIM_B = 12L;
    static final long ITEM_1 = 21L;
    static final long ITEM_2 = 22L;
    static final long ITEM_3 = 23L;
    static final long RANK_1 = 31L;
    static final long RANK_2 = 32L;
    static final long CAP_JOB = 41L;
    static final long P5 = 51L;

    private RankStdFixture() {
    }

    static void seed() {
        MemoryStore.clear();
        // seed clears the store itself, so it replaces any earlier data rather than adding to it.
        save("hbjm_jobgradescmhr", "id", 31L, "boid", 31L);
        grade(G1, "G1", 1);
        grade(G2, "G2", 2);
        grade(43L, "G3", 3);
        save("hbjm_joblevelscmhr", "id", 32L, "boid", 32L);
        save("hbjm_joblevelhr", "id", L1, "name", "L1", "joblevelseq", 1, "joblevelscm", of("x", "id", 32L));
        save("hbjm_joblevelhr", "id", L1 + 1, "name", "L2", "joblevelseq", 2, "joblevelscm", of("x", "id", 32L));
        save("hbjm_jobhr", "id", JOB, "name", "工程师", "jobscm", of("hbjm_jobscmhr", "id", 30L, "jobgradescm",
                of("x", "id", 31L), "joblevelscm", of("x", "id", 32L)), "jobseq", of("s", "id", 61L, "name", "技术"),
                "jobclass", of("c", "id", 63L, "name", "软件"), "lowjobgrade", of("g", "id", G1, "jobgradeseq", 1),
                "highjobgrade", of("g", "id", G2, "jobgradeseq", 2), "lowjoblevel", of("l", "id", L1, "joblevelseq", 1),
                "highjoblevel", of("l", "id", L1 + 1, "joblevelseq", 2));
        save("hbjm_jobhr", "id", BARE_JOB, "name", "实习生");
        save("hbss_capacitygroup", "id", PRO, "number", "01", "name", "专业能力", "type", "1");
        save("hbss_capacitygroup", "id", SOFT, "number", "02", "name", "通用素质", "type", "2");
        save("hbss_capacitygroup", "id", 73L, "number", "0101", "name", "编程", "parent", of("p", "id", PRO));
        item(JAVA, "Java", "1", 73L);
        item(TALK, "沟通", "2", SOFT);
        save("hbss_capacityrank", "id", 85L, "rankname", "精通", "groupsubdefinition", "独立设计");
        reviewForm(SCORED, "评分表", "1");
        reviewForm(UNSCORED, "答辩", "0");
        // There are two records: 95 is current and 195 is its history, both with boid 95 and
        // sourcevid 195.
        for (long id : new long[]{ELIGIBILITY, ELIGIBILITY + 100}) {
            save("tjga_eligibility", "id", id, "boid", ELIGIBILITY, "iscurrentversion", id == ELIGIBILITY,
                    "sourcevid", ELIGIBILITY + 100, "name", "资格", "eligibilityentry",
                    rows(of("e", "jobgradevid", of("g", "id", G1, "jobgradeseq", 1)),
                            of("e", "jobgradevid", of("g", "id", G2, "jobgradeseq", 2))));
        }
    }

    private static void grade(long id, String name, int seq) {
        save("hbjm_jobgradehr", "id", id, "name", name, "number", name, "jobgradeseq", seq, "jobgradescm",
                of("x", "id", 31L));
    }

    private static void item(long boid, String name, String type, long group) {
        // Each item gets a current record (id == boid) and a history record at boid + 100, e.g.
        // JAVA 81 and 181.
        for (long id : new long[]{boid, boid + 100}) {
            save("hbss_capacityitem", "id", id, "boid", boid, "iscurrentversion", id == boid, "sourcevid", boid + 100,
                    "name", name, "type", type, "group", of("hbss_capacitygroup", "id", group));
        }
        // Only the current id is linked to JOB.
        save("hrti_jobcapacityitem", "job", of("j", "id", JOB), "capacityitem", of("i", "id", boid));
    }

    private static void reviewForm(long boid, String name, String isScore) {
        for (long id : new long[]{boid, boid + 100}) {
            save("tjga_reviewform", "id", id, "boid", boid, "iscurrentversion", id == boid, "sourcevid",
                    boid + 100, "name", name, "isscore", isScore, "reviewtype", "1".equals(isScore) ? "20" : "10", "decimal", "10");
        }
    }

    /** Opens the standard (a new one when pk is null) in the status. */
    static FormView open(Object pk, OperationStatus status, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        // Params are key/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormHost.open(parameter, null);
    }

    /** A new standard with the job chosen. */
    static FormView withJob() {
        FormView view = open(null, OperationStatus.ADDNEW);
        view.getModel().setValue("job", JOB);
        return view;
    }

    /**
     * Fills the pages the tab plug-in adds to each level/grade tab (one item page per dimension and the evaluation
     * scheme page, cached in the standard's page cache): each item page gets one row of each item of its dimension.
     */
    @SuppressWarnings("unchecked")
    static void layTabs(FormView view) {
        for (FormShowParameter tab : view.getShownForms()) {
            if (!"tjga_rankstdcapentry".equals(tab.getFormId())) {
                continue;
            }
            String grade = (String) tab.getCustomParam("jobLevelGradeId");
            // realEvalDimIds arrives as a Base64-serialized List<Long>.
            for (Long dim : (List<Long>) SerializationUtils.deSerializeFromBase64(
                    (String) tab.getCustomParam("realEvalDimIds"))) {
                // Grade and dimension are concatenated with no separator, e.g. grade "51" and PRO
                // 71 give "rankstdbehandlevelentry_5171".
                FormView page = page(view, "rankstdbehandlevelentry_" + grade + dim);
                page.getModel().setValue("rootgroup", dim);
                int row = page.getModel().createNewEntryRow("entryentity");
                // Rows hold the history records (181, 182), not the current ones. Every dimension
                // other than PRO gets TALK.
                page.getModel().setValue("capacityitem", dim == PRO ? JAVA + 100 : TALK + 100, row);
                // currbasedon "20" means grade-based, so the grade id goes into jobgrade;
                // otherwise it goes into joblevel.
                page.getModel().setValue("20".equals(tab.getCustomParam("currbasedon")) ? "jobgrade" : "joblevel",
                        Long.valueOf(grade), row);
                page.getModel().setValue("currrootgroup", dim, row);
                // With both dimensions the weights add up to 60 + 40 = 100.
                page.getModel().setValue("weight", dim == PRO ? 60 : 40, row);
                // Only PRO rows get a required level (rank 85); others are left empty.
                page.getModel().setValue("caprankv", dim == PRO ? 85L : null, row);
            }
            FormView scheme = page(view, "rankstdevalsch_" + grade);
            // 191 is the history record of the scored form.
            scheme.getModel().setValue("reviewformv", SCORED + 100);
            scheme.getModel().setValue("issumscore", "10");
            scheme.getModel().setValue("judgeevalway", "10");
        }
    }

    /** The standard on the page filled as a user does: job, number, name, creating org 1, items in the tabs. */
    static FormView filled(FormView view) {
        view.getModel().setValue("job", JOB);
        view.getModel().setValue("number", "RS-1");
        view.getModel().setValue("name", "工程师标准");
        view.getModel().setValue("createorg", save("bos_org", "id", 1L));
        layTabs(view);
        return view;
    }

    /** A saved standard of the job, the current and enabled version. */
    static Object saved() {
        FormView view = filled(open(null, OperationStatus.ADDNEW));
        view.invokeOperation("save");
        // The record is re-read from the store and flagged here, so the returned pk is a current,
        // enabled version whatever the save operation set.
        DynamicObject standard = MemoryStore.get(FORM, view.getModel().getDataEntity().getPkValue());
        standard.set("iscurrentversion", true);
        standard.set("enable", "1");
        return MemoryStore.save(standard).getPkValue();
    }

    /** The page the standard shows in the tab of the grade (or level), or for the key's dimension. */
    static FormView page(FormView view, String key) {
        return FormHost.getView(view.getPageCache().get(key));
    }

    /** What the page showed last of the form. */
    static FormShowParameter shown(FormView view, String formId) {
        // reduce keeps the last match, so a form shown twice yields its latest parameter; null
        // when never shown.
        return view.getShownForms().stream().filter(p -> formId.equals(p.getFormId())).reduce((a, b) -> b).orElse(null);
    }

    /** The id of the base data in the field of the entry row. */
    static long rowId(FormView view, String entry, int row, String field) {
        return view.getModel().getEntryRowEntity(entry, row).getLong(field + ".id");
    }


    /** Has the parent page show the form with the custom parameters (key, value, ...); returns the shown page. */
    static FormView show(FormView parent, String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        parent.showForm(parameter);
        return FormHost.getView(parameter.getPageId());
    }

    /** Opens the caller form (a test form standing for the parent page), which shows the form. */
    static FormView open(String callerId, String formId, Object... params) {
        return show(FormHost.open(callerId), formId, params);
    }

    /** A stored review form of the type, current version of itself, with one scoring row per tag. */
    static DynamicObject reviewForm(String type, String... tags) {
        // Bands use integer division. Three tags give 0–33, 33–66 and 66–100; two give 0–50 and
        // 50–100. Row entryboids 900, 901, … repeat in every form.
        long id = MemoryStore.newId();
        DynamicObjectCollection entry = rows();
        for (int i = 0; i < tags.length; i++) {
            entry.add(of("entry", "id", MemoryStore.newId(), "seq", i + 1, "entryboid", 900L + i,
                    "scoretag", new LocaleString(tags[i]), "scoredescription", new LocaleString("说明" + i),
                    "scorelow", new BigDecimal(i * 100 / tags.length), "scorehigh", new BigDecimal((i + 1) * 100 / tags.length)));
        }
        // The form is its own current version (id, boid and sourcevid all equal). Only types "20"
        // and "40" are scored, and starnum is the tag count.
        return save("tjga_reviewform", "id", id, "boid", id, "sourcevid", id, "iscurrentversion", true,
                "name", "评议表" + type, "reviewtype", type, "isscore", "20".equals(type) || "40".equals(type) ? "1" : "0",
                "decimal", "10", "rangelow", 0, "rangehigh", 100, "scoreweight", 10, "starnum", tags.length,
                "entryentity", entry);
    }

    /** A current version of the stored review form, which becomes its version record. */
    static DynamicObject currentOf(DynamicObject version) {
        // The argument is changed in place. It is re-stored as a history record under the new
        // boid. The copy, with id == boid, becomes the current record that is returned.
        long id = MemoryStore.newId();
        version.set("boid", id);
        version.set("iscurrentversion", false);
        MemoryStore.save(version);
        DynamicObject current = MemoryStore.copy(version);
        current.set("id", id);
        current.set("iscurrentversion", true);
        return MemoryStore.save(current);
    }

    static String text(FormView view, String key) {
        return (String) view.getControlState(key).get("text");
    }

    /** Capacity items to evaluate, as JSON. */
    static String items(CapItemEvalParamInfo... infos) {
        return TjgaObjectUtils.toJSONString(Arrays.asList(infos));
    }

    static CapItemEvalParamInfo item(long id, String group, Integer weight) {
        return new CapItemEvalParamInfo(id, "能力" + id, 0L, group, 0L, "", "", weight);
    }

    static String b64(Object object) {
        return SerializationUtils.serializeToBase64((java.io.Serializable) object);
    }

    /**
     * Ids come back in collection order, and the tests compare that order.
     */
    static List<Long> ids(Object mulBasedata) {
        return ((DynamicObjectCollection) mulBasedata).stream().map(row -> row.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
    }

    /** Dimensions A (with A1) and B, the job's items 1 (A1), 2 (A), 3 (B), item 4 (A) of no job, levels 1 and 2 of item 1. */
    static void seedCapacity() {
        DynamicObject dimA = save("hbss_capacitygroup", "id", DIM_A, "name", "通用能力", "number", "02", "type", "1");
        save("hbss_capacitygroup", "id", 13L, "name", "学习", "number", "02.1", "type", "1", "parent", dimA);
        save("hbss_capacitygroup", "id", DIM_B, "name", "专业行为", "number", "01", "type", "2");
        // ITEM_1 sits in sub-dimension 13 under A. Its leftentryentity rows are the levels the
        // caprankv picker offers.
        save("hbss_capacityitem", "id", ITEM_1, "sourcevid", ITEM_1, "name", "学习能力", "type", "1",
                "group", of("g", "id", 13L, "name", "学习"), "leftentryentity", rows(of("e", "id", RANK_1), of("e", "id", RANK_2)));
        save("hbss_capacityitem", "id", ITEM_2, "sourcevid", ITEM_2, "name", "沟通能力", "type", "1", "group", dimA);
        // ITEM_3's mainkeyword is what the behaviour page shows as keyword.
        save("hbss_capacityitem", "id", ITEM_3, "sourcevid", ITEM_3, "name", "客户导向", "type", "2",
                "group", of("g", "id", DIM_B, "name", "专业行为"), "mainkeyword", "客户", "definition", "以客户为中心");
        // Item 24 is in A but linked to no job, so no picker ever offers it.
        save("hbss_capacityitem", "id", 24L, "sourcevid", 24L, "name", "创新", "type", "1", "group", dimA);
        save("hbss_capacityrank", "id", RANK_1, "rankname", "1级", "keyword", "基础", "groupsubdefinition", "能学习");
        // RANK_2 has no keyword or definition; picking it yields "-".
        save("hbss_capacityrank", "id", RANK_2, "rankname", "2级");
        // The items are linked to CAP_JOB, the id passed to the tab as "jobid".
        for (long item : new long[]{ITEM_1, ITEM_2, ITEM_3}) {
            save("hrti_jobcapacityitem", "job", of("hbjm_jobhr", "id", CAP_JOB), "capacityitem", of("hbss_capacityitem", "id", item));
        }
        save("hbjm_joblevelhr", "id", P5, "name", "P5");
    }

    /** A weighted rank standard page on the job, based on job level, with dimension A real, A and B offered. */
    static FormView rankStandard(DynamicObject reviewForm) {
        FormView rankStd = FormHost.open("test_rankstd");
        rankStd.getModel().setValue("basedon", "10");
        rankStd.getModel().setValue("isweighton", true);
        // Only A is real; A and B are both offered.
        rankStd.getModel().setValue("realevaldim", new Object[]{DIM_A});
        rankStd.getModel().setValue("allevaldim", new Object[]{DIM_A, DIM_B});
        // Row order matters: row 0 is level 52 without a form, row 1 is P5 with the review form.
        // capEntry and the tests address P5 by index 1.
        rankStd.getModel().getDataEntity().set("rankstdrentry", rows(of("r", "joblevelv", of("l", "id", 52L)),
                of("r", "joblevelv", of("l", "id", P5), "reviewformv", reviewForm, "issumscore", "10")));
        return rankStd;
    }

    /** The capacity tab of level P5 as the rank standard opens it: item 1 saved in dimension A, weight 30, level 1. */
    static FormView capEntry(FormView rankStd, Object... more) {
        List<DynamicObject> saved = new ArrayList<>();
        // The saved row's inherit path "11-13" runs from dimension A down to sub-dimension 13.
        saved.add(of("tjga_rankstdablentry", "capitemv", of("i", "id", ITEM_1), "rootgroup",
                of("g", "id", DIM_A, "name", "通用能力", "type", "1"), "joblevel", of("l", "id", P5),
                "groupinheritpath", "11-13", "weight", 30, "caprankv", MemoryStore.get("hbss_capacityrank", RANK_1)));
        Map<Long, RealEvalDimParamInfo> real = new HashMap<>();
        real.put(DIM_A, dim(DIM_A, "通用能力", "1"));
        Map<Long, RealEvalDimParamInfo> all = new HashMap<>(real);
        all.put(DIM_B, dim(DIM_B, "专业行为", "2"));
        // This needs a review form on row 1; without one, getString throws NullPointerException.
        DynamicObject reviewForm = rankStd.getModel().getEntryRowEntity("rankstdrentry", 1).getDynamicObject("reviewformv");
        // Ids go as Strings and collections as Base64. The lists are copied into ArrayList before
        // serializing.
        List<Object> params = new ArrayList<>(Arrays.asList("isweighton", true, "jobid", String.valueOf(CAP_JOB),
                "realEvalDimIds", b64(new ArrayList<>(Arrays.asList(DIM_A))),
                "allEvalDimIds", b64(new ArrayList<>(Arrays.asList(DIM_A, DIM_B))),
                "realEvalDimParamInfoMap", b64(real), "allEvalDimParamInfoMap", b64(all),
                "currRankStdAblList", b64(saved), "jobLevelGradeId", String.valueOf(P5), "currbasedon", "10",
                "reviewformvid", reviewForm.getString("id"), "issumscore", "10", "judgeevalway", "10"));
        // Extra pairs come after the defaults and are set in order, so a repeated key such as
        // realEvalDimIds is set last.
        params.addAll(Arrays.asList(more));
        return show(rankStd, "tjga_rankstdcapentry", params.toArray());
    }

    private static RealEvalDimParamInfo dim(long id, String name, String type) {
        RealEvalDimParamInfo info = new RealEvalDimParamInfo();
        info.setId(id);
        info.setName(name);
        info.setType(type);
        return info;
    }
}
