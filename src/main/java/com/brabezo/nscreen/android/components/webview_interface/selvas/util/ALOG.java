package com.brabezo.nscreen.android.components.webview_interface.selvas.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * API for sending log output.
 * 
 * <p>Generally you should only log by ALOG.d(msg);
 */
public class ALOG {
	/**
	 * When true, the tag becomes "[EDU]" plus the caller's file#line, and any tag that was passed
	 * moves into the message as "<tag> ".
	 */
	static public boolean useCallerString = true;
    public static boolean LogEnable = true;
    /**
     * Logs at DEBUG with a null message, so when caller strings are on the text is the caller's
     * method name.
     */
    static public void simple(){
    	if (LogEnable)
    		println(Log.DEBUG, null, null, null);	
    }
    /**
     * Send a {@link #INFO} log message.
     * @param msg The message you would like logged.
     */
    public static void i(String msg){
    	println(INFO, null, msg, null);
    }
    /**
     * Send a {@link #DEBUG} log message.
     * @param msg The message you would like logged.
     */
    public static  void d(String msg){
    	println(DEBUG, null, msg, null);
    }
    /**
     * Send an {@link #ERROR} log message.
     * @param msg The message you would like logged.
     */
    public static  void e(String msg){
    	println(ERROR, null, msg, null);
    }
    /**
     * Send a {@link #VERBOSE} log message.
     * @param msg The message you would like logged.
     */
    public static  void v(String msg){
    	println(VERBOSE, null, msg, null);
    }
    /**
     * Send a {@link #WARN} log message.
     * @param msg The message you would like logged.
     */
    public static  void w(String msg){
    	println(WARN, null, msg, null);
    }
    /**
     * Send a {@link #ASSERT} log message.
     * @param msg The message you would like logged.
     */
    public static  void wtf(String msg){
    	println(ASSERT, null, msg, null);
    }
    /**
     * Send a {@link #INFO} log of Exception e.
     * @param e An exception to log
     */
    public static  void i(Throwable e){
    	println(INFO, null, null, e);
    }
    /**
     * Send a {@link #DEBUG} log of Exception e.
     * @param e An exception to log
     */
    public static  void d(Throwable e){
    	println(DEBUG, null, null, e);
    }
    /**
     * Send an {@link #ERROR} log Exception e.
     * @param e An exception to log
     */
    public static  void e(Throwable e){
    	println(ERROR, null, null, e);
    }
    /**
     * Send a {@link #VERBOSE} log Exception e.
     * @param e An exception to log
     */
    public static  void v(Throwable e){
    	println(VERBOSE, null, null, e);
    }
    /**
     * Send a {@link #WARN} log Exception e.
     * @param e An exception to log
     */
    public static  void w(Throwable e){
    	println(WARN, null, null, e);
    }
    /**
     * Send a {@link #ASSERT} log of Exception e.
     * @param e An exception to log
     */
    public static  void wtf(Throwable e){
    	println(ASSERT, null, null, e);
    }
	/**
	 * Returns the text appended for a throwable; empty for null or an
	 * UnknownHostException in the cause chain, otherwise an empty writer's text.
	 * @param e The throwable
	 */
	public static String getStackTraceString(Throwable e) {
		if (e == null) {
			return "";
		}

		// Walks the whole cause chain, so an UnknownHostException at any depth yields "".
		while (e!=null){
			if (e instanceof UnknownHostException){
				return "";
			}
			
			e = e.getCause();
		}
		StringWriter sw = new StringWriter();
	    return sw.toString();
	}
	
    /**
     * Priority constant for the println method; use ALOG.v.
     */
    public static final int VERBOSE = 2;

    /**
     * Priority constant for the println method; use ALOG.d.
     */
    public static final int DEBUG = 3;

    /**
     * Priority constant for the println method; use ALOG.i.
     */
    public static final int INFO = 4;

    /**
     * Priority constant for the println method; use ALOG.w.
     */
    public static final int WARN = 5;

    /**
     * Priority constant for the println method; use ALOG.e.
     */
    public static final int ERROR = 6;

    /**
     * Priority constant for the println method.
     */
    public static final int ASSERT = 7;
    
    /**
     * Priority constant meaning no log output.
     */
    public static final int NONE = -1;

	public interface LogNode {
		/**
		 * Prints a message.
		 * @param priority Log level of the message
		 * 			(for example {@link #VERBOSE}, {@link #INFO}, {@link #ASSERT})
		 * @param tag Tag associated with the message
		 * @param msg The message itself
		 * @param tr A throwable exception whose stack trace should be logged
		 */
		void println(int priority, String tag, String msg, Throwable tr);
	}

	/**
	 * This is the default node. A null message becomes the caller's method name, or "" when caller
	 * strings are off. Output goes to System.out only when caller strings are off and the tag is
	 * null; otherwise it goes to Log.
	 */
	private static LogNode mLogNode = new LogNode() {
		public void println(int priority, String tag, String msg, Throwable tr) {
			
			if(msg == null) {
				if(useCallerString)
					msg = ALOG.getCallerMethodName();
				else
					msg = "";
			}
			if (useCallerString){
				
				if (tag!=null)
					msg = "<"+ tag +"> "+msg;
				// Caller info is read from frame 6 at a fixed depth. That frame is the app code
				// only when one public wrapper such as d(msg) calls println with four arguments.
				// Going through println(int,String,String), or calling println directly, shifts
				// which frame is reported.
				tag = "[EDU]"+ALOG.getCallerString();
			}
													
			if(tr != null)
				msg += "\n" + ALOG.getStackTraceString(tr);
			if (tag == null){
				System.out.print(msg);
			}else{
				Log.println(priority, tag, msg);
			}
		}
	};


	public static LogNode getLogNode() {
		return mLogNode;
	}

	public static void setLogNode(LogNode node) {
		mLogNode = node;
	}

	public static void println(int priority, String tag, String msg, Throwable tr) {
		// Messages are dropped while LogEnable is false or the node is null.
		if (mLogNode != null && LogEnable) {
			mLogNode.println(priority, tag, msg, tr);
		}
	}
	public static void println(int priority, String tag, String msg) {
		println(priority, tag, msg,null);
	}
    public static void v(String tag, String msg, Throwable tr) {
    	println(VERBOSE, tag, msg, tr);
    }

    public static void v(String tag, String msg) {
    	println(VERBOSE, tag, msg,null);
    }

    public static void d(String tag, String msg, Throwable tr) {
    	println(DEBUG, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
    	println(DEBUG, tag, msg,null);
    }

    public static void i(String tag, String msg, Throwable tr) {
    	println(INFO, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
    	println(INFO, tag, msg,null);
    }

    public static void w(String tag, String msg, Throwable tr) {
    	println(WARN, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
    	println(WARN, tag, msg,null);
    }

    public static void w(String tag, Throwable tr) {
    	println(WARN, tag, null, tr);
    }
    
    public static void e(String tag, String msg, Throwable tr) {
    	println(ERROR, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
    	println(ERROR, tag, msg,null);
    }
    
    public static void wtf(String tag, String msg, Throwable tr) {
    	println(ASSERT, tag, msg, tr);
    }

    /**
     * Send a {@link #ASSERT} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void wtf(String tag, String msg) {
    	println(ASSERT, tag, msg,null);
    }
    
    public static void wtf(String tag, Throwable tr) {
    	println(ASSERT, tag, null, tr);
    }
    
    public static String getCallerMethodName() {
    	StackTraceElement[] cSE =  Thread.currentThread().getStackTrace();
    	try {
			// Stacks of six frames or fewer yield "".
			if(cSE.length <= 6)
				return "";
			else
				return "call At " + cSE[6].getMethodName() + "()";
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		} catch (NullPointerException e) {
			return "";
		}
	}

    public static String getCallerString(){
    	StackTraceElement[] cSE =  Thread.currentThread().getStackTrace();
    	try {
    		if(cSE.length <= 6)
    			return "";
    		else
    			return cSE[6].getFileName() + "#" + cSE[6].getLineNumber() +" ";
    	} catch (ArrayIndexOutOfBoundsException e) {
    		return "";
		} catch (NullPointerException e) {
			return "";
		}
	}
	/**
	 * depth counts frames from the top of Thread.getStackTrace, which includes frames for
	 * getStackTrace and for this method.
	 */
	public static String getCallerString(int depth) {
		StackTraceElement[] cSE =  Thread.currentThread().getStackTrace();
		
		try {
			if(cSE.length <= depth)
				return "";
			else
				return cSE[depth ].getFileName() + "#" + cSE[depth ].getLineNumber() +" ";
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		} catch (NullPointerException e) {
			return "";
		}	
	}
    
    /**
     * Synchronized so that concurrent calls in this process do not interleave rotation and
     * appends. Files rotate at 10 MiB (10485760 bytes) and are numbered 001 to 003.
     */
    static public synchronized void df(String LOG_FILE_DIRECTORY, String LOG_FILE_NAME_PREFIX , String message) {
    	Log.d(ALOG.getCallerString() , message);
    	ALOG.fileLogWriteSplitbyteLn(LOG_FILE_DIRECTORY, LOG_FILE_NAME_PREFIX , message, 1024*1024*10, 3);
    	return ;
    }
    
    static private boolean fileLogWriteSplitbyteLn(String LOG_FILE_DIRECTORY, String LOG_FILE_NAME_PREFIX , String message, long maxsize, int count){
    	new File(LOG_FILE_DIRECTORY).mkdirs();
		File[] files = new File(LOG_FILE_DIRECTORY).listFiles(new FilenameFilter() {
			Pattern p = Pattern.compile("^"+LOG_FILE_NAME_PREFIX+"[0-9][0-9][0-9].txt$");
			public boolean accept(File dir, String name) {
				
				if(p.matcher(name).find())
					return true;
				else
					return false;
			}
		});
		
		TreeMap<Integer, File> fileMap = new TreeMap<Integer, File>();
		
		for(File f : files) {
			fileMap.put(Integer.parseInt(
					f.getName().replace(LOG_FILE_NAME_PREFIX, "").replace(".txt", "")
					) , f);
		}
		File file = new File(LOG_FILE_DIRECTORY, LOG_FILE_NAME_PREFIX+"001.txt");
		// Size is checked before appending, so 001 can exceed maxsize by one message before it
		// rotates.
		if(file.exists() && file.length() > maxsize) {
			moveLogFile(LOG_FILE_DIRECTORY, LOG_FILE_NAME_PREFIX, 1, count);
		}
		try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(file,true))) {
			bufWriter.write(getTimeString() + "	" + message);
			bufWriter.newLine();
		} catch(IOException e) {
			return false;
		}
		return true;
    }
    
    @SuppressLint("SimpleDateFormat")
	private static String getTimeString() {
		Date date = new Date();
		// A new formatter is made per call because SimpleDateFormat instances are not meant to be
		// shared across threads. It yields local time as "yyyy-MM-dd, HH:mm:ss".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
		return sdf.format(date).toString();
	}
	private static void moveLogFile(String LOG_FILE_DIRECTORY, String LOG_FILE_NAME_PREFIX, int startLogFileIndex, int lastLogFileIndex) {
		String fileName = String.format(LOG_FILE_NAME_PREFIX+"%03d.txt", startLogFileIndex);
		File orgFile = new File(LOG_FILE_DIRECTORY, fileName);
		if(!orgFile.exists())
			return ;
		// The file at the last index is deleted rather than renamed.
		if(startLogFileIndex >= lastLogFileIndex) {
			orgFile.delete();
			return;
		}
		String fileName2 = String.format(LOG_FILE_NAME_PREFIX+"%03d.txt", startLogFileIndex + 1);
		File tempFile = new File(LOG_FILE_DIRECTORY, fileName2);
		if(tempFile.exists()) {
			// Recursing first empties each higher slot before renaming into it. With count 3, 003
			// is deleted, then 002 becomes 003, then 001 becomes 002.
			moveLogFile(LOG_FILE_DIRECTORY, LOG_FILE_NAME_PREFIX, startLogFileIndex + 1, lastLogFileIndex);
		}
		orgFile.renameTo(tempFile);
	}
	
	static public boolean fileLogWriteLn(String LOG_FILE_DIRECTORY, String LOG_STR){
		try {
			// LOG_FILE_DIRECTORY is used as the full file path here. Append is false, so each call
			// replaces the file's contents with one line.
			BufferedWriter bufWriter = new BufferedWriter(new FileWriter(LOG_FILE_DIRECTORY,false));
			bufWriter.write(LOG_STR);
			bufWriter.newLine();
			bufWriter.close();
		} catch(IOException e) {
			return false;
		}
		return true;
	}
}
