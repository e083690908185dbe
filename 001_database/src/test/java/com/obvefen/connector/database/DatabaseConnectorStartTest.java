/*
 * Checks /status, /test and an unknown path against the test configuration. Status shows the
 * version, the configuration path, a connection check per queryset and the configuration with the
 * password and queryKey masked.
 */
package com.obvefen.connector.database;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class DatabaseConnectorStartTest extends ConnectorTestBase {

    @Test
    public void statusShowsVersionLocationQuerySetsAndMaskedConfiguration() throws Exception {
        String status = get("/status").getBody();
        assertThat(status).startsWith("Database connector v1.0.0-SNAPSHOT-r")
                .contains("src/test/resources/config/configuration.xml")
                .contains("demo - Passed!", "down - Passed!")
                .contains("<password>******</password>", "queryKey=\"******\"")
                .doesNotContain("secret");

        // Shutting down database down makes the next status report it as failed, so each queryset
        // is checked again on every status call.
        sql("down", "SHUTDOWN");
        assertThat(get("/status").getBody()).contains("demo - Passed!", "down - Failed.");
    }

    @Test
    public void testAndUnknownUrl() {
        assertThat(get("/test").getBody()).startsWith("Database connector v1.0.0-SNAPSHOT").contains("up");
        ResponseEntity<String> foo = get("/foo");
        assertThat(foo.getStatusCode()).isEqualTo(HttpStatus.OK);
        // An unknown path is answered 200 with a message, and the message names the path with a
        // /database prefix.
        assertThat(foo.getBody()).startsWith("The URL /database/foo is invalid.");
    }
}
