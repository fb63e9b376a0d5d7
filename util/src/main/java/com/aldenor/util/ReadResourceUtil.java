/*
 * Loads the properties resource from the classpath on the first lookup and answers every later key
 * from that cached copy. The synchronized getter keeps two concurrent first calls from both
 * loading it.
 */
package com.aldenor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the values of the application's properties resource, found on the classpath.
 */
public class ReadResourceUtil {

    private static final String PROPERTIES_FILE = "application.properties";
    private static Properties properties = null;

    public static synchronized String getPropertyValue(String key) {
        // After an IOException the object stays non-null and empty, so later calls return null for
        // every key without trying to load again.
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = ReadResourceUtil.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
                properties.load(in);
            } catch (IOException e) {
                MyLogger.log("exception while reading " + PROPERTIES_FILE + ":" + e.getMessage());
            }
        }
        return properties.getProperty(key);
    }
}
