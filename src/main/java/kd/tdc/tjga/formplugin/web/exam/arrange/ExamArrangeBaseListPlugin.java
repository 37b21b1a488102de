/*
 * List plugin for exam arrangement records that shows each selected row's name as the linked
 * person's name and number. A private data provider, installed in beforeCreateListDataProvider,
 * stores every page it loads as a JSON map in the page cache. Row clicks and afterBindData then
 * read that map and rename the selected rows whose IDs it contains. Clicking "btnok" is cancelled
 * when more than 500 rows are selected.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 考试安排基础列表插件，已选行名称显示为姓名和工号
 *
 */
public class ExamArrangeBaseListPlugin extends HRDataBaseList {

    /**
     * The cached map is keyed "name" plus the primary key, and each value is the person's name and
     * number joined by a space.
     */
    private static final String CACHE_NAME_MAP = "nameMapCache";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // 列表单击事件
        BillList billList = getView().getControl("billlistap");
        billList.addListRowClickListener(this);

        // 确定按钮 取消按钮
        this.addClickListeners("btnok");
        this.addClickListeners("btnclose");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control control = (Control)evt.getSource();
        if (HRStringUtils.equals("btnok", control.getKey())) {
            // Exactly 500 rows still pass; cancelling the event stops the confirm click from going
            // any further.
            if (getSelectedRows().size() > 500) {
                getView().showTipNotification(ResManager.loadKDString("最多可以添加500名员工。", "ExamArrangeBaseListPlugin_0", "tdc-tjga-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 列表单击事件
     *
     * @param evt 事件
     */
    public void listRowClick(ListRowClickEvent evt) {
        reloadSelectedRowsNameNumber(evt.getListSelectedRowCollection());
    }

    /**
     * 用缓存中的姓名和工号重设已选行名称
     *
     * @param selectedRows 已选行集合
     */
    private void reloadSelectedRowsNameNumber(ListSelectedRowCollection selectedRows) {
        String nameMapCache = this.getView().getPageCache().get(CACHE_NAME_MAP);
        // If no page has been loaded and cached yet, the selected rows keep their existing names.
        if (HRStringUtils.isEmpty(nameMapCache)) {
            return;
        }
        Map<String, String> nameMap = SerializationUtils.fromJsonString(nameMapCache, Map.class);
        for (ListSelectedRow selectedRow : selectedRows) {
            Object key = selectedRow.getPrimaryKeyValue();
            // The "name" prefix matches the key built in getData; for example, primary key 123
            // looks up "name123".
            String name = nameMap.get("name" + key);
            // The map holds only the most recently loaded page, so selected rows from other pages
            // keep their original names.
            if (name != null) {
                selectedRow.setName(name);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 自定义DataProvider
        ExamScheduleListDataProvider examScheduleListDataProvider =
            new ExamScheduleListDataProvider(this);
        args.setListDataProvider(examScheduleListDataProvider);
    }

    /**
     * Takes the owning plugin so that, as a static nested class, it can reach that plugin's page
     * cache.
     */
    private static class ExamScheduleListDataProvider extends ListDataProvider {

        private final AbstractFormPlugin plugin;

        public ExamScheduleListDataProvider(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection pageData = super.getData(start, limit);

            // The merge function keeps the first value when a page contains the same ID more than
            // once, instead of letting toMap throw on the duplicate key.
            Map<String, String> pageDataMap = pageData.stream().collect(Collectors.toMap(data -> "name" + data.getString("id"), data -> {
                String name = data.getString("person.name");
                String number = data.getString("person.number");
                return name + " " + number;
            }, (v1, v2) -> v1));

            // The whole map is overwritten on each load, replacing the previous page's entries.
            plugin.getPageCache().put(CACHE_NAME_MAP, SerializationUtils.toJsonString(pageDataMap));

            return pageData;
        }

    }

    /**
     * 绑定数据后回写已选行名称
     * @param evt 事件
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Only bind events raised by the bill list carry selected rows to rename.
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList)evt.getSource();
            reloadSelectedRowsNameNumber(billList.getSelectedRows());
        }
    }

}
