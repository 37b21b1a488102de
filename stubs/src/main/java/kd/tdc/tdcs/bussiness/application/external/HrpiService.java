// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.application.external.HrpiService: reads
// the HR person data from the host's store: persons (hrpi_person), employees (hrpi_employee, whose "person" is the
// person) and the person-user relations (hrpi_personuserrel: person, user).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HrpiService {

    /** The users of a person, given by its id (type "person") or by the id of one of its employees ("employee"). */
    public List<Long> getUserIdFromPersonId(long id, String type) {
        long personId;
        if ("person".equals(type)) {
            personId = id;
        } else if ("employee".equals(type)) {
            DynamicObject employee = MemoryStore.get("hrpi_employee", id);
            personId = employee == null ? 0L : employee.getLong("person");
        } else {
            throw new IllegalArgumentException("person id type not supported: " + type);
        }
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query("hrpi_personuserrel", "user",
                new QFilter[]{new QFilter("person", "=", personId)})) {
            if (relation.get("user") != null) {
                userIds.add(Long.valueOf(relation.get("user").toString()));
            }
        }
        return userIds;
    }

    /**
     * The person's data by field (id, name, number, gender...): a referenced record (e.g. the gender) is given by
     * its name; empty when there is no such person.
     */
    public Map<String, Object> getPersonInfo(long personId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject person = MemoryStore.get("hrpi_person", personId);
        if (person == null) {
            return info;
        }
        person.getValues().forEach((field, value) -> {
            if (value instanceof DynamicObject) {
                info.put(field, ((DynamicObject) value).getString("name"));
            } else if (!(value instanceof DynamicObjectCollection)) {
                info.put(field, value);
            }
        });
        return info;
    }
}
