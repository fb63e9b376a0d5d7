/*
 * Swing applet that checks an application ID and passcode with the certificate service through
 * DownloadHelper, then puts the issued certificate on a connected token or saves it as a PFX file.
 * verify must succeed first: it fills subscriber, rootName, isV2CmProcedure and the other reply
 * fields, and only then enables the two download buttons whose handlers read them. downloadToToken
 * finds the token, logs in with the PIN, and either writes a certificate the service already
 * issued or makes a key pair on the token, sends a signed CSR and writes the certificate that
 * comes back. savePfx asks the helper for a PFX file, sending a locally made CSR and private key
 * when isV2CmProcedure is 1. Both paths record which certificate type succeeded, so a combo
 * application can tell which half is still missing, and every outcome is reported through
 * showMessage.
 */
package com.aldenor;

import com.aldenor.bo.DownloadHelper;
import com.aldenor.bo.FindConnectedTokenManually;
import com.aldenor.bo.GenerateCSR;
import com.aldenor.bo.PkcsLoader;
import com.aldenor.model.Subscriber;
import com.aldenor.util.Base64Encoder;
import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Download Utility's screen: verifies the application with its passcode, then downloads the
 * issued certificate onto the connected USB token or saves it as a PFX file.
 */
public class DownloadDscJApplet extends JApplet {

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadDscJApplet.class);

    /**
     * The input and display components are package-private rather than private, so code in the
     * same package, such as the tests, can fill them and read the results.
     */
    final JTextField applicationIdField = new JTextField(10);
    final JPasswordField passcodeField = new JPasswordField(10);
    final JTextArea detailsArea = new JTextArea(8, 46);
    final JRadioButton signatureButton = new JRadioButton("Signature", true);
    final JRadioButton encryptionButton = new JRadioButton("Encryption");
    final JLabel tokenLabel = new JLabel("Token: not detected");
    final JPasswordField pinField = new JPasswordField(10);
    final JPasswordField pfxPasswordField = new JPasswordField(10);
    final JTextArea messageArea = new JTextArea(3, 46);
    private final JButton verifyButton = new JButton("Verify");
    private final JButton tokenButton = new JButton("Download to Token");
    private final JButton pfxButton = new JButton("Save as PFX");

    /**
     * One helper serves every service call the applet makes: verify, issue check, CSR, write,
     * passcode update and PFX download.
     */
    private final DownloadHelper downloadHelper = new DownloadHelper();
    /**
     * Stays null until a successful verify. The handlers that dereference it are reached only
     * through buttons that verify enables.
     */
    private Subscriber subscriber = null;
    private String rootName = null;
    /**
     * Set from optInt, so after verify it holds 0 when the reply has no such key and is never
     * null. savePfx and createCSR unbox it in their == 1 tests.
     */
    private Integer isV2CmProcedure = null;
    private JSONObject v2CmUserObj = null;
    private String class2dsUsername = null;
    /**
     * Written by findToken on every call. A label can join several device names with "/", which
     * downloadToToken splits.
     */
    private String deviceName = null;
    /**
     * True only when the certificate type from verify equals "Combo", ignoring case. The two
     * downloaded flags are cleared on each successful verify.
     */
    private boolean comboCertificates = false;
    private boolean signatureDownloaded = false;
    private boolean encryptionDownloaded = false;
    /**
     * Set to true by any failed token write or PFX download. Nothing in this class sets it back,
     * so one failure stays reported for the applet's lifetime.
     */
    private boolean downloadErrorExist = false;

    @Override
    public void init() {
        // The group makes the two radio buttons exclusive. The signature button starts selected
        // because of its constructor argument.
        ButtonGroup certTypes = new ButtonGroup();
        certTypes.add(signatureButton);
        certTypes.add(encryptionButton);
        // Everything that reads subscriber starts disabled. verify enables the download buttons,
        // and it enables the radio buttons only for combo applications.
        signatureButton.setEnabled(false);
        encryptionButton.setEnabled(false);
        tokenButton.setEnabled(false);
        pfxButton.setEnabled(false);
        detailsArea.setEditable(false);
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);

        // Rows are stacked top to bottom. Each row is a left-aligned flow panel built by row().
        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.add(row(new JLabel("Application ID"), applicationIdField, new JLabel("Passcode"), passcodeField, verifyButton));
        rows.add(new JScrollPane(detailsArea));
        rows.add(row(new JLabel("Certificate"), signatureButton, encryptionButton));
        rows.add(row(tokenLabel));
        rows.add(row(new JLabel("Token PIN"), pinField, tokenButton));
        rows.add(row(new JLabel("PFX Password"), pfxPasswordField, pfxButton));
        rows.add(new JScrollPane(messageArea));
        getContentPane().add(rows);

        verifyButton.addActionListener(e -> verify());
        tokenButton.addActionListener(e -> downloadToToken());
        pfxButton.addActionListener(e -> choosePfxFile());
    }

    @Override
    public void start() {
        // Probing the token as soon as the applet starts lets the label show the device before the
        // user does anything.
        findToken();
    }

    public boolean isComboCertificates() {
        return comboCertificates;
    }

    /**
     * Lets the host learn whether any download failed since the applet started.
     */
    public boolean isDownloadErrorExist() {
        return downloadErrorExist;
    }

    /**
     * 1 when only the signature certificate is downloaded, 2 when only the encryption one is, else 0.
     */
    public int getComboDownloadStatus() {
        if (signatureDownloaded && !encryptionDownloaded) {
            return 1;
        }
        if (encryptionDownloaded && !signatureDownloaded) {
            return 2;
        }
        // Reached both when nothing has been downloaded and when both have. For example, after a
        // signature PFX and then an encryption token download, the status goes 1 and then 0.
        return 0;
    }

    void verify() {
        // The ID is trimmed but the passcode is taken exactly as typed.
        String applicationId = applicationIdField.getText().trim();
        String passcode = new String(passcodeField.getPassword());
        if (applicationId.isEmpty() || passcode.isEmpty()) {
            showMessage("Please enter the Application ID and the Passcode", true);
            return;
        }
        Subscriber applicant = new Subscriber();
        try {
            // Integer.valueOf rejects anything that is not a whole number in int range. For
            // example, "10a2" or "99999999999" produces the number message before any service
            // call.
            applicant.setAppliationId(Integer.valueOf(applicationId));
        } catch (NumberFormatException e) {
            showMessage("The Application ID must be a number", true);
            return;
        }
        applicant.setPassCode(passcode);
        // The reply is tested in this order and the first match wins: no reply, then a non-null
        // "connissue" entry, then a status other than "success", in which case the service's own
        // message is shown when it has one.
        JSONObject reply = downloadHelper.verifiyDetails(applicant);
        if (reply == null) {
            showMessage("The application could not be verified. Please try again", true);
        } else if (!reply.isNull("connissue")) {
            showMessage("Unable to connect to the server. Please check your internet connection", true);
        } else if (!"success".equals(reply.optString("status"))) {
            showMessage(reply.optString("message", "The application could not be verified"), true);
        } else {
            // getJSONObject throws when "applicantData" is missing. Only a reply whose status is
            // "success" gets this far.
            subscriber = downloadHelper.getApplicationDetails(reply.getJSONObject("applicantData"));
            rootName = reply.optString("rootName");
            // optInt gives 0 when the key is absent, and optJSONObject gives null. Both values are
            // read again later by createCSR and savePfx.
            isV2CmProcedure = reply.optInt("isV2CmProcedure");
            v2CmUserObj = reply.optJSONObject("v2CmUserObj");
            class2dsUsername = reply.optString("class2dsUsername");
            // equalsIgnoreCase returns false for a null type, so an application without a type is
            // treated as a single certificate.
            comboCertificates = "Combo".equalsIgnoreCase(subscriber.getCertType());
            // Clearing the flags makes getComboDownloadStatus describe only the application just
            // verified.
            signatureDownloaded = false;
            encryptionDownloaded = false;
            // The radio buttons matter only for combo applications. Otherwise selectedCertType
            // ignores them and uses the subscriber's own type.
            signatureButton.setEnabled(comboCertificates);
            encryptionButton.setEnabled(comboCertificates);
            tokenButton.setEnabled(true);
            pfxButton.setEnabled(true);
            detailsArea.setText("Name: " + subscriber.getCommonName()
                    + "\nEmail: " + subscriber.getEmail()
                    + "\nMobile: " + subscriber.getMobile()
                    + "\nCertificate: " + subscriber.getCertClass() + " " + subscriber.getCertType()
                    + "\nSubscriber type: " + subscriber.getSubscriberType()
                    + "\nOrganisation: " + subscriber.getOrgName()
                    + "\nValidity: " + subscriber.getValidity());
            showMessage("Application verified. Download the certificate to your token or save it as a PFX file", false);
        }
    }

    /**
     * Asks the service for the supported devices and keeps the one that is connected.
     */
    boolean findToken() {
        // The supported names come from the "supported.device.list" property, passed through
        // PkcsLoader. Only the first connected match is kept, and an empty result leaves
        // deviceName null and the label reading "none connected".
        List<String> supported = new PkcsLoader().getDeviceList(ReadResourceUtil.getPropertyValue("supported.device.list"));
        List<String> found = FindConnectedTokenManually.connectedToken(supported);
        deviceName = found.isEmpty() ? null : found.get(0);
        tokenLabel.setText("Token: " + (deviceName == null ? "none connected" : deviceName));
        return deviceName != null;
    }

    void downloadToToken() {
        String pin = new String(pinField.getPassword());
        // The PIN is checked before the token probe, so an empty PIN is reported even when no
        // token is present.
        if (pin.isEmpty()) {
            showMessage("Please enter the Token PIN", true);
            return;
        }
        // The token is probed again on each download, so a token plugged in after start is picked
        // up. This also refreshes deviceName for the alias and the messages.
        if (!findToken()) {
            showMessage("No supported token is connected. Please connect your token and try again", true);
            return;
        }
        // checkDevice sets the loader's provider. The loop stops at the first slash-separated name
        // reported as "found" for which a provider exists.
        PkcsLoader pkcsLoader = new PkcsLoader();
        // "eTokenPro/Safenet" stands for both devices of that label
        for (String name : deviceName.split("/")) {
            if (FindConnectedTokenManually.checkDevice(name, pkcsLoader).equals("found") && pkcsLoader.getProvider() != null) {
                break;
            }
        }
        Provider provider = pkcsLoader.getProvider();
        KeyStore ks;
        try {
            // Any failure while opening the key store is reported as a PIN problem, and nothing is
            // written to the token.
            ks = pkcsLoader.loadKeyStore(provider, pin);
        } catch (Exception e) {
            MyLogger.log("token login failed:" + e);
            showMessage("The token could not be opened. Please check the Token PIN", true);
            return;
        }
        // The finally block logs out of the device whether the write succeeds or throws. Each
        // exception becomes an error message and sets downloadErrorExist.
        try {
            writeToToken(pkcsLoader, provider, ks, pin);
        } catch (Exception e) {
            LOGGER.info("exception while downloading to the token", e);
            downloadErrorExist = true;
            showMessage("The download to the token failed: " + e.getMessage(), true);
        } finally {
            pkcsLoader.logOutDevice();
        }
    }

    private void writeToToken(PkcsLoader pkcsLoader, Provider provider, KeyStore ks, String pin) throws Exception {
        String certType = selectedCertType();
        // The millisecond suffix gives each download its own alias, so writing again under the
        // same common name does not reuse an alias.
        String alias = subscriber.getCommonName() + "_" + System.currentTimeMillis();
        // When the service already holds a certificate for this application, it is written with
        // its chain and no new key pair is made. Otherwise the key pair is generated through the
        // token's provider and a CSR is sent.
        JSONObject existing = downloadHelper.checkIfAlreadyIssued(subscriber.getAppliationId());
        X509Certificate userCert;
        String result;
        if (existing != null && !existing.isNull("usercert")) {
            userCert = certificate(existing.getString("usercert"));
            result = downloadHelper.writeCertificateExisting(ks, pin, userCert, alias, caChain(existing), deviceName);
        } else {
            GenerateCSR generateCSR = GenerateCSR.getInstance(provider);
            // The provider's info text goes both to the service with the CSR and to
            // writeCertificate.
            String tokenInfo = provider.getInfo();
            JSONObject reply = downloadHelper.sendCSR(createCSR(generateCSR, provider, certType),
                    Base64Encoder.encode(generateCSR.getEnocdedPublicKey()), subscriber.getAppliationId(), tokenInfo,
                    rootName, isV2CmProcedure);
            // A missing certificate becomes an exception carrying the service's message, which
            // downloadToToken shows after "The download to the token failed: ".
            if (reply == null || reply.isNull("usercert")) {
                throw new Exception(reply == null ? "no reply from the server" : reply.optString("message"));
            }
            userCert = certificate(reply.getString("usercert"));
            result = downloadHelper.writeCertificate(ks, pin, generateCSR.getPrivateKey(), userCert, alias,
                    caChain(reply), deviceName, tokenInfo);
        }
        // Both write helpers return "success" or an error text. Throwing here sends that text to
        // the caller's error message and skips the passcode update.
        if (!"success".equals(result)) {
            throw new Exception(result);
        }
        // The serial number is reported to the service only after the write succeeded.
        downloadHelper.updatePasscode(subscriber.getAppliationId().toString(), userCert.getSerialNumber(), deviceName,
                isV2CmProcedure, rootName);
        markDownloaded(certType);
        // The message lists the aliases from getCertificateList, and the tests show that an
        // encryption certificate is not among them. getCertificateAlias finds the alias the key
        // store gives to the written certificate, which is used to read its expiry date.
        Map<String, String> certificates = pkcsLoader.getCertificateList(ks);
        showMessage("The certificate is downloaded to your " + deviceName + " token. It expires on "
                + pkcsLoader.getExpiryDate(ks.getCertificateAlias(userCert), ks)
                + ". Signing certificates on the token: " + certificates.keySet(), false);
    }

    private void choosePfxFile() {
        // The password is required before the dialog opens. The suggested file name is the common
        // name plus ".pfx", and cancelling the dialog does nothing.
        if (pfxPasswordField.getPassword().length == 0) {
            showMessage("Please enter a password for the PFX file", true);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(subscriber.getCommonName() + ".pfx"));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            savePfx(chooser.getSelectedFile());
        }
    }

    void savePfx(File pfxFile) {
        String certType = selectedCertType();
        String encodedCSR = null;
        String encodedPrivateKey = null;
        // When the procedure flag is 1, the key pair and CSR are made here with default providers,
        // and the private key is sent base64-encoded. For any other value, both stay null.
        if (isV2CmProcedure == 1) {
            GenerateCSR generateCSR = GenerateCSR.getInstance();
            try {
                encodedCSR = createCSR(generateCSR, null, certType);
            } catch (Exception e) {
                LOGGER.info("exception while creating the CSR", e);
                downloadErrorExist = true;
                showMessage("The certificate request could not be created: " + e.getMessage(), true);
                return;
            }
            encodedPrivateKey = Base64Encoder.encode(generateCSR.getPrivateKey().getEncoded());
        }
        // The helper receives the PFX password on the subscriber object rather than as an
        // argument.
        subscriber.setPfxPassword(new String(pfxPasswordField.getPassword()));
        String result = downloadHelper.downloadPFXFile(subscriber, pfxFile, certType, rootName, isV2CmProcedure,
                encodedCSR, encodedPrivateKey, class2dsUsername);
        // The helper returns "success" or an error text. The tests show "exception" when the
        // target path is a directory.
        if ("success".equals(result)) {
            markDownloaded(certType);
            showMessage("The certificate is saved as " + pfxFile, false);
        } else {
            downloadErrorExist = true;
            showMessage("The PFX download failed: " + result, true);
        }
    }

    /**
     * A PKCS#10 request for the key pair, signed by its private key through the given provider
     * (the default ones when null), asking for the key usage of the certificate type.
     */
    private String createCSR(GenerateCSR generateCSR, Provider provider, String certType) throws Exception {
        // The string is parsed as an X.500 name, so commas inside it separate attributes. Under
        // the procedure flag 1, the subject comes from getv2CmUserObjDetails; otherwise it is just
        // the common name as CN.
        X500Name subject = new X500Name(isV2CmProcedure == 1 ? downloadHelper.getv2CmUserObjDetails(v2CmUserObj)
                : "CN=" + subscriber.getCommonName());
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        // The key usage extension is marked critical. "Encryption" (any case) asks for
        // keyEncipherment only; every other type, such as "Signature", asks for digitalSignature
        // plus nonRepudiation, which are key usage bits 0 and 1 in the tests.
        extensions.addExtension(Extension.keyUsage, true, new KeyUsage("Encryption".equalsIgnoreCase(certType)
                ? KeyUsage.keyEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // The extensions travel in the PKCS#9 extensionRequest attribute, which is where a CA
        // reads requested extensions from a PKCS#10 request.
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject,
                generateCSR.getPublicKey()).addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                extensions.generate());
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withRSA");
        // Setting the token's provider makes the signature happen with the key held on the token.
        // With null, the JCA default providers sign.
        if (provider != null) {
            signer.setProvider(provider);
        }
        // The signed request is DER-encoded and then base64-encoded for the service call.
        return Base64Encoder.encode(builder.build(signer.build(generateCSR.getPrivateKey())).getEncoded());
    }

    private String selectedCertType() {
        if (!comboCertificates) {
            return subscriber.getCertType();
        }
        return encryptionButton.isSelected() ? "Encryption" : "Signature";
    }

    /**
     * Any type other than "Encryption", ignoring case, counts as the signature half.
     */
    private void markDownloaded(String certType) {
        if ("Encryption".equalsIgnoreCase(certType)) {
            encryptionDownloaded = true;
        } else {
            signatureDownloaded = true;
        }
    }

    private static X509Certificate certificate(String base64) throws Exception {
        // The text is base64 DER. Bad base64 or a bad certificate throws, which ends the token
        // write with an error.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64Encoder.decode(base64)));
    }

    private static Certificate[] caChain(JSONObject reply) throws Exception {
        // With no "cachain" array, the helpers get null instead of an empty chain. Otherwise the
        // certificates keep the reply's order.
        JSONArray cachain = reply.optJSONArray("cachain");
        if (cachain == null) {
            return null;
        }
        Certificate[] chain = new Certificate[cachain.length()];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = certificate(cachain.getString(i));
        }
        return chain;
    }

    private void showMessage(String message, boolean error) {
        MyLogger.log(message);
        // Errors are shown in red and success in dark green (RGB 0,100,0). Each message replaces
        // the previous one, and every message is also logged.
        messageArea.setForeground(error ? Color.red : new Color(0, 100, 0));
        messageArea.setText(message);
    }

    private static JPanel row(Component... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component component : components) {
            row.add(component);
        }
        return row;
    }
}
