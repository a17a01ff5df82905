/*
 * Stores an exit code and output text, with a success flag derived from the code.
 */
package fr.seltetix.watchdogkiosque.obj;

public class ResultatCommande {
	
	private int code;
	private String sortie;
	private boolean succes;
	
	public ResultatCommande(int code, String sortie)
	{
		super();
		this.code = code;
		this.sortie = sortie;
		// Success is computed once here: code 0 gives true, while 1 or -1 gives false. setCode
		// later does not recompute it, and setSucces can override it.
		succes = (code == 0);
	}

	@Override
	public String toString() {
		return "ResultatCommande [code=" + code + ", sortie=" + sortie + ", succes=" + succes + "]";
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getSortie() {
		return sortie;
	}

	public void setSortie(String sortie) {
		this.sortie = sortie;
	}

	public boolean isSucces() {
		return succes;
	}

	public void setSucces(boolean succes) {
		this.succes = succes;
	}
	
	
}
