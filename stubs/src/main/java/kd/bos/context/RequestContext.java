// Stand-in for the platform class kd.bos.context.RequestContext: the signed-in user of this process (sign-in itself
// is not rebuilt; the host, a test or the launcher sets the current user).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** The user's language: the host works in simplified Chinese. */
    public Lang getLang() {
        return Lang.zh_CN;
    }

    /** The id of the user's session in this process. */
    public String getLocalSessionId() {
        return "session" + currUserId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The organisation the user works in. */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
