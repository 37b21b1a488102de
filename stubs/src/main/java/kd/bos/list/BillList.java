// Stand-in for the platform class kd.bos.list.BillList: the grid of a list page (key billlistap).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The focused row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pkId = ((IListView) getView()).getFocusRowPkId();
        return pkId == null ? null : new ListSelectedRow(pkId);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listen("listRowClick", listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listen("packageData", listener);
    }
}
