/*
 * Manual entry point that loads the configuration, starts logging, probes one URL and prints the
 * probe's integer result.
 */
package fr.seltetix.watchdogkiosque;

import fr.seltetix.watchdogkiosque.handler.CheckHandler;
import fr.seltetix.watchdogkiosque.utils.Config;
import fr.seltetix.watchdogkiosque.utils.LoggerFactory;

public class WatchdogKiosqueTest {

	public static void main(String[] args) {
		
		// Charger la configuration
		Config.getInstance();
		
		LoggerFactory.initLogger();

		LoggerFactory.getLogger().debug("DEBUT DU PROGRAMME TEST");
		String url = (args != null && args.length > 0) ? args[0] : "http://172.18.0.1";
		// With a null unavailable-page marker, the result is 3 if the page contains the keyword, 1
		// if not, or a negated HTTP status.
		int resp = CheckHandler.getHttpResponseCode(url, "Identification", null);

		System.out.println(resp);
		
		LoggerFactory.getLogger().debug("FIN DU PROGRAMME");
		
	}
	

}
