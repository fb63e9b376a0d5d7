/*
 * Probes token names one at a time and returns a sorted list that holds the first name whose probe
 * reports "found", or nothing. connectedToken drives the loop, and checkDevice does each probe.
 * checkDevice maps a name to one PkcsLoader getter, which builds a PKCS11 provider, then asks
 * KeyStore for a PKCS11 instance from it. The result is "notfound" only when that step throws with
 * a message other than "load failed".
 */
package com.aldenor.bo;

import com.aldenor.util.MyLogger;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindConnectedTokenManually {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(FindConnectedTokenManually.class);

	/**
	 * The loop stops at the first hit, so the result holds zero or one entries and the order of
	 * tokenList decides which name wins. For example, with ["ePass2003", "Gemalto"] and a working
	 * ePass2003 probe, the result is ["ePass2003"] and Gemalto is never probed. A null list throws
	 * NullPointerException.
	 */
	public static List<String> connectedToken(List<String> tokenList) {
		String status = null;
		List<String> deviceFound = new ArrayList<String>();

		for (String token : tokenList) {
			status = checkDevice(token);
			// checkDevice returns only "found" or "notfound", so status is never null here.
			if (!status.equals("found")) {
				continue;
			} else {
				MyLogger.log("device found:" + token);
				LOGGER.info("device found:" + token);
				// Both names collapse into one label, so a caller cannot tell from the result
				// which of the two answered.
				if (token.equals("eTokenPro") || token.equals("Safenet")) {
					deviceFound.add("eTokenPro/Safenet");
				} else {
					deviceFound.add(token);
				}
				break;
			}

		}
		MyLogger.log("devices found:" + deviceFound.toString());
		LOGGER.info("devices found:" + deviceFound.toString());
		// The TreeSet pass sorts the entries and drops duplicates before they are copied back into
		// the same list.
		TreeSet<String> treeSet = new TreeSet<String>();
		treeSet.addAll(deviceFound);
		deviceFound.clear();
		deviceFound.addAll(treeSet);

		return deviceFound;
	}

	/**
	 * Each call builds a new PkcsLoader, so the provider it creates is reachable only through that
	 * loader.
	 */
	public static String checkDevice(String deviceName) {
		return checkDevice(deviceName, new PkcsLoader());
	}

	/**
	 * Probes through the given loader, which then holds the provider built for deviceName.
	 * Returns "found" unless building the KeyStore throws, so a name matching no case also returns
	 * "found". A null name throws inside the try, so the result is "notfound".
	 */
	public static String checkDevice(String deviceName, PkcsLoader pkcsLoader) {
		MyLogger.log("-----------------------");
		LOGGER.info("-----------------------");
		String returnStatus = "found";
		KeyStore ks = null;

		try {
			switch (deviceName) {
				case "eTokenPro":
					MyLogger.log("loading eTokenPro dll file");
					LOGGER.info("loading eTokenPro dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getEtokenProvider());
					break;
				case "Safenet":
					MyLogger.log("loading Safenet dll file");
					LOGGER.info("loading Safenet dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getSafenetProvider());
					break;
				case "PROXKey 3.0":
					MyLogger.log("loading Watchdata ProxKey v3.0 dll file");
					LOGGER.info("loading Watchdata ProxKey v3.0 dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getWatchDataV3Provider());
					break;
				case "PROXKey":
					MyLogger.log("loading Watchdata ProxKey v3.3 dll file");
					LOGGER.info("loading Watchdata ProxKey v3.3 dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getWatchDataV3Provider2());
					break;
				case "ePass2003":
					MyLogger.log("loading epass v2 dll file");
					LOGGER.info("loading epass v2 dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getEpassV2Provider());
					break;
				case "HYP2003 CSP v3.0":
					MyLogger.log("loading epass v3.0 dll file");
					LOGGER.info("loading epass v3.0 dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getEpassV3Provider());
					break;
				case "HYP2003 CSP v3.3":
					MyLogger.log("loading epass v3.3 dll file");
					LOGGER.info("loading epass v3.3 dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getEpassV33Provider());
					break;
				case "Gemalto":
					String machineType = "";
					try {
						machineType = System.getProperty("sun.arch.data.model");
					} catch (Exception e) {
						e.printStackTrace();
						MyLogger.log("exception while sun.arch.data.model");
					}
	
					// The 32-bit cfg is used only when the JVM reports a "32" data model; any
					// other value takes the default Gemalto cfg. A null property makes this call
					// throw, and the outer catch then reports "notfound".
					if (machineType.equalsIgnoreCase("32")) {
						ks = KeyStore.getInstance("PKCS11",
								pkcsLoader.getGemalto32BitProvider());
					} else {
						ks = KeyStore.getInstance("PKCS11",
								pkcsLoader.getGemaltoProvider());
					}
					break;
				case "TrustKey":
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getTrustKeyProvider());
					break;
				case "Moserbear":
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getMoserBearProvider());
					break;
				case "mToken":
					MyLogger.log("loading mToken dll file");
					LOGGER.info("loading mToken dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getMTokenProvider());
					break;
				case "Bit4id":
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getBit4IdProvider());
					break;
				case "InnaIT":
					MyLogger.log("loading InnaIT dll file");
					LOGGER.info("loading InnaIT dll file");
					ks = KeyStore.getInstance("PKCS11",
							pkcsLoader.getInnaITProvider());
					break;
			}
		} catch (Exception e) {
			// The message can be null; "load failed".equalsIgnoreCase(null) is false, so such
			// failures stay "notfound".
			String msg = e.getMessage();
			MyLogger.log(msg);
			LOGGER.info(msg);

			returnStatus = "notfound";
			// a "load failed" error still counts as a found device
			if ("load failed".equalsIgnoreCase(msg)) {
				returnStatus = "found";
			}

			e.printStackTrace();
		}
		return returnStatus;
	}
}
