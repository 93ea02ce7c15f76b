/*
 * Every NNResourceListener callback is an empty method here, so a subclass overrides only the
 * events it handles.
 */
package com.brabezo.nscreen.android.components.resource;

public class NNResourceListenerAdapter implements NNResourceListener {

	@Override
	public void onClear(NNResource resource) {
	}

	@Override
	public void onLoad(NNResource resource) {
	}

	@Override
	public void onError(NNResource resource) {
	}

	@Override
	public void onLoadStart(NNResource resource) {
	}

	@Override
	public void onClearStart(NNResource resource) {
	}

}
