// Stand-in for the platform class kd.bos.list.DynamicTextListColumn: a list column whose text the list's data
// provider fills at run time.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {

    public DynamicTextListColumn(String listFieldKey) {
        super(listFieldKey, "dynamictext");
    }

    public String getKey() {
        return getListFieldKey();
    }
}
