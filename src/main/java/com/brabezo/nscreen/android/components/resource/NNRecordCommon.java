/*
 * Base for recorders. It tracks a recording Status and passes status changes, polled amplitude and
 * error codes to one StatusChangeListener, through a Handler that load builds. Status messages and
 * the amplitude poll both run on that Handler, so load must run before setStatus or any polling.
 * The recording methods here do nothing, and subclasses override them.
 */
package com.brabezo.nscreen.android.components.resource;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class NNRecordCommon extends NNResource {
	
	public static final int ERR_FILE_EXISTS = 1;
	public static final int ERR_RECORD_FAILED = 2;
	
	public enum Status {
		None,
		Recording,
		Stopped
	}
	
	public static interface StatusChangeListener {
		void onStatusChange(NNRecordCommon recorder, Status status);
		void onMaxAmplitude(NNRecordCommon recorder, int maxAmp);
		void onError(NNRecordCommon recorder, int error);
	}
	
	/**
	 * These are the message codes the Handler from load handles. The amplitude poll repeats every
	 * MAX_AMP_DISPATCH_REPEAT_INTERVAL milliseconds, which is 20 times a second.
	 */
	public static final int MSG_DISPATCH_STATUS = 0, MSG_UPDATE_MAX_AMP = 1;
	public static final int MAX_AMP_DISPATCH_REPEAT_INTERVAL = 50;
	
	StatusChangeListener statusChangeListener;
	
	boolean overwriteSameFile = true;
	
	public StatusChangeListener getStatusChangeListener() {
		return statusChangeListener;
	}
	public void setStatusChangeListener(StatusChangeListener statusChangeListener) {
		this.statusChangeListener = statusChangeListener;
	}

	Status status;
	public Status getStatus() {
		return status;
	}
	/**
	 * A message is posted only when the value changes, so setting Recording twice notifies once.
	 */
	protected void setStatus(Status status) {
		Status oldStatus = getStatus();
		this.status = status;
		if(oldStatus != status) sendStatusMsg(status);
	}
	
	public boolean isOverwriteSameFile() {
		return overwriteSameFile;
	}
	public void setOverwriteSameFile(boolean overwriteSameFile) {
		this.overwriteSameFile = overwriteSameFile;
	}

	Handler handler;
	/**
	 * This needs handler, which stays null until load runs.
	 */
	private void sendStatusMsg(Status status) {
		handler.sendMessage(Message.obtain(handler, MSG_DISPATCH_STATUS, status));
	}
	public NNRecordCommon(Context context) {
		super(context);
	}
	
	@Override
	public void load() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The listener gets getStatus() at the time the message is handled, not the Status
				// carried in the message.
				if(msg.what == MSG_DISPATCH_STATUS) {
					if(getStatusChangeListener() != null) {
						getStatusChangeListener().onStatusChange(NNRecordCommon.this, getStatus());
					}
				} else if(msg.what == MSG_UPDATE_MAX_AMP) {
					// Outside Recording the poll still reschedules itself but reports nothing.
					if(getStatus() == Status.Recording) {
						int maxAmp = getMaxAmplitude();
						if(getStatusChangeListener() != null) {
							getStatusChangeListener().onMaxAmplitude(NNRecordCommon.this, maxAmp);
						}						
					}
					// keeps polling the amplitude until the message is removed
					handler.sendEmptyMessageDelayed(MSG_UPDATE_MAX_AMP, MAX_AMP_DISPATCH_REPEAT_INTERVAL);
				}
			}
		};
	}
	
	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public void clear() {}


	public void startRecording() {}
	
	public void stopRecording() {}
	public void setGain(double gain) {}
	
	public int getMaxAmplitude() {
		return 0;
	}
	
	public boolean isRecorded() {
		return false;
	}
	
	public void pause() {}
	
	public void resume() {}
	

}
