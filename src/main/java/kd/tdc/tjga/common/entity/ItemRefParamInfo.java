/*
 * Wraps a capability item's dimension info in an immutable reference that the constructor sets
 * once.
 */
package kd.tdc.tjga.common.entity;

/**
 * 能力项引用信息：能力项所属的维度
 */
public class ItemRefParamInfo {

    private final DimParamInfo dimParamInfo;

    public ItemRefParamInfo(DimParamInfo dimParamInfo) {
        this.dimParamInfo = dimParamInfo;
    }

    public DimParamInfo getDimParamInfo() {
        return dimParamInfo;
    }
}
