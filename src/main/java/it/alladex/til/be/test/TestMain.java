/*
 * Reads a user position and search radius from standard input, prints the rectangle from
 * getPerimetroProssimita, then recomputes the parallel radius and each cardinal limit separately
 * to compare against it.
 */
package it.alladex.til.be.test;

import it.alladex.til.be.managers.ProssimitaManager;
import it.alladex.til.be.types.Coordinate;
import it.alladex.til.be.types.CoordinateLimite;
import it.alladex.til.be.types.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestMain {

	public static void main(String[] args) {
		
		System.out.println("Inserire lat, lon utente: ");
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));

		
		//Ricavo posizione utente
		double lat = 0;
		String[] latLon = null;
		// With no input, no comma or a bad number, the exception is swallowed and lat stays 0.
		try {
			latLon = stdIn.readLine().split(",");
			lat = Double.parseDouble(latLon[0]);
		} catch (Exception e) {
		}
		
		double lon = 0;
		// If latLon is null or has one element, lon silently stays 0.
		try {
			lon = Double.parseDouble(latLon[1]);
		} catch (Exception e) {
		}
		
		Coordinate posUtente = new Coordinate(lat, lon);
		
		System.out.println("Inserire raggio ricerca: ");
		
		//Ricavo il raggio di ricerca
		double raggioR = 0;
		// An unreadable radius leaves raggioR at 0, collapsing the North and South limits onto the
		// user position.
		try {
			raggioR = Double.parseDouble(stdIn.readLine());
		} catch (Exception e) {
		}
		
		ProssimitaManager man = new ProssimitaManager();
		CoordinateLimite perimetro = man.getPerimetroProssimita(posUtente, raggioR);
		System.out.println(perimetro.toString());
		
		// Repeats the formula in getPerimetroProssimita, so the East and West limits match the
		// printed perimeter.
		double raggioParallelo = Math.abs(Utilities.RAGGIO_POLARE*Math.cos(posUtente.getLatRad()));
		System.out.println("Raggio Parallelo " + raggioParallelo);
		
		Coordinate limN = man.calcolaLimiteN(posUtente, raggioR);
		System.out.println("Limite NORD " + limN.toString());
		Coordinate limS = man.calcolaLimiteS(posUtente, raggioR);
		System.out.println("Limite SUD " + limS.toString());
		Coordinate limE = man.calcolaLimiteE(posUtente, raggioR, raggioParallelo);
		System.out.println("Limite EST " + limE.toString());
		Coordinate limO = man.calcolaLimiteO(posUtente, raggioR, raggioParallelo);
		System.out.println("Limite OVEST " + limO.toString());


		
	}

}
