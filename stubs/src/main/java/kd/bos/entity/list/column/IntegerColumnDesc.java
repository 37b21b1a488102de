// Stand-in for the platform class kd.bos.entity.list.column.IntegerColumnDesc: a list column of that kind.
package kd.bos.entity.list.column;

public class IntegerColumnDesc extends ColumnDesc {
    public IntegerColumnDesc(String key) {
        super(key);
    }
}
