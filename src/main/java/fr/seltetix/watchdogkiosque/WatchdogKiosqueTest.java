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
		int resp = CheckHandler.getHttpResponseCode("http://172.18.0.1", "Identification", null);

		System.out.println(resp);
		
		LoggerFactory.getLogger().debug("FIN DU PROGRAMME");
		
	}
	

}
