// Stand-in for the host platform: the current user and org, set by the runner's script.
package kd.bos.context;

public class RequestContext {
    /**
     * One instance serves every thread here, unlike the host, which keeps a context for each
     * request's thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
