// Stand-in for the platform's list view: the list page of a bill form. It shows the records of the form's entity
// that meet the filters its plug-ins set and its filter panel's default values (read through its data provider,
// which a plug-in may replace), packs each cell for display (packageData), keeps the filter panel's fields and the
// list's columns as the plug-ins left them, and lets a user select rows, focus and click one and click its
// hyperlinks (host part). A field's selection list returns its selected rows on btnok.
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
import kd.bos.list.ListShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final Map<String, List<ValueMapItem>> filterItems = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListDataProvider dataProvider = new ListDataProvider();
    private BillList billList;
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

    @Override
    public String getBillFormId() {
        return form.formId;
    }

    @Override
    public void refresh() {
        invokeOperation("refresh");
    }

    /** The list's grid (billlistap) is always there; other keys are the form's controls. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!"billlistap".equals(key)) {
            return super.getControl(key);
        }
        if (billList == null) {
            billList = new BillList();
            billList.setKey(key);
            billList.setView(this);
        }
        return (T) billList;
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

    /** The selected records, as stored. */
    @Override
    protected DynamicObject[] getOperationDataEntities() {
        return selectedRows.stream().map(row -> MemoryStore.get(form.entity, row.getPrimaryKeyValue()))
                .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    /**
     * On a field's selection list (lookUp), btnok returns the selected rows and closes the list: the close callback
     * that the field's page set gets them, else the field takes them.
     */
    @Override
    protected void runClick(String key) {
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        if (!"btnok".equals(key) || !parameter.isLookUp()) {
            return;
        }
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selectedRows);
        returnDataToParent(picked);
        close();
        if (isClosed() && parameter.getCloseCallBack() == null) {
            ((FormView) getParentView()).pickedF7(getPageId(), picked);
        }
    }

    // ---- host part ----

    /** The records the list shows: those its data provider reads (by default, those meeting the filters). */
    public List<DynamicObject> getRows() {
        return dataProvider.getData(0, -1);
    }

    public void setDataProvider(ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * The cells the list shows, column by column, as packageData (of the plug-ins and of the grid's listeners) left
     * them; an operation column's cell is its links.
     */
    public List<Map<String, Object>> getPackedRows() {
        List<Map<String, Object>> packed = new ArrayList<>();
        for (DynamicObject row : getRows()) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IListColumn column : listColumns) {
                Object value = row.get(column.getListFieldKey());
                ColumnDesc desc = ((ListColumn) column).getColumnDesc();
                PackageDataEvent event = new PackageDataEvent(desc, row, desc instanceof ListOperationColumnDesc
                        ? links(column.getListFieldKey())
                        : value instanceof DynamicObject ? ((DynamicObject) value).get("name") : value);
                for (AbstractFormPlugin plugin : getPlugins()) {
                    ((AbstractListPlugin) plugin).packageData(event);
                }
                firePackageData("billlistap", event);
                cells.put(column.getListFieldKey(), event.getFormatValue());
            }
            packed.add(cells);
        }
        return packed;
    }

    /** The user clicks a row: it becomes the focused and selected row; plug-ins and grid listeners get listRowClick. */
    public void clickRow(Object pkId) {
        select(pkId);
        ListRowClickEvent event = new ListRowClickEvent(getControl("billlistap"), selectedRows, selectedRows.get(0));
        for (AbstractFormPlugin plugin : getPlugins()) {
            ((AbstractListPlugin) plugin).listRowClick(event);
        }
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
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
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName,
                rowIndex));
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
