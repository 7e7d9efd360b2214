// Stand-in for the host platform: SQL queries with parameters on the host's H2 database.
package kd.bos.db;

import host.Store;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = Store.db().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
