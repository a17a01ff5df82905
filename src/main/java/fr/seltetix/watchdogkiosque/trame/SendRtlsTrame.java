/*
 * Builds one semicolon-separated status line from the values captured by the constructor and POSTs
 * it to the connector host and port held by the Equipement. Each send() call creates its own HTTP
 * client, executes the request, logs the status line, prints the response body with its newlines
 * removed, and closes the client. Any Throwable raised along the way is logged and swallowed, so
 * callers get no signal that a send failed.
 */
package fr.seltetix.watchdogkiosque.trame;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.seltetix.watchdogkiosque.obj.Equipement;
import fr.seltetix.watchdogkiosque.obj.NetworkInfo;
import fr.seltetix.watchdogkiosque.utils.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class SendRtlsTrame {
	
	
	private boolean abort=false;
	private int sleeping=10000;

	private long lasttramedt=0;
	private Socket _sock;
	private OutputStream output;
	private InputStream ios;
	private boolean waitingAckTcp;
	private String ackTcp;	
	private Object phoneId;
	private double lgt;
	private double lat;
	private int statePotelet;
	private int stateNtwMain;
	private int stateNtwSecond;
	private NetworkInfo networkInfo;
	private int afterReboot;
	private int stateAction;
	private Equipement equipement;
	

	/**
	 * Only stores its arguments; no network activity happens until send() is called.
	 */
	public SendRtlsTrame(Equipement equipement,
			int statePotelet, int stateNtwMain, int stateNtwSecond, NetworkInfo networkInfo, int afterReboot, int stateAction) {
		this.equipement = equipement;
		this.statePotelet = statePotelet;
		this.stateNtwMain = stateNtwMain;
		this.stateNtwSecond = stateNtwSecond;
		// A null NetworkInfo is swapped for an empty one so send() can read its quality values
		// without a null check.
		if (networkInfo == null) {
			networkInfo = new NetworkInfo();
		}
		this.networkInfo = networkInfo;
		this.afterReboot = afterReboot;
		this.stateAction = stateAction;
	}

	/**
	 * Sends once per call and may be called again; nothing is kept between calls.
	 */
	public void send() {
		LoggerFactory.getLogger().debug("send");
		try {	
			LoggerFactory.getLogger().debug("Après TRY");
			final CredentialsProvider credsProvider = new BasicCredentialsProvider();
			SSLContext sslContext = SSLContexts.createDefault();
	        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
	                sslContext,
	                new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" },
	                null,
	                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			final CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setSSLSocketFactory(sslsf).build();
			
			String url = "http://" + equipement.getConnectorIp() + ":" + equipement.getConnectorPort() + "/connector/potelet/";
			LoggerFactory.getLogger().debug("url="+url);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			System.out.println(httpPost);


			// The timestamp is 17 digits (year to milliseconds) and is always in GMT, whatever the
			// host's time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		    df.setTimeZone(TimeZone.getTimeZone("GMT"));
		    String gpsDate = df.format(new Date());
		    // A missing phone id becomes an empty first field, so the field count of the line does
		    // not change.
		    String phoneId = equipement.getPhoneIdBorne() != null ? equipement.getPhoneIdBorne() : "";
		    // The line has 17 fields. Example: phone id P1, statePotelet 3, quality 2, qualityDt
		    // 1500 and afterReboot 1 give "P1;<stamp>;0.0;0.0;200;3;2;1500;0;0;0;0;0;0;0;0;1". lgt
		    // and lat are not assigned in this class, so they print as 0.0.
		    String body = phoneId + ";"+gpsDate+";"+lgt+";"+lat+";"+200+";"+statePotelet+";"+networkInfo.getNetworkQuality()+";"+networkInfo.getNetworkQualityDt()+";0;0;0;0;0;0;0;0;" +afterReboot;
			LoggerFactory.getLogger().debug(body);
			StringEntity myEntity = new StringEntity(body);
			httpPost.setEntity(myEntity);
		    
			// HttpClient does not throw on error statuses, so a 4xx or 5xx reply is only logged
			// here.
			CloseableHttpResponse response = client.execute(httpPost);
			LoggerFactory.getLogger().debug("RESPONSE HTTP : "+response.getStatusLine().getStatusCode()+" : "+response.getStatusLine().getReasonPhrase());
			
			String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			Gson gson = new GsonBuilder().setLenient().create();
			// Newlines are removed so that the printed body fits on one line.
			responseBody = responseBody.replaceAll("\n", "").trim();
			System.out.println(responseBody);
			
			
			client.close();		
			
			LoggerFactory.getLogger().debug("Fin TRY");
			
		} 
		
		catch (Throwable t) {
			LoggerFactory.getLogger().error("", t);
		}		
	}	

}
