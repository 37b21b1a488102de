/*
 * Upserts one sync record per bill id in tjga_tjgarecord, stamping each with the time of the call.
 */
package kd.tdc.tjga.business.application.service.tjgarecord;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 职级评定记录服务：单据变更后同步评定记录
 */
public class TJGARecordService {
    private static final String ENTITY = "tjga_tjgarecord";

    /**
     * 为每张单据记下最近一次同步的时间
     */
    public void sync(List<Long> billIds) {
        // Taken once, so every bill in one call gets the same sync time.
        Date now = new Date();
        for (Long billId : billIds) {
            DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, "billid,synctime",
                    new QFilter[]{new QFilter("billid", "=", billId)});
            // Reuses the first existing record for the bill or creates one. Each bill is saved
            // separately, so a failure midway leaves earlier bills already updated.
            DynamicObject record = records.length == 0 ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : records[0];
            record.set("billid", billId);
            record.set("synctime", now);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }
}
