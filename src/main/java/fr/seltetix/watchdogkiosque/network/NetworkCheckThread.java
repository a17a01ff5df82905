/*
 * Thread subclass that adds no fields, methods or behaviour yet.
 */
package fr.seltetix.watchdogkiosque.network;

public class NetworkCheckThread extends Thread 
{
}
