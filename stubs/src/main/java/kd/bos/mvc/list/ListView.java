// Stand-in for the platform's list view: the list page of a bill form. It shows the records of the form's entity
// that meet the filters its plug-ins set, keeps the filter panel's fields and the list's columns as the plug-ins
// left them, and lets a user select rows, focus one and click its hyperlinks (host part).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormRegistry;
import kd.bos.host.MemoryStore;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final Map<String, List<ValueMapItem>> filterItems = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public ListView(FormRegistry.Form form, FormShowParameter showParameter, FormView parent) {
        super(form, showParameter, parent, new DynamicObject(new DynamicObjectType(form.entity)));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The list's refresh queries again; delete removes the selected records; other operations just succeed. */
    @Override
    protected void runOperation(String operateKey) {
        if ("delete".equals(operateKey)) {
            for (ListSelectedRow row : selectedRows) {
                MemoryStore.delete(form.entity, new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
            }
            selectedRows.clear();
        }
    }

    // ---- host part ----

    /** The records the list shows: those of the entity that meet every filter the plug-ins set. */
    public List<DynamicObject> getRows() {
        return MemoryStore.query(form.entity, filters.toArray(new QFilter[0]));
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The options each filter field offers, as the plug-ins left them. */
    public Map<String, List<ValueMapItem>> getFilterItems() {
        return filterItems;
    }

    /** The user ticks these rows; the first becomes the focused row. */
    public void select(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            selectedRows.add(new ListSelectedRow(pkId));
        }
        focusRowPkId = pkIds.length == 0 ? null : pkIds[0];
    }

    /**
     * The user clicks the hyperlink of a field in a row: plug-ins get billListHyperLinkClick; unless one cancels,
     * the platform opens the record in the bill form.
     */
    public void clickHyperLink(String fieldName, Object pkId) {
        focusRowPkId = pkId;
        int rowIndex = 0;
        List<DynamicObject> rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pkId))) {
                rowIndex = i;
            }
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, fieldName, rowIndex));
        for (AbstractFormPlugin plugin : getPlugins()) {
            ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(form.formId);
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.VIEW);
            showForm(parameter);
        }
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder("list of ").append(form.formId).append(" filters ").append(filters)
                .append('\n');
        filterColumns.forEach(column -> text.append("  filter ").append(column.getFieldName()).append(" default ")
                .append(column.getDefaultValue()).append(' ').append(filterItems.getOrDefault(column.getFieldName(),
                        new ArrayList<>())).append('\n'));
        listColumns.forEach(column -> text.append("  column ").append(column.getListFieldKey())
                .append(((ListColumn) column).getVisible() == 0 ? " hidden" : "").append('\n'));
        getRows().forEach(row -> text.append("  row ").append(row.getValues()).append('\n'));
        return text.append(super.describe()).toString();
    }
}
