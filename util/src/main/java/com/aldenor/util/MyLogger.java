package com.aldenor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one time-stamped line per message to standard output.
 */
public class MyLogger {

    public static void log(String message) {
        System.out.println(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " " + message);
    }
}
