// Stand-in for the platform interface kd.bos.list.IListColumn: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);
}
