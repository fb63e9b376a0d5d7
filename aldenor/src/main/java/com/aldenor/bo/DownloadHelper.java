/*
 * Client-side helper for the certificate download flow: it verifies an application, maps the
 * applicant JSON to a Subscriber, sends a CSR, checks for an already issued certificate, downloads
 * a PFX file and updates the passcode on the service. Each service method builds a form body of
 * URL-encoded name=value pairs joined by '&', passes it to ServiceApiCaller.callSerivce with the
 * endpoint named by a property key, and parses or returns the reply. Failures come back as return
 * values (null, an error JSON or a status string) rather than being thrown. The writeCertificate
 * methods store entries in a caller-supplied KeyStore, trimming the chain and generating aliases
 * by device name with CN values taken from getValByAttributeTypeFromDN.
 */
package com.aldenor.bo;

import com.aldenor.model.Subscriber;
import com.aldenor.util.Base64Encoder;
import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadHelper.class);

    /**
     * Returns the parsed reply on success; a connection or unknown-host failure yields
     * {"status":"error","connissue":"ConnectionFailed"} so callers can tell a network problem
     * apart, and any other failure, including a reply that is not JSON, yields null.
     */
    public JSONObject verifiyDetails(Subscriber subscriber) {
        try {
            StringBuffer buffer = new StringBuffer();
            // The application id is converted with toString, so a null id throws here and the
            // method returns null through the general handler.
            buffer.append("applicationid=").append(URLEncoder.encode(subscriber.getAppliationId().toString(), "UTF-8"));
            buffer.append("&passcode=").append(URLEncoder.encode(subscriber.getPassCode(), "UTF-8"));
            // The version string is Base64-encoded and then URL-encoded, because Base64 output can
            // contain '+', '/' and '=' that would otherwise be misread in a form body.
            buffer.append("&versioninfo=").append(URLEncoder.encode(Base64Encoder.encode("3.6".getBytes()), "UTF-8"));
            String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("verify.service"), buffer.toString());
            MyLogger.log("verifiyDetails response:" + response);
            return new JSONObject(response);
        } catch (ConnectException ee) {
            ee.printStackTrace();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("status", "error");
            jSONObject.put("connissue", "ConnectionFailed");
            return jSONObject;
        } catch (UnknownHostException eeuh) {
            eeuh.printStackTrace();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("status", "error");
            jSONObject.put("connissue", "ConnectionFailed");
            return jSONObject;
        } catch (Exception e) {
            e.printStackTrace();
            MyLogger.log("Exception at verifyDetails() of DownloadHelper:"+e.getMessage());
            LOGGER.info("Exception at verifyDetails() of DownloadHelper:"+e.getMessage());
            return null;
        }
    }

    /**
     * Returns "success" after the decoded PFX is written to pfxFile, the service's errorcode when
     * status is anything else, "Unknown" when that errorcode is absent or null, or "exception" on
     * any failure, including a null isV2CmProcedure or a reply without a status key.
     */
    public String downloadPFXFile(Subscriber subscriber, File pfxFile, String certType, String rootName, 
            Integer isV2CmProcedure, String encodedCSR, String encodedPrivateKey, String class2dsUsername) {
        try {
            // For class 1 certificates the subscriber's own cert type is used
            if (subscriber.getCertClassInternalName().equalsIgnoreCase(ReadResourceUtil.getPropertyValue("class1"))) {
                certType = subscriber.getCertType();
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("applicantname=").append(URLEncoder.encode(subscriber.getCommonName(), "UTF-8"));
            buffer.append("&applicationid=").append(URLEncoder.encode(subscriber.getAppliationId().toString(), "UTF-8"));
            buffer.append("&password=").append(URLEncoder.encode(subscriber.getPfxPassword(), "UTF-8"));
            buffer.append("&certtype=").append( certType);
            buffer.append("&rootname=").append(rootName);
            buffer.append("&isV2CmProcedure=").append(URLEncoder.encode(isV2CmProcedure.toString(), "UTF-8"));
            buffer.append("&class2dsUsername=").append(URLEncoder.encode(class2dsUsername, "UTF-8"));
            // The CSR and private key are sent only when isV2CmProcedure is exactly 1; any other
            // value sends the flag alone.
            if(isV2CmProcedure == 1){
                buffer.append("&encodedCSR=").append(URLEncoder.encode(encodedCSR, "UTF-8"));
                buffer.append("&encodedPrivateKey=").append(URLEncoder.encode(encodedPrivateKey, "UTF-8"));
            }
            String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.pfxstream"), buffer.toString());
            MyLogger.log("response of PFX Service received");
            JSONObject jsonObj = new JSONObject(response);
            // These diagnostics have their own try so a failure while reading the fields is only
            // logged and does not abort the download.
            try {
                if (!jsonObj.isNull("status")) {
                    LOGGER.info("response of PFX Service status:" + jsonObj.getString("status"));
                } else {
                    LOGGER.info("response of PFX Service status is null");
                }
                if (!jsonObj.isNull("filedata")) {
                    LOGGER.info("response of PFX Service data is present");
                } else {
                    LOGGER.info("response of PFX Service data is null");
                }
                if (!jsonObj.isNull("errorcode")) {
                    LOGGER.info("response of PFX Service errorcode:" + jsonObj.getString("errorcode"));
                } else {
                    LOGGER.info("response of PFX Service errorcode is null");
                }
            } catch (Exception e) {
                LOGGER.info("Exception at downloadPFXFile() while checking jsonobj resp:"+e);
            }
            // The comparison is exact and case-sensitive; only the string "success" leads to
            // writing the file.
            if (jsonObj.get("status").equals("success")) {
                String filedata = jsonObj.getString("filedata");
                //convert and save file content(filedata) to local pfxfile
                // An existing file at pfxFile is overwritten.
                try (FileOutputStream fos = new FileOutputStream(pfxFile)) {
                    // filedata is Base64 text whose decoded bytes are the PFX content;
                    // try-with-resources closes the stream even if the write fails.
                    fos.write(Base64Encoder.decode(filedata));
                    fos.flush();
                }
                MyLogger.log("download success...");
                LOGGER.info("download success...");
                return "success";
            } else {
                return jsonObj.isNull("errorcode") ? "Unknown":jsonObj.getString("errorcode");
            }
        } catch (Exception e) {
            MyLogger.log("Exception at downloadPFXFile() of DownloadHelper:"+e);
            LOGGER.info("Exception at downloadPFXFile() of DownloadHelper:"+e);
            LOGGER.info("Exception at downloadPFXFile() of DownloadHelper:",e);
            e.printStackTrace();
            return "exception";
        }
    }

    /**
     * Copies only keys that are present and non-null, leaving other fields as Subscriber starts
     * them; nested objects such as certType, state and certValidity each contribute one inner
     * string.
     */
    public Subscriber getApplicationDetails(JSONObject applicantData) {
        Subscriber subscriber = new Subscriber();

        if (!applicantData.isNull("commonname")) {
            subscriber.setCommonName(applicantData.getString("commonname"));
        }
        if (!applicantData.isNull("mobileNumber")) {
            subscriber.setMobile(applicantData.getString("mobileNumber"));
        }
        if (!applicantData.isNull("emailId")) {
            subscriber.setEmail(applicantData.getString("emailId"));
        }

        if (!applicantData.isNull("certType")) {
            subscriber.setCertType(applicantData.getJSONObject("certType").getString("certTypeName"));
        }
        if (!applicantData.isNull("id")) {
            subscriber.setAppliationId(applicantData.getInt("id"));
        }

        if (!applicantData.isNull("certClass")) {
            subscriber.setCertClass(applicantData.getJSONObject("certClass").getString("certificateLabel"));
            // certClass supplies two values: the display label and the internal class name that
            // downloadPFXFile compares against the "class1" property.
            subscriber.setCertClassInternalName(applicantData.getJSONObject("certClass").getString("certificateClassName"));
        }

        if (!applicantData.isNull("subscribertype")) {
            subscriber.setSubscriberType(applicantData.getJSONObject("subscribertype").getString("subscriberType"));
        }
        // For the "Individual" subscriber type, matched case-insensitively, organisation name and
        // type are fixed to "NA" and the JSON values are ignored.
        if (subscriber.getSubscriberType().equalsIgnoreCase("Individual")) {
            subscriber.setOrgName("NA");
            subscriber.setOrgType("NA");
        } else {
            if (!applicantData.isNull("orgName")) {
                subscriber.setOrgName(applicantData.getString("orgName"));
            }
            if (!applicantData.isNull("orgType")) {
                subscriber.setOrgType(applicantData.getJSONObject("orgType").getString("orgTypeLabel"));
            }
        }

        if (!applicantData.isNull("pancardNo")) {
            subscriber.setPan(applicantData.getString("pancardNo"));
        }
        if (!applicantData.isNull("gender")) {
            subscriber.setGender(applicantData.getString("gender"));
        }
        if (!applicantData.isNull("dob")) {
            subscriber.setDob(applicantData.getString("dob"));
        }
        if (!applicantData.isNull("country")) {
            subscriber.setCountry(applicantData.getString("country"));
        }
        if (!applicantData.isNull("nationality")) {
            subscriber.setNationality(applicantData.getString("nationality"));
        }
        if (!applicantData.isNull("state")) {
            subscriber.setState(applicantData.getJSONObject("state").getString("stateName"));
        }
        if (!applicantData.isNull("city")) {
            subscriber.setCity(applicantData.getString("city"));
        }
        if (!applicantData.isNull("postalCode")) {
            subscriber.setPincode(applicantData.getString("postalCode"));
        }
        if (!applicantData.isNull("certValidity")) {
            subscriber.setValidity(applicantData.getJSONObject("certValidity").getString("certValidity"));
        }
        if (!applicantData.isNull("address")) {
            subscriber.setAddress(applicantData.getString("address"));
        }
        return subscriber;
    }

    /**
     * Sends the CSR, public key, application id, token info, root name and procedure flag, all
     * URL-encoded; returns the parsed reply, or null on any failure, including a null argument.
     */
    public JSONObject sendCSR(final String encodedCSR, final String encodedPublicKey, final Integer applicationId,
            final String tokenInfo, final String rootName, final Integer isV2CmProcedure) {
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodedcsr=").append(URLEncoder.encode(encodedCSR, "UTF-8"));
            buffer.append("&enocodedpubkey=").append(URLEncoder.encode(encodedPublicKey, "UTF-8"));
            buffer.append("&applicationid=").append(URLEncoder.encode(applicationId.toString(), "UTF-8"));
            buffer.append("&tokeninfo=").append(URLEncoder.encode(tokenInfo, "UTF-8"));
            buffer.append("&rootname=").append(URLEncoder.encode(rootName, "UTF-8"));
            buffer.append("&isV2CmProcedure=").append(URLEncoder.encode(isV2CmProcedure.toString(), "UTF-8"));

            String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.dsc.token.url"), buffer.toString());
            return new JSONObject(response);
        } catch (Exception e) {
            MyLogger.log("exception @sendCSR:" + e.getMessage());
            LOGGER.info("exception @sendCSR:" + e.getMessage());
            return null;
        }
    }

    /**
     * Asks the service for a certificate already issued to the application; returns the parsed
     * reply, or null on any failure.
     */
    public JSONObject checkIfAlreadyIssued(final Integer applicationId) {
        try {
            StringBuffer buffer = new StringBuffer();
            // The body is the single pair appid=<id>, written with a leading '&'.
            buffer.append("&appid=").append(URLEncoder.encode(applicationId.toString(), "UTF-8"));
            String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.fetch.existing.url"), buffer.toString());
            MyLogger.log("response:" + response);
            return new JSONObject(response);
        } catch (Exception e) {
            MyLogger.log("exception @sendCSR:" + e.getMessage());
            return null;
        }
    }

    /**
     * Stores privateKey under an alias with the chain ordered leaf first and CA certificates
     * after; returns "success" or the exception's message, which may be null. Unlike the
     * seven-argument overload, chain trimming here also depends on tokenInfo.
     */
    public String writeCertificate(final KeyStore ks, final String password, final PrivateKey privateKey, final Certificate userCert,
            String aliase, final Certificate[] caChain, final String deviceName, final String tokenInfo) {
        try {
            // A null caChain gives a one-element chain holding only the leaf.
            Certificate[] finalChain = null;
            if (caChain == null) {
                finalChain = new Certificate[1];
                finalChain[0] = userCert;
            } else {
                // Example: a CA chain of two gives [userCert, ca0, ca1], keeping the CA order as
                // passed.
                finalChain = new Certificate[caChain.length + 1];
                finalChain[0] = userCert;
                for (int i = 0, j = 1; i < caChain.length; i++, j++) {
                    finalChain[j] = caChain[i];
                }
            }
            // on these mToken devices only the leaf certificate is written
            if (deviceName.equalsIgnoreCase("mToken")
                    && (tokenInfo.contains("FIPS: FIPS 140-2")
                    || tokenInfo.contains("FIPS: NA"))) {
                // Trimming needs both the device name match and one of the two tokenInfo
                // substrings; the device name alone keeps the full chain here.
                finalChain = new Certificate[1];
                finalChain[0] = userCert;
                final String msgPre = "finalChain will contain only user certificate";
                MyLogger.log(msgPre);
                LOGGER.info(msgPre);
            }
            // For this device the caller's alias is discarded. Example: subject CN "Alpha" and
            // issuer CN "Beta" give "Alpha 's Beta " followed by a 12-digit
            // day-month-year-hour-minute-second stamp, so aliases from separate writes differ
            // unless they fall in the same second.
            if (deviceName.equalsIgnoreCase("Moserbear")) {
                //generate alias with CN + " 's " + issuer CN + timestamp
                String dn = ((X509Certificate) userCert).getSubjectDN().getName();
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss");
                Date date = new Date();
                String CN = getValByAttributeTypeFromDN(dn, "CN=");
                String issuerCN = getValByAttributeTypeFromDN(((X509Certificate) userCert).getIssuerDN().getName(), "CN=");
                aliase = CN + " 's " + issuerCN + " " + formatter.format(date);
            }

            //now save it
            MyLogger.log("with aliase:" + aliase);
            LOGGER.info("with alis:" + aliase);
            // setKeyEntry replaces any entry already stored under this alias, and the password
            // protects the key entry.
            ks.setKeyEntry(aliase, privateKey, password.toCharArray(), finalChain);
            return "success";
        } catch (Exception e) {
            MyLogger.log("exception occured while write certificate");
            LOGGER.info("exception occured while write certificate");
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Same as the eight-argument overload except that the one device name checked below trims the
     * chain to the leaf on its own, with no tokenInfo test, and only the shared logger is skipped.
     */
    public String writeCertificate(final KeyStore ks, final String password, final PrivateKey privateKey,
            final Certificate userCert, String aliase, final Certificate[] caChain, final String deviceName) {
        try {
            Certificate[] finalChain = null;
            if (caChain == null) {
                finalChain = new Certificate[1];
                finalChain[0] = userCert;
            } else {
                finalChain = new Certificate[caChain.length + 1];
                finalChain[0] = userCert;
                for (int i = 0, j = 1; i < caChain.length; i++, j++) {
                    finalChain[j] = caChain[i];
                }
            }
            // for mToken only the leaf certificate is written
            if (deviceName.equalsIgnoreCase("mToken")) {
                finalChain = new Certificate[1];
                finalChain[0] = userCert;
                MyLogger.log("finalChain will contain only user certificate");
            }

            if (deviceName.equalsIgnoreCase("Moserbear")) {
                //generate alias with CN + " 's " + issuer CN + timestamp
                String dn = ((X509Certificate) userCert).getSubjectDN().getName();
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss");
                Date date = new Date();
                String CN = getValByAttributeTypeFromDN(dn, "CN=");
                String issuerCN = getValByAttributeTypeFromDN(((X509Certificate) userCert).getIssuerDN().getName(), "CN=");
                aliase = CN + " 's " + issuerCN + " " + formatter.format(date);
            }

            //now save it
            MyLogger.log("with aliase:" + aliase);

            ks.setKeyEntry(aliase, privateKey, password.toCharArray(), finalChain);
            return "success";
        } catch (Exception e) {
            MyLogger.log("exception occured while write certificate");
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /*
     Stores an already issued user certificate as a certificate entry
     under the given alias (or a generated one for Moserbear).
     */
    public String writeCertificateExisting(final KeyStore ks, final String password,
            final Certificate userCert, String aliase, final Certificate[] caChain, final String deviceName) {
        try {
            Certificate[] finalChain = null;
            if (caChain == null) {
                finalChain = new Certificate[1];
                finalChain[0] = userCert;
            } else {
                finalChain = new Certificate[caChain.length + 1];
                finalChain[0] = userCert;
                for (int i = 0, j = 1; i < caChain.length; i++, j++) {
                    finalChain[j] = caChain[i];
                }
            }
            // these devices keep only the leaf certificate
            if (
                    deviceName.equalsIgnoreCase("Watchdata")
                    || deviceName.equalsIgnoreCase("mToken")
                    || deviceName.equalsIgnoreCase("Moserbear")
                    || deviceName.equalsIgnoreCase("Gemalto")) {
                finalChain = new Certificate[1];
                finalChain[0] = userCert;
            }
            // The alias follows the same subject-CN, issuer-CN and timestamp pattern as in
            // writeCertificate, replacing the alias passed in.
            if (deviceName.equalsIgnoreCase("Moserbear")) {
                //generate alias with CN + " 's " + issuer CN + timestamp
                String dn = ((X509Certificate) userCert).getSubjectDN().getName();
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss");
                Date date = new Date();
                String CN = getValByAttributeTypeFromDN(dn, "CN=");
                String issuerCN = getValByAttributeTypeFromDN(((X509Certificate) userCert).getIssuerDN().getName(), "CN=");
                aliase = CN + " 's " + issuerCN + " " + formatter.format(date);
            }
            //now save it
            MyLogger.log("with aliase:" + aliase);
            // setCertificateEntry stores the certificate without a private key, and fails if the
            // alias already names a key entry; that failure's message is what the method returns.
            ks.setCertificateEntry(aliase,userCert);
            return "success";
        } catch (Exception e) {
            MyLogger.log("exception occured while write certificate");
            e.printStackTrace();
            return e.getMessage();
        }
    }
    /**
     * Sends the application id, the certificate serial number in decimal, token name, procedure
     * flag and root name; returns the raw reply text, or the exception's message on failure, so
     * callers receive a string either way.
     */
    public String updatePasscode(final String applicationId, final BigInteger cerSrNo,final String tokenName,
            final Integer isV2CmProcedure, final String rootName){
        String response = null;
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append("applicationid=").append(URLEncoder.encode(applicationId, "UTF-8"));
            buffer.append("&certsrno=").append(URLEncoder.encode(cerSrNo.toString(), "UTF-8"));
            buffer.append("&tokeninfo=").append(URLEncoder.encode(tokenName, "UTF-8"));
            buffer.append("&isV2CmProcedure=").append(URLEncoder.encode(isV2CmProcedure.toString(), "UTF-8"));
            buffer.append("&rootName=").append(URLEncoder.encode(rootName, "UTF-8"));
            // The reply is returned even when it reports an error, so callers must read its
            // content to tell outcomes apart.
            response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.update.passcode.url"), buffer.toString());
            MyLogger.log("response of updatePasscode:" + response);
            LOGGER.info("response of updatePasscode:" + response);
            return response;
        } catch (Exception e) {
            MyLogger.log("exception @ updatePasscode:" + e.getMessage());
            LOGGER.info("exception @ updatePasscode:" + e);
            e.printStackTrace();
            return e.getMessage();
        }
    }
    
    /**
     * Returns the trimmed text after the first '=' (up to any further '=') of the first
     * comma-separated part containing attributeType, or "" if none does. Example: "CN=Alpha,
     * O=Beta" with "CN=" gives "Alpha".
     */
    private String getValByAttributeTypeFromDN(final String dn, final String attributeType) {
        String dnSplits[] = dn.split(",");
        for (String dnSplit : dnSplits) {
            if (dnSplit.contains(attributeType)) {
                String cnSplits[] = dnSplit.trim().split("=");
                if (cnSplits[1] != null) {
                    return cnSplits[1].trim();
                }
            }
        }
        return "";
    }
    
    
    /**
     * Builds a comma-separated DN in the fixed order CN, serialNumber, O, OU, street, ST, C, T,
     * telephoneNumber, postalCode, pseudonym, adding only attributes present and non-null. Commas
     * inside values become spaces so they cannot split the DN. Only CN is written without a
     * leading comma, so the string begins with ',' when commonName is absent.
     */
    public String getv2CmUserObjDetails(final JSONObject v2CmUserObj) {
        String value;
        final StringBuilder v2CmUserDN = new StringBuilder();
        if (!v2CmUserObj.isNull("commonName")) {
            value = (v2CmUserObj.getString("commonName")).replaceAll(",", " ");
            v2CmUserDN.append("CN=").append(value);
        }
        if (!v2CmUserObj.isNull("subjectSerialNumber")) {
            value = (v2CmUserObj.getString("subjectSerialNumber")).replaceAll(",", " ");
            v2CmUserDN.append(",serialNumber=").append(value);
        }
        if (!v2CmUserObj.isNull("organization")) {
            // Organisation, unit and street first turn ", " into one space, so "Alpha, Beta"
            // becomes "Alpha Beta"; other fields only replace the comma, so a common name "Alpha,
            // Beta" becomes "Alpha  Beta" with two spaces.
            value = (v2CmUserObj.getString("organization")).replaceAll(", ", " ");
            value = value.replaceAll(",", " ");
            v2CmUserDN.append(",O=").append(value);
        }
        if (!v2CmUserObj.isNull("organizationUnit")) {
            value = (v2CmUserObj.getString("organizationUnit")).replaceAll(", ", " ");
            value = value.replaceAll(",", " ");
            v2CmUserDN.append(",OU=").append(value);
        }
        if (!v2CmUserObj.isNull("streetAddress")) {
            value = (v2CmUserObj.getString("streetAddress")).replaceAll(", ", " ");
            value = value.replaceAll(",", " ");
            v2CmUserDN.append(",street=").append(value);
        }
        if (!v2CmUserObj.isNull("stateName")) {
            value = (v2CmUserObj.getString("stateName")).replaceAll(",", " ");
            v2CmUserDN.append(",ST=").append(value);
        }
        if (!v2CmUserObj.isNull("countryName")) {
            value = (v2CmUserObj.getString("countryName")).replaceAll(",", " ");
            v2CmUserDN.append(",C=").append(value);
        }
        if (!v2CmUserObj.isNull("title")) {
            value = (v2CmUserObj.getString("title")).replaceAll(",", " ");
            v2CmUserDN.append(",T=").append(value);
        }
        if (!v2CmUserObj.isNull("telephoneNumber")) {
            value = (v2CmUserObj.getString("telephoneNumber")).replaceAll(",", " ");
            v2CmUserDN.append(",telephoneNumber=").append(value);
        }
        if (!v2CmUserObj.isNull("postalCode")) {
            value = (v2CmUserObj.getString("postalCode")).replaceAll(",", " ");
            v2CmUserDN.append(",postalCode=").append(value);
        }
        if (!v2CmUserObj.isNull("pseudonym")) {
            value = (v2CmUserObj.getString("pseudonym")).replaceAll(",", " ");
            v2CmUserDN.append(",pseudonym=").append(value);
        }
        return v2CmUserDN.toString();
    }
    
}
