/*
 * Holds the equatorial and polar radii used by the proximity calculations.
 */
package it.alladex.til.be.types;

public class Utilities {

	public static final double RAGGIO_EQUATORIALE = 6378.388;
	public static final double RAGGIO_POLARE = 6355.9888;

}
