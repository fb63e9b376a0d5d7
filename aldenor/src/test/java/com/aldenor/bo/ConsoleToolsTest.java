/*
 * Runs two console tools and checks their output. GenerateCSR.main runs with System.out captured
 * and its printed attempt tally is checked, and its private prefix check is called by reflection
 * on chosen numbers. HYPReadVersion is tested against a shared library compiled with gcc into the
 * jna.library.path folder, both in this JVM and in a child JVM started without HS2003_TOKEN_INFO.
 */
package com.aldenor.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * GenerateCSR and HYPReadVersion run from their mains. HYPReadVersion loads the HS2003 stand-in
 * (stubs/hs2003), built here with gcc into target/hs2003, which surefire names as jna.library.path.
 */
class ConsoleToolsTest {

    @Test
    void generateCsrStopsAtTheFirstKeyPairWhosePrimesPass() throws Exception {
        // The original System.out is restored in finally, so a failing main does not leave output
        // captured.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            GenerateCSR.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString();
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of "Attempts : " lines. For example, text with two such markers splits into 3
        // pieces, giving 2.
        int notvalid = printed.split("Attempts : ", -1).length - 1;
        // Either a valid key pair was printed and the accepted count matches the attempts, or none
        // was valid and exactly 10 attempts were made.
        assertTrue(printed.contains("valid : 1\n") ? printed.contains("Accepted after " + notvalid + " attempts.")
                : notvalid == 10, printed);
        assertTrue(printed.endsWith("notvalid : " + notvalid + "\n"), printed);
    }

    @Test
    void primePrefixMustExceedB505() throws Exception {
        // The method is private and static, so it is opened with setAccessible and invoked with a
        // null target.
        Method check = GenerateCSR.class.getDeclaredMethod("isPrimePrefixGreaterThanB505", BigInteger.class);
        check.setAccessible(true);
        // top bit set: toByteArray puts a 0x00 sign byte in front, which the check skips
        assertTrue((Boolean) check.invoke(null, new BigInteger("C350" + "0".repeat(252), 16)));
        assertTrue((Boolean) check.invoke(null, new BigInteger("B506" + "0".repeat(252), 16)));
        // The remaining cases are a value whose leading bytes are exactly B505, which must fail,
        // and 0xFF, which must fail too; toByteArray gives it only a sign byte and one data byte.
        assertFalse((Boolean) check.invoke(null, new BigInteger("B505" + "f".repeat(252), 16)));
        assertFalse((Boolean) check.invoke(null, BigInteger.valueOf(0xFF)));
    }

    @Test
    void hypReadVersionPrintsTheTokenTextOrTheFailure() throws Exception {
        String libraryPath = System.getProperty("jna.library.path");
        // The library is named with the lib prefix and .so suffix so that JNA can find it by name
        // in that folder.
        new java.io.File(libraryPath).mkdirs();
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", libraryPath + "/libHS2003-pkcs11.so",
                "../stubs/hs2003/hs2003.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());

        // surefire sets HS2003_TOKEN_INFO for this JVM
        assertEquals("FIPS: NA", HYPReadVersion.GetTokenTestResult());

        // The child JVM gets the same class path and library path as this one, but its environment
        // lacks HS2003_TOKEN_INFO.
        ProcessBuilder unset = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djna.library.path=" + libraryPath, "-cp", System.getProperty("java.class.path"),
                HYPReadVersion.class.getName());
        unset.environment().remove("HS2003_TOKEN_INFO");
        Process tool = unset.redirectErrorStream(true).start();
        // Closing the child's input means it never waits on standard input. Its merged output is
        // read until it exits and then trimmed before the comparison.
        tool.getOutputStream().close();
        assertEquals("Calling test_export failed", new String(tool.getInputStream().readAllBytes()).trim());
    }
}
