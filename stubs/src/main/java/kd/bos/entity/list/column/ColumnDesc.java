// Stand-in for the platform class kd.bos.entity.list.column.ColumnDesc: how a list column packs its cells.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The list field the column shows. */
    public String getFieldKey() {
        return key;
    }
}
