/*
 * Shared base for the tests that start the connector on a random port with the test configuration.
 * Subclasses inherit the Spring Boot test setup, the static block that creates database down, and
 * the helpers. call and get send requests through TestRestTemplate, with extra headers given as
 * name/value pairs. sql opens the HSQLDB in-memory databases directly, which the JVM shares by
 * name, so it sees and changes the same rows as the connector.
 */
package com.obvefen.connector.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/** Starts the connector on src/test/resources/config/configuration.xml (queryset demo, migrated by Flyway). */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = DatabaseConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.config.name=dbconnector",
                "obvefen.connectors.database.configuration=src/test/resources/config/configuration.xml"})
@ContextConfiguration(initializers = DatabaseConnectorInitializer.class)
public abstract class ConnectorTestBase {

    static {
        try {
            // the database of queryset "down": it exists at start (ifexists=true) and can be shut down by a test
            DriverManager.getConnection("jdbc:hsqldb:mem:down", "SA", "");
        } catch (SQLException e) {
            // A static initializer cannot throw SQLException, so the error is wrapped and the
            // class fails to initialize.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    TestRestTemplate http;

    // headers alternates names and values, so call(POST, "/x", body, "Content-Type",
    // "application/xml") adds one header; an odd count throws ArrayIndexOutOfBoundsException. A
    // null body sends no body.
    ResponseEntity<String> call(HttpMethod method, String path, String body, String... headers) {
        HttpHeaders h = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            h.add(headers[i], headers[i + 1]);
        }
        // TestRestTemplate returns 4xx and 5xx answers instead of throwing, so callers check the
        // status themselves.
        return http.exchange(path, method, new HttpEntity<>(body, h), String.class);
    }

    ResponseEntity<String> get(String path, String... headers) {
        return call(HttpMethod.GET, path, null, headers);
    }

    /** Runs SQL on a database directly; for a query, gives its rows as "a:b,c:d". */
    static String sql(String db, String sql) throws SQLException {
        // Database demo needs the password set in the test configuration; every other database is
        // opened with an empty one.
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + db, "SA", "demo".equals(db) ? "secret" : "");
             Statement s = c.createStatement()) {
            // execute returns false for a statement without a result set, such as INSERT or
            // SHUTDOWN, and such calls give null.
            if (!s.execute(sql)) {
                return null;
            }
            StringJoiner rows = new StringJoiner(",");
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    StringJoiner row = new StringJoiner(":");
                    // Columns are joined by ':' and rows by ','; rows (10, Kim) and (11, Lou) give
                    // "10:Kim,11:Lou". No rows gives "", and a NULL column appears as "null".
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
            return rows.toString();
        }
    }
}
