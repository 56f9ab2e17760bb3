/*
 * Three outcome levels, stored by setEsito in Messaggio and Utente.
 */
package it.jalvitra.ewc.types;

public enum TipoEsito {
	ERROR,
	WARNING,
	INFO
}
