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
 * Test fixture of the rank-standard area: review forms; a job whose capacity items sit in two first-level
 * dimensions (A: level kind, with sub-dimension A1; B: behaviour kind); a rank standard page on job level P5.
 */
final class RankStdFixture {
    static final long DIM_A = 11L;
    static final long DIM_B = 12L;
    static final long ITEM_1 = 21L;
    static final long ITEM_2 = 22L;
    static final long ITEM_3 = 23L;
    static final long RANK_1 = 31L;
    static final long RANK_2 = 32L;
    static final long JOB = 41L;
    static final long P5 = 51L;

    private RankStdFixture() {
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

    /** The child page whose page id the page cached under the key. */
    static FormView page(FormView parent, String cacheKey) {
        return FormHost.getView(parent.getPageCache().get(cacheKey));
    }

    /** A stored review form of the type, current version of itself, with one scoring row per tag. */
    static DynamicObject reviewForm(String type, String... tags) {
        long id = MemoryStore.newId();
        DynamicObjectCollection entry = rows();
        for (int i = 0; i < tags.length; i++) {
            entry.add(of("entry", "id", MemoryStore.newId(), "seq", i + 1, "entryboid", 900L + i,
                    "scoretag", new LocaleString(tags[i]), "scoredescription", new LocaleString("说明" + i),
                    "scorelow", new BigDecimal(i * 100 / tags.length), "scorehigh", new BigDecimal((i + 1) * 100 / tags.length)));
        }
        return save("tjga_reviewform", "id", id, "boid", id, "sourcevid", id, "iscurrentversion", true,
                "name", "评议表" + type, "reviewtype", type, "isscore", "20".equals(type) || "40".equals(type) ? "1" : "0",
                "decimal", "10", "rangelow", 0, "rangehigh", 100, "scoreweight", 10, "starnum", tags.length,
                "entryentity", entry);
    }

    /** A current version of the stored review form, which becomes its version record. */
    static DynamicObject currentOf(DynamicObject version) {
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

    static List<Long> ids(Object mulBasedata) {
        return ((DynamicObjectCollection) mulBasedata).stream().map(row -> row.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
    }

    /** Dimensions A (with A1) and B, the job's items 1 (A1), 2 (A), 3 (B), item 4 (A) of no job, levels 1 and 2 of item 1. */
    static void seedCapacity() {
        DynamicObject dimA = save("hbss_capacitygroup", "id", DIM_A, "name", "通用能力", "number", "02", "type", "1");
        save("hbss_capacitygroup", "id", 13L, "name", "学习", "number", "02.1", "type", "1", "parent", dimA);
        save("hbss_capacitygroup", "id", DIM_B, "name", "专业行为", "number", "01", "type", "2");
        save("hbss_capacityitem", "id", ITEM_1, "sourcevid", ITEM_1, "name", "学习能力", "type", "1",
                "group", of("g", "id", 13L, "name", "学习"), "leftentryentity", rows(of("e", "id", RANK_1), of("e", "id", RANK_2)));
        save("hbss_capacityitem", "id", ITEM_2, "sourcevid", ITEM_2, "name", "沟通能力", "type", "1", "group", dimA);
        save("hbss_capacityitem", "id", ITEM_3, "sourcevid", ITEM_3, "name", "客户导向", "type", "2",
                "group", of("g", "id", DIM_B, "name", "专业行为"), "mainkeyword", "客户", "definition", "以客户为中心");
        save("hbss_capacityitem", "id", 24L, "sourcevid", 24L, "name", "创新", "type", "1", "group", dimA);
        save("hbss_capacityrank", "id", RANK_1, "rankname", "1级", "keyword", "基础", "groupsubdefinition", "能学习");
        save("hbss_capacityrank", "id", RANK_2, "rankname", "2级");
        for (long item : new long[]{ITEM_1, ITEM_2, ITEM_3}) {
            save("hrti_jobcapacity", "job", of("hbjm_jobhr", "id", JOB), "capacityitem", of("hbss_capacityitem", "id", item));
        }
        save("hbjm_joblevelhr", "id", P5, "name", "P5");
    }

    /** A weighted rank standard page on the job, based on job level, with dimension A real, A and B offered. */
    static FormView rankStandard(DynamicObject reviewForm) {
        FormView rankStd = FormHost.open("test_rankstd");
        rankStd.getModel().setValue("basedon", "10");
        rankStd.getModel().setValue("isweighton", true);
        rankStd.getModel().setValue("realevaldim", new Object[]{DIM_A});
        rankStd.getModel().setValue("allevaldim", new Object[]{DIM_A, DIM_B});
        rankStd.getModel().getDataEntity().set("rankstdrentry", rows(of("r", "joblevelv", of("l", "id", 52L)),
                of("r", "joblevelv", of("l", "id", P5), "reviewformv", reviewForm, "issumscore", "10")));
        return rankStd;
    }

    /** The capacity tab of level P5 as the rank standard opens it: item 1 saved in dimension A, weight 30, level 1. */
    static FormView capEntry(FormView rankStd, Object... more) {
        List<DynamicObject> saved = new ArrayList<>();
        saved.add(of("tjga_rankstdablentry", "capitemv", of("i", "id", ITEM_1), "rootgroup",
                of("g", "id", DIM_A, "name", "通用能力", "type", "1"), "joblevel", of("l", "id", P5),
                "groupinheritpath", "11-13", "weight", 30, "caprankv", MemoryStore.get("hbss_capacityrank", RANK_1)));
        Map<Long, RealEvalDimParamInfo> real = new HashMap<>();
        real.put(DIM_A, dim(DIM_A, "通用能力", "1"));
        Map<Long, RealEvalDimParamInfo> all = new HashMap<>(real);
        all.put(DIM_B, dim(DIM_B, "专业行为", "2"));
        DynamicObject reviewForm = rankStd.getModel().getEntryRowEntity("rankstdrentry", 1).getDynamicObject("reviewformv");
        List<Object> params = new ArrayList<>(Arrays.asList("isweighton", true, "jobid", String.valueOf(JOB),
                "realEvalDimIds", b64(new ArrayList<>(Arrays.asList(DIM_A))),
                "allEvalDimIds", b64(new ArrayList<>(Arrays.asList(DIM_A, DIM_B))),
                "realEvalDimParamInfoMap", b64(real), "allEvalDimParamInfoMap", b64(all),
                "currRankStdAblList", b64(saved), "jobLevelGradeId", String.valueOf(P5), "currbasedon", "10",
                "reviewformvid", reviewForm.getString("id"), "issumscore", "10", "judgeevalway", "10"));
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
