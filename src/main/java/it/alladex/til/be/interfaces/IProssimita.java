package it.alladex.til.be.interfaces;

import it.alladex.til.be.types.Coordinate;
import it.alladex.til.be.types.CoordinateLimite;

/**
 * Gestisce le logiche relative ai calcoli necessari per la visualizzazione di sottoscrizioni entro un determinato
 * raggio.
 * 
 */
public interface IProssimita {
	
	/**
	 * Calcola il perimetro di prossimita', intorno alla posizione del dispositivo,
	 * all'interno del quale la sottoscrizione e' ancora considerata per il display.
	 * 
	 * @param posUtente tipo {@link Coordinate Coordinate} rappresenta le coordinate dell'utente
	 * @param raggioRicerca rappresenta il raggio della circonferenza entro la quale ricercare sottoscrizioni
	 * @return ritona un oggetto di tipo {@link CoordinateLimite CoordinateLimite} rappresentante
	 * 			le coordinate limite di un perimetro rettangolare insistente sui punti cardinali.
	 */
	public CoordinateLimite getPerimetroProssimita(Coordinate posUtente, double raggioRicerca);
	
	/**
	 * Calcola la distanza dall'utente del punto indicato all'interno del perimetro di prossimita'.
	 * 
	 * @param puntoA rappresenta il punto di riferimento, mandatorio da cui vengono eseguiti i calcoli
	 * @param puntoB rappresenta il punto di cui si vuole trovare la distanza dal punto di riferimento
	 * 
	 * @return distanza tra il punto di riferimento ed il punto indicato
	 */
	public double calcolaDistanza(Coordinate puntoA, Coordinate puntoB);
}
