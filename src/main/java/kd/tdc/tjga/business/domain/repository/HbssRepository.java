package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 人力基础服务（hbss）仓储
 */
public final class HbssRepository {
    private static final String DIPLOMA = "hbss_diploma";

    private HbssRepository() {
    }

    /**
     * 全部学历，按学历的排列顺序（首条为最高学历）
     */
    public static DynamicObject[] queryDiploma() {
        return BusinessDataServiceHelper.load(DIPLOMA, "id,name", null);
    }
}
