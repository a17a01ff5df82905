package fr.seltetix.watchdogkiosque;

import fr.seltetix.watchdogkiosque.handler.CheckHandler;
import fr.seltetix.watchdogkiosque.handler.MailHandler;
import fr.seltetix.watchdogkiosque.handler.SQLiteHandler;
import fr.seltetix.watchdogkiosque.handler.StateRFIDReaderB1Handler;
import fr.seltetix.watchdogkiosque.obj.Equipement;
import fr.seltetix.watchdogkiosque.obj.MailContent;
import fr.seltetix.watchdogkiosque.obj.MailData;
import fr.seltetix.watchdogkiosque.obj.NetworkInfo;
import fr.seltetix.watchdogkiosque.obj.ResultatCommande;
import fr.seltetix.watchdogkiosque.obj.StateKiosque;
import fr.seltetix.watchdogkiosque.trame.MysqlManager;
import fr.seltetix.watchdogkiosque.trame.SendRtlsTrame;
import fr.seltetix.watchdogkiosque.utils.AppConstant;
import fr.seltetix.watchdogkiosque.utils.Config;
import fr.seltetix.watchdogkiosque.utils.LoggerFactory;
import fr.seltetix.watchdogkiosque.utils.Utils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Classe principale du programme
 *
 */
public class WatchdogKiosqueMain {

	private static SQLiteHandler db;
	private static Config c = null;

	private int check_rate, errorCode = 0, ntwErrorCodeMain = 0, ntwErrorCodeSecond = 0;	

	public static void main(String[] args) {

		try {
			// Récupère l'instance du fichier de configuration
			c = Config.getInstance();
			
			// Vérifie que l'URI de la base de données est fournie en argument et l'enregistre
			if(args == null || args.length != 1 || args[0] == null) {
				LoggerFactory.getLogger().info("Arguments invalides");
			} else {
				System.out.println(Arrays.toString(args));
				String uriDb = args[0];
				// The URI must be set before the first getInstance call, which opens the database.
				SQLiteHandler.setUri(uriDb);
				
				db = SQLiteHandler.getInstance();
				
				// Charge la configuration active puis initialise le logger
				db.getConfigActive();
				LoggerFactory.initLogger();
				db.migrateTables();
	
				executeScan();
			}

		} catch (Exception e) {
			// Any failure during startup or the scan ends the process with exit status 1.
			LoggerFactory.getLogger().info("ERREUR DU PROGRAMME", e);
			System.exit(1);
		}
	}
	
	/**
	* Exécute le scan de chaque équipement.
	* 
	* Le processus est le suivant :
	*  - ping
	*  - vérification si le serveur est lancé + vérification de la page retournée
	*  - signalement par mail du résultat
	*  - enregistrement de l'état du kiosque dans la base de données SQLite
	*  - envoi du statut dans une trame vers le connecteur temps réel
	* 
	* @throws InterruptedException
	*/
	public static void executeScan() throws InterruptedException {
		
		LoggerFactory.getLogger().info("DEBUT DU PROGRAMME MAIN");

		// The count must be positive, since Executors.newFixedThreadPool throws
		// IllegalArgumentException otherwise.
		int nombreDeThreads = Config.getInstance().getNbExecThread();
		LoggerFactory.getLogger().info("nombreDeThreads : "+nombreDeThreads);
			ExecutorService executorService = Executors.newFixedThreadPool(nombreDeThreads);
			LoggerFactory.getLogger().info("pool de threads avec un nombre fixe de threads");
		
		// Queued mails are sent before any equipment is scanned. A mail is marked as sent only
		// when sendMail returns a positive value, so a failed mail stays queued for the next run.
		for(MailData md : db.selectMailsToSend()) {
			
			LoggerFactory.getLogger().debug("MailData : "+md);
			
			MailContent mailContentToSend = SQLiteHandler.getInstance().getMailContentByIdConfigAndDetails(md.getIdConfig(), md.getDetails());
			
			// Placeholders are replaced only when content is present; otherwise they stay in the
			// template text.
			if (md.getContent() != null) {
				mailContentToSend.contentReplace("%LIST_ERRORS%", md.getContent());
				mailContentToSend.subjectReplace("%NOTIF%", md.getContent());
			}
			
			if(md.getNameEquipement() != null) {
				mailContentToSend = Config.getInstance().updateChangeContent(md.getNameEquipement(), md.getDate(), mailContentToSend); 
			} else {
				mailContentToSend = Config.getInstance().updateMailDate(md.getDate(), mailContentToSend); 
			}
			int resp = MailHandler.sendMail(md.getTo(), md.getCc(), md.getCci(), mailContentToSend);
			if(resp > 0) {
				db.markToMailSended(md);
			}
			
			// Attente entre chaque envoi de mail
			 Thread.sleep(Config.getInstance().getFrequencySendMail());
		}

		int count = c.getEquipmentsCount();

		// Equipment indexes are 1-based and include count. The one-second sleep staggers the task
		// starts.
		for(int i = 1; i<=count ; i++) {			
			executorService.submit(new Task(c, i));
			Thread.sleep(1000);
		}

		// fermer l'ExecutorService
		executorService.shutdown();

        try {
            // Tasks still running after 90 seconds are interrupted by shutdownNow. The method then
            // returns without waiting further.
            if (!executorService.awaitTermination(90, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
		
		LoggerFactory.getLogger().info("FIN DU PROGRAMME");
	}
	
	public static class Task implements Runnable {

		private int indexTache;
		private Config c;
		
		/**
		 * A new Task is built for each equipment on every run, so these fields start from their
		 * initial values each time. Each error constant is added at most once per run, so the sum
		 * matches the bit masks tested later.
		 */
		private int check_rate, errorCode = 0, ntwErrorCodeMain = 0, ntwErrorCodeSecond = 0, pidKiosque = -1, pidSynchro = -1;
	    private NetworkInfo ntwInfo;
	    private int stateAfterReboot = 0, stateAction = 0;
		private String displayEquipmentLog = "";

		public Task(Config c, int indexTache) {	
			this.indexTache = indexTache;
			this.c = c;
			this.check_rate = c.getEquipementRetryCheck(indexTache);
		}

		public void run() {
				
					displayEquipmentLog = "["+ c.getNameEquipment(indexTache) + " ] ";
					LoggerFactory.getLogger().info("===== ["+ indexTache +"/"+c.getEquipmentsCount()+"] VERIFICATION DE l'EQUIPEMENT : \""+ c.getNameEquipment(indexTache) +"\" =====");
					
					// Récupère la date actuelle
					long currentDate = System.currentTimeMillis();				   
					
					StateKiosque skt = SQLiteHandler.getInstance().getStateKiosqueByIdEquipement(c.getIdEquipment(indexTache));
					
					/**
					 * On ne vérifie l'état de l'équipement que si le dernier check n'a pas été fait récemment
					 * OU si le dernier code erreur est > 0, car s'il y avait une erreur on veut refaire un check rapidement
					 */

					if(skt == null || (currentDate - skt.getLastCheck()) > check_rate || skt.getLastErrorCode() > 0) {
						LoggerFactory.getLogger().info(displayEquipmentLog+"* Demande de ping sur la borne");

						boolean pingOk = false;
						// Vérifie si l'adresse IP est renseignée dans le fichier de config
						if(!c.getIpEquipment(indexTache).isEmpty()) {
							// Récupère le nombre maximum de tentatives de ping
							int retryMax = Config.getInstance().getRetryPing();

							// Lance jusqu'à retryMax demandes de ping sur l'équipement
							for(int j = 1; j <= retryMax; j++) {
								boolean resultPing = CheckHandler.pingHost(c.getIpEquipment(indexTache), c.getTimeoutPingEquipment(indexTache));

								// Si réponse OK, on sort de la boucle
								if(resultPing) {
									pingOk = true;
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Ping "+j+"/"+retryMax+" : OK");
									break;
								} 
								// Sinon on reste dans la boucle jusqu'à retryMax
								else {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Ping "+j+"/"+retryMax+" : NOK");
									 try {
										Thread.sleep(Config.getInstance().getFrequencyPing());
									} catch (InterruptedException e) {
									} 
								}
							}
						} else {
							LoggerFactory.getLogger().info(displayEquipmentLog+"----> IMPOSSIBLE DE DEMANDER LE PING : AUCUNE ADRESSE IP DE RENSEIGNEE DANS LE FICHIER DE CONFIGURATION");
						}

						// -1 means the web check did not run, either because the ping failed or
						// because no URL is configured. After the loop it holds the last answer
						// from getHttpResponseCode.
						int respServerWeb = -1;
						if(pingOk) {
							// Vérifie si l'URL est renseignée dans le fichier de config avant de lancer la vérification du serveur web
							if(!c.getUrlWebappEquipment(indexTache).isEmpty()) {
								LoggerFactory.getLogger().info(displayEquipmentLog+"* Vérification si le serveur Web est lancé");
								// Récupère le nombre maximum de vérifications web
								int retryMax = Config.getInstance().getRetryCheckWebService();

								// Lance jusqu'à retryMax vérifications du serveur web
								for(int j = 1; j <= retryMax; j++) {
									respServerWeb = CheckHandler.getHttpResponseCode(c.getUrlWebappEquipment(indexTache), c.getDataContainPageForCheck(indexTache), c.getDataContainUnavailablePageForCheck(indexTache));

									// Si réponse OK, on sort de la boucle
									if(respServerWeb > 0) {
										LoggerFactory.getLogger().info(displayEquipmentLog+"----> Serveur WEB ("+j+"/"+retryMax+") : OK");
										break;
									} 
									// Sinon on reste dans la boucle jusqu'à retryMax
									else {
										LoggerFactory.getLogger().info(displayEquipmentLog+"----> Serveur WEB ("+j+"/"+retryMax+") : NOK");
										 try {
											Thread.sleep(Config.getInstance().getFrequencyCheckWebService());
										} catch (InterruptedException e) {
										} 
									}
								}

								/**
								* Lance une alerte si le serveur WEB n'a pas répondu
								*/
								if(respServerWeb <= 0) {
									errorCode += AppConstant.ERROR_HTTP_BORNE;
								}

								/** 
								* On vérifie si le résultat de la page web a bien été vérifié
								*  - 1 : page non attendue
								*  - 2 : page indisponible affichée
								*  - 3 : page valide
								*/
								LoggerFactory.getLogger().info(displayEquipmentLog+"* Vérification si la page web est valide");
								if(respServerWeb == 3) {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Page WEB OK");
								} else if(respServerWeb == 1) {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Page WEB NOK - Page non attendue");
									errorCode += AppConstant.ERROR_VALID_PAGE_WEB_BORNE;
								} else if(respServerWeb == 2) {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Page WEB NOK - Page potelet indisponible affichée");
									errorCode += AppConstant.ERROR_PAGE_WEB_UNAVAILABLE;
								}
							}
						} else {
							// This is also reached when no IP is configured, because pingOk is
							// still false.
							errorCode += AppConstant.ERROR_PING_BORNE;
						}

						if(c.checkParamSsh(indexTache) && !c.getSSHCmdCheckProcessEquipment(indexTache).isEmpty()) {
							LoggerFactory.getLogger().info(displayEquipmentLog+"* Vérification si le processus est kiosque est actif (vérification du pid)");

							// Si le serveur web répond, on peut lancer la vérification du processus kiosque
							if(respServerWeb > 0) {
								pidKiosque = CheckHandler.getPidProcessKiosqueBrowser(indexTache);

								if(pidKiosque > 0) {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Processus kiosque : OK");
								} else {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Processus kiosque : NOK");
									errorCode += AppConstant.ERROR_NO_PROCESS_KIOSQUE_BORNE;
								}						
							}
						}
						
						// Vérification fenêtre active
						int pidActiveWindow = -1;
						if(c.checkParamSsh(indexTache) && !c.getSSHCmdCheckPidActiveWindow(indexTache).isEmpty()) {
							LoggerFactory.getLogger().info(displayEquipmentLog+"* Vérification si le kiosque est bien la fenêtre active");

							// Si un kiosque tourne, on peut lancer la vérification de la fenêtre active
							if(pidKiosque > 0) {
								pidActiveWindow = CheckHandler.getPidActiveWindow(indexTache);
								
								LoggerFactory.getLogger().debug(displayEquipmentLog+"pidActiveWindow : "+pidActiveWindow);

								// Both pids must be positive and equal. A failed window lookup (≤
								// 0) counts as an error.
								if(pidActiveWindow > 0 && pidKiosque == pidActiveWindow) {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Fenêtre active kiosque : OK");
								} else {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Fenêtre active kiosque : NOK");
									errorCode += AppConstant.ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE;
								}						
							}
						}
							
						
						/** 
						* On vérifie si le processus du lecteur de badges communique bien avec le kiosque
						*/
						// Vérifie si le chemin est renseigné dans le fichier de config avant de lancer la vérification des lecteurs
						String pathCheckRFIDReader = c.getPathCheckRFIDReader(indexTache);
						if(pathCheckRFIDReader != null && !pathCheckRFIDReader.isEmpty()) {
							LoggerFactory.getLogger().info(displayEquipmentLog+"* Vérification si les lecteurs de badge communiquent bien avec le kiosque");
							
							int stateAllRFIDReaders = 0;
							StateRFIDReaderB1Handler gestionEtats = new StateRFIDReaderB1Handler(pathCheckRFIDReader);
						
							gestionEtats.afficherEtatsDat();
							
							// Lecture de l'état de chaque lecteur de badge
							Map<String, Integer> etats = gestionEtats.lireEtatsDepuisFichiersDat();
							// Reader states are judged only when the number of state files equals
							// the configured reader count. A mismatch is logged without adding an
							// error bit. Entries that are null or ≤ 0 count as readers that are
							// down.
							if (etats.size() == c.getNbLecteurBadge(indexTache)) {
								// Parcours de la hashmap	
								for (Map.Entry<String, Integer> entry : etats.entrySet()) {
									Integer valeur = entry.getValue();
									// Vérifier si la valeur n'est pas null
									if (valeur != null && valeur > 0) {
										stateAllRFIDReaders++;
									}
								}
									
								if(stateAllRFIDReaders == c.getNbLecteurBadge(indexTache)) {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Lecteur(s) de badge : OK");
								} else {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Lecteur(s) de badge : NOK");
									errorCode += AppConstant.ERROR_LECTEUR_BADGE_ECCEL_B1;
								}	
		
							} else {
								LoggerFactory.getLogger().info(displayEquipmentLog+"----> Lecteur(s) de badge : Impossible de récupérer l'état de tous les lecteurs : ("+etats.size()+"/"+c.getNbLecteurBadge(indexTache)+")");
							}	
						}			

						Equipement currentEquipement = this.c.getEquipement(indexTache);
						// Reset so that, when no equipment is found, the trame is sent with a null
						// network info.
						ntwInfo = null;

						MysqlManager mySql = new MysqlManager(currentEquipement);

						// Only the synchro and network checks depend on the equipment. The checks
						// above use indexed config accessors only.
						if (currentEquipement != null) {
							long lastSyncDate = mySql.getLastSyncDate();
							
							// Synchro is OK while lastSyncDate + synchroDelay is still in the
							// future. For example, a sync at 10:00 with a 600000 ms delay stays OK
							// until 10:10.
							if ((lastSyncDate + currentEquipement.getSynchroDelay()) > System.currentTimeMillis()) {
							    LoggerFactory.getLogger().info(displayEquipmentLog+"----> Date dernière synchro : OK (lastSyncDate="+new Date(lastSyncDate)+") (lastSyncDate+synchroDelay="+new Date(lastSyncDate + currentEquipement.getSynchroDelay())+")");
							} else {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Date dernière synchro : NOK (lastSyncDate="+new Date(lastSyncDate)+") (lastSyncDate+synchroDelay="+new Date(lastSyncDate + currentEquipement.getSynchroDelay())+")");
									errorCode += AppConstant.ERROR_SYNCHRO_DATE_EXPIRED;
									
									// Si le délai de synchro est dépassé, on vérifie si le processus de synchro est lancé mais seulement si le serveur web répond
									if(c.checkParamSsh(indexTache) && !c.getCmdCheckProgSynchro(indexTache).isEmpty()) {
										LoggerFactory.getLogger().info(displayEquipmentLog+"* Vérification si le processus de synchro est lancé (vérification du pid)");
				
										if(respServerWeb > 0) {
											// pidSynchro is set only here: the synchro date
											// expired, SSH checking is configured and the web
											// server answered. In every other case the synchro
											// kill below finds -1.
											pidSynchro = CheckHandler.getPidProcessSynchro(indexTache);
				
											if(pidSynchro > 0) {
												LoggerFactory.getLogger().info(displayEquipmentLog+"----> Processus synchro : OK");
											} else {
												LoggerFactory.getLogger().info(displayEquipmentLog+"----> Processus synchro : NOK");
												errorCode += AppConstant.ERROR_NO_PROCESS_SYNCHRO;
											}						
										}
									}
								}
																
							ntwInfo = mySql.getCurrentNetworkInfo();

							// Bit 4 of the network quality reports the main network and bit 2 the
							// secondary one. Quality 6 means both are OK; quality 4 means the
							// secondary network is NOK.
							if ((ntwInfo.getNetworkQuality() & 4) == 4) {
								LoggerFactory.getLogger().info(displayEquipmentLog+"----> Réseau principal : OK => "+ntwInfo.getNetworkQuality());
							} else {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Réseau principal : NOK => "+ntwInfo.getNetworkQuality());
									errorCode += AppConstant.ERROR_PERTE_RESEAU_PRINCIPAL;
									
									// Récupérer les paramètres réseau de l'interface principale
					                String interfaceMain = System.getenv("IFMAIN");
					                String gatewayMain = System.getenv("GATEWAY_PRIMAIRE");
					                String ipPrefixMain = Utils.extraireOctets(gatewayMain, 3);
					                
					                ntwErrorCodeMain = CheckHandler.checkNetworkAndPing(interfaceMain, ipPrefixMain, gatewayMain, currentEquipement.getPingTest(), 5, 3);								
							}
							
							if ((ntwInfo.getNetworkQuality() & 2) == 2) {
								LoggerFactory.getLogger().info(displayEquipmentLog+"----> Réseau secondaire : OK => "+ntwInfo.getNetworkQuality());
							} else {
									LoggerFactory.getLogger().info(displayEquipmentLog+"----> Réseau secondaire : NOK => "+ntwInfo.getNetworkQuality());
									errorCode += AppConstant.ERROR_PERTE_RESEAU_SECONDAIRE;
									
									// Récupérer les paramètres réseau de l'interface secondaire
					                String interfaceSecond = System.getenv("IFSECOND");
					                String gatewaySecond = System.getenv("GATEWAY_SECONDAIRE");
					                String ipPrefixSecond = Utils.extraireOctets(gatewaySecond, 3);

					                ntwErrorCodeSecond = CheckHandler.checkNetworkAndPing(interfaceSecond, ipPrefixSecond, gatewaySecond, currentEquipement.getPingTest(), 5, 3);
							}
						}
						
						LoggerFactory.getLogger().debug("ERROR CODE : "+errorCode);

						LoggerFactory.getLogger().debug("ntwErrorCodeMain = "+ntwErrorCodeMain);	 
						LoggerFactory.getLogger().debug("ntwErrorCodeSecond = "+ntwErrorCodeSecond);	 

						// Check l'erreur pour réboot
						boolean reboot = false;
						LoggerFactory.getLogger().debug("REBOOT : errorCode="+errorCode+" / "+c.getErrorCodeForReboot(indexTache));
						
						// Reboot only when every bit of the reboot mask is present in errorCode.
						// For example, mask 5 with errorCode 7 gives 7 & 5 = 5, so reboot;
						// errorCode 3 gives 3 & 5 = 1, so no reboot. A mask of 0 matches every
						// errorCode, including 0.
						if((errorCode & c.getErrorCodeForReboot(indexTache)) == (c.getErrorCodeForReboot(indexTache))) {
							reboot = true;
						}
						
						// Check l'erreur pour kill du processus qui ne répond plus
						boolean killProcess = false;
		
						// Same rule as the reboot test: every bit of the kill mask must be set in
						// errorCode. A reboot takes precedence, because the kill branch is only an
						// else of it.
						if((errorCode & c.getErrorCodeForKill(indexTache)) == c.getErrorCodeForKill(indexTache)) {
							killProcess = true;
						}
						
						/** 
						* Envoie une notification mail en fonction de l'erreur retournée
						*/
						StateKiosque skLast = SQLiteHandler.getInstance().getStateKiosqueByIdEquipement(c.getIdEquipment(indexTache));
						
						if(errorCode > 0) {
							// Si le dernier code erreur en BDD est identique, l'erreur existait déjà au cycle précédent
							if(skLast != null && skLast.getLastErrorCode() == errorCode) {
								LoggerFactory.getLogger().info(displayEquipmentLog+"----> Notification par mail déjà envoyée lors de la précédente exécution ");
							}
							// On renvoie la notification d'erreur par mail que si l'erreur est différente de la dernière
							else {
								LoggerFactory.getLogger().info(displayEquipmentLog+"----> Envoi de la notification d'erreur par mail");
								MailHandler.generateMailErrorKiosque(indexTache, errorCode, ntwErrorCodeMain, ntwErrorCodeSecond, reboot);
							}
						} else {
							// Si le dernier code erreur en BDD est différent du code erreur actuel, c'est que l'erreur a été résolue,
							// on envoi la notification de rétablissement
							if (skLast != null && skLast.getLastErrorCode() != errorCode) {
								LoggerFactory.getLogger().info("skLast.getLastErrorCode() : "+skLast.getLastErrorCode());
								LoggerFactory.getLogger().info(displayEquipmentLog+ "----> Envoi de la notification de rétablissement par mail ");

								if(errorCode == 0)
									MailHandler.generateMailSuccessKiosque(indexTache);
								else {
									int changes = errorCode ^ skLast.getLastErrorCode(); // Déterminer les bits qui ont changé
									int erreursResolues = changes & skLast.getLastErrorCode(); // Déterminer les erreurs résolues
									MailHandler.generateMailResolutionKiosque(indexTache, erreursResolues, ntwErrorCodeMain, ntwErrorCodeSecond); 
								}
							}
						}

						/** 
						* On enregistre l'état de la borne pour garder une trace
						*/
						LoggerFactory.getLogger().info(displayEquipmentLog+"* Enregistrement de l'état du kiosque dans la base de données");
						StateKiosque sk = new StateKiosque(c.getIpEquipment(indexTache), c.getNameEquipment(indexTache), errorCode, c.getIdEquipment(indexTache));
						int resp = SQLiteHandler.getInstance().insertOrUpdateStateKiosque(sk);
						LoggerFactory.getLogger().info(displayEquipmentLog+"----> REPONSE : "+resp);

						/** 
						* On redémarre l'équipement si nécessaire ET si le délai depuis le dernier reboot est dépassé
						*/
																							
						if(reboot) {								
							long lastDateReboot = SQLiteHandler.getInstance().getDateLastReboot(c.getIdEquipment(indexTache));
							long delayRebootTime = c.getDelayBetweenReboot(indexTache);

							LoggerFactory.getLogger().debug("lastDateReboot+delayRebootTime : "+new Date(lastDateReboot + delayRebootTime)+" / System.currentTimeMillis()="+System.currentTimeMillis());

							// The reboot runs only when the configured delay has elapsed since the
							// last stored reboot.
							if((lastDateReboot + delayRebootTime) <= System.currentTimeMillis()) {
								// The reboot date is stored before the command is sent, so the
								// next cycles are throttled even if the command has no effect.
								SQLiteHandler.getInstance().updateDateReboot(c.getIdEquipment(indexTache), System.currentTimeMillis());

								this.stateAction += AppConstant.ACTION_DEMANDE_REBOOT;

								LoggerFactory.getLogger().info("DEMANDE DE REDEMARRAGE EN COURS");	
								MailHandler.generateMailDemandeRedemarrage(indexTache);
								
								// The trame carrying ACTION_DEMANDE_REBOOT is sent before the
								// reboot command. A reboot cycle therefore sends this trame and
								// the final one below.
								sendTrame();
								
								CheckHandler.sendCmdRebootKiosque(indexTache);
								
							} else {
								LoggerFactory.getLogger().info("PAS DE REBOOT CAR LE DELAI < "+delayRebootTime+"ms - Dernier reboot ="+new Date(lastDateReboot));
							}

							LoggerFactory.getLogger().info(displayEquipmentLog+"----> REPONSE : "+resp);		
						} 
						// Si pas besoin de redémarrer l'équipement, on kill les processus concernés si nécessaire
						else if(killProcess) {
							// Fenêtre du kiosque non active : kill du processus kiosque
							if((errorCode & AppConstant.ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE) == AppConstant.ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE && pidKiosque > 0) {
								LoggerFactory.getLogger().debug("FENETRE DU KIOSQUE NON ACTIVE : KILL DU PID : "+pidKiosque);
								
								this.stateAction += AppConstant.ACTION_RELANCEMENT_PROG_KIOSQUE;

								CheckHandler.sendCmdKill(indexTache, pidKiosque);

								MailHandler.generateMailRelaunchKiosque(indexTache);
							} 
							// Date de synchro non récente : kill du programme de synchro si le délai depuis le dernier kill est dépassé
							if((errorCode & AppConstant.ERROR_SYNCHRO_DATE_EXPIRED) == AppConstant.ERROR_SYNCHRO_DATE_EXPIRED) {
								long lastDateKillSynchro = SQLiteHandler.getInstance().getDateLastKillSynchro(c.getIdEquipment(indexTache));
								long delayKillSynchroTime = c.getDelayBetweenKillSynchro(indexTache);

								// The synchro kill is throttled by its own stored date. That date
								// is updated only when a valid pid is actually killed.
								if((lastDateKillSynchro + delayKillSynchroTime) <= System.currentTimeMillis()) {
									
									if(pidSynchro > 0) {
										LoggerFactory.getLogger().info("DATE DE SYNCHRO NON RECENTE : KILL DU PID DU PROGRAMME DE SYNCHRO : "+pidSynchro);
										
										this.stateAction += AppConstant.ACTION_RELANCEMENT_PROG_SYNCHRO;
										
										SQLiteHandler.getInstance().updateDateKillSynchro(c.getIdEquipment(indexTache), System.currentTimeMillis());
										CheckHandler.sendCmdKill(indexTache, pidSynchro);
										
										MailHandler.generateMailRelaunchSynchro(indexTache);
									}
									else {
										LoggerFactory.getLogger().info("PID SYNCHRO NON VALIDE");
									}									
								} else {
									LoggerFactory.getLogger().info("PAS DE KILL DE LA SYNCHRO CAR LE DELAI < "+delayKillSynchroTime+"ms - Dernier kill ="+new Date(lastDateKillSynchro));
								}
							}
						}

						/** 
						* Réparer automatiquement le réseau en cas de panne
						*/
						if((ntwErrorCodeMain & AppConstant.ERROR_NTW_INTERFACE_DOWN) == AppConstant.ERROR_NTW_INTERFACE_DOWN || (ntwErrorCodeMain & AppConstant.ERROR_NTW_INTERFACE_NON_TROUVEE) == AppConstant.ERROR_NTW_INTERFACE_NON_TROUVEE) {
							actionInterfacePrincipaleDown();
							actionInterfacePrincipaleIpNonConforme();
						}
						
						if((ntwErrorCodeSecond & AppConstant.ERROR_NTW_INTERFACE_DOWN) == AppConstant.ERROR_NTW_INTERFACE_DOWN || (ntwErrorCodeSecond & AppConstant.ERROR_NTW_INTERFACE_NON_TROUVEE) == AppConstant.ERROR_NTW_INTERFACE_NON_TROUVEE) {
							actionInterfaceSecondaireDown();
							actionInterfaceSecondaireIpNonConforme();
						}
						
						if((ntwErrorCodeMain & AppConstant.ERROR_NTW_INTERFACE_IP_INVALIDE) == AppConstant.ERROR_NTW_INTERFACE_IP_INVALIDE) {
							actionInterfacePrincipaleIpNonConforme();
						}
						
						if((ntwErrorCodeSecond & AppConstant.ERROR_NTW_INTERFACE_IP_INVALIDE) == AppConstant.ERROR_NTW_INTERFACE_IP_INVALIDE) {
							actionInterfaceSecondaireIpNonConforme();
						}
						
						/** 
						* Envoi de la trame vers le Connecteur Temps Réel (mouchard)
						*/
						sendTrame();
						
					} 
					else {
						// A skipped equipment gets no state update and no trame in this run.
						LoggerFactory.getLogger().info(displayEquipmentLog+"Le dernier check a été fait recemment et n'a pas d'erreur");
					}
			}

		// ################ ACTIONS SUR L'INTERFACE PRINCIPALE ################
		
		private void actionInterfacePrincipaleIpNonConforme() {
			// Rafraîchit la configuration réseau de l'interface principale
			String interfaceMain = System.getenv("IFMAIN");
            String cmd = "netplan apply -i "+interfaceMain;
			
			LoggerFactory.getLogger().info("IP DE L'INTERFACE PRINCIPALE NON VALIDE : raffraichissement de la configuration => "+cmd);
			
			try {
	            ResultatCommande result = Utils.executerCommande("bash", "-c", cmd);
	            LoggerFactory.getLogger().debug(result);
	            wait(5);
	            MailHandler.generateMailRefreshConfigInterfacePrincipale(indexTache, result.getSortie());			            
	        } catch (Exception e) {
	            LoggerFactory.getLogger().error("", e);
	        }
		}
		
		// ################ ACTIONS SUR L'INTERFACE SECONDAIRE ################
		
		private void actionInterfaceSecondaireIpNonConforme() {
			// Rafraîchit la configuration réseau de l'interface secondaire
			String interfaceSecond = System.getenv("IFSECOND");
            String cmd = "netplan apply -i "+interfaceSecond;
			
			LoggerFactory.getLogger().info("IP DE L'INTERFACE SECONDAIRE NON VALIDE : raffraichissement de la configuration => "+cmd);
			
			try {
	            ResultatCommande result = Utils.executerCommande("bash", "-c", cmd);
	            LoggerFactory.getLogger().debug(result);
	            wait(5);
	            MailHandler.generateMailRefreshConfigInterfaceSecondaire(indexTache, result.getSortie());			            
	        } catch (Exception e) {
	            LoggerFactory.getLogger().error("", e);
	        }
		}
		
		private void actionInterfacePrincipaleDown() {
			// Réactive l'interface principale
			String interfaceMain = System.getenv("IFMAIN");
            String cmdUp = "ip link set "+interfaceMain+" up";
			
			LoggerFactory.getLogger().info("INTERFACE PRINCPALE INACTIVE : redémarrage de l'interface => "+cmdUp);
			
			try {
				ResultatCommande result = Utils.executerCommande("bash", "-c", cmdUp);
	            LoggerFactory.getLogger().debug(result);
	            wait(5);
	            MailHandler.generateMailRebootInterfacePrincipale(indexTache, result.getSortie());			            
	        } catch (Exception e) {
	            LoggerFactory.getLogger().error("", e);
	        }	
		}
		
		private void actionInterfaceSecondaireDown() {
			// Réactive l'interface secondaire
			String interfaceSecond = System.getenv("IFSECOND");
            String cmdUp = "ip link set "+interfaceSecond+" up";
			
			LoggerFactory.getLogger().info("INTERFACE SECONDAIRE INACTIVE : redémarrage de l'interface => "+cmdUp);
			
			try {
				ResultatCommande result = Utils.executerCommande("bash", "-c", cmdUp);				
	            wait(5);
	            MailHandler.generateMailRebootInterfaceSecondaire(indexTache, result.getSortie());
	        } catch (Exception e) {
	            LoggerFactory.getLogger().error("", e);
	        }	
		}
		
		/**
        * Envoi la trame vers le Connecteur Temps Réel
        */
		private void sendTrame() {
	        try {
				stateAfterReboot = Utils.lireContenuFichierDat(Paths.get(c.getFileStateAfterReboot(indexTache)));

				// Si le paramètre afterreboot est à 1, dans ce cas on change son état à 0
				if(stateAfterReboot == 1) {
		        	Utils.ecrireContenuFichierDat(Paths.get(c.getFileStateAfterReboot(indexTache)), 0);
		        }
			} catch (IOException e) {
				LoggerFactory.getLogger().error("", e);

				stateAfterReboot = -1;
			}
	        
	        LoggerFactory.getLogger().info(displayEquipmentLog+"* Envoi de la trame vers le connecteur : "+c.getConnecteurIp(indexTache)+":"+c.getConnecteurPort(indexTache));										
			SendRtlsTrame srt = new SendRtlsTrame(c.getEquipement(indexTache), errorCode, ntwErrorCodeMain, ntwErrorCodeSecond, ntwInfo, stateAfterReboot, stateAction); 
			srt.send();
		}
		
		/**
		 * wait(5) in this class resolves to this method, not Object.wait(long), because an int
		 * argument is an exact match. It sleeps without holding any monitor.
		 */
		private void wait(int seconds) throws InterruptedException {
			LoggerFactory.getLogger().info("Attente de "+seconds+" secondes...");
			Thread.sleep(seconds * 1000L);
			LoggerFactory.getLogger().info("Fin attente");
		}
	}
}
