package kd.tdc.tjga.formplugin.web.rankstandard;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

/**
 * Test fixture of the rank standard: a job with grades G1-G2 (levels L1-L2) and two capacity items in two
 * dimensions, review forms and an eligibility; it opens the standard and lays out the pages its tab plug-ins add.
 */
final class RankStdFixture {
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

    private RankStdFixture() {
    }

    static void seed() {
        MemoryStore.clear();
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
        save("hbss_caprank", "id", 85L, "rankname", "精通", "groupsubdefinition", "独立设计");
        reviewForm(SCORED, "评分表", "1");
        reviewForm(UNSCORED, "答辩", "0");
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
        for (long id : new long[]{boid, boid + 100}) {
            save("hbss_capacityitem", "id", id, "boid", boid, "iscurrentversion", id == boid, "sourcevid", boid + 100,
                    "name", name, "type", type, "group", of("hbss_capacitygroup", "id", group));
        }
        save("hrti_jobcapacityitem", "job", of("j", "id", JOB), "capacityitem", of("i", "id", boid));
    }

    private static void reviewForm(long boid, String name, String isScore) {
        for (long id : new long[]{boid, boid + 100}) {
            save("tjga_reviewform", "id", id, "boid", boid, "iscurrentversion", id == boid, "sourcevid",
                    boid + 100, "name", name, "isscore", isScore);
        }
    }

    /** Opens the standard (a new one when pk is null) in the status. */
    static FormView open(Object pk, OperationStatus status, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        parameter.setPkId(pk);
        parameter.setStatus(status);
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
     * Lays out what the tab plug-in adds to each level/grade tab: one item page per dimension and the evaluation
     * scheme page, cached in the standard's page cache; each item page gets one row of each item of its dimension.
     */
    @SuppressWarnings("unchecked")
    static void layTabs(FormView view) {
        for (FormShowParameter tab : view.getShownForms()) {
            if (!"tjga_rankstdcapentry".equals(tab.getFormId())) {
                continue;
            }
            String grade = (String) tab.getCustomParam("jobLevelGradeId");
            FormView tabView = FormHost.getView(tab.getPageId());
            for (Long dim : (List<Long>) SerializationUtils.deSerializeFromBase64(
                    (String) tab.getCustomParam("realEvalDimIds"))) {
                FormView page = child(tabView, dim == PRO ? "tjga_rankstdlevelentry" : "tjga_rankstdbehentry");
                view.getPageCache().put("rankstdbehandlevelentry_" + grade + dim, page.getPageId());
                page.getModel().setValue("rootgroup", dim);
                int row = page.getModel().createNewEntryRow("entryentity");
                page.getModel().setValue("capacityitem", dim == PRO ? JAVA + 100 : TALK + 100, row);
                page.getModel().setValue("20".equals(tab.getCustomParam("currbasedon")) ? "jobgrade" : "joblevel",
                        Long.valueOf(grade), row);
                page.getModel().setValue("currrootgroup", dim, row);
                page.getModel().setValue("weight", dim == PRO ? 60 : 40, row);
                page.getModel().setValue("caprankv", dim == PRO ? 85L : null, row);
            }
            FormView scheme = child(tabView, "tjga_rankstdevalsch");
            view.getPageCache().put("rankstdevalsch_" + grade, scheme.getPageId());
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
        return view.getShownForms().stream().filter(p -> formId.equals(p.getFormId())).reduce((a, b) -> b).orElse(null);
    }

    /** The id of the base data in the field of the entry row. */
    static long rowId(FormView view, String entry, int row, String field) {
        return view.getModel().getEntryRowEntity(entry, row).getLong(field + ".id");
    }

    private static FormView child(FormView parent, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parent.showForm(parameter);
        return FormHost.getView(parameter.getPageId());
    }
}
