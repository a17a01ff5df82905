/*
 * Declares an empty class with no fields or methods.
 */
package fr.seltetix.watchdogkiosque.trame;

public class Borne {
	
}
