/*
 * Logs in to the first slot that holds a PKCS#11 token, through a native module, and lists every
 * certificate, private key and public key object. For each object it prints the handle and some of
 * its attributes, then a count for each class. main owns the session: it opens it, logs in, runs
 * countObjects for the three classes one after another, then logs out and closes it. countObjects
 * runs the find-objects cycle and sends each handle to printAttrBytes, printAttrBool or
 * printAttrLong. These read one attribute each and print either its value or an error code, so a
 * failing attribute does not stop the listing.
 */
package com.aldenor.util;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11ObjectCounter2 {

    public static void main(String[] args) throws Exception {

        String libraryPath =
                "C:\\Windows\\System32\\Watchdata\\PROXKey CSP India V3.0\\wdpkcs.dll";

        String pin = "CHANGE_ME";

        // The module is loaded and its function table is resolved through the named entry point,
        // with null initialization arguments; false means the module is not told to skip
        // initialization.
        PKCS11 pkcs11 =
                PKCS11.getInstance(
                        libraryPath,
                        "C_GetFunctionList",
                        null,
                        false);

        // true limits the list to slots with a token present; only slots[0] is used after this, so
        // any further tokens are ignored.
        long[] slots = pkcs11.C_GetSlotList(true);
        if (slots.length == 0) {
            System.out.println("No token found.");
            return;
        }

        // PKCS#11 requires CKF_SERIAL_SESSION on every session; the two nulls leave out the
        // application pointer and the notify callback.
        long session =
                pkcs11.C_OpenSession(
                        slots[0],
                        PKCS11Constants.CKF_RW_SESSION
                                | PKCS11Constants.CKF_SERIAL_SESSION,
                        null,
                        null);

        // Login has to come before the searches, because under PKCS#11 private objects are only
        // visible to a logged-in user.
        pkcs11.C_Login(session,
                PKCS11Constants.CKU_USER,
                pin.toCharArray());

        // ===== CERTIFICATE OBJECTS =====
        countObjects(pkcs11, session,
                PKCS11Constants.CKO_CERTIFICATE,
                "Certificate");

        // ===== PRIVATE KEYS =====
        countObjects(pkcs11, session,
                PKCS11Constants.CKO_PRIVATE_KEY,
                "Private Key");

        // ===== PUBLIC KEYS =====
        countObjects(pkcs11, session,
                PKCS11Constants.CKO_PUBLIC_KEY,
                "Public Key");

        // Logout comes before close, while the session handle is still valid.
        pkcs11.C_Logout(session);
        pkcs11.C_CloseSession(session);
    }

    private static void countObjects(PKCS11 pkcs11,
                                     long session,
                                     long objectClass,
                                     String label) throws Exception {

        // The template matches on CKA_CLASS alone, so every object of that class that the session
        // can see is found.
        CK_ATTRIBUTE[] template = {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, objectClass)
        };

        // A session can run only one find operation at a time, so each call has to reach
        // C_FindObjectsFinal before main starts the next class.
        pkcs11.C_FindObjectsInit(session, template);

        int total = 0;
        long[] handles;

        System.out.println("\n==== " + label + " Objects ====");

        // The loop stops at the first empty batch. For example, 45 objects take four calls
        // returning 20, 20, 5 and 0 handles, and total ends at 45.
        do {
            // Fetch handles in batches of 20 until none remain
            handles = pkcs11.C_FindObjects(session, 20);

            for (long handle : handles) {
                total++;

                // Attribute reads happen between find calls on the same session; each helper
                // handles its own errors, so the search goes on even when an attribute cannot be
                // read.
                System.out.println("Handle: " + handle);

                // Common attributes
                printAttrBytes(pkcs11, session, handle, PKCS11Constants.CKA_ID, "  CKA_ID");
                printAttrBool(pkcs11, session, handle, PKCS11Constants.CKA_TOKEN, "  CKA_TOKEN");
                // CKA_LABEL goes through printAttrBytes, which prints it as text rather than as
                // hex.
                printAttrBytes(pkcs11, session, handle, PKCS11Constants.CKA_LABEL, "  CKA_LABEL");

                // Only query CKA_KEY_TYPE for key objects
                if (objectClass == PKCS11Constants.CKO_PUBLIC_KEY
                        || objectClass == PKCS11Constants.CKO_PRIVATE_KEY) {

                    // CKA_KEY_TYPE exists only on key objects, so certificates skip it instead of
                    // printing an error line.
                    printAttrLong(pkcs11, session, handle, PKCS11Constants.CKA_KEY_TYPE, "  CKA_KEY_TYPE");
                }

                // Public key operations
                if (objectClass == PKCS11Constants.CKO_PUBLIC_KEY) {
                    printAttrBool(pkcs11, session, handle, PKCS11Constants.CKA_VERIFY, "  CKA_VERIFY");
                    printAttrBool(pkcs11, session, handle, PKCS11Constants.CKA_ENCRYPT, "  CKA_ENCRYPT");
                }

                // Private key operations
                if (objectClass == PKCS11Constants.CKO_PRIVATE_KEY) {
                    printAttrBool(pkcs11, session, handle, PKCS11Constants.CKA_SIGN, "  CKA_SIGN");
                    printAttrBool(pkcs11, session, handle, PKCS11Constants.CKA_DECRYPT, "  CKA_DECRYPT");
                }
            }

        } while (handles.length > 0);

        // Ending the search frees the session so the next countObjects call can start a new one.
        pkcs11.C_FindObjectsFinal(session);
        System.out.println(label + " Count: " + total);
    }

    // =====================================================================
    // ATTRIBUTE HELPERS
    // =====================================================================
	// Attribute reader for byte, char and other values
	private static void printAttrBytes(PKCS11 pkcs11,
	                                   long session,
	                                   long handle,
	                                   long attrType,
	                                   String name) {
	    // A PKCS11Exception prints its error code in uppercase hex; any other exception prints its
	    // class and message. Neither propagates.
	    try {
	        // The attribute carries a type but no value; C_GetAttributeValue fills pValue with the
	        // value the wrapper decoded.
	        CK_ATTRIBUTE[] attrs = {
	                new CK_ATTRIBUTE(attrType)
	        };

	        pkcs11.C_GetAttributeValue(session, handle, attrs);

	        Object v = attrs[0].pValue;

	        if (v == null) {
	            System.out.println(name + ": null");
	            return;
	        }

	        if (v instanceof byte[]) {
	            byte[] b = (byte[]) v;
	            // An empty array prints as <empty>, so it is not mistaken for an empty hex string.
	            if (b.length == 0) {
	                System.out.println(name + ": <empty>");
	            } else if (attrType == PKCS11Constants.CKA_LABEL) {
	                // The label bytes are decoded with the platform default charset.
	                System.out.println(name + ": " + new String(b));
	            } else {
	                // Other byte values, such as an ID of {0x01, 0xAB}, print as "01 AB".
	                System.out.println(name + ": " + toHex(b));
	            }
	        } else if (v instanceof char[]) {
	            char[] c = (char[]) v;
	            System.out.println(name + ": " + new String(c));
	        } else {
	            System.out.println(name + ": " + v.toString());
	        }

	    } catch (PKCS11Exception e) {
	        System.out.println(name + ": <ERROR> 0x" +
	                Long.toHexString(e.getErrorCode()).toUpperCase());
	    } catch (Exception e) {
	        System.out.println(name + ": <ERROR> " +
	                e.getClass().getSimpleName() + " " + e.getMessage());
	    }
	}

	// Boolean attribute reader
	private static void printAttrBool(PKCS11 pkcs11,
	                                  long session,
	                                  long handle,
	                                  long attrType,
	                                  String name) {
	    try {
	        CK_ATTRIBUTE[] attrs = {
	                new CK_ATTRIBUTE(attrType)
	        };

	        pkcs11.C_GetAttributeValue(session, handle, attrs);
	        System.out.println(name + ": " + attrs[0].getBoolean());

	    } catch (PKCS11Exception e) {
	        // The code is formatted through ckR, giving the same "0x..." form that printAttrBytes
	        // builds inline.
	        System.out.println(name + ": <ERROR> " + ckR(e.getErrorCode()));
	    } catch (Exception e) {
	        System.out.println(name + ": <ERROR> " +
	                e.getClass().getSimpleName() + " " + e.getMessage());
	    }
	}

	// Long attribute reader
	private static void printAttrLong(PKCS11 pkcs11,
	                                  long session,
	                                  long handle,
	                                  long attrType,
	                                  String name) {
	    try {
	        CK_ATTRIBUTE[] attrs = {
	                new CK_ATTRIBUTE(attrType)
	        };

	        pkcs11.C_GetAttributeValue(session, handle, attrs);
	        Object v = attrs[0].pValue;

	        // Only Long values go through keyTypeToString; any other value prints through
	        // toString, and null prints as "null".
	        if (v instanceof Long) {
	            long val = (Long) v;
	            System.out.println(name + ": " +
	                    keyTypeToString(attrType, val));
	        } else {
	            System.out.println(name + ": " +
	                    (v == null ? "null" : v.toString()));
	        }

	    } catch (PKCS11Exception e) {
	        System.out.println(name + ": <ERROR> " + ckR(e.getErrorCode()));
	    } catch (Exception e) {
	        System.out.println(name + ": <ERROR> " +
	                e.getClass().getSimpleName() + " " + e.getMessage());
	    }
	}

    // =====================================================================
    // HELPERS
    // =====================================================================

    private static String toHex(byte[] data) {
        // Each byte becomes two uppercase hex digits and a space, and trim drops the last space.
        // {0x0A, (byte) 0xFF} gives "0A FF", because %X formats a negative byte as its unsigned
        // value; an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    private static String ckR(long code) {
        // For example, code 160 gives "0xA0".
        return "0x" + Long.toHexString(code).toUpperCase();
    }

    // Attribute-aware numeric decoding
    private static String keyTypeToString(long attrType, long val) {
        // Only CKA_KEY_TYPE values get names: CKK_RSA, which is 0, prints "CKK_RSA (0)", and
        // unlisted key types print as UNKNOWN_KEY_TYPE with the number. Values of any other
        // attribute print as plain decimal.
        if (attrType == PKCS11Constants.CKA_KEY_TYPE) {
            if (val == PKCS11Constants.CKK_RSA) {
                return "CKK_RSA (" + val + ")";
            } else if (val == PKCS11Constants.CKK_EC) {
                return "CKK_EC (" + val + ")";
            } else {
                return "UNKNOWN_KEY_TYPE (" + val + ")";
            }
        }
        return String.valueOf(val);
    }
}
