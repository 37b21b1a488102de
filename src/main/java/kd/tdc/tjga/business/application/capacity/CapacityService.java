package kd.tdc.tjga.business.application.capacity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;

/**
 * 能力素质应用服务
 */
public final class CapacityService {

    private static final String CAPACITY_ITEM = "hbss_capacityitem";

    private static final String CAPACITY_GROUP = "hbss_capacitygroup";

    private CapacityService() {
    }

    /**
     * 能力项所属维度：维度、一级维度、维度继承路径（自一级维度起以"-"连接的维度id）与维度名称
     *
     * @param itemIds 能力项id
     * @return 能力项id与其维度信息；无维度的能力项不在其中
     */
    public static Map<Long, ItemRefParamInfo> getDimInfoByItems(List<Long> itemIds) {
        DynamicObject[] items = new HRBaseServiceHelper(CAPACITY_ITEM).query("id,group",
                new QFilter[]{new QFilter("id", "in", itemIds)});
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper(CAPACITY_GROUP);
        Map<Long, ItemRefParamInfo> dimInfos = new HashMap<>(items.length);
        for (DynamicObject item : items) {
            DynamicObject group = item.getDynamicObject("group");
            if (group == null) {
                continue;
            }
            List<Long> path = new ArrayList<>();
            DynamicObject dim = groupHelper.queryOne(group.getPkValue());
            while (dim != null) {
                path.add(0, dim.getLong("id"));
                DynamicObject parent = dim.getDynamicObject("parent");
                dim = parent == null ? null : groupHelper.queryOne(parent.getPkValue());
            }
            String dimPath = path.stream().map(String::valueOf).collect(Collectors.joining("-"));
            DimParamInfo dimParamInfo = new DimParamInfo(group.getLong("id"), path.isEmpty() ? null : path.get(0),
                    dimPath, group.getString("name"));
            dimInfos.put(item.getLong("id"), new ItemRefParamInfo(dimParamInfo));
        }
        return dimInfos;
    }
}
