// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.application.PermissionApplicationService:
// the row filters of the current user's data rules and organisation permissions. Role administration is not
// rebuilt: the user has no data rule and may see every organisation, so no filter narrows the rows (null).
package kd.tdc.tdcs.bussiness.application;

import kd.bos.orm.query.QFilter;

public class PermissionApplicationService {

    public static QFilter dataRuleQfilter(String appId, String entityNum, String permItemId) {
        return null;
    }

    public static QFilter bosOrgQFilter(String appId, String entityNum, String permItemId, String orgField) {
        return null;
    }

    public static QFilter adminOrgQFilter(String appId, String entityNum, String permItemId, String orgField) {
        return null;
    }
}
