/*
 * Groups named child resources and acts as one resource: it loads or clears every child and
 * registers as each child's listener. Child callbacks drive completion. onLoad dispatches the
 * set's own onLoad once every child reports isLoaded, and onClear drops a child's pair and
 * dispatches onClear when none remain. Keys may repeat, and lookups return the first match in
 * insertion order.
 */
package com.brabezo.nscreen.android.components.resource;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NNResourceSet extends NNResource implements NNResourceListener {
	
	private static final String LOG_TAG = "NNResourceSet";
	
	/**
	 * Entries are plain mutable pairs. getResources exposes the live list, so changes made through
	 * it skip listener registration.
	 */
	public class NNResourceKeyValuePair {
		String key;
		NNResource value;
	}

	List<NNResourceKeyValuePair> resources;
	
	public NNResourceSet(Context context) {
		super(context);
		resources = new ArrayList<NNResourceSet.NNResourceKeyValuePair>();
	}
	
	public List<NNResourceKeyValuePair> getResources() {
		return resources;
	}


	@Override
	public boolean isLoaded() {
		// An empty set counts as loaded.
		for(NNResourceKeyValuePair kvpair : resources) {
			String key = kvpair.key;
			NNResource res = kvpair.value;
			Log.d(LOG_TAG, "Check Loaded : " + res.isLoaded() + ", " + res.getClass().getSimpleName());
			if(!res.isLoaded()) return false;
		}
		return true;
	}
	
	@Override
	public void load() {
		dispatchOnLoadStart();
		
		if(resources.size() < 1) {
			dispatchOnLoad();
			return;
		}

		// Children that load synchronously call back into onLoad during this loop, and the set's
		// own onLoad comes from there, not from this method.
		for(NNResourceKeyValuePair kvpair : resources) {
			String key = kvpair.key;
			NNResource res = kvpair.value;
			Log.d(LOG_TAG, "LOAD : " + key);
			res.load();
		}
	}

	@Override
	public void clear() {
		dispatchOnClearStart();
		
		if(resources.size() < 1) {
			dispatchOnClear();
			return;
		}
		Log.d(LOG_TAG, "Clear to resources count : " + resources.size());
		 // The loop ends only because each child's clear dispatches onClear to this set, which
		 // removes that child's pair. The listener is detached after clear so that the callback
		 // still arrives.
		 while(resources.size() > 0) {
			 NNResourceKeyValuePair kvpair = resources.get(0);
			 Log.d(LOG_TAG, "Try to clear : " + kvpair.key);
			 kvpair.value.clear();
			 kvpair.value.removeResourceListener(this);
			 Log.d(LOG_TAG, "Remain size : " + resources.size());
		 }
	}

	public boolean containsKey(String key) {
		for(NNResourceKeyValuePair kvpair : resources) {
			if(kvpair.key.equals(key)) return true;
		}
		return false;
	}
	
	public NNResource getResource(String key) {
		for(NNResourceKeyValuePair kvpair : resources) {
			if(kvpair.key.equals(key)) return kvpair.value;
		}
		return null;
	}
	
	public String getKey(NNResource res) {
		for(NNResourceKeyValuePair kvpair : resources) {
			if(kvpair.value.equals(res)) return kvpair.key;
		}
		return null;
	}
	
	public void putResource(String key, NNResource value) {
		// A null key is ignored without notice.
		if(key == null) return;
		
		NNResource oldResource = getResource(key);
		
		NNResourceKeyValuePair kvpair = new NNResourceKeyValuePair();
		kvpair.key = key;
		kvpair.value = value;
		resources.add(kvpair);
		value.addResourceListener(this);
		
		// A loaded old resource is cleared once the new pair is in, so the set never empties on
		// the way, and its entry leaves through onClear. An unloaded one stays ahead of the new
		// pair, and key lookups return the first match.
		if(oldResource != null && oldResource.isLoaded()) oldResource.clear();
	}

	@Override
	public void onLoadStart(NNResource resource) {
	}

	@Override
	public void onLoad(NNResource resource) {
		String key = getKey(resource);
		Log.d(LOG_TAG, "On Load : " + key);
		if(isLoaded()) {
			Log.d(LOG_TAG, "Load Complete");
			dispatchOnLoad();
		}
	}

	@Override
	public void onClearStart(NNResource resource) {
	}

	@Override
	public void onClear(NNResource resource) {
		// Only the first pair holding this resource is removed. For example, with pairs a and b,
		// clearing b leaves a, so no set-level onClear is sent.
		for(int ki = 0; ki < resources.size(); ki++) {
			NNResourceKeyValuePair kvpair = resources.get(ki);
			if(kvpair.value.equals(resource)) {
				resources.remove(ki);
				String key = kvpair.key;
				Log.d(LOG_TAG, "On Clear : " + key);
				break;
			}
		}
		
		if(resources.size() < 1) {
			dispatchOnClear();
		}
	}

	@Override
	public void onError(NNResource resource) {
		// The key is only logged; the error is not dispatched to the set's own listeners.
		for(int ki = 0; ki < resources.size(); ki++) {
			NNResourceKeyValuePair kvpair = resources.get(ki);
			if(kvpair.value.equals(resource)) {
				String key = kvpair.key;
				Log.d(LOG_TAG, "On Error : " + key);
				break;
			}
		}
	}

	
}
