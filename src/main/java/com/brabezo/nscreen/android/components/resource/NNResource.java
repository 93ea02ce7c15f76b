/*
 * Base for loadable resources. Each one holds a Context, its own NNPathResolver and a list of
 * NNResourceListener objects, and its dispatch methods notify every listener of load, clear and
 * error events. Subclasses implement load, clear and isLoaded and call the dispatch methods
 * themselves. NNResourceSet registers as a listener on its children so it can follow them.
 */
package com.brabezo.nscreen.android.components.resource;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class NNResource {
	
	Context context;
	List<NNResourceListener> listeners;
	NNPathResolver pathResolver;
	
	public Context getContext() {
		return context;
	}
	
	public NNPathResolver getPathResolver() {
		return pathResolver;
	}
	
	/**
	 * The dispatch loops iterate this snapshot, so a listener that adds or removes listeners while
	 * being notified does not disturb the loop.
	 */
	List<NNResourceListener> getCopiedListeners() {
		if(listeners == null) return null;
		return new ArrayList<NNResourceListener>(listeners);
	}
	
	
	public void dispatchOnLoad() {
		List<NNResourceListener> copiedListeners = getCopiedListeners();
		for(NNResourceListener listener : copiedListeners) {
			listener.onLoad(NNResource.this);
		}
	};
	
	public void dispatchOnLoadStart() {
		List<NNResourceListener> copiedListeners = getCopiedListeners();
		for(NNResourceListener listener : copiedListeners) {
			listener.onLoadStart(NNResource.this);
		}		
	};
	
	public void dispatchOnClear() {
		List<NNResourceListener> copiedListeners = getCopiedListeners();
		for(NNResourceListener listener : copiedListeners) {
			listener.onClear(NNResource.this);
		}
	};
	
	public void dispatchOnClearStart() {
		List<NNResourceListener> copiedListeners = getCopiedListeners();
		for(NNResourceListener listener : copiedListeners) {
			listener.onClearStart(NNResource.this);
		}
	};
	
	public void dispatchOnError() {
		List<NNResourceListener> copiedListeners = getCopiedListeners();
		for(NNResourceListener listener : copiedListeners) {
			listener.onError(NNResource.this);
		}
	};
	
	
	public NNResource(Context context) {
		this.context = context;
		pathResolver = new NNPathResolver();
		listeners = new ArrayList<NNResourceListener>();
	}
	
	/**
	 * Duplicates are allowed: a listener added twice is notified twice, and remove drops only one
	 * entry.
	 */
	public void addResourceListener(NNResourceListener listener) {
		listeners.add(listener);
	};
	
	public void removeResourceListener(NNResourceListener listener) {
		listeners.remove(listener);
	};
	
	public void removeAllResourceListeners() {
		listeners.clear();
	};
	
	public abstract void load();
	public abstract void clear();
	public abstract boolean isLoaded();
}
