/*
 * Node in a doubly linked walk through capacity items, each carrying the id of its first-level
 * dimension. Callers build the node with its own ids, then fill next and previous links through
 * the setters.
 */
package kd.tdc.tjga.business.domain.dto;

/**
 * 自评向导中的能力项：所在一级维度及前后能力项，以JSON缓存在页面
 */
public class CapItemDto {

    /** 能力项id */
    public String itemId;

    /** 一级维度id */
    public String rootGroupId;

    /**
     * Stays null until setNext is called, as do the other link fields until their setters run.
     */
    private String nextItemId;

    private String nextRootGroupId;

    private String prevItemId;

    private String prevRootGroupId;

    public CapItemDto(String itemId, String rootGroupId) {
        this.itemId = itemId;
        this.rootGroupId = rootGroupId;
    }

    /**
     * 设置下一个能力项及其一级维度
     */
    public void setNext(String nextItemId, String nextRootGroupId) {
        this.nextItemId = nextItemId;
        this.nextRootGroupId = nextRootGroupId;
    }

    /**
     * 设置上一个能力项及其一级维度
     */
    public void setPrev(String prevItemId, String prevRootGroupId) {
        this.prevItemId = prevItemId;
        this.prevRootGroupId = prevRootGroupId;
    }

    public String getNextItemId() {
        return nextItemId;
    }

    public String getNextRootGroupId() {
        return nextRootGroupId;
    }

    public String getPrevItemId() {
        return prevItemId;
    }

    public String getPrevRootGroupId() {
        return prevRootGroupId;
    }
}
