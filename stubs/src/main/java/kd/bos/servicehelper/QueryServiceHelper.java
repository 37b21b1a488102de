// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: flat rows read from the host's
// in-memory store. Each selected path ("a", "b.c", "entry.f", with "as x" or " x" aliases) becomes one column named
// by its alias or path; a reference gives its id; selecting entry fields gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Rows are built in Java rather than by a database query. columns() splits the select list into
 * path and alias, and entryOf() takes only the first selected path whose head holds entry rows. An
 * object whose entry is empty, or whose select list names no entry, still gives one row, with null
 * in any entry columns.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : MemoryStore.query(entityName, filters)) {
            String entry = entryOf(object, columns);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(object.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    Object value;
                    if (entry != null && (column[0].equals(entry) || column[0].startsWith(entry + "."))) {
                        String rest = column[0].equals(entry) ? "id" : column[0].substring(entry.length() + 1);
                        value = entryRow == null ? null : entryRow.get(rest);
                    } else {
                        value = object.get(column[0]);
                    }
                    row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            columns.add(new String[]{words[0], words[words.length - 1]});
        }
        return columns;
    }

    private static String entryOf(DynamicObject object, List<String[]> columns) {
        for (String[] column : columns) {
            String head = column[0].split("\\.")[0];
            if (object.get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }
}
