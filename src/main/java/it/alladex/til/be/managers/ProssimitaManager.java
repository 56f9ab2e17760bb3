package it.alladex.til.be.managers;

import it.alladex.til.be.interfaces.IProssimita;
import it.alladex.til.be.types.Coordinate;
import it.alladex.til.be.types.CoordinateLimite;
import it.alladex.til.be.types.Utilities;

/**
 * Builds a box aligned to the cardinal directions around the user. North and south offsets use the
 * polar radius; east and west use the radius of the user's parallel.
 */
public class ProssimitaManager implements IProssimita {
	
	@Override
	/*
	 * INTERFACCIA
	 */
	public CoordinateLimite getPerimetroProssimita(Coordinate posUtente,
			double raggioRicerca){
		
		//Calcola il raggio parallelo
		double raggioParallelo = Math.abs(Utilities.RAGGIO_POLARE*Math.cos(posUtente.getLatRad()));		
		
		//Calcolo le coordinate limite
		Coordinate limN = calcolaLimiteN(posUtente, raggioRicerca);
		Coordinate limS = calcolaLimiteS(posUtente, raggioRicerca);
		// Near latitude ±90 the parallel radius approaches zero, so the east and west offsets
		// become huge or infinite.
		Coordinate limE = calcolaLimiteE(posUtente, raggioRicerca, raggioParallelo);
		Coordinate limO = calcolaLimiteO(posUtente, raggioRicerca, raggioParallelo);

		//Ritorna perimetro prossimità
		CoordinateLimite risultato = new CoordinateLimite (limN, limS, limE, limO);	
		return risultato;
	}
	
	/*
	 * Mi consente di calcolare il limite Nord
	 */
	public Coordinate calcolaLimiteN(Coordinate posUtente, double raggioRicerca){
		
		Coordinate risultato = new Coordinate();
		
		//Stesso meridiano dell'utente
		risultato.setLon(posUtente.getLon());
		
		// Converts arc length to degrees: a radius of 10 gives 180*10/(6355.9888*π) ≈ 0.0901°. The
		// result is not clamped to ±90.
		double lat = posUtente.getLat() + ((180*raggioRicerca/(Utilities.RAGGIO_POLARE*Math.PI)));
		
		risultato.setLat(lat);
		
		return risultato;
	}
	
	/*
	 * Mi consente di calcolare il limite Sud
	 */
	public Coordinate calcolaLimiteS(Coordinate posUtente, double raggioRicerca){
		
		Coordinate risultato = new Coordinate();
		
		//Stesso meridiano dell'utente
		risultato.setLon(posUtente.getLon());
		
		double lat = posUtente.getLat() - ((180*raggioRicerca/(Utilities.RAGGIO_POLARE*Math.PI)));
		risultato.setLat(lat);
		
		return risultato;
	}
	
	/*
	 * Mi consente di calcolare il limite Est.
	 * Necessita del raggio del parallelo cui si riferisce la posizione dell'utente.
	 */
	
	public Coordinate calcolaLimiteE(Coordinate posUtente, double raggioRicerca, double raggioParallelo){
		
		Coordinate risultato = new Coordinate();
		
		//Stesso parallelo dell'utente
		risultato.setLat(posUtente.getLat());
		
		// At latitude 60 the parallel radius is half the polar one, so a radius of 10 shifts by
		// about 0.1803°. Longitude is not wrapped at ±180.
		double lon = posUtente.getLon() + ((180*raggioRicerca)/(raggioParallelo*Math.PI));
		
		risultato.setLon(lon);
		
		return risultato;
		
	}
	
	/*
	 * Mi consente di calcolare il limite Ovest.
	 * Necessita del raggio del parallelo cui si riferisce la posizione dell'utente.
	 */
	public Coordinate calcolaLimiteO(Coordinate posUtente, double raggioRicerca, double raggioParallelo){

		Coordinate risultato = new Coordinate();
		
		//Stesso parallelo dell'utente
		risultato.setLat(posUtente.getLat());
		
		double lon = posUtente.getLon() - ((180*raggioRicerca)/(raggioParallelo*Math.PI));
		risultato.setLon(lon);

		return risultato;
	}
	
	@Override
	/*
	 * INTERFACCIA
	 */
	public double calcolaDistanza(Coordinate puntoA, Coordinate puntoB){
		
		// Spherical law of cosines. The result is in the unit of RAGGIO_EQUATORIALE, and swapping
		// the two points gives the same value. Rounding can take the cosine just past 1 for the same
		// point, so it is held at 1 there.
		double fi = Math.abs(puntoA.getLonRad()- puntoB.getLonRad());
		
		double dis = Math.acos(Math.min(1, Math.sin(puntoB.getLatRad())*Math.sin(puntoA.getLatRad())
					+ Math.cos(puntoB.getLatRad())*Math.cos(puntoA.getLatRad())
					* Math.cos(fi))) * Utilities.RAGGIO_EQUATORIALE;
		
		return dis;
	}
}
