/*
 * Holds a point of interest's address, name and icon; only the name and the address can be read
 * back.
 */
package it.jalvitra.ewc.types;

public class POI {

	private String address;
	private String name;
	private String icon;

	public POI(String address, String name, String icon) {
		this.address = address;
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
