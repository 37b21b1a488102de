/*
 * Reads and updates data review bills (tjga_datareview): one method returns a short view of bills
 * in the caller's id order, the other writes a recheck result onto bills and saves them. Both load
 * bills through an id IN filter and share no state between calls.
 */
package kd.tdc.tjga.business.application.datareview;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资料复核应用服务
 */
public class DataReviewApplicationService {
    private static final String ENTITY = "tjga_datareview";
    /**
     * 复核状态：已复核
     */
    private static final String RECHECKED = "20";

    /**
     * 按id顺序查询复核单的简要信息：id、单据编号、复核状态、评定状态、人员；已不存在的单据返回只有id的空行
     */
    public DynamicObject[] querySimpleDynamicObject(List<Long> ids) {
        // Loaded rows are keyed by their Long id so that the boxed Long ids of the argument can be
        // looked up in the next step.
        Map<Object, DynamicObject> bills = Arrays.stream(BusinessDataServiceHelper.load(ENTITY,
                        "id,billno,recheckstatus,assessstatus,person", new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
        // computeIfAbsent also stores each placeholder in the map, so an id given twice yields the
        // same object twice; e.g. ids [3, 9] with only bill 9 stored returns [a placeholder with
        // id 3, bill 9].
        return ids.stream().map(id -> bills.computeIfAbsent(id, key -> {
            DynamicObject gone = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            gone.set("id", key);
            return gone;
        })).toArray(DynamicObject[]::new);
    }

    /**
     * 提交复核结果：记下复核结果、复核意见、复核人和复核时间，复核状态置为已复核
     *
     * @param ids        复核单id
     * @param recheckRes 复核结果（10通过，20不通过，30驳回）
     * @param judge      复核意见
     */
    public void submitBill(List<Long> ids, String recheckRes, String judge) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, "", new QFilter[]{new QFilter("id", "in", ids)});
        // The operator and the timestamp are taken once, so every bill in one call gets the same
        // recheck operator and time; ids with no stored bill are not in the loaded array and are
        // skipped without error.
        DynamicObject operator = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        Date now = new Date();
        for (DynamicObject bill : bills) {
            bill.set("recheckres", recheckRes);
            bill.set("recheckjudge", new LocaleString(judge));
            bill.set("recheckstatus", RECHECKED);
            bill.set("recheckoperator", operator);
            bill.set("rechecktime", now);
        }
        SaveServiceHelper.save(bills);
    }
}
