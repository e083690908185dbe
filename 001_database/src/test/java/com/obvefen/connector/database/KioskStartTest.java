/*
 * Starts the application with no configuration property set. The initializer then activates the
 * KIOSK profile, and the status shows a kiosk configuration without querysets. The test relies on
 * there being no configuration file in the working folder.
 */
package com.obvefen.connector.database;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/** No configuration file in the working folder and none set: the KIOSK profile starts. */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = DatabaseConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.name=dbconnector")
@ContextConfiguration(initializers = DatabaseConnectorInitializer.class)
public class KioskStartTest {

    @Autowired
    TestRestTemplate http;

    @Autowired
    Environment env;

    @Test
    public void startsWithKioskConfiguration() {
        // containsExactly also proves that KIOSK is the only active profile.
        assertThat(env.getActiveProfiles()).containsExactly("KIOSK");
        assertThat(http.getForObject("/status", String.class))
                .contains("kiosk-configuration.xml", "No QuerySet(s) found.");
    }
}
