/*
 * Six plain constants, with no fields or methods, in declaration order.
 */
package it.jalvitra.ewc.types;

public enum Metodi {
	SAVE , 
	GET,
	DELETE,
	CHECK,
	POST,
	CHECKPOST
}
