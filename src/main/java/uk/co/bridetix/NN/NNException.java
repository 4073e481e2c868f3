/*
 * Checked exception that carries a single message string describing the failure.
 */
package uk.co.bridetix.NN;

public class NNException extends Exception {

	public NNException(String e) {
		super(e);
	}

}
