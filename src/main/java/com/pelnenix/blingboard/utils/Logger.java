/*
 * Keeps one lazily created Logger that appends timestamped lines to a private file in app storage.
 * The Context is static and shared. getInstance(Context) stores only the first one it gets, and
 * setContext replaces it. Until a context is set, each file operation throws inside its try block
 * and the exception is dropped, so writes are lost and reads return the not-found text.
 */
package com.pelnenix.blingboard.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class Logger {

	public static Logger instance;
	static Context context;
	static String logFileName = "log.txt";

	public Logger(){
	}
	
	public void Log(Exception ex) {
		if (ex != null)
			appendLogEntry(ex.toString());
	}
	
	public void Log(Exception ex,  String message) {
		appendLogEntry(message + ":\t" +ex.toString());
	} 
	
	public void Log(String text) 
	{
		appendLogEntry(text);
	}
	
	private void appendLogEntry(String text) {
		
		try {
			
			Date d = new Date(System.currentTimeMillis());
			
			// Each entry is the local-time string, a tab, then the text, with a newline appended
			// in writeToLogFile.
			String logEntry = d.toLocaleString() + ":\t"+text;
			writeToLogFile(logEntry, Context.MODE_APPEND);
		} catch(Exception ex) { }
	}
	
	private void writeToLogFile(String text, int mode) {
		
		try {
			FileOutputStream fos = context.openFileOutput(logFileName, mode);
			fos.write(text.getBytes());
			// Empty text writes no newline, so clearLogFile leaves a zero-length file.
			if (text.length() > 0)
				fos.write('\n');
			fos.close();
		} catch(Exception ex) { }
	}
	
	public void clearLogFile() {
		
		// MODE_PRIVATE without MODE_APPEND truncates the existing file.
		writeToLogFile("", Context.MODE_PRIVATE);
	}
	
	public String getLogFileContent() {
		
		try {
			FileInputStream fis = context.openFileInput(logFileName);
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
			return new String(buffer);
		} catch(Exception ex) { }
		return "No Log File Found";
	}	
	
	public static Logger getInstance(Context context) {
		
		if (Logger.context == null)
			Logger.context = context;
		
		return getInstance();
	}
	
	public static Logger getInstance() {
		
		if (instance == null) 
			instance = new Logger();
		 
		return instance;
	}
	
	public static void setContext(Context con) {
		
		context = con;
	}
	
	
}
