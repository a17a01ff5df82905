/*
 * Reads state values from the .dat files of one directory into a map keyed by file name.
 * lireEtatsDepuisFichiersDat keeps each value Utils.lireContenuFichierDat returns, except -1, and
 * logs files it skips; afficherEtatsDat logs that map at debug level.
 */
package fr.seltetix.watchdogkiosque.handler;

import fr.seltetix.watchdogkiosque.utils.LoggerFactory;
import fr.seltetix.watchdogkiosque.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class StateRFIDReaderB1Handler {

	private final Path dossierEtats;

	public StateRFIDReaderB1Handler(String cheminDossier) {
		this.dossierEtats = Paths.get(cheminDossier);
	}

	/**
	 * Lit tous les fichiers .dat dans le dossier et retourne une map nom_fichier -> état.
	 */
	public Map<String, Integer> lireEtatsDepuisFichiersDat() {
		Map<String, Integer> etats = new HashMap<>();

		// Files.list does not recurse into subdirectories, and try-with-resources closes the
		// listing. If the listing cannot be opened, the error is logged and an empty map is
		// returned.
		try (Stream<Path> fichiers = Files.list(dossierEtats)) {
			fichiers
			.filter(Files::isRegularFile)
			.filter(fichier -> fichier.toString().endsWith(".dat"))
			.forEach(fichier -> {
				try {
					int valeur = Utils.lireContenuFichierDat(fichier);
					// -1 marks unexpected content, so such files are logged and left out of the
					// map.
					if (valeur != -1) {
						etats.put(fichier.getFileName().toString(), valeur);
					} else {
						LoggerFactory.getLogger().error("Fichier %s : contenu inattendu (attendu 0 ou 1)%n", fichier.getFileName());
					}
				} catch (IOException e) {
					LoggerFactory.getLogger().error("Erreur lors de la lecture de %s : %s%n",
							fichier.getFileName(), e.getMessage());
				}
			});
		} catch (IOException e) {
			LoggerFactory.getLogger().error("Erreur lors de la lecture du dossier : " + e.getMessage());
		}

		return etats;
	}

	/**
	 * Affiche tous les fichiers avec leur état (utile pour debug).
	 */
	public void afficherEtatsDat() {
		Map<String, Integer> etats = lireEtatsDepuisFichiersDat();
		etats.forEach((nomFichier, valeur) -> LoggerFactory.getLogger().debug("%s => %d%n", nomFichier, valeur));
	}
}
