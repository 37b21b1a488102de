// Stand-in for the platform class kd.bos.list.column.ListOperationColumnDesc: a list column of operation links;
// its cell is the list of links (OperationColItem).
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {

    public ListOperationColumnDesc(String key) {
        super(key);
    }
}
