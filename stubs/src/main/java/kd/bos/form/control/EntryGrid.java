// Stand-in for the platform class kd.bos.form.control.EntryGrid: the grid of an entry (its key is the entry's);
// it keeps the selected rows and its listeners in the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

    /** The rows the user selected; without a selection, the entry's current row (if any). */
    public int[] getSelectRows() {
        int[] selected = (int[]) ((FormView) getView()).getControlState(getKey()).get("selectRows");
        if (selected != null) {
            return selected;
        }
        int current = getView().getModel().getEntryCurrentRowIndex(getKey());
        return current < 0 ? new int[0] : new int[]{current};
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public void selectRows(int[] rows) {
        show("selectRows", rows);
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** Styles cells; the styles of earlier calls stay unless the same cell is styled again. */
    @SuppressWarnings("unchecked")
    public void setCellStyle(List<CellStyle> cellStyles) {
        List<CellStyle> held = (List<CellStyle>) ((FormView) getView()).getControlState(getKey()).get("cellStyle");
        List<CellStyle> styles = held == null ? new ArrayList<>() : new ArrayList<>(held);
        for (CellStyle style : cellStyles) {
            styles.removeIf(old -> old.getRow() == style.getRow() && String.valueOf(old.getFieldKey())
                    .equals(String.valueOf(style.getFieldKey())));
            styles.add(style);
        }
        show("cellStyle", styles);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen("rowClick", listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("hyperLink", listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listen("packageData", listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        listen("dataBind", listener);
    }
}
