package kd.tdc.tjga.formplugin.web.jobassessapply;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;

/**
 * Test fixture of the assessment-bill, application, approval, notice and review-form tests: a rank standard with
 * two capability items in two root groups for job grade 501, a review form and an application bill.
 */
public final class AssessFixture {
    /**
     * GRADE must match both the rank standard's grade rows and the application's supjobgrade, or
     * no standard row is found.
     */
    public static final long GRADE = 501L;
    public static final long STD = 601L;
    public static final long FORM = 701L;
    public static final long PLAN = 801L;
    public static final long ITEM_A = 11L;
    public static final long ITEM_B = 12L;

    private AssessFixture() {
    }

    /**
     * The current user 1 (张三), signed in afresh (no evaluation-preview parameters cached for him), and the groups
     * named in the items' paths.
     */
    public static void users() {
        // Clears the cached preview parameters so one test's evaluation preview does not leak into
        // the next.
        IRankStandardAppService.getInstance().clearCacheForPreviewEvalScm();
        save("bos_user", "id", 1L, "name", new LocaleString("张三"), "number", "U001");
        // Groups 1 and 2 are the ones named by the items' paths (rootId-2). Root 3, used by item
        // B, is not saved as a group.
        save("hbss_capacitygroup", "id", 1L, "name", "维度1", "number", "R1");
        save("hbss_capacitygroup", "id", 2L, "name", "沟通");
    }

    /** A review form of the type ("10" option, "20" score, "40" star score) with two tags "好"/"优". */
    public static DynamicObject reviewForm(String type) {
        // Scores use range 0–10, scoreweight 2 and 5 stars. Tag rows 71 and 72 are ordered by seq.
        return save("tjga_reviewform", "id", FORM, "name", "评议表", "reviewtype", type, "decimal", "20",
                "rangelow", 0, "rangehigh", 10, "scoreweight", 2, "starnum", 5,
                "entryentity", rows(of("e", "id", 71L, "seq", 1, "scoretag", "好"), of("e", "id", 72L, "seq", 2, "scoretag", "优")));
    }

    /** A rank-standard row of a capability item of grade 501 in root group rootId, with its weight. */
    public static DynamicObject item(long itemId, String name, long rootId, int weight) {
        // The path is the root group followed by group 2, the item's own group.
        return of("e", "jobgrade", of("g", "id", GRADE), "weight", weight, "seq", 1, "groupinheritpath", rootId + "-2",
                "capitemv", of("hbss_capacityitem", "id", itemId, "name", name, "group", of("g", "id", 2L)),
                "caprankv", of("hbss_capacityrank", "id", itemId + 100, "rankname", "L" + itemId, "groupsubdefinition", "定义" + itemId),
                "rootgroup", of("hbss_capacitygroup", "id", rootId, "name", "维度" + rootId, "number", "R" + rootId));
    }

    /** The rank standard of grade 501 with items A (root 1, weight 40) and B (root 3, weight 60). */
    public static DynamicObject rankStd(boolean weightOn, String isSumScore, String judgeEvalWay) {
        return save("tjga_rankstandardinfo", "id", STD, "isweighton", weightOn,
                "rankstdrentry", rows(of("e", "jobgradev", of("g", "id", GRADE), "issumscore", isSumScore,
                        "judgeevalway", judgeEvalWay)),
                "rankstdablentry", rows(item(ITEM_A, "沟通能力", 1L, 40), item(ITEM_B, "执行力", 3L, 60)));
    }

    /** The self-assessment row of an item with its value field and summary. */
    public static DynamicObject selfRow(long itemId, String valueField, Object value, String summary) {
        return of("e", "abilityitemid", of("hbss_capacityitem", "id", itemId, "name", "项" + itemId, "number", "I" + itemId,
                "group", of("g", "name", "组"), "definition", "能力定义"), "abilityrankid", of("hbss_capacityrank",
                "id", itemId + 100, "rankname", "L" + itemId, "groupsubdefinition", "等级定义"), valueField, value,
                "selfsummary", summary, "attachmentfield", rows());
    }

    /** An application bill of user 1 (张三) applying for grade 501 under plan 801, with more values. */
    public static DynamicObject applyBill(String billStatus, String assessStatus, Object... more) {
        DynamicObject bill = of("tjga_applybasebill", "billno", "SQ-001", "billstatus", billStatus,
                "assessstatus", assessStatus, "secuser", of("bos_user", "id", 1L, "name", "张三", "number", "U001"),
                "org", of("bos_org", "id", 5L, "name", "总部"),
                "assessplan", of("tjga_assessplan", "id", PLAN, "name", "2026评定", "basedon", "20", "planstatus", "1",
                        "assessyear", new GregorianCalendar(2026, 0, 1).getTime(), "assessperiod", "10"),
                "promoentry", of("tjga_promotion", "id", 901L, "rankstd", of("r", "id", STD),
                        "supjobgrade", of("g", "id", GRADE, "name", "P5"), "supjob", of("j", "id", 31L, "name", "工程师"),
                        "reviewform", of("f", "id", FORM)));
        // "more" holds key/value pairs that override top-level bill fields. An odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return MemoryStore.save(bill);
    }

    /** A finished review of user 1 (张三): passed, "很好", scores 8 (item A) and 6 (item B). */
    public static DynamicObjectCollection reviewRows() {
        // examstatus "20" marks the review finished, and examres "10" is the passed result.
        return rows(of("e", "examsysuser", of("bos_user", "id", 1L, "name", "张三", "number", "U001"), "examstatus", "20",
                "examres", "10", "examoverall", new LocaleString("很好"), "endtime", new GregorianCalendar(2026, 11, 1).getTime(),
                "reviewevaluatesubentry", rows(of("s", "capitemvid", of("i", "id", ITEM_A), "score", new BigDecimal("8")),
                        of("s", "capitemvid", of("i", "id", ITEM_B), "score", new BigDecimal("6")))));
    }

    /** Self-assessment rows (selfassentry) of both items. */
    public static DynamicObjectCollection selfRows(String valueField, Object valueA, Object valueB) {
        return rows(selfRow(ITEM_A, valueField, valueA, "总结A"), selfRow(ITEM_B, valueField, valueB, "总结B"));
    }

    /** Opens the form from a caller page (pages that read their parent need one); returns the shown page. */
    public static FormView showFrom(FormShowParameter parameter) {
        // Each call opens a new caller page. The shown page is looked up by the id the parameter
        // carries after showForm.
        FormHost.open("test_caller").showForm(parameter);
        return FormHost.getView(parameter.getPageId());
    }

    /** Opens the list of the bill form from a caller page, with the given custom parameters (key, value, ...). */
    public static ListView listFrom(String billFormId, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        // A ListShowParameter opens a list, so the shown view is a ListView.
        return (ListView) showFrom(parameter);
    }
}
