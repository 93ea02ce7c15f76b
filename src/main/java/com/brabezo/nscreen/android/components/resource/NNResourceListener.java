/*
 * Callbacks an NNResource sends when a load or clear starts and ends, and on error.
 */
package com.brabezo.nscreen.android.components.resource;

public interface NNResourceListener {

	void onLoadStart(NNResource resource);
	
	void onLoad(NNResource resource);

	void onClearStart(NNResource resource);

	void onClear(NNResource resource);
	
	void onError(NNResource resource);

}
