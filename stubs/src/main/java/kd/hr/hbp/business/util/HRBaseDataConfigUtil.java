// Stand-in for the HR base platform class kd.hr.hbp.business.util.HRBaseDataConfigUtil: the HR base-data settings
// of a form. A form whose data must be audited is set so by an administrator; no form is until then.
package kd.hr.hbp.business.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HRBaseDataConfigUtil {
    private static final Set<String> AUDITED = ConcurrentHashMap.newKeySet();

    /** Whether the form's data must be audited (submitted and approved) before it takes effect. */
    public static boolean getAudit(String formId) {
        return AUDITED.contains(formId);
    }

    /** Host part: an administrator sets whether the form's data must be audited. */
    public static void setAudit(String formId, boolean audit) {
        if (audit) {
            AUDITED.add(formId);
        } else {
            AUDITED.remove(formId);
        }
    }
}
