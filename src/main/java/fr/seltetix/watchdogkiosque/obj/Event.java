/*
 * Mutable record of one event, holding an id, a numeric date, the kiosk name and a message, with
 * column-name constants for the event table.
 */
package fr.seltetix.watchdogkiosque.obj;

public class Event {
	private int id;
	private long date;
	private String kiosqueName;
	private String message;
	
	/**
	 * Label constants for the event table. No method in this class reads them itself.
	 */
	public static final String TABLE_NAME = "event";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_KIOSQUE_NAME = "kiosque_name";
	public static final String COLUMN_MSG = "message";
	
	public Event()
	{
		
	}
	
	/**
	 * Leaves id at 0. The other setters, including setId, can fill or change any field after
	 * construction.
	 */
	public Event(long date, String kiosqueName, String message)
	{
		super();
		this.date = date;
		this.kiosqueName = kiosqueName;
		this.message = message;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getKiosqueName() {
		return kiosqueName;
	}
	public void setKiosqueName(String kiosqueName) {
		this.kiosqueName = kiosqueName;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Prints all four fields. A null name or message appears as the text "null".
		return "Event [id=" + id + ", date=" + date + ", kiosqueName=" + kiosqueName + ", message=" + message + "]";
	}
	
	
}
