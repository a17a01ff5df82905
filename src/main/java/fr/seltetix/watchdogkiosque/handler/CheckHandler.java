/*
 * Probes for the kiosk watchdog: host reachability through InetAddress or the system ping command,
 * HTTP fetches that classify a page by marker text, and SSH commands run on an equipment. For the
 * SSH calls, login, password, address, port and usually the command come from the object returned
 * by Config.getInstance() for a given equipment index. The SSH and HTTP probes report through an
 * int in which -1 marks failure, so callers compare codes rather than catch exceptions.
 * checkNetworkAndPing adds AppConstant error values from local interface checks and from two pings
 * made through pingTarget. Two throughput helpers time a download and generate a filler file.
 */
package fr.seltetix.watchdogkiosque.handler;

import fr.seltetix.watchdogkiosque.utils.AppConstant;
import fr.seltetix.watchdogkiosque.utils.Config;
import fr.seltetix.watchdogkiosque.utils.LoggerFactory;
import fr.seltetix.watchdogkiosque.utils.SSHCommandExecutor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;

public class CheckHandler {
	
	
    /**
     * Resolves the name, then calls InetAddress.isReachable with the timeout in milliseconds; an
     * unknown host or any other exception is logged and reported as false, the same as an
     * unreachable host.
     */
    public static boolean pingHost(String host, int timeout) {
        try {
            // Récupére l'adresse IP de l'hote
        	
        	LoggerFactory.getLogger().debug("pingHost : "+host+" / "+timeout);
        	
            InetAddress inetAddress = InetAddress.getByName(host);
            
            // Effectuer un ping

            return inetAddress.isReachable(timeout);
        } catch (Exception e) {
        	LoggerFactory.getLogger().debug("Error: " + e.getMessage());
            return false;
        }
    }
    
	/**
	 * Sends a GET and classifies the answer: -1 for a null or empty URL or any exception, and the
	 * negated status for a non-200 reply. For 200 it reads the whole body and returns 2, 1 or 3
	 * depending on which markers appear.
	 */
	public static int getHttpResponseCode(String urlString, String dataContainPage, String dataContainPageUnavailable) 
	{
        int result = -1;

		try {
	        if (urlString != null && (!urlString.isEmpty()))
	        {
                // Créer un objet URL
                URL url = new URL(urlString);
                
            	LoggerFactory.getLogger().debug("getHttpResponseCode : "+urlString+" / dataContainPage="+dataContainPage);
            	LoggerFactory.getLogger().debug("getHttpResponseCode : "+urlString+" / dataContainPageUnavailable="+dataContainPageUnavailable);

                
                // Ouvrir une connexion HTTP
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Définir la méthode de requête
                connection.setRequestMethod("GET");

                // Définir un timeout
                connection.setConnectTimeout(Config.getInstance().getHTTPTimeout());
                // The same configured value, read as milliseconds, bounds both connecting and each
                // read; a timeout surfaces as an exception and leaves the result at -1.
                connection.setReadTimeout(Config.getInstance().getHTTPTimeout());

                // Etablir la connexion
                connection.connect();

                // Obtenir le code de réponse HTTP
                int responseCode = connection.getResponseCode();


                if (responseCode == 200)
                {
                    // ANALYSE DU CONTENU DE LA PAGE POUR DETECTER SI DES MOTS CLES SONT PRESENTS
	                InputStream inputStream = connection.getInputStream();
	                // The reader decodes with the platform default charset, so matching markers
	                // that contain non-ASCII text depends on that setting.
	                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	                
	                StringBuilder response = new StringBuilder();
	                String line;
	                // readLine drops line terminators and the lines are joined directly, so
	                // markers are matched against text without line breaks; a marker split across
	                // two lines matches as the two halves concatenated.
	                while ((line = reader.readLine()) != null) {
	                    // Lire la réponse ligne par ligne et l'ajouter à la variable
	                    response.append(line);
	                }
	                reader.close();
	                
	                // Convertir le StringBuilder en String
	                String data = response.toString();
	                
	                // The unavailable marker is tested first, so a page that shows both markers
	                // gives 2. An empty expected marker counts as a failure (1), while a null one
	                // counts as success (3); checkInternetProg relies on this to accept any 200
	                // page.
	                if ((dataContainPageUnavailable != null) && (!dataContainPageUnavailable.isEmpty()) && (data.contains(dataContainPageUnavailable)))
	                {
	                	// PAGE INDISPONIBLE AFFICHEE
	                	result = 2 ;
	                }
	                else if ((dataContainPage != null) && ((dataContainPage.isEmpty()) || (!data.contains(dataContainPage))))
	                { 
	                	// MOT CLE VIDE OU NON PRESENT DANS LA PAGE
	                	result = 1 ;
	                }
	                else 
	                {
	                	// MOT CLE NON DEFINI OU PRESENT DANS LA PAGE
	                	result = 3 ;
	                }               
                }
                else
                {
                	// Negating keeps HTTP statuses apart from the positive content codes; for
                	// example, 503 returns -503.
                	result = -1 * responseCode;
                }
                
                // Fermer la connexion
                connection.disconnect();
	        }
		} catch (Exception e) {
            // The trace goes to standard error rather than the logger, and result keeps whatever
            // it held, which is -1 when the failure came before classification.
            e.printStackTrace();
        }

		LoggerFactory.getLogger().debug("getHttpResponseCode : result="+result);

		return result;
    }
	
	/**
	 * Runs the configured process-check command over SSH on the indexed equipment and parses the
	 * reply as a PID. A failed call, a null reply, or text that Integer.parseInt rejects (empty,
	 * several numbers, words) all give -1.
	 */
	public static int getPidProcessKiosqueBrowser(int index) 
	{
		int result = -1;
		
        try {
			String login = Config.getInstance().getSSHLoginEquipment(index);
			String mdp = Config.getInstance().getSSHMdpEquipment(index);
			String ip = Config.getInstance().getIpEquipment(index);
			int port = Config.getInstance().getSSHPortEquipment(index);
			String cmd = Config.getInstance().getSSHCmdCheckProcessEquipment(index);
			
			LoggerFactory.getLogger().debug("CMD="+cmd);
			
			String pid = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
			
			result = Integer.parseInt(pid);
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Same steps as getPidProcessKiosqueBrowser, but the command comes from getCmdCheckProgSynchro
	 * for the index.
	 */
	public static int getPidProcessSynchro(int index) 
	{
		int result = -1;
		
        try {
			String login = Config.getInstance().getSSHLoginEquipment(index);
			String mdp = Config.getInstance().getSSHMdpEquipment(index);
			String ip = Config.getInstance().getIpEquipment(index);
			int port = Config.getInstance().getSSHPortEquipment(index);
			String cmd = Config.getInstance().getCmdCheckProgSynchro(index);

			LoggerFactory.getLogger().debug("CMD="+cmd);
			
			String pid = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
			
			result = Integer.parseInt(pid);
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	/**
	 * Same steps again, using the command that reports the PID of the active window; any reply
	 * that is not a single integer maps to -1.
	 */
	public static int getPidActiveWindow(int index) 
	{
		int result = -1;
		
        try {
			String login = Config.getInstance().getSSHLoginEquipment(index);
			String mdp = Config.getInstance().getSSHMdpEquipment(index);
			String ip = Config.getInstance().getIpEquipment(index);
			int port = Config.getInstance().getSSHPortEquipment(index);
			String cmd = Config.getInstance().getSSHCmdCheckPidActiveWindow(index);
			
			LoggerFactory.getLogger().debug("CMD="+cmd);
			
			String pid = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
			
			result = Integer.parseInt(pid);
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * The interface name comes from the IFMAIN variable of this JVM's environment, not the remote
	 * one, and is pasted into an ethtool pipeline run over SSH. A reply containing yes gives 1,
	 * any other reply 0, and a null reply throws on contains, which the catch turns into -1.
	 */
	public static int isLinkDetected(int index) 
	{
		int result = -1;
		
        try {
			String login = Config.getInstance().getSSHLoginEquipment(index);
			String mdp = Config.getInstance().getSSHMdpEquipment(index);
			String ip = Config.getInstance().getIpEquipment(index);
			int port = Config.getInstance().getSSHPortEquipment(index);
			// Lecture de l'état du lien de l'interface principale via ethtool
			String cmd = "ethtool " + System.getenv("IFMAIN") + " | grep \"Link detected\" | awk '{print $3}'";
			
			LoggerFactory.getLogger().debug("CMD="+cmd);
			
			String data = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
			
			result = data.contains("yes") ? 1 : 0;
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	
	
	/**
	 * Runs a caller-supplied command on the equipment and expects its whole output to be an
	 * integer; a command that prints anything else returns -1 even when it succeeded.
	 */
	public static int sendCommand(int index, String cmd) 
	{
		int result = -1;
		
        try {
			String login = Config.getInstance().getSSHLoginEquipment(index);
			String mdp = Config.getInstance().getSSHMdpEquipment(index);
			String ip = Config.getInstance().getIpEquipment(index);
			int port = Config.getInstance().getSSHPortEquipment(index);
						
			String pid = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
			
			result = Integer.parseInt(pid);
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Sends the configured reboot command and echoes login, address, command and raw reply to
	 * standard output. The result is the reply parsed as an int, so a reboot that prints nothing
	 * or prints text returns -1 whether or not it took effect.
	 */
	public static int sendCmdRebootKiosque(int index) 
	{
		int result = -1;
		
        try {
			String login = Config.getInstance().getSSHLoginEquipment(index);
			System.out.print(login+"\n");
			String mdp = Config.getInstance().getSSHMdpEquipment(index);
			String ip = Config.getInstance().getIpEquipment(index);
			System.out.print(ip+"\n");
			int port = Config.getInstance().getSSHPortEquipment(index);
			String cmd = Config.getInstance().getCmdReboot();
			
			System.out.print(cmd+"\n");
			
			LoggerFactory.getLogger().debug("CMD="+cmd);
			
			String pid = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
			
			System.out.print(pid+"\n");
			
			result = Integer.parseInt(pid);
			
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	

	/**
	 * Reads the interface name from the named variable of this JVM's environment and returns -2
	 * when it is unset or empty. Unlike the one-argument form, exceptions from Config or the SSH
	 * call are not caught here. A null reply gives -1, and a reply containing yes anywhere gives
	 * 1.
	 */
	public static int isLinkDetected(int index, String variableEnvInterface) 
	{

        String interfaceName = System.getenv(variableEnvInterface);
		
        if (interfaceName == null || interfaceName.isEmpty())
        {
            LoggerFactory.getLogger().error("La variable d'environnement IFMAIN n'est pas définie.");
            return -2;
        }

        String login = Config.getInstance().getSSHLoginEquipment(index);
		String mdp = Config.getInstance().getSSHMdpEquipment(index);
		String ip = Config.getInstance().getIpEquipment(index);
		int port = Config.getInstance().getSSHPortEquipment(index);

		// Lecture de l'état du lien via ethtool
		String cmd = "ethtool " + interfaceName + " | grep \"Link detected\" | awk '{print $3}'";
		
		
		String data = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
		
		if (data == null)
			return -1;
		if (data.contains("yes"))
			return 1;
		else
			return 0;
	}
	

	/**
	 * Fills the configured kill template with the PID and runs it over SSH. It returns -2 when no
	 * template is configured, and -1 on failure or a reply that is not an integer.
	 */
	public static int sendCmdKill(int index, int pidKill) 
	{
		int result = -1;
		
        try {
			String login = Config.getInstance().getSSHLoginEquipment(index);
			System.out.print(login+"\n");
			String mdp = Config.getInstance().getSSHMdpEquipment(index);
			String ip = Config.getInstance().getIpEquipment(index);
			System.out.print(ip+"\n");
			int port = Config.getInstance().getSSHPortEquipment(index);
			String cmd = Config.getInstance().getCmdKill();
			
			if (cmd != null)
			{
				// replaceAll treats %PID% as a regular expression, which matches literally because
				// it has no special characters, and every occurrence is replaced; the numeric
				// replacement contains no $ or backslash.
				cmd = cmd.replaceAll("%PID%", String.valueOf(pidKill));
				System.out.print(cmd+"\n");
				LoggerFactory.getLogger().debug("CMD="+cmd);
				String pid = SSHCommandExecutor.executeSSHCommand(login, ip, mdp, port, cmd);
				System.out.print(pid+"\n");
				result = Integer.parseInt(pid);
			}
			else {
				result = -2;
			}
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	/**
	 * True only when the configured check URL answers 200; with both markers null the HTTP probe
	 * returns 3 for any 200 body, so the page content is never examined.
	 */
	public static boolean checkInternetProg() 
	{
		
		LoggerFactory.getLogger().debug("checkInternetProg : "+Config.getInstance().getUrlForCheckInternet());

		int result = getHttpResponseCode(Config.getInstance().getUrlForCheckInternet(), null, null);

		if (result == 3)
			return true;
		else
			return false;
    }
	
	/**
	 * Reads the whole resource and returns the average rate in bits per second. Timing starts
	 * before the stream is opened, so connection setup counts; for example, 1,000,000 bytes in 2 s
	 * gives 4,000,000 bit/s. Exceptions propagate to the caller.
	 */
	public static double mesurerDownload(String urlStr) throws Exception {
	    URL url = new URL(urlStr);

	    long total = 0;
	    byte[] buffer = new byte[8192];

	    long debut = System.nanoTime();

	    try (InputStream in = url.openStream()) {
	        int n;
	        while ((n = in.read(buffer)) != -1) {
	            total += n;
	        }
	    }

	    long dureeNano = System.nanoTime() - debut;
	    double secondes = dureeNano / 1_000_000_000.0;

	    double bits = total * 8.0;
	    return bits / secondes; // bits/s
	}


	
	/**
	 * Creates a temporary file of tailleMo mebibytes, each byte set to 0x2A, written in 8 KiB
	 * blocks; nothing here deletes it, so the caller owns the returned path. A size of zero or
	 * less leaves the file empty.
	 */
	public static Path genereFichier(long tailleMo) throws IOException {
	    Path chemin = Files.createTempFile("test-debit", ".bin");
	    byte[] bloc = new byte[8192];
	    Arrays.fill(bloc, (byte) 0x2A);

	    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(chemin))) {
	        // The product is computed in long so large sizes do not overflow int; for example, 1
	        // gives 1,048,576 bytes, which is 128 full blocks.
	        long restant = tailleMo * 1024L * 1024L;
	        while (restant > 0) {
	            // The last block is shortened when fewer than 8192 bytes remain; the int cast
	            // cannot overflow because the minimum is at most 8192.
	            int n = (int) Math.min(bloc.length, restant);
	            out.write(bloc, 0, n);
	            restant -= n;
	        }
	    }

	    return chemin;
	}
	
    /**
     * Adds one AppConstant code per failed check, so several failures merge into one sum and 0
     * means every check passed. Invalid interface name, prefix, count or timeout returns the
     * parameter code at once, and an unknown interface skips the address and ping checks.
     */
    public static int checkNetworkAndPing(String interfaceName, String ipPrefix, String ipGateway, String ipServeurSeltetix, int count, int timeoutSeconds) 
    {
    	
    	int errorCode = 0;
    	
        if (interfaceName == null || interfaceName.trim().isEmpty() || ipPrefix == null || ipPrefix.trim().isEmpty() || count < 1 || timeoutSeconds < 1) 
        {
        	LoggerFactory.getLogger().debug("checkNetworkAndPing : Paramètres invalides.");
        	errorCode += AppConstant.ERROR_NTW_PARAMETRES_INVALIDES;
        	return errorCode;
        }
        

        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            
            if (networkInterface != null) 
            {
                // Vérifier si l'interface est active (STATE UP)
                if (!networkInterface.isUp()) {
                	LoggerFactory.getLogger().debug("Interface " + interfaceName + " inactive.");
                    // A down interface is recorded, but the checks continue, so its code adds to
                    // any later ones.
                    errorCode += AppConstant.ERROR_NTW_INTERFACE_DOWN;
                }

                // Vérifier si au moins une adresse IP correspond au préfixe attendu
                boolean ipMatches = false;
                // Only IPv4 addresses are compared, and the loop stops at the first one with the
                // prefix; the comparison is on text, so a prefix ending mid-octet also matches
                // longer octets.
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    
                    // On vérifie uniquement les adresses IPv4
                    if (address instanceof Inet4Address) {
                        String ip = address.getHostAddress();

                        LoggerFactory.getLogger().debug("checkNetworkAndPing : IP détectée sur " + interfaceName + " : " + ip);
                        if (ip.startsWith(ipPrefix)) {
                            ipMatches = true;
                            break;
                        }
                    }
                }

                if (!ipMatches) {
                	LoggerFactory.getLogger().debug("checkNetworkAndPing : Aucune adresse IP correspondant au préfixe " + ipPrefix + " sur " + interfaceName);
                    
                    errorCode += AppConstant.ERROR_NTW_INTERFACE_IP_INVALIDE;
                }

                // Ping vers la gateway
                boolean reachable_gateway = pingTarget(interfaceName,ipGateway,count,timeoutSeconds);
                
                if (!reachable_gateway)
                {
                	LoggerFactory.getLogger().debug("checkNetworkAndPing : Ping gateway "+ipGateway+" / nb répétition="+count+" / timeout="+timeoutSeconds);
                	errorCode += AppConstant.ERROR_NTW_PING_GATEWAY_NOK;
                }

                // Ping vers le serveur distant
                boolean reachable_serveur = pingTarget(interfaceName,ipServeurSeltetix,count,timeoutSeconds);
	            
	            
	            if (!reachable_serveur)
	            {
	            	LoggerFactory.getLogger().debug("checkNetworkAndPing : Ping vers l'extérieur : "+ipServeurSeltetix+" / nb répétition="+count+" / timeout="+timeoutSeconds);
	            	errorCode += AppConstant.ERROR_NTW_PING_SERVER_SELTETIX_NOK;
	            }
	                

            } else {
            	LoggerFactory.getLogger().debug("checkNetworkAndPing : Interface " + interfaceName + " introuvable.");
                errorCode += AppConstant.ERROR_NTW_INTERFACE_NON_TROUVEE;
            }

        } catch (SocketException e) {
        	LoggerFactory.getLogger().error("checkNetworkAndPing : Erreur réseau : " + e.getMessage());
            errorCode += AppConstant.ERROR_NTW_TEST_SOCKET_ERROR;
        }
        
		LoggerFactory.getLogger().debug("checkNetworkAndPing : errorCode="+errorCode);

        
        return errorCode;
    }

    /**
     * Runs the system ping with the interface, count and timeout options, echoing its merged
     * output to standard output. Success means exit status 0, and an I/O error or an interruption
     * returns false.
     */
    private static boolean pingTarget(String interfaceName, String targetIP, int count, int timeoutSeconds) {
        ProcessBuilder processBuilder = new ProcessBuilder("ping",
        		"-I", interfaceName,
                "-c", String.valueOf(count),      // Nombre de pings
                "-W", String.valueOf(timeoutSeconds), // Timeout (en secondes)
                targetIP);

        // Merging standard error into standard output, then draining it before waitFor, keeps the
        // child from blocking on a full pipe.
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();
            // Lire la sortie pour afficher les réponses
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);  // Afficher la sortie de ping
                }
            }
            int exitCode = process.waitFor();
            // Si le ping est réussi (exitCode == 0), l'hôte est atteignable
            return exitCode == 0;
        } catch (IOException e) {
                LoggerFactory.getLogger().error("Erreur lors du ping de " + targetIP + " : " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            LoggerFactory.getLogger().error("Exécution interrompue lors du ping de " + targetIP);
            return false;
        }
    }


}
