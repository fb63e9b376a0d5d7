/*
 * Builds SunPKCS11 providers from per-device cfg resources on the classpath, one getter per
 * device. Each getter stores its result in the provider field, which getProvider and logOutDevice
 * use later. loadKeyStore registers a provider and opens its token with a PIN. getCertificateList,
 * getExpiryDate and writeCertificate then read or copy entries, and some of them leave results in
 * fields. getAvailableTokens checks library paths taken from properties, and getDeviceList parses
 * a device list from a service reply.
 */
package com.aldenor.bo;

import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PkcsLoader {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PkcsLoader.class);
	/**
	 * Holds the last stream returned by getPKCSStram. configure closes it once read.
	 */
	private InputStream cfgFileStream = null;

	/**
	 * Resource names looked up at the classpath root by getPKCSStram. Note that EPASS_V33 names
	 * the ePass_v4 cfg.
	 */
	private final String ALADDIN = "pkcs11_Aladdin.cfg";
	private final String SAFENET = "pkcs11_Safenet.cfg";
	private final String ETOKEN = "pkcs11_eToken.cfg";
	private final String EPASS_V2 = "pkcs11_ePass_v2.cfg";
	private final String WATCHDATA_V2 = "pkcs11_Watchdata_v2.cfg";
	private final String GEMALTO = "pkcs11_gemalto.cfg";
	private final String GEMALTO32BIT = "pkcs11_gemalto_32bit.cfg";
	private final String MOSERBEAR = "pkcs11_moserbear.cfg";
	private final String TRUST_KEY = "pkcs11_trustkey.cfg";
	private final String MTOKEN = "pkcs11_mToken.cfg";
	private final String BIT4ID = "pkcs11_bit4id.cfg";
	private final String DIGIKEY = "pkcs11_digikey.cfg";
	private final String WATCHDATA_V3 = "pkcs11_Watchdata_v3.cfg";
	private final String WATCHDATA2_V3 = "pkcs11_Watchdata2_v3.cfg";
	private final String EPASS_V3 = "pkcs11_ePass_v3.cfg";
	private final String EPASS_V33 = "pkcs11_ePass_v4.cfg";
	private final String InnaIT = "pkcs11_InnaITKey.cfg";

	
	
	/**
	 * Overwritten by every provider getter, so logOutDevice acts only on the last provider built.
	 */
	private AuthProvider provider = null;
	private KeyStore ks = null;
	private PublicKey publicKey = null;
	private PrivateKey privateKey = null;
	private Key key = null;
	/**
	 * Overwritten on each alias that getCertificateList visits, so it ends on the last alias
	 * enumerated.
	 */
	private String aliase = null;
	private BigInteger serialNo = null;
	private X509Certificate x509Certificate = null;
	private Certificate certificate = null;
	/**
	 * Set only by getExpiryDate(String, KeyStore); getExpiryDate() formats it, so a null value
	 * makes that call throw.
	 */
	private Date notAfterDate = null;
	/**
	 * Set by loadKeyStore and read by writeCertificate, so loadKeyStore must run first.
	 */
	private String password = null;
	private Certificate[] chain = null;
	public static final String EPASS_DLL_FILE="eps2003csp11.dll";

	/**
	 * Like every getter here, this chains getPKCSStram into configure, keeps the result in
	 * provider and returns it.
	 */
	public Provider getEtokenProvider() {
		MyLogger.log("loading LIBRARY:pkcs11_eToken.cfg");

		LOGGER.info("loading LIBRARY:pkcs11_eToken.cfg");
		provider = configure(getPKCSStram(ETOKEN));
		return provider;
	}
	
	public Provider getTrustKeyProvider() {
		provider = configure(getPKCSStram(TRUST_KEY));
		return provider;
	}

	public Provider getSafenetProvider() {
		MyLogger.log("loading LIBRARY:pkcs11_Safenet.cfg");
		LOGGER.info("loading LIBRARY:pkcs11_Safenet.cfg");
		provider = configure(getPKCSStram(SAFENET));
		return provider;
	}
	public Provider getEpassV2Provider() {
		MyLogger.log("loading epass PKCS11 LIBRARY:pkcs11_ePass_v2.cfg");
		LOGGER.info("loading epass PKCS11 LIBRARY:pkcs11_ePass_v2.cfg");
		provider = configure(getPKCSStram(EPASS_V2));
		return provider;
	}

	public Provider getEpassV3Provider() {
		MyLogger.log("loading epass3.0 PKCS11 LIBRARY:pkcs11_ePass_v3.cfg");
		LOGGER.info("loading epass3.0 PKCS11 LIBRARY:pkcs11_ePass_v3.cfg");
		provider = configure(getPKCSStram(EPASS_V3));
		return provider;
	}
	public Provider getEpassV33Provider() {
		MyLogger.log("loading epass3.3 PKCS11 LIBRARY:pkcs11_ePass_v4.cfg");
		LOGGER.info("loading epass3.3 PKCS11 LIBRARY:pkcs11_ePass_v4.cfg");
		provider = configure(getPKCSStram(EPASS_V33));
		return provider;
	}
	
	public Provider getInnaITProvider() {
		MyLogger.log("loading InnaIT PKCS11 LIBRARY:pkcs11_InnaITKey.cfg");
		LOGGER.info("loading InnaIT PKCS11 LIBRARY:pkcs11_InnaITKey.cfg");
		provider = configure(getPKCSStram(InnaIT));
		return provider;
	}

	public Provider getAladdinProvider() {
		provider = configure(getPKCSStram(ALADDIN));
		return provider;
	}

	public Provider getWatchDataV2Provider() {
		provider = configure(getPKCSStram(WATCHDATA_V2));
		return provider;
	}

	public Provider getWatchDataV3Provider() {
		MyLogger.log("loading watchda3.0 PKCS11 LIBRARY:pkcs11_Watchdata_v3.cfg");
		LOGGER.info("loading watchda3.0 PKCS11 LIBRARY:pkcs11_Watchdata_v3.cfg");
		provider = configure(getPKCSStram(WATCHDATA_V3));
		return provider;
	}
	public Provider getWatchDataV3Provider2() {
		MyLogger.log("loading watchda3.3 PKCS11 LIBRARY:pkcs11_Watchdata2_v3.cfg");
		LOGGER.info("loading watchda3.3 PKCS11 LIBRARY:pkcs11_Watchdata2_v3.cfg");
		provider = configure(getPKCSStram(WATCHDATA2_V3));
		return provider;
	}

	public Provider getGemaltoProvider() {
		MyLogger.log("loading LIBRARY:pkcs11_gemalto.cfg");
		provider = configure(getPKCSStram(GEMALTO));
		return provider;
	}

	public Provider getGemalto32BitProvider() {
		MyLogger.log("loading LIBRARY:pkcs11_gemalto_32bit.cfg");
		provider = configure(getPKCSStram(GEMALTO32BIT));
		return provider;

	}

	public Provider getMoserBearProvider() {
		provider = configure(getPKCSStram(MOSERBEAR));
		return provider;
	}

	public Provider getMTokenProvider() {
		provider = configure(getPKCSStram(MTOKEN));
		return provider;
	}

	public Provider getBit4IdProvider() {
		provider = configure(getPKCSStram(BIT4ID));
		return provider;
	}

	public Provider getDigiKeyProvider() {
		MyLogger.log("loading LIBRARY:pkcs11_digikey.cfg");
		provider = configure(getPKCSStram(DIGIKEY));
		return provider;
	}

	/**
	 * Security.addProvider does nothing if a provider with the same name is already installed. For
	 * PKCS11, load(null, pin) logs into the token, so a wrong PIN fails here. A null password
	 * throws NullPointerException before the load.
	 */
	public KeyStore loadKeyStore(Provider provider, String password)
			throws Exception {
		this.password = password;
		Security.addProvider(provider);
		ks = KeyStore.getInstance("PKCS11", provider);

		ks.load(null, this.password.toCharArray());

		return ks;
	}

	/**
	 * Logs out only the provider from the last getter; a LoginException is printed and not
	 * rethrown.
	 */
	public void logOutDevice() {
		try {
			if (provider != null) {
				provider.logout();
			}

		} catch (LoginException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps each certificate's CN to its alias, keeping only certificates whose key usage has both
	 * bit 0 (digitalSignature) and bit 1 (nonRepudiation). One duplicate counter serves the whole
	 * map, so the CNs A, A, B, B become the keys A, A1, B and B2.
	 */
	public Map<String, String> getCertificateList(KeyStore ks)
			throws KeyStoreException {

		Map<String, String> hm = new HashMap<String, String>();

		Enumeration<String> aliases = ks.aliases();
		int duplicatename = 1;
		while (aliases.hasMoreElements()) {
			aliase = aliases.nextElement();
			// An alias with no certificate gives null here, and the next call on it throws.
			X509Certificate x509Cert = (X509Certificate) ks
					.getCertificate(aliase);
			String subjectDN = x509Cert.getSubjectX500Principal().getName();
			boolean[] keyUsageArr = x509Cert.getKeyUsage();
			if (keyUsageArr != null) {

				boolean isDigitalSig = keyUsageArr[0];
				boolean isNonRepud = keyUsageArr[1];
				if (isDigitalSig && isNonRepud) {
					String[] splitedValues = subjectDN.split(",");
					for (int i = 0; i < splitedValues.length; i++) {
						if (splitedValues[i].contains("CN=")) {
							String key = splitedValues[i].replaceAll("CN=", "");
							if (hm.containsKey(key)) {
								key = key + duplicatename++;
							}
							hm.put(key, aliase);
						}
					}
				}
			}
		}
		return hm;
	}

	private String getDateInString(Date date) {
		SimpleDateFormat sdfr = new SimpleDateFormat("dd/MM/yyyy");
		return sdfr.format(date);
	}

	public String getExpiryDate() {
		return getDateInString(notAfterDate);
	}

	/**
	 * Builds a SunPKCS11 provider from the text of a cfg resource.
	 */
	private AuthProvider configure(InputStream cfgStream) {
		// The try header accepts a null stream, so a missing resource reaches readAllBytes and
		// throws NullPointerException there. The "--" prefix tells SunPKCS11.configure that the
		// argument is inline config text rather than a file path. The bytes are decoded with the
		// platform default charset.
		try (cfgStream) {
			return (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + new String(cfgStream.readAllBytes()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The provider that the last getter built.
	 */
	public Provider getProvider() {
		return provider;
	}

	private InputStream getPKCSStram(String cfgName) {
		MyLogger.log("loading LIBRARY:" + cfgName);
		LOGGER.info("loading LIBRARY:" + cfgName);
		// getResourceAsStream returns null when no resource with that name exists.
		cfgFileStream = getClass().getClassLoader().getResourceAsStream(cfgName);
		return cfgFileStream;
	}

	/**
	 * Adds a label for each library path, read from properties, that names an existing regular
	 * file, checked in a fixed order.
	 */
	public List<String> getAvailableTokens() {
		ArrayList<String> arrayList = new ArrayList<String>();
		File file = null;

		// eToken
		file = new File(ReadResourceUtil.getPropertyValue("aladdin_library"));
		if (file.isFile()) {
			arrayList.add("ETOKEN");
		}

		// watchdata
		file = new File(
				ReadResourceUtil.getPropertyValue("watchdata_library"));
		if (file.isFile()) {
			arrayList.add("WATCHDATA");
		}

		// Epass
		file = new File(ReadResourceUtil.getPropertyValue("epass_library"));
		if (file.isFile()) {
			arrayList.add("EPASS");
		}

		// gemalto
		file = new File(ReadResourceUtil.getPropertyValue("gemalto_library"));
		if (file.isFile()) {
			arrayList.add("GEMALTO");
		}

		// Moserbear
		file = new File(
				ReadResourceUtil.getPropertyValue("moserbear_library"));
		if (file.isFile()) {
			arrayList.add("MOSERBEAR");
		}

		// TrustKey
		file = new File(ReadResourceUtil.getPropertyValue("trust_library"));
		if (file.isFile()) {
			arrayList.add("TRUST_KEY");
		}

		return arrayList;
	}

	/**
	 * Also stores the certificate and its notAfter date in fields for getExpiryDate(). A
	 * KeyStoreException yields "". An unknown alias yields a null certificate, and the
	 * NullPointerException that follows is not caught.
	 */
	public String getExpiryDate(String aliase, KeyStore ks) {
		String date = "";

		try {
			x509Certificate = (X509Certificate) ks.getCertificate(aliase);
			notAfterDate = x509Certificate.getNotAfter();
			date = getDateInString(notAfterDate);
			return date;

		} catch (KeyStoreException ex) {
			ex.printStackTrace();
		}
		return date;
	}

	public void writeCertificate(KeyStore sourceKs, KeyStore destKs)
			throws Exception {
		Enumeration<String> aliases = sourceKs.aliases();

		String alias = "";
		// Only the last alias is kept, so only that entry is copied. An empty source leaves alias
		// as "".
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
		}
		KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(
				"<KEYSTORE_PASSWORD>".toCharArray());

		KeyStore.Entry entry = sourceKs.getEntry(alias, passwordProtection);

		// The copy is protected with the PIN given to loadKeyStore.
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(
				password.toCharArray());

		destKs.setEntry(alias, entry, protection);

	}

	/**
	 * Expects "status", "length" and keys deviceDisplayName1 to deviceDisplayNameN, numbered from
	 * 1. {"status":"success","length":2,"deviceDisplayName1":"X","deviceDisplayName2":"Y"} gives
	 * [X, Y]. A null reply or any other status gives an empty list. A missing key makes org.json
	 * throw JSONException.
	 */
	public List<String> getDeviceList(String codebase) {
		List<String> list = new ArrayList<String>();
		
		JSONObject jsonmap = getSupportedDeviceList(codebase);
		MyLogger.log("jsonmap:" + jsonmap);
		if (jsonmap == null) {
			return list;
		}

		String status = (String) jsonmap.get("status");
		if (status.equals("success")) {
			int length = jsonmap.getInt("length");

			for (int i = 1; i <= length; i++) {
				String dspName = (String) jsonmap.get("deviceDisplayName" + i);
				list.add(dspName);
			}
		}

		return list;
	}
	
	/**
	 * Passes codebase and an empty string to ServiceApiCaller.callSerivce and parses the reply.
	 * Any exception from the call or the parse is logged, and null is returned.
	 */
	private JSONObject getSupportedDeviceList(String codebase) {
		JSONObject jsonMap = null;
		try {
			String responseTokens = ServiceApiCaller.callSerivce(codebase,
					"");
			jsonMap = new JSONObject(responseTokens);
			return jsonMap;
		} catch (Exception ex) {
			MyLogger.log("exception at pkcsloder:"+ex.getMessage());
			LOGGER.info("exception at pkcsloder:"+ex.getMessage());
			return jsonMap;
		}
		
	}
}
