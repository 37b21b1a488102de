/*
 * Static reads of certification groups together with their member entries, either one group by
 * primary key or several groups by an id list.
 */
package kd.tdc.tjga.business.domain.repository.tdcs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 认证组仓储（tdcs_certificationgroup，成员分录certcentry）
 */
public final class CerGroupRepository {
    private static final String ENTITY = "tdcs_certificationgroup";

    private CerGroupRepository() {
    }

    /**
     * 按id查询认证组及其成员，不存在时返回空
     */
    public static DynamicObject queryById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按id集合查询认证组及其成员
     */
    public static DynamicObject[] queryByIds(List<Long> ids) {
        // Only id and the certcentry entry are selected, and the "in" filter fetches all listed
        // groups in one query.
        return BusinessDataServiceHelper.load(ENTITY, "id,certcentry", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
