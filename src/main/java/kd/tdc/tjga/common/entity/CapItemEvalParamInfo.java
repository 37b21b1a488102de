/*
 * Carries one capability item's evaluation settings as a mutable bean: item, first-level
 * dimension, required rank and weight. The public no-argument constructor and the getter/setter
 * pairs let a JSON library rebuild it between evaluation pages, and Serializable also allows Java
 * serialization. The all-argument constructor fills every field at once.
 */
package kd.tdc.tjga.common.entity;

import java.io.Serializable;

/**
 * 能力项评价参数：能力项、所属维度、要求等级与权重，以JSON在评价页面间传递
 */
public class CapItemEvalParamInfo implements Serializable {

    /**
     * An explicit id keeps the serialization stream id stable across recompiles instead of
     * deriving it from the members.
     */
    private static final long serialVersionUID = 1L;

    private Long capItemId;

    private String capItemName;

    private Long capacityGroupId;

    private String capacityGroupName;

    /**
     * Long rather than long, so an unset rank (null) stays distinct from the 0 that marks no rank.
     */
    private Long caprankId;

    private String caprankName;

    private String caprankDescription;

    /**
     * Integer rather than int, so null (unset) stays distinct from -1, which marks weighting as
     * off.
     */
    private Integer weight;

    /**
     * 供JSON解析使用
     */
    public CapItemEvalParamInfo() {
    }

    /**
     * @param capItemId          能力项id
     * @param capItemName        能力项名称
     * @param capacityGroupId    一级维度id
     * @param capacityGroupName  一级维度名称
     * @param caprankId          要求等级id，无等级为0
     * @param caprankName        要求等级名称
     * @param caprankDescription 要求等级定义
     * @param weight             权重，未启用权重为-1
     */
    public CapItemEvalParamInfo(Long capItemId, String capItemName, Long capacityGroupId, String capacityGroupName,
            Long caprankId, String caprankName, String caprankDescription, Integer weight) {
        // Arguments are stored as given with no null or range checks, so the 0 and -1 markers pass
        // through unchanged.
        this.capItemId = capItemId;
        this.capItemName = capItemName;
        this.capacityGroupId = capacityGroupId;
        this.capacityGroupName = capacityGroupName;
        this.caprankId = caprankId;
        this.caprankName = caprankName;
        this.caprankDescription = caprankDescription;
        this.weight = weight;
    }

    public Long getCapItemId() {
        return capItemId;
    }

    public void setCapItemId(Long capItemId) {
        this.capItemId = capItemId;
    }

    public String getCapItemName() {
        return capItemName;
    }

    public void setCapItemName(String capItemName) {
        this.capItemName = capItemName;
    }

    public Long getCapacityGroupId() {
        return capacityGroupId;
    }

    public void setCapacityGroupId(Long capacityGroupId) {
        this.capacityGroupId = capacityGroupId;
    }

    public String getCapacityGroupName() {
        return capacityGroupName;
    }

    public void setCapacityGroupName(String capacityGroupName) {
        this.capacityGroupName = capacityGroupName;
    }

    public Long getCaprankId() {
        return caprankId;
    }

    public void setCaprankId(Long caprankId) {
        this.caprankId = caprankId;
    }

    public String getCaprankName() {
        return caprankName;
    }

    public void setCaprankName(String caprankName) {
        this.caprankName = caprankName;
    }

    public String getCaprankDescription() {
        return caprankDescription;
    }

    public void setCaprankDescription(String caprankDescription) {
        this.caprankDescription = caprankDescription;
    }

    /**
     * Null for a bean built with the no-argument constructor until setWeight is called, so
     * unboxing needs a check.
     */
    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
