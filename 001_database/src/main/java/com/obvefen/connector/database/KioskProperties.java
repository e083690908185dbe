package com.obvefen.connector.database;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;

/**
 * Implements the location of the kiosk properties.
 */
@Configuration
@Profile("KIOSK")
@PropertySource("classpath:dbconnector-KIOSK.properties")
public class KioskProperties {}
