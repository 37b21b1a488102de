// Stand-in for the platform class kd.bos.list.ListColumn: a list column; visible is a bit set of where it shows
// (0 = nowhere). Its column description packs its cells (by kind: dynamictext, integer, operation or plain).
package kd.bos.list;

import kd.bos.list.column.ListOperationColumnDesc;

import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private final ColumnDesc columnDesc;
    private int visible = 1;

    public ListColumn(String listFieldKey) {
        this(listFieldKey, null);
    }

    public ListColumn(String listFieldKey, String kind) {
        this.listFieldKey = listFieldKey;
        this.columnDesc = "dynamictext".equals(kind) ? new DynamicTextColumnDesc(listFieldKey)
                : "integer".equals(kind) ? new IntegerColumnDesc(listFieldKey)
                : "operation".equals(kind) ? new ListOperationColumnDesc(listFieldKey) : new ColumnDesc(listFieldKey);
    }

    public ColumnDesc getColumnDesc() {
        return columnDesc;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }
}
