// Stand-in : connecteur temps réel (mouchard) qui reçoit les trames des kiosques.
// Pour chaque POST sur /connector/potelet/, affiche la trame reçue et répond 200.
// Lancement : java stubs/ConnecteurTempsReel.java [port]   (8095 par défaut, sur 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConnecteurTempsReel {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/connector/potelet/", exchange -> {
			String trame = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("TRAME " + exchange.getRequestMethod() + " : " + trame);
			byte[] reponse = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reponse.length);
			exchange.getResponseBody().write(reponse);
			exchange.close();
		});
		server.start();
		System.out.println("Connecteur temps réel à l'écoute sur 127.0.0.1:" + port);
	}
}
