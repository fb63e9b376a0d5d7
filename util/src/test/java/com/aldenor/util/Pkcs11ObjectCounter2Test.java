/*
 * Creates a fresh SoftHSM token, has keytool generate an RSA key pair with a self-signed
 * certificate under alias signer through the PKCS#11 config, then runs Pkcs11ObjectCounter2.main
 * with standard output captured and checks the printed counts and attributes. The steps must run
 * in this order, because keytool needs the token to exist and the counter reads what keytool
 * stored.
 */
package com.aldenor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Runs the tool unchanged against a SoftHSM token (stubs/token) that keytool gave a key and a
 * certificate; surefire sets SOFTHSM2_CONF and LD_LIBRARY_PATH.
 */
class Pkcs11ObjectCounter2Test {

    @Test
    void listsAndCountsTheTokenObjects() throws Exception {
        // Requires SOFTHSM2_CONF to be set, since new File(null) throws NullPointerException; the
        // token is built in the directory that holds that config file.
        String tokenDir = new File(System.getenv("SOFTHSM2_CONF")).getParent();
        run("bash", "../stubs/token/make-token.sh", tokenDir, "counter", "CHANGE_ME", "so-pin");
        run("keytool", "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Signer",
                "-storetype", "PKCS11", "-providerClass", "sun.security.pkcs11.SunPKCS11",
                "-providerArg", "../stubs/token/cfg/pkcs11_Watchdata_v3.cfg", "-storepass", "CHANGE_ME");

        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read below.
        System.setOut(new PrintStream(out, true));
        try {
            Pkcs11ObjectCounter2.main(new String[0]);
        } finally {
            // Restoring in finally keeps a throwing main from leaving System.out redirected for
            // later tests.
            System.setOut(stdout);
        }
        String printed = out.toString();
        // Passing the whole printed text as the message shows the tool's full output when an
        // assertion fails.
        assertTrue(printed.contains("Certificate Count: 1"), printed);
        assertTrue(printed.contains("Private Key Count: 1"), printed);
        assertTrue(printed.contains("CKA_ID: 73 69 67 6E 65 72"), printed);
        assertTrue(printed.contains("CKA_LABEL: signer"), printed);
        assertTrue(printed.contains("CKA_KEY_TYPE: CKK_RSA (0)"), printed);
        assertTrue(printed.contains("CKA_SIGN: true"), printed);
    }

    private static void run(String... command) throws Exception {
        // The child's output goes to the test console, a nonzero exit fails the test, and the
        // joined command names the failing step.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }
}
