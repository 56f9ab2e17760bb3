package it.alladex.til.be.types;

/**
 * Rappresenta le coordinate del dispositivo mobile.
 */
public class Coordinate {

	/**
	 * Both values are in degrees. The no-arg constructor leaves them at 0.
	 */
	private double latitudine;
	private double longitudine;
	
	/**
	 * Costruttore per le Coordinate.
	 * 
	 * @param lat, latitudine.
	 * @param lon, longitudine.
	 */
	public Coordinate(double lat, double lon) {
		this.latitudine = lat;
		this.longitudine = lon;
	}
	
	/**
	 * Costruttore di default per la classe.
	 * Necessario per l'inizializzazione dell'oggetto in {@link CoordinateLimite CoordinateLimite}.
	 */
	public Coordinate() {
	}
	

	
	//Restituisce la latitudine convertita in radianti. 
	public double getLatRad() {
		// Converts degrees to radians: 90 gives π/2. ProssimitaManager's trigonometric
		// calculations use this.
		return ((latitudine * Math.PI) / 180);
	}
	
	//Resistuisce la latitudine in gradi.
	public double getLat(){
		return latitudine;
	}
	
	//Permette di impostre la latitudine del dispositivo.
	public void setLat(double lat) {
		this.latitudine = lat;
	}
	
	//Restituisce la longitudine in gradi.
	public double getLon() {
		return longitudine;
	}
	
	//Restituisce la longitudine convertita in radianti.
	public double getLonRad() {
		return ((longitudine * Math.PI) / 180);
	}
	
	//Permette di impostre la longitudine del dispositivo.
	public void setLon(double lon) {
		this.longitudine = lon;
	}
	
	public String toString(){
		return " " + latitudine + ", " + longitudine;
	}

}
