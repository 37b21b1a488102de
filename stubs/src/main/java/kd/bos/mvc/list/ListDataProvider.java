// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider: reads a page of a list's rows, the records of
// the list's entity that meet its filters, from the host's store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entity;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = MemoryStore.query(entity, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (int i = start; i < all.size() && (limit < 0 || i < start + limit); i++) {
            rows.add(all.get(i));
        }
        return rows;
    }

    /** The list's sort order, "field [asc|desc]" (host part). */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The list the provider reads for: its entity and filters (host part). */
    public void setQuery(String entity, List<QFilter> filters) {
        this.entity = entity;
        this.filters = filters;
    }
}
