/*
 * Resolves, for each capacity item, the dimension it belongs to and the chain of parent dimensions
 * up to the top. getDimInfoByItems walks parent links with one query per level and builds an
 * ItemRefParamInfo per item. getAllFirstDimIdsByItemIds reuses that map and keeps each distinct
 * first-level dimension id once.
 */
package kd.tdc.tjga.business.application.capacity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;

/**
 * 能力素质服务：能力素质项（hbss_capacityitem）所属维度（hbss_capacitygroup，上级为parent）及其一级维度
 */
public final class CapacityService {

    private static final String CAPACITY_ITEM = "hbss_capacityitem";

    private static final String CAPACITY_GROUP = "hbss_capacitygroup";

    private CapacityService() {
    }

    /**
     * 能力素质项的一级维度，按能力素质项的顺序去重
     *
     * @param itemIds 能力素质项id
     * @return 一级维度id（可追加）
     */
    public static List<Long> getAllFirstDimIdsByItemIds(List<Long> itemIds) {
        List<Long> firstDimIds = new ArrayList<>();
        for (ItemRefParamInfo info : getDimInfoByItems(itemIds).values()) {
            Long firstDimId = info.getDimParamInfo().getFirstLevelDimId();
            // List lookup keeps first-seen order: items A (root 1), B (root 2) and C (root 1)
            // yield [1, 2].
            if (!firstDimIds.contains(firstDimId)) {
                firstDimIds.add(firstDimId);
            }
        }
        return firstDimIds;
    }

    /**
     * 能力素质项（任一版本）所属维度的信息：维度、一级维度（所属维度即一级维度时为其自身）、
     * 维度继承路径（自一级维度起以"-"连接的维度id）与维度名称
     *
     * @param itemIds 能力素质项id
     * @return 能力素质项id到维度信息，按能力素质项的顺序；不存在或无维度的能力素质项不在其中
     */
    public static Map<Long, ItemRefParamInfo> getDimInfoByItems(List<Long> itemIds) {
        HRBaseServiceHelper items = new HRBaseServiceHelper(CAPACITY_ITEM);
        HRBaseServiceHelper groups = new HRBaseServiceHelper(CAPACITY_GROUP);
        Map<Long, ItemRefParamInfo> infos = new LinkedHashMap<>(itemIds.size());
        for (Long itemId : itemIds) {
            // A missing item gives dimId 0, which is then looked up like any other dimension id.
            DynamicObject item = items.queryOne(itemId);
            long dimId = item == null ? 0L : item.getLong("group.id");
            LinkedList<DynamicObject> path = new LinkedList<>();
            // The walk stops only when a lookup returns null, so parent links must not form a
            // cycle. Each level costs one query.
            for (DynamicObject group = groups.queryOne(dimId); group != null;
                    group = groups.queryOne(group.getLong("parent.id"))) {
                // Prepending puts the top dimension at the head and the item's own dimension at
                // the tail. Example: group 30 with parent 20, whose parent is 10, gives [10, 20,
                // 30].
                path.addFirst(group);
            }
            // Items whose dimension lookup finds nothing are left out of the map rather than
            // mapped to empty info.
            if (path.isEmpty()) {
                continue;
            }
            // With path [10, 20, 30] this is "10-20-30". The first-level id is 10 and the name is
            // that of group 30, the item's own dimension.
            String dimPath = path.stream().map(group -> group.getString("id")).collect(Collectors.joining("-"));
            infos.put(itemId, new ItemRefParamInfo(new DimParamInfo(dimId, path.getFirst().getLong("id"),
                    dimPath, path.getLast().getString("name"))));
        }
        return infos;
    }
}
