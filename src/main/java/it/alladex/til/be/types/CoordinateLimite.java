package it.alladex.til.be.types;

/**
 * Holds two opposite corners of a rectangle.
 */
public class CoordinateLimite {

	private Coordinate limiteSuperiore;
	private Coordinate limiteInferiore;
	
	//Costruttore basilare
	public CoordinateLimite(Coordinate limSup, Coordinate limInf) {
		// The given references are stored as they are, so later changes to them show here.
		this.limiteSuperiore = limSup;
		this.limiteInferiore = limInf;

	}
	
	//Costruttore top
	public CoordinateLimite(Coordinate limN, Coordinate limS, Coordinate limE,
			Coordinate limO) {

		// Upper is the north-east corner and lower is the south-west one. New objects are built,
		// so the inputs are not shared.
		this.limiteSuperiore = new Coordinate(limN.getLat(), limE.getLon());
		this.limiteInferiore = new Coordinate(limS.getLat(), limO.getLon());

	}

	//Costruttore di default
	public CoordinateLimite() {
		
		// Zeroed corners let toString work before the setters are used. Setting a null corner
		// makes toString throw.
		this.limiteSuperiore = new Coordinate();
		this.limiteInferiore = new Coordinate();
		
	}
	
	/**
	 * @return the limiteSuperiore
	 */
	public Coordinate getLimSup() {
		return limiteSuperiore;
	}
	/**
	 * @param limS the limiteSuperiore to set
	 */
	public void setLimSup(Coordinate limS) {
		this.limiteSuperiore = limS;
	}
	/**
	 * @return the limiteInferiore
	 */
	public Coordinate getLimInf() {
		return limiteInferiore;
	}
	/**
	 * @param limI the limiteInferiore to set
	 */
	public void setLimInf(Coordinate limI) {
		this.limiteInferiore = limI;
	}
	
	public String toString(){
		return "Limite Superiore " + limiteSuperiore.toString() + "\nLimite Inferiore " + limiteInferiore.toString();
	}

	

	
}
