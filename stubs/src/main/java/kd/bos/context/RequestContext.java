// Stand-in for the host platform's request context: the one current user and org of this JVM.
// The caller of the stand-in (tests, the example) sets them with setCurrUserId / setOrgId.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class RequestContext {

    private static RequestContext current;

    private long currUserId;
    private long orgId;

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

    /** The name of the current user's record (bos_user), or null. */
    public String getUserName() {
        DynamicObject user = MemoryStore.findById(currUserId);
        return user == null ? null : user.getString("name");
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
