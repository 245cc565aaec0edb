/*
 * Plain holder pairing two flags about external storage: present, and open to writing.
 */
package com.galmevia.neighborhoods;

public class ExternalStorageAvailability {
	public boolean available;
	public boolean writable;
}
