// Stand-in for the host platform's request context: the one current user and org of this JVM.
// The caller of the stand-in (tests, the example) sets them with setCurrUserId / setOrgId.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current;

    private long currUserId;
    private long orgId;
    private String userName;

    /** The current context, created on first use (user 0, org 0). */
    public static synchronized RequestContext get() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** The current user id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    /** Stand-in setter: the current user. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** Stand-in setter: the current org. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
