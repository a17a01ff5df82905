package fr.seltetix.watchdogkiosque.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class SSHCommandExecutor {

	/**
	 * Exécute une commande sur le kiosque par SSH (authentification par mot de passe).
	 * Retourne la sortie standard de la commande, ou null en cas d'échec.
	 */
	public static String executeSSHCommand(String login, String ip, String password, int port, String command) {
		Session session = null;
		ChannelExec channel = null;

		try {
			session = new JSch().getSession(login, ip, port);
			session.setPassword(password);
			// La clé du kiosque n'est pas connue à l'avance
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(Config.getInstance().getSSHTimeout());

			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			InputStream in = channel.getInputStream();
			channel.connect(Config.getInstance().getSSHTimeout());

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			while (!channel.isClosed()) {
				Thread.sleep(50);
			}

			if (channel.getExitStatus() != 0) {
				LoggerFactory.getLogger().error("executeSSHCommand : " + command + " => code retour " + channel.getExitStatus());
				return null;
			}
			return out.toString(StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			LoggerFactory.getLogger().error("executeSSHCommand : " + login + "@" + ip + ":" + port + " => " + e.getMessage());
			return null;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}
}
