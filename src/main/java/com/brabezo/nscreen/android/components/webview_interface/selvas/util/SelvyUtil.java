/*
 * Holds fixed audio settings and two helpers for 16-bit samples: a byte swap and a gain change by
 * bit shifting.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas.util;

public class SelvyUtil {
	public static int SIZE_BYTE = 8;
	public static int  VALUE_MP3_DEFAUL_MODE = 1;
	public static int  VALUE_MP3_DEFAUL_CHANNELS = 1;
	public static int  VALUE_MP3_DEFAUL_BITRATE = 32;
	public static int  VALUE_MP3_DEFAUL_QUALITY = 2;
	public static int  VALUE_MP3_DEFAUL_SAMPLERATE = 16000;
	
	/**
	 * Swaps the two bytes, e.g. 0x1234 becomes 0x3412; the mask drops the sign bits that >> copies
	 * in.
	 */
	public static short getBigEndian(short a) {
		return (short) ((a << SIZE_BYTE) | ((a >> SIZE_BYTE) & 0xff));
	}
	
	/**
	 * Scales samples in place by 2^shift, clamped to the short range, e.g. shift 1 turns 20000
	 * into 32767; a negative shift divides with an arithmetic right shift.
	 */
	public static short[] getShiftDB(short[] buffer, int shift){
	    if ( shift == 0)
	    	return buffer;
	    if (buffer==null){
	    	ALOG.i("[EDU]Exception_getShiftDB input buffer NULL");
	    	return null;
	    }
	    short MAX_SAMPLE = Short.MAX_VALUE;
	    short MIN_SAMPLE = Short.MIN_VALUE;
	    if (shift!=0){
	    	if (shift > 0){
	    		for(int i=0; i<buffer.length; i++)
		            buffer[i] = (short) Math.max(MIN_SAMPLE, Math.min(MAX_SAMPLE, buffer[i]<<shift));		    		
		    }else{
		    	for(int i=0; i<buffer.length; i++)
		            buffer[i] = (short) Math.max(MIN_SAMPLE, Math.min(MAX_SAMPLE, buffer[i]>>-shift));
		    }
	    }
	    return buffer;
	}
}
