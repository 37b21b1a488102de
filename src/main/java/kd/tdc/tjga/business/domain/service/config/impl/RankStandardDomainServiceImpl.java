package kd.tdc.tjga.business.domain.service.config.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;

/**
 * 职级标准领域服务实现：读写职级标准（tjga_rankstandardinfo）
 */
public class RankStandardDomainServiceImpl implements IRankStandardDomainService {

    private static final String ENTITY = "tjga_rankstandardinfo";

    @Override
    public DynamicObject queryRankStandardById(String selectProperties, long id) {
        return new HRBaseServiceHelper(ENTITY).queryOne(selectProperties, id);
    }
}
