/*
 * Holds one kiosk's state as stored in one row of the stateKiosque table. The COLUMN_ constants
 * name that table's columns, and setFromSql uses them to build an instance from a query row. The
 * four-argument constructor builds a fresh state and stamps lastCheck with the current time.
 * lastReboot and lastKillSynchro have no accessors, so they are only filled by setFromSql and read
 * back through toString.
 */
package fr.seltetix.watchdogkiosque.obj;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StateKiosque {
	private int id ;
	private String ip ;
	private String name ;
	private int lastErrorCode ;
	private long lastCheck ;
	private long lastReboot ;
	private long lastKillSynchro ;
	private String idEquipement;
	
	
	/**
	 * These names must match the table's columns exactly, because setFromSql looks every value up
	 * by column label.
	 */
	public static final String TABLE_NAME = "stateKiosque";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_IP = "ip";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LAST_ERROR_CODE = "lastErrorCode";
	public static final String COLUMN_LAST_CHECK = "lastCheck";
	public static final String COLUMN_LAST_REBOOT = "lastReboot";
	public static final String COLUMN_LAST_KILLSYNCHRO = "lastKillSynchro";
	public static final String COLUMN_EQUIPEMENT = "idEquipement";	
	
	
	public StateKiosque() {		
	}
	
	/**
	 * id, lastReboot and lastKillSynchro keep their default 0 here; id stays 0 until setId is
	 * called.
	 */
	public StateKiosque(String newip,String newname,int newerr,String idequipement) {
		this.ip = newip;
		this.name = newname;
		this.lastErrorCode = newerr;
		this.lastCheck = System.currentTimeMillis();
		this.idEquipement = idequipement;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdEquipement() {
		return idEquipement;
	}


	public int getLastErrorCode() {
		return lastErrorCode;
	}

	public void setLastErrorCode(int lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	public long getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(long lastCheck) {
		this.lastCheck = lastCheck;
	}

	/**
	 * Reads the row the cursor is currently on, so the caller must already have moved it there
	 * with rs.next(). A SQL NULL in a numeric column comes back as 0 from getInt or getLong.
	 */
	public static StateKiosque setFromSql(ResultSet rs) throws SQLException {
		StateKiosque sk = new StateKiosque();
		sk.id = rs.getInt(COLUMN_ID);
		sk.ip = rs.getString(COLUMN_IP);
		sk.name = rs.getString(COLUMN_NAME);
		sk.lastErrorCode = rs.getInt(COLUMN_LAST_ERROR_CODE);
		sk.lastReboot = rs.getLong(COLUMN_LAST_REBOOT);		
		sk.lastKillSynchro = rs.getLong(COLUMN_LAST_KILLSYNCHRO);
		sk.lastCheck = rs.getLong(COLUMN_LAST_CHECK);
		sk.idEquipement = rs.getString(COLUMN_EQUIPEMENT);
		return sk;
	}

	@Override
	public String toString() {
		return "StateKiosque [id=" + id + ", ip=" + ip + ", name=" + name + ", lastErrorCode=" + lastErrorCode
				+ ", lastCheck=" + lastCheck + ", lastReboot=" + lastReboot + ", lastKillSynchro=" + lastKillSynchro
				+", idEquipement=" + idEquipement + "]";
	}

		
}
