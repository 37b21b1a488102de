/*
 * Mutable, serializable holder of one evaluation dimension's id, name and type code.
 */
package kd.tdc.tjga.common.entity;

import java.io.Serializable;

/**
 * 评估维度（一级维度），以Base64序列化传给职等/职级页签
 */
public class RealEvalDimParamInfo implements Serializable {

    /**
     * A fixed id keeps serialized and deserialized forms in agreement across recompiles.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    /** 维度类型：1 等级类，2 行为类 */
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the raw code; nothing limits it to the two documented types.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
