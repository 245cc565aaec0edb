/*
 * Holds the custom maps-receive permission name as a string constant.
 */
package com.galmevia.neighborhoods;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE="com.galmevia.neighborhoods.permission.MAPS_RECEIVE";
	}
}
