/*
 * Holds a kiosk state plus a per-printer state array and renders them as one colon-joined field.
 * For example, stateBorne 1 with printers {0, 2} gives "1:0:2", and an empty array gives just "1".
 */
package fr.seltetix.watchdogkiosque.trame;

import java.util.Arrays;

public class StateTrame {
	
	private int stateBorne = 0;
	private int[] statesPrinters = null;
	
	
	public int getStateBorne() {
		return stateBorne;
	}
	public void setStateBorne(int stateBorne) {
		this.stateBorne = stateBorne;
	}
	public int[] getStatesPrinters() {
		return statesPrinters;
	}
	public void setStatesPrinters(int[] statesPrinters) {
		this.statesPrinters = statesPrinters;
	}
	@Override
	public String toString() {
		return "State [stateBorne=" + stateBorne + ", statesPrinters=" + Arrays.toString(statesPrinters) + "]";
	}
	
	/**
	 * statesPrinters starts null, so setStatesPrinters must be called before this method or the
	 * loop throws a NullPointerException.
	 */
	public String displayForTrame(){
						
		String result="";
		result+=stateBorne;
		
		for (int i=0;i<statesPrinters.length;i++){
			result+=":";
			result+=statesPrinters[i];
		}
			
		return result;
	}
	
	

	
		
}
