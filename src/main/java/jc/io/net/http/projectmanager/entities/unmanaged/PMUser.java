/*
 * Holds no state; toString always returns the same fixed text.
 */
package jc.io.net.http.projectmanager.entities.unmanaged;

public class PMUser {

	@Override
	public String toString() {
		return "PMUser []";
	}

}
