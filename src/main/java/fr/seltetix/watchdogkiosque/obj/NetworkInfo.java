/*
 * Mutable holder for a network status snapshot. It stores a state code, a quality value, download
 * and upload speeds and Wi-Fi levels for a main and a second network, each group with its own Dt
 * value. There is no constructor, so every field starts at 0 until its setter is called. Each of
 * the eleven fields has a matching getter and setter, and toString prints all of them.
 */
package fr.seltetix.watchdogkiosque.obj;

public class NetworkInfo {

	/**
	 * The meaning of each state value is not defined in this class. Callers that set and read it
	 * must agree on the codes.
	 */
	private int state; 
	private int networkQuality;
	/**
	 * Each Dt field is a long stored independently of the measurements it sits next to. Updating a
	 * speed does not change its Dt value, so callers set both.
	 */
	private long networkQualityDt;
	/**
	 * Speeds are held as long and Wi-Fi levels as int. The class applies no range checks, so
	 * negative or zero values are stored as given.
	 */
	private long mainNetworkDownloadSpeed;
	private long mainNetworkUploadSpeed;
	private long mainNetworkSpeedTestDt;
	private long secondNetworkDownloadSpeed;
	private long secondNetworkUploadSpeed;
	private long secondNetworkSpeedTestDt;
	/**
	 * A level of 0 cannot be told apart from a level that was never set, because 0 is also the
	 * field default.
	 */
	private int mainNetworkWifiDb;
	private int secondNetworkWifiDb;
	
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getNetworkQuality() {
		return networkQuality;
	}
	public void setNetworkQuality(int networkQuality) {
		this.networkQuality = networkQuality;
	}
	public long getNetworkQualityDt() {
		return networkQualityDt;
	}
	public void setNetworkQualityDt(long networkQualityDt) {
		this.networkQualityDt = networkQualityDt;
	}
	public long getMainNetworkDownloadSpeed() {
		return mainNetworkDownloadSpeed;
	}
	public void setMainNetworkDownloadSpeed(long mainNetworkDownloadSpeed) {
		this.mainNetworkDownloadSpeed = mainNetworkDownloadSpeed;
	}
	public long getMainNetworkUploadSpeed() {
		return mainNetworkUploadSpeed;
	}
	public void setMainNetworkUploadSpeed(long mainNetworkUploadSpeed) {
		this.mainNetworkUploadSpeed = mainNetworkUploadSpeed;
	}
	public long getSecondNetworkDownloadSpeed() {
		return secondNetworkDownloadSpeed;
	}
	public void setSecondNetworkDownloadSpeed(long secondNetworkDownloadSpeed) {
		this.secondNetworkDownloadSpeed = secondNetworkDownloadSpeed;
	}
	public long getSecondNetworkUploadSpeed() {
		return secondNetworkUploadSpeed;
	}
	public void setSecondNetworkUploadSpeed(long secondNetworkUploadSpeed) {
		this.secondNetworkUploadSpeed = secondNetworkUploadSpeed;
	}
	public int getMainNetworkWifiDb() {
		return mainNetworkWifiDb;
	}
	public void setMainNetworkWifiDb(int mainNetworkWifiDb) {
		this.mainNetworkWifiDb = mainNetworkWifiDb;
	}
	public int getSecondNetworkWifiDb() {
		return secondNetworkWifiDb;
	}
	public void setSecondNetworkWifiDb(int secondNetworkWifiDb) {
		this.secondNetworkWifiDb = secondNetworkWifiDb;
	}
	@Override
	public String toString() {
		// Lists all eleven fields in declaration order, including both speed-test Dt values, which
		// are declared after the setters above.
		return "NetworkInfo [state=" + state + ", networkQuality=" + networkQuality + ", networkQualityDt="
				+ networkQualityDt + ", mainNetworkDownloadSpeed=" + mainNetworkDownloadSpeed
				+ ", mainNetworkUploadSpeed=" + mainNetworkUploadSpeed + ", mainNetworkSpeedTestDt="
				+ mainNetworkSpeedTestDt + ", secondNetworkDownloadSpeed=" + secondNetworkDownloadSpeed
				+ ", secondNetworkUploadSpeed=" + secondNetworkUploadSpeed + ", secondNetworkSpeedTestDt="
				+ secondNetworkSpeedTestDt + ", mainNetworkWifiDb=" + mainNetworkWifiDb + ", secondNetworkWifiDb="
				+ secondNetworkWifiDb + "]";
	}
	public long getMainNetworkSpeedTestDt() {
		return mainNetworkSpeedTestDt;
	}
	/**
	 * The mainNetworkSpeedTestDt and secondNetworkSpeedTestDt accessors are declared after
	 * toString, yet they behave the same as the other pairs.
	 */
	public void setMainNetworkSpeedTestDt(long mainNetworkSpeedTestDt) {
		this.mainNetworkSpeedTestDt = mainNetworkSpeedTestDt;
	}
	public long getSecondNetworkSpeedTestDt() {
		return secondNetworkSpeedTestDt;
	}
	public void setSecondNetworkSpeedTestDt(long secondNetworkSpeedTestDt) {
		this.secondNetworkSpeedTestDt = secondNetworkSpeedTestDt;
	}
}
