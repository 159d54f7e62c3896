package com.iii.bootstrap;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configures log4j from log4j.properties in the working directory, else logs to the console.
 */
public class LoggingConfigurer {
    private static final String LOG4J_PROPERTIES = "log4j.properties";

    public static void configureLog4j() {
        if (new File(LOG4J_PROPERTIES).isFile()) {
            PropertyConfigurator.configure(LOG4J_PROPERTIES);
        } else {
            BasicConfigurator.configure();
        }
    }
}
