/*
 * Groups static helpers used across the application: HTML escaping that can leave markup intact,
 * reading and writing single-digit flag files, trimming a dotted IP address to its first parts,
 * and running an external command with a 30-second limit. The methods share no state apart from
 * the public display formatter. The command runner never throws; it returns a ResultatCommande
 * whose code holds the exit status or a negative sentinel.
 */
package fr.seltetix.watchdogkiosque.utils;

import fr.seltetix.watchdogkiosque.obj.ResultatCommande;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringEscapeUtils;

public class Utils {

	/**
	 * Shared display pattern producing strings like "05/03/2024 à 14:07:09".
	 */
	public static DateFormatWithTZ sdfDisplay = new DateFormatWithTZ("dd/MM/yyyy 'à' HH:mm:ss");
	
	public static String convertToUTF8(String str) {
		
		// Encoding to UTF-8 and decoding again gives back an equal string for well-formed input.
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		return new String(b, StandardCharsets.UTF_8);
	}
	
	public static String convertToHtml(String str) {
		return StringEscapeUtils.escapeHtml(str);
	}
	
	/**
	 * Each tag is swapped for a placeholder built from its hashCode, so the escaping leaves it
	 * alone, and is then restored. For example, "<b>é</b>" becomes "HTML_TAG_h1_éHTML_TAG_h2_",
	 * then "HTML_TAG_h1_&eacute;HTML_TAG_h2_", and finally "<b>&eacute;</b>".
	 */
	public static String convertAccentsToHtmlEntities(String input) {
	    // Regex pour matcher les balises HTML
	    Pattern pattern = Pattern.compile("<[^>]+>");
	    Matcher matcher = pattern.matcher(input);

	    StringBuffer sb = new StringBuffer();
	    while (matcher.find()) {
	        // Placeholders hold only letters, digits, underscores and a possible minus sign, which
	        // escapeHtml leaves unchanged and appendReplacement does not treat as group
	        // references.
	        matcher.appendReplacement(sb, "HTML_TAG_" + matcher.group().hashCode() + "_");
	    }
	    matcher.appendTail(sb);

	    // Échapper seulement le texte, pas les balises
	    String escapedString = StringEscapeUtils.escapeHtml(sb.toString());

	    // Réinjecter les balises d'origine
	    matcher = pattern.matcher(input);
	    sb = new StringBuffer();
	    while (matcher.find()) {
	        String tag = matcher.group();
	        escapedString = escapedString.replace("HTML_TAG_" + tag.hashCode() + "_", tag);
	    }

	    return escapedString;
	}
	
	public static void disableSslVerification() {
	    try {
	        // Create a trust manager that does not validate certificate chains
	        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
	            @Override
	            public X509Certificate[] getAcceptedIssuers() {
	                return null;
	            }
	            @Override
	            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	                // All clients are trusted.
	            }
	            @Override
	            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	                // All servers are trusted.
	            }
	        }};

	        // Install the all-trusting trust manager
	        SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null, trustAllCerts, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

	        // Create all-trusting host name verifier
	        HostnameVerifier allHostsValid = new HostnameVerifier() {
	            @Override
	            public boolean verify(String hostname, SSLSession session) {
	                return true;
	            }
	        };

	        // Install the all-trusting host verifier
	        HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (KeyManagementException e) {
	        e.printStackTrace();
	    }
	}
	
	public static int lireContenuFichierDat(Path fichier) throws IOException {
        // Reads with the platform default charset and trims, so "1\n" gives 1, while "2" or an
        // empty file gives -1; read errors propagate as IOException.
        String contenu = new String(Files.readAllBytes(fichier)).trim();
        if (contenu.equals("0")) {
            return 0;
        } else if (contenu.equals("1")) {
            return 1;
        } else {
            // Contenu invalide : retourner -1
            return -1;
        }
    }
	
	public static void ecrireContenuFichierDat(Path fichier, int valeur) throws IOException {
        // Vérifier si la valeur est valide (0 ou 1)
        String contenu;
        if (valeur == 0) {
            contenu = "0";
        } else if (valeur == 1) {
            contenu = "1";
        } else {
            // The check comes before any write, so an invalid value leaves the file unchanged.
            throw new IllegalArgumentException("Valeur invalide : " + valeur);
        }
        // With default options the file is created if missing and truncated otherwise.
        Files.write(fichier, contenu.getBytes());
    }
	
	public static String extraireOctets(String ip, int n) {
        String result = "";
        if (ip != null && !ip.isEmpty()) {
            String[] octets = ip.split("\\.");
           
            // Joindre les n premiers octets en chaîne
            result = String.join(".", Arrays.copyOfRange(octets, 0, Math.min(n, octets.length)));
            
        }
        return result;
    }
	
	/**
	 * Returns the exit code with merged output, -2 with partial output on timeout, or -1 with the
	 * error message when launching, waiting or reading fails.
	 */
	public static ResultatCommande executerCommande(String... command) {
        try {
            // Construire le ProcessBuilder
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true); // combiner stdout et stderr
            // Sortie dans un fichier : sa lecture n'attend pas la fin de la commande
            Path fichierSortie = Files.createTempFile("commande", ".log");
            pb.redirectOutput(fichierSortie.toFile());

            Process process = pb.start();

            // Attendre max 30 secondes
            boolean fini = process.waitFor(30, TimeUnit.SECONDS);

            // Lire la sortie dans une chaîne
            String sortie = new String(Files.readAllBytes(fichierSortie));
            Files.delete(fichierSortie);
            if (!fini) {
                // The output is read before the process is killed, so the timeout result still
                // carries what it wrote.
                process.destroyForcibly();
                return new ResultatCommande(-2, "Timeout : la commande a dépassé 30 secondes\n" + sortie);
            }

            return new ResultatCommande(process.exitValue(), sortie);

        } catch (Exception e) {
            return new ResultatCommande(-1, "Échec de lancement : " + e.getMessage());
        }
    }
	
	
	
	
}
