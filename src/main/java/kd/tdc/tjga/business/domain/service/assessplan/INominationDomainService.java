/*
 * Nomination list service built from default methods, with `getInstance` creating a new anonymous
 * implementation on each call. List headers are read through `NominationRepository`, while list
 * member entries are loaded and saved directly through the platform helpers. Each method that
 * takes a single filter wraps it in a one-element array before querying.
 */
package kd.tdc.tjga.business.domain.service.assessplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.business.domain.repository.NominationRepository;

/**
 * 提名名单领域服务（名单 tjga_nomination，名单人员 tjga_nominationentry）
 */
public interface INominationDomainService {

    /**
     * 取服务实例
     */
    static INominationDomainService getInstance() {
        return new INominationDomainService() {
        };
    }

    /**
     * 按id查询提名名单，不存在时返回空
     */
    default DynamicObject queryNominationById(String selectFields, Object id) {
        return NominationRepository.queryNominationById(selectFields, id);
    }

    /**
     * 按条件查询提名名单
     */
    default DynamicObject[] queryNominations(String selectFields, QFilter filter) {
        // The single filter becomes a one-element array for the repository query.
        return NominationRepository.queryNominations(selectFields, new QFilter[]{filter});
    }

    /**
     * 按条件查询名单人员
     */
    default DynamicObject[] queryNominationsEntry(String selectFields, QFilter filter) {
        return BusinessDataServiceHelper.load("tjga_nominationentry", selectFields, new QFilter[]{filter});
    }

    /**
     * 保存名单人员
     */
    default void saveEntry(DynamicObject[] entries) {
        // Saves the given entry objects as they stand, so callers load and change them first, for
        // example through `queryNominationsEntry`.
        SaveServiceHelper.save(entries);
    }
}
