/*
 * Opens one JDBC connection from the URL, login and password held by an Equipement, then runs two
 * single-row lookups on it. If the connection fails, the error is logged and connection stays
 * null. Each later query then throws inside its try and is logged, and the method returns its
 * default result. close() releases the connection and should be the last call.
 */
package fr.seltetix.watchdogkiosque.trame;

import fr.seltetix.watchdogkiosque.obj.Equipement;
import fr.seltetix.watchdogkiosque.obj.NetworkInfo;
import fr.seltetix.watchdogkiosque.utils.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MysqlManager {

	private String jdbcDriver;
	private String jdbcURL;
	private String jdbcUser;
	private String jdbcPassword;
	private Connection connection;
	private Equipement equipement;
	
	public MysqlManager(Equipement equipement) {
		this.jdbcURL = equipement.getNtwCheckBorneMySqlUrl();
		this.jdbcUser = equipement.getNtwCheckBorneMySqlLogin();
		this.jdbcPassword = equipement.getNtwCheckBorneMySqlPwd();
		this.jdbcDriver = equipement.getNtwCheckBorneMySqlDriver();
		try {
			// On failure the exception is only logged, so the object is still built with a null
			// connection.
			connection = DriverManager.getConnection(jdbcURL, jdbcUser, jdbcPassword);
		} catch (SQLException e) {
			LoggerFactory.getLogger().error("", e);
		}
		this.equipement = equipement;
	}

	/**
	 * Returns a NetworkInfo left at its defaults when there is no matching row or any step throws.
	 */
	public NetworkInfo getCurrentNetworkInfo() {		
		NetworkInfo result = new NetworkInfo();
		try {
			Statement statement = connection.createStatement();			
			String sql = "SELECT * FROM `borne` WHERE instance = 1 LIMIT 0, 1;";
			LoggerFactory.getLogger().debug("getCurrentNetworkInfo : " + sql);
			ResultSet rs = statement.executeQuery(sql);
			// The loop acts as an if: it reads at most the first row and then breaks.
			while (rs.next()) {
				try {
					// A failed column read is printed and the defaults set above are kept.
					int network_quality = rs.getInt("network_quality");
					long network_quality_dt = rs.getLong("network_quality_dt");
					result.setNetworkQuality(network_quality);
					result.setNetworkQualityDt(network_quality_dt);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				break;
			}
			statement.close();
		} catch (Exception e) {
			LoggerFactory.getLogger().error("", e);
		}
		LoggerFactory.getLogger().debug("getCurrentNetworkQuality : result="+result);
		return result;
	}	
	

	/**
	 * Returns 0 when there is no 'sync.date.ref' row, the value cannot be read as a long, or the
	 * query fails.
	 */
	public long getLastSyncDate() {
		long result = 0;
		try {
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("SELECT value FROM " + equipement.getConfigurationTableMysql() + " where property='sync.date.ref' LIMIT 0,1");
			while (rs.next()) {
				try {
					// Failures here are swallowed, so a non-numeric stored value leaves result at
					// 0.
					result = rs.getLong(1);
				}
				catch(Exception e) {}
				break;
			}
			statement.close();
		} catch (Exception e) {
			LoggerFactory.getLogger().error("", e);
		}
		return result;
	}	
	
	/**
	 * A null or already-broken connection only produces a printed stack trace, not an exception.
	 */
	public void close() {
		try {
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
