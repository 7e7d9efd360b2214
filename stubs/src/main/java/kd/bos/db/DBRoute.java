// Stand-in for the host platform: a database route; every route reaches the host's one database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
