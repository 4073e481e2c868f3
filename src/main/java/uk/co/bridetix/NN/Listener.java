package uk.co.bridetix.NN;

import java.util.EventListener;

// class for thread callback
public interface Listener extends EventListener {

	// notifies when thread is done
	
	public void nnDoneTrain(); // training set
	public void nnDoneWriteNet(String path); // net write
	public void nnDoneReadNet(String path); // net read
	public void nnDoneWritePat(String path); // pattern write
	public void nnDoneReadPat(String path); // pattern read
	
	/**
	 * In the shown code every error report is followed by the matching done call with a null path.
	 */
	public void nnError(String error); // network error
}
