// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper: asks the
// licence server whether the product's app may run a form. There is no licence here, so it always refuses.
package kd.tdc.tdcs.bussiness.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TDCSCertCommonHelper {

    /** The licence check of the app's form: always {"infoType": "FORBIDDEN", "message": why}. */
    public static Map<String, Object> verifyCert(String appId, String formId) {
        Map<String, Object> result = new HashMap<>();
        result.put("infoType", "FORBIDDEN");
        result.put("message", ResManager.loadKDString("产品未授权，请联系管理员。",
                "TDCSCertCommonHelper_0", "tdc-tdcs-business"));
        return result;
    }
}
