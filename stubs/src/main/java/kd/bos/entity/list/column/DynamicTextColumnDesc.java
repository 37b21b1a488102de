// Stand-in for the platform class kd.bos.entity.list.column.DynamicTextColumnDesc: a list column of that kind.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
