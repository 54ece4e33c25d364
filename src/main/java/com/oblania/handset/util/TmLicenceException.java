/*
 * Checked exception type, built only through a no-argument constructor without a message.
 */
package com.oblania.handset.util;

public class TmLicenceException extends Exception {

	public TmLicenceException() {
		super();
	}
}
