package kd.tdc.tjga.formplugin.web.exam;

import static kd.tdc.tjga.formplugin.web.Records.of;
import static kd.tdc.tjga.formplugin.web.Records.rows;
import static kd.tdc.tjga.formplugin.web.Records.save;
import static kd.tdc.tjga.formplugin.web.Records.users;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;

/**
 * Test fixture of the exam arrangement and decider area: users 1 (me) to 7, the applicant 张三 (person 11, user 7),
 * the examiner 周一 (person 21, employee 31, user 6), certification group 60 with members 61 周一 (employee),
 * 62 赵委员 (outside member with user 3), 63 (disabled) and 64 外部 (outside member without user).
 */
final class ExamFixture {
    static final long GROUP = 60L;

    private ExamFixture() {
    }

    /** The users and people of the area; the current user is signed in afresh (no evaluation-preview cached). */
    static void people() {
        // Cleared so that no preview cached by an earlier test carries over.
        IRankStandardAppService.getInstance().clearCacheForPreviewEvalScm();
        String[] names = {"王安排", "李评委", "赵委员", "钱决议", "孙新人", "周一", "张三"};
        for (int i = 0; i < names.length; i++) {
            // Ids 1 to 7 follow the array order, with numbers U001 to U007.
            save("bos_user", "id", i + 1L, "name", names[i], "number", "U00" + (i + 1));
        }
        save("hrpi_person", "id", 11L, "name", "张三", "number", "1001");
        save("hrpi_person", "id", 21L, "name", "周一", "number", "1021");
        save("hrpi_employee", "id", 31L, "person", of("hrpi_person", "id", 21L));
        // Links person 21 to user 6. Replacing and starting with a person-only judge depend on
        // this link.
        save("hrpi_personuserrel", "person", 21L, "user", 6L);
    }

    static void group() {
        DynamicObject employee = of("hrpi_employee", "id", 31L, "person", of("hrpi_person", "id", 21L));
        Object[][] members = {{61L, "1", "1", null, employee, "周一"},
            {62L, "1", "0", of("tdcs_ctteeper", "id", 41L, "bosuser", of("bos_user", "id", 3L)), null, "赵委员"},
            {63L, "0", "1", null, of("hrpi_employee", "id", 32L), "停用"},
            {64L, "1", "0", of("tdcs_ctteeper", "id", 42L), null, "外部"}};
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] m : members) {
            // Source follows isemp: "1" for employees, "0" for outside members. The same values
            // are saved both as the group's entry row and as a standalone member record.
            Object[] values = {"id", m[0], "userstatus", m[1], "isemp", m[2], "source", m[2].equals("1") ? "1" : "0",
                "ctteeper", m[3], "person", m[4], "membername", m[5], "membernumber", "M" + m[0], "boid", GROUP};
            rows.add(of("certcentry", values));
            save("tdcs_cergroupmember", values);
        }
        save("tdcs_certificationgroup", "id", GROUP, "name", "评审组", "certcentry",
                rows(rows.toArray(new DynamicObject[0])));
    }

    /** An apply bill of 张三: examiners users 2 and 3, decider user 4; more key/values override. */
    static DynamicObject apply(Object... more) {
        // The extra pairs in more are appended after these defaults.
        return save("tjga_applybasebill", join(new Object[]{"billno", "SQ-1", "secuser", 7L, "assessstatus", "20",
            "assessnode", "30", "resoluteuser", 4L, "reviewevaluateentry",
            rows(of("e", "examsysuser", 2L), of("e", "examsysuser", 3L))}, more));
    }

    /** An arrangement of 张三 in the status, handled by me, of a new apply bill; more key/values override. */
    static Object arrange(String status, Object... more) {
        // Every call saves its own new apply bill, so arrangements never share one.
        return save("tjga_examschedule", join(new Object[]{"billno", "PS-1", "assessapply", apply().getPkValue(),
            "person", of("hrpi_person", "id", 11L, "name", "张三", "number", "1001"), "examinestatus", status,
            "arrangehandlers", users(1L), "org", of("bos_org", "id", 5L, "name", "总部")}, more)).getPkValue();
    }

    /**
     * Concatenates the arrays, first then more. For example, lengths 4 and 2 give 6.
     */
    static Object[] join(Object[] first, Object[] more) {
        Object[] all = new Object[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /** What the group-member picker returns for the chosen members. */
    static Map<String, Object> picked(Object... memberIds) {
        List<Map<String, String>> employees = new ArrayList<>();
        List<Map<String, String>> ctteepers = new ArrayList<>();
        for (Object id : memberIds) {
            DynamicObject m = MemoryStore.get("tdcs_cergroupmember", id);
            Map<String, String> row = new HashMap<>();
            row.put("entryid", String.valueOf(id));
            // A person id of 0, as for outside members, is passed as null.
            row.put("personId", m.getLong("person.person.id") == 0 ? null : m.getString("person.person.id"));
            if ("1".equals(m.getString("isemp"))) {
                row.put("employee", m.getString("person.id"));
                row.put("empLoyeeName", m.getString("membername"));
                row.put("empLoyeeNum", m.getString("membernumber"));
                employees.add(row);
            } else {
                row.put("ctteeper", m.getString("ctteeper.id"));
                row.put("ctteeperName", m.getString("membername"));
                row.put("ctteeperNum", m.getString("membernumber"));
                row.put("ctteeperNumber", m.getString("membernumber"));
                row.put("ctteeperBosUserId", m.getString("ctteeper.bosuser.id"));
                ctteepers.add(row);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("btn", "btnok");
        // The original id objects are kept, not converted to strings.
        data.put("pkIds", memberIds);
        data.put("employee", employees);
        data.put("ctteeper", ctteepers);
        return data;
    }

    /** The rows a list shows when the user picks these records. */
    static ListSelectedRowCollection selected(Object... pkIds) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pkId : pkIds) {
            rows.add(new ListSelectedRow(pkId));
        }
        return rows;
    }

    /** The ids of the records of the entity that the field's selection list offers. */
    @SuppressWarnings("unchecked")
    static List<Object> offered(FormView view, String field, String entity) {
        // Runs the picker's filters against the store to get the ids it would list.
        List<QFilter> filters = (List<QFilter>) view.getControlState(field).get("f7Filters");
        return MemoryStore.query(entity, filters.toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }

    /** One field of every row of an entry, as the page shows it. */
    static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /** The ids of a multi-select field's records. */
    static List<Object> ids(Object multiValue) {
        // Each multi-select row holds its record under fbasedataid.
        return ((DynamicObjectCollection) multiValue).stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
    }
}
