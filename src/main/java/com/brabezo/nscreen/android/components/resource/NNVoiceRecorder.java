/*
 * Records microphone audio with MediaRecorder, as MPEG-4 with AAC encoding, to the path resolver's
 * full path. load must run first, because it builds the Handler for status messages and amplitude
 * polling. startRecording always stops any current recording first, then refuses or deletes an
 * existing file depending on overwriteSameFile. stopRecording cancels the poll and frees the
 * recorder.
 */
package com.brabezo.nscreen.android.components.resource;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class NNVoiceRecorder extends NNRecordCommon {
	private static final String LOG_TAG = "NNVoiceRecorder";
	
	MediaRecorder recorder;
	
	public NNVoiceRecorder(Context context) {
		super(context);
	}

	@Override
	public void load() {
		dispatchOnLoadStart();
		super.load();
		
		// Status is set directly rather than through setStatus, so loading sends no status
		// message.
		status = Status.None;
		
		dispatchOnLoad();
	};
	
	@Override
	public boolean isRecorded() {
		String fileFullPath = getPathResolver().getPathByFullPath();
		File file = new File(fileFullPath);
		if(file.exists()) {
			Log.d(LOG_TAG, "File exists ? " + file.exists() + ", File length : " + file.length());
			return true;
		}
		return false;
	}
	
	@Override
	public void startRecording() {
		try {
			stopRecording();			
			long start = new Date().getTime();
		
			Log.d(LOG_TAG, "Start Recording");
			String filePath = getPathResolver().getPathByFullPath();
			Log.d(LOG_TAG, "Load Record Resource : " + filePath);
			File file = new File(filePath);
			Log.d(LOG_TAG, "File exists ? " + file.exists());
			if(file.exists()) {
				// With overwriting off, an existing file ends the call with ERR_FILE_EXISTS and no
				// recorder is created.
				if(!overwriteSameFile) {
					if(getStatusChangeListener() != null) {
						getStatusChangeListener().onError(this, ERR_FILE_EXISTS);
					}
					return;
				}
				Log.d(LOG_TAG, "Remove old file : " + filePath);
				file.delete();
				Log.d(LOG_TAG, "File exists ? " + file.exists());
			}
			
			// MediaRecorder needs this order: source, then output format, then encoder and output
			// file, then prepare before start.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			
			MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder recorder, int type, int subq) {
					Log.d(LOG_TAG, "On Error : " + type + "," + subq);
				}
			};
			recorder.setOnErrorListener(errorListener);
			
			MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mediaRecorder, int type, int subq) {
					Log.d(LOG_TAG, "On Info : " + type + "," + subq);
				}
			};
			recorder.setOnInfoListener(infoListener);
			recorder.setOutputFile(filePath);
			
			recorder.prepare();
			recorder.start();
			setStatus(Status.Recording);
			// This starts the amplitude poll, which repeats until stopRecording removes its
			// messages.
			handler.sendEmptyMessage(MSG_UPDATE_MAX_AMP);
			long end = new Date().getTime();
			
			Log.d(LOG_TAG, "Record start time : " + (end - start));

		} catch(Exception e) {
			// Any failure here, including prepare or start throwing, reports ERR_RECORD_FAILED.
			// Status is not set to Recording, and the recorder is released by the next
			// stopRecording.
			e.printStackTrace();
			if(getStatusChangeListener() != null) {
				getStatusChangeListener().onError(this, ERR_RECORD_FAILED);
			}
		}
	}



	@Override
	public void stopRecording() {
		Log.d(LOG_TAG, "Stop Recording");
		if(recorder != null) {
			handler.removeMessages(MSG_UPDATE_MAX_AMP);
			try {
				if(getStatus() == Status.Recording) {
					// Status changes before stop, so the Stopped message is posted even when stop
					// throws, as MediaRecorder does when nothing valid was captured.
					setStatus(Status.Stopped);
					recorder.stop();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	@Override
	public void clear() {
		super.clear();
		
		this.dispatchOnClearStart();
		stopRecording();
		this.dispatchOnClear();
	}
	
	@Override
	public void pause() {
		stopRecording();
	}
	
	@Override
	public void resume() {
		// Resuming starts a fresh recording at the same path, so with overwriting on, the paused
		// audio is deleted rather than appended to.
		startRecording();
	}
	
	@Override
	public int getMaxAmplitude() {
		if(recorder != null) return recorder.getMaxAmplitude(); 
		return 0;
	}
	
	@Override
	public boolean isLoaded() {
		return true;
	}
	
}
