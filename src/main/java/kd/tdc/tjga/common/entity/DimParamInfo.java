/*
 * Immutable holder of where a capability item sits in the dimension tree: its own dimension, its
 * first-level ancestor, the inheritance path and the name to show. All four fields are final and
 * set once by the constructor.
 */
package kd.tdc.tjga.common.entity;

/**
 * 能力项所属维度：维度、一级维度、维度路径与展示名称
 */
public class DimParamInfo {

    private final Long dimId;

    private final Long firstLevelDimId;

    private final String dimPath;

    private final String showCapacityDimName;

    /**
     * @param dimId               所属维度id
     * @param firstLevelDimId     一级维度id，所属维度即一级维度时可为null
     * @param dimPath             维度继承路径
     * @param showCapacityDimName 展示的维度名称
     */
    public DimParamInfo(Long dimId, Long firstLevelDimId, String dimPath, String showCapacityDimName) {
        this.dimId = dimId;
        this.firstLevelDimId = firstLevelDimId;
        this.dimPath = dimPath;
        this.showCapacityDimName = showCapacityDimName;
    }

    public Long getDimId() {
        return dimId;
    }

    /**
     * Null when the item's own dimension is first-level, so check before unboxing.
     */
    public Long getFirstLevelDimId() {
        return firstLevelDimId;
    }

    public String getDimPath() {
        return dimPath;
    }

    public String getShowCapacityDimName() {
        return showCapacityDimName;
    }
}
