/*
 * End-to-end tests of the Download Utility. Before any test runs, a shell script builds a software
 * token, a local certificate service is started from a JSON file of applications, and
 * DownloadDscJFrame.main is launched with the service's URL, after which the applet is found
 * inside the frame by the frame's title. Tests run the applet's package-private handlers on the
 * Swing event thread and check the message area, the token's contents or the saved PFX file. The
 * applet, token and service are shared by all tests, so issued certificates and the applet's error
 * flag carry over from one test to the next.
 */
package com.aldenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldenor.bo.FindConnectedTokenManually;
import com.aldenor.bo.PkcsLoader;
import com.aldenor.bo.ServiceApiCaller;
import com.sun.net.httpserver.HttpServer;

import castub.CaService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Download Utility as a user runs it: started from its main against the CA service stand-in,
 * with a SoftHSM token (stubs/token) as the connected USB token. Needs a display (Xvfb).
 */
class DownloadUtilityTest {

    /**
     * The same PIN builds the token and later opens it, both in the applet and in
     * tokenCertificate.
     */
    private static final String PIN = "1234";
    private static HttpServer caService;
    private static String baseUrl;
    private static DownloadDscJApplet applet;

    @BeforeAll
    static void start() throws Exception {
        // The token directory is the folder of the file named by SOFTHSM2_CONF. The script must
        // exit with 0 before the service starts.
        String tokenDir = new File(System.getenv("SOFTHSM2_CONF")).getParent();
        Process token = new ProcessBuilder("bash", "../stubs/token/make-token.sh", tokenDir, "usb", PIN, "5678")
                .inheritIO().start();
        assertEquals(0, token.waitFor());
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound.
        caService = CaService.start(0, Paths.get("../stubs/ca-service/applications.json"));
        baseUrl = "http://localhost:" + caService.getAddress().getPort() + "/";

        DownloadDscJFrame.main(new String[] {baseUrl});
        // The applet is located by walking the components of the frame with the expected title.
        for (Frame frame : Frame.getFrames()) {
            if ("Download Utility 3.6".equals(frame.getTitle())) {
                applet = find(frame);
            }
        }
    }

    @AfterAll
    static void stop() {
        caService.stop(0);
    }

    @Test
    void verifyShowsTheApplicantOrWhyNot() throws Exception {
        assertEquals("Please enter the Application ID and the Passcode", verify("1002", ""));
        assertEquals("Invalid Application ID or Passcode", verify("1002", "wrong"));
        // Nothing is expected to listen on port 1 of localhost, so verify reports a connection
        // failure. The finally block restores the URL for the later checks and tests.
        ServiceApiCaller.setBaseUrl("http://localhost:1/");
        try {
            assertTrue(verify("1002", "org1002").startsWith("Unable to connect to the server"));
        } finally {
            ServiceApiCaller.setBaseUrl(baseUrl);
        }
        assertTrue(verify("1002", "org1002").startsWith("Application verified"));
        assertTrue(applet.detailsArea.getText().contains("Name: Ravi Kumar"));
        assertTrue(applet.detailsArea.getText().contains("Organisation: Example Traders, Pvt"));
    }

    @Test
    void downloadsTheCertificateToTheToken() throws Exception {
        verify("1001", "ind1001");
        // A wrong PIN comes first, so the login failure is seen before anything is written to the
        // token.
        applet.pinField.setText("0000");
        onEdt(applet::downloadToToken);
        assertEquals("The token could not be opened. Please check the Token PIN", applet.messageArea.getText());

        applet.pinField.setText(PIN);
        onEdt(applet::downloadToToken);
        assertTrue(applet.messageArea.getText().startsWith("The certificate is downloaded to your ePass2003 token"),
                applet.messageArea.getText());
        X509Certificate cert = tokenCertificate("CN=Asha Verma");
        // Bits 0 and 1 of the key usage are digitalSignature and nonRepudiation, the usage
        // createCSR requests for a signature certificate.
        assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[1]);
        // Verifying again is refused by the service once that application's certificate is on the
        // token.
        assertEquals("The certificate of this application is already downloaded", verify("1001", "ind1001"));
    }

    @Test
    void findsTheConnectedToken() throws Exception {
        // the first device found stops the probe; eTokenPro and Safenet share one label
        assertEquals(Collections.singletonList("eTokenPro/Safenet"),
                FindConnectedTokenManually.connectedToken(Arrays.asList("Safenet", "ePass2003")));

        verify("1002", "org1002");
        applet.pinField.setText(PIN);
        // With the service unreachable, findToken finds no supported device even though the token
        // is present, so the handler stops before asking for the PIN login.
        ServiceApiCaller.setBaseUrl("http://localhost:1/");
        try {
            onEdt(applet::downloadToToken);
        } finally {
            ServiceApiCaller.setBaseUrl(baseUrl);
        }
        assertEquals("No supported token is connected. Please connect your token and try again",
                applet.messageArea.getText());
        assertEquals("Token: none connected", applet.tokenLabel.getText());
    }

    @Test
    void savesThePfxFile() throws Exception {
        verify("1002", "org1002");
        // A fresh temporary file receives the PFX. The key store is then opened with the same
        // password to show it holds a private key entry.
        File pfx = Files.createTempFile("ravi", ".pfx").toFile();
        applet.pfxPasswordField.setText("pfx-secret");
        onEdt(() -> applet.savePfx(pfx));
        assertEquals("The certificate is saved as " + pfx, applet.messageArea.getText());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pfx)) {
            keyStore.load(in, "pfx-secret".toCharArray());
        }
        String alias = Collections.list(keyStore.aliases()).get(0);
        assertTrue(keyStore.isKeyEntry(alias));
        // the subject that getv2CmUserObjDetails made of the v2CmUserObj, its comma dropped
        String subject = ((X509Certificate) keyStore.getCertificate(alias)).getSubjectX500Principal().getName();
        // The subject must contain the organisation parts built from v2CmUserObj and end with the
        // common name.
        assertTrue(subject.contains(",OU=Accounts,O=Example Traders Pvt,") && subject.endsWith(",CN=Ravi Kumar"), subject);
        assertFalse(applet.isComboCertificates());
    }

    @Test
    void comboCertificatesAreTrackedUntilBothAreDownloaded() throws Exception {
        // Saving a signature PFX sets status 1, and a later encryption download to the token
        // brings the status to 0 because both halves are done.
        verify("1003", "combo1003");
        assertTrue(applet.isComboCertificates());
        File pfx = Files.createTempFile("meera", ".pfx").toFile();
        applet.pfxPasswordField.setText("pfx-secret");
        onEdt(() -> applet.savePfx(pfx));
        assertEquals(1, applet.getComboDownloadStatus());

        applet.encryptionButton.setSelected(true);
        applet.pinField.setText(PIN);
        onEdt(applet::downloadToToken);
        assertEquals(0, applet.getComboDownloadStatus());
        // Bit 2 of the key usage is keyEncipherment, the only usage requested for "Encryption".
        assertTrue(tokenCertificate("CN=Meera Nair").getKeyUsage()[2], "keyEncipherment");
        // the token's signing certificates leave the encryption certificate out
        assertFalse(applet.messageArea.getText().contains("Meera Nair"), applet.messageArea.getText());

        assertFalse(applet.isDownloadErrorExist());
        // Passing a directory as the PFX target makes the download fail, which must set the
        // applet's error flag.
        onEdt(() -> applet.savePfx(pfx.getParentFile()));
        assertEquals("The PFX download failed: exception", applet.messageArea.getText());
        assertTrue(applet.isDownloadErrorExist());
    }

    /**
     * Fills both fields, runs verify on the event thread and returns whatever the message area
     * then shows.
     */
    private static String verify(String applicationId, String passcode) throws Exception {
        applet.applicationIdField.setText(applicationId);
        applet.passcodeField.setText(passcode);
        onEdt(applet::verify);
        return applet.messageArea.getText();
    }

    /**
     * Opens the token directly through the loader's getEpassV2Provider provider and returns the
     * first key entry whose subject DN matches exactly. The finally block logs out even when no
     * entry matches and an AssertionError is thrown.
     */
    private static X509Certificate tokenCertificate(String subject) throws Exception {
        PkcsLoader pkcsLoader = new PkcsLoader();
        KeyStore ks = pkcsLoader.loadKeyStore(pkcsLoader.getEpassV2Provider(), PIN);
        try {
            for (String alias : Collections.list(ks.aliases())) {
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (ks.isKeyEntry(alias) && cert.getSubjectX500Principal().getName().equals(subject)) {
                    return cert;
                }
            }
            throw new AssertionError("no key entry for " + subject + " on the token");
        } finally {
            pkcsLoader.logOutDevice();
        }
    }

    private static void onEdt(Runnable action) throws Exception {
        // invokeAndWait blocks until the action has run on the event thread, so the assertions
        // that follow see its results.
        SwingUtilities.invokeAndWait(action);
    }

    private static DownloadDscJApplet find(Container container) {
        // Depth-first search through nested containers. A match found in a child is searched again
        // to return it, and null means no applet inside.
        for (Component component : container.getComponents()) {
            if (component instanceof DownloadDscJApplet) {
                return (DownloadDscJApplet) component;
            }
            if (component instanceof Container && find((Container) component) != null) {
                return find((Container) component);
            }
        }
        return null;
    }
}
