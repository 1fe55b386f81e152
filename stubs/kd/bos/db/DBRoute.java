// Stand-in for the host platform: names the database a raw SQL goes to; every route goes to the one in-memory H2 database.
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
