/*
 * Loads the native library HS2003-pkcs11 through JNA, calls its test_export function and returns
 * the string it points to, or a fixed failure text when the pointer is null. main prints that text
 * and then waits for input.
 */
package com.aldenor.bo;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class HYPReadVersion {

	 public interface Hs2003Library extends Library {
	   
		 /**
		  * The library loads when the interface is first initialized; if it cannot be found, JNA
		  * throws UnsatisfiedLinkError at that point.
		  */
		 Hs2003Library INSTANCE= Native.load("HS2003-pkcs11", Hs2003Library.class);

	       Pointer test_export();
	    }

	    public static String GetTokenTestResult() {
	    	Pointer p = Hs2003Library.INSTANCE.test_export();
	        if (p != null && p != Pointer.NULL) {
	            // Reads a NUL-terminated string starting at offset 0 of the returned pointer.
	            return p.getString(0);
	        } else {
	            return "Calling test_export failed";
	        }
	    }

	    /**
	     * @param args the command line arguments
	     */
	    public static void main(String[] args) {
	        String tokenText = GetTokenTestResult();
	        System.out.println(tokenText);
	        try {
				// Blocks until one byte of input arrives before main returns.
				System.in.read();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
}
