// Replacement of the common treasury layer: what a batch interest-bill list opens: the navigation form of "new",
// the entity its rows trace up to and the one they trace down to.
package kd.tmc.fbp.formplugin.list.preint;

public class TmcIntBillListParam {
    private String navAddNewFormId;
    private String trackDownEntityName;
    private String trackUpEntityName;

    public String getNavAddNewFormId() {
        return navAddNewFormId;
    }

    public TmcIntBillListParam setNavAddNewFormId(String navAddNewFormId) {
        this.navAddNewFormId = navAddNewFormId;
        return this;
    }

    public String getTrackDownEntityName() {
        return trackDownEntityName;
    }

    public TmcIntBillListParam setTrackDownEntityName(String trackDownEntityName) {
        this.trackDownEntityName = trackDownEntityName;
        return this;
    }

    public String getTrackUpEntityName() {
        return trackUpEntityName;
    }

    public TmcIntBillListParam setTrackUpEntityName(String trackUpEntityName) {
        this.trackUpEntityName = trackUpEntityName;
        return this;
    }
}
