/*
 * Checks that the connector runs the migration scripts in a queryset's folder when it starts, and
 * again when its XML configuration file is rewritten. A static block writes the first script and
 * the configuration under target/reload before the application context exists, because the test
 * properties point the connector at that file. The test then adds a second script and a
 * configuration with a new query u. It polls until that query answers, which shows the changed
 * file was reloaded and the new script applied.
 */
package com.obvefen.connector.database;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/** Migrations of the queryset's folder at start and on reload of an edited configuration file. */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = DatabaseConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.config.name=dbconnector",
                "obvefen.connectors.database.configuration=target/reload/configuration.xml",
                "obvefen.connectors.database.configuration.updateInterval=300"})
@ContextConfiguration(initializers = DatabaseConnectorInitializer.class)
public class ConfigurationReloadTest {

    // Relative to the working directory, so it matches the relative configuration path in the test
    // properties.
    static final Path DIR = Paths.get("target/reload");

    static {
        // Runs when the class is initialized, which happens before the runner builds the
        // application context, so the configuration and first script exist when the connector
        // starts.
        try {
            // The script sits in configuration/rl/hsqldb beside the configuration file; its V1
            // prefix orders it before the V2 script written later.
            write("configuration/rl/hsqldb/V1__t.sql", "CREATE TABLE t (v VARCHAR(9));\nINSERT INTO t VALUES ('one');");
            write("configuration.xml", config(""));
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the failure is rethrown
            // unchecked and the class fails to initialize.
            throw new IllegalStateException(e);
        }
    }

    // Builds a configuration with queryset rl on the in-memory HSQLDB database rl and query t;
    // more is placed inside the queryset after t, so config("") gives t alone and a query element
    // passed in joins the same queryset.
    static String config(String more) {
        return "<dbconnector><queryset name=\"rl\"><resource-def><url>jdbc:hsqldb:mem:rl</url><user>SA</user>"
                + "</resource-def><query name=\"t\"><retrieve><statement>SELECT v FROM t</statement></retrieve></query>"
                + more + "</queryset></dbconnector>";
    }

    // Creates any missing parent folders and overwrites an existing file; the text is encoded in
    // the platform default charset.
    static void write(String name, String text) throws IOException {
        Path file = DIR.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes());
    }

    @Autowired
    TestRestTemplate http;

    @Test
    public void migratesAtStartAndReloadsEditedConfiguration() throws Exception {
        // HSQLDB upper-cases unquoted column names, so column v comes back as element V; finding
        // row one proves the V1 script ran at start.
        assertThat(http.getForObject("/rl/t", String.class)).contains("<V>one</V>");
        // Before the reload query u is not configured, so the connector answers 404.
        assertThat(http.getForEntity("/rl/u", String.class).getStatusCodeValue()).isEqualTo(404);

        // The script is written before the configuration so it is already in place when the
        // changed configuration is picked up.
        write("configuration/rl/hsqldb/V2__u.sql", "CREATE TABLE u (w VARCHAR(9));\nINSERT INTO u VALUES ('two');");
        write("configuration.xml", config("<query name=\"u\"><retrieve><statement>SELECT w FROM u</statement></retrieve></query>"));
        String body = null;
        // Tries at most 50 times, 200 ms apart (about 10 seconds), and stops at the first body
        // that holds the new row.
        for (int i = 0; i < 50 && (body == null || !body.contains("<W>two</W>")); i++) {
            Thread.sleep(200);
            // TestRestTemplate does not throw on error statuses, so a 404 body just fails the
            // contains check and the loop goes on.
            body = http.getForObject("/rl/u", String.class);
        }
        assertThat(body).contains("<W>two</W>");
    }
}
