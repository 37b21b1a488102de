/*
 * Adds a nopushreason text field to each page of nomination entries. A second query on
 * tjga_nominationentry reads each entry's lastassessol name and formats it into a localized
 * "cannot be sent" message.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员提名列表数据
 */
public class EmployeeEntryListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page is returned at once, skipping both the extra query and the property
        // registration.
        if (rows.isEmpty()) {
            return rows;
        }
        List<Object> pkIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            pkIds.add(row.getPkValue());
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("tjga_nominationentry");
        QFilter[] pkIdsFilter = {new QFilter("id", "in", pkIds)};
        DynamicObject[] dyns = helper.query("id,lastassessol.name", pkIdsFilter);

        // 动态追加“不可下发原因”列
        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        // The property is registered on the page's row type so that the set calls below have a
        // field to write.
        dynamicObjectType.registerProperty("nopushreason", String.class, "", false);
        Map<Long, String> map = new HashMap<>(dyns.length);
        for (int i = 0; i < dyns.length; i++) {
            String showContent = ResManager.loadKDString("已在{0}中，不可下发", "EmployeeEntryListDataProvider_0",
                    "tdc-tjga-formplugin", dyns[i].getString("lastassessol.name"));
            map.put(dyns[i].getLong("id"), showContent);
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Rows whose id the second query did not return get null.
            row.set("nopushreason", map.get(row.getLong("id")));
        }
        return rows;
    }
}
