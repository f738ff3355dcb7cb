/*
 * Holds per-login state for one web-service session: an EDMContext, encodings, a repository name,
 * option bits, named attributes and the files being transferred, keyed by file name. Most
 * accessors for context, encodings and repository refresh lastTouched, so plain use counts as
 * activity for the idle timeout that TORTEVIKSessionTable checks. cleanup deletes the tracked
 * files, either locally or through EDMBaseServlet, depending on EDMBaseServlet.isDotNet.
 */
package tortevik.ws.model;

import edm.edom3.EDMContext;

import tortevik.webapp.WebServiceLogDescription;
import tortevik.webapp.servlets.EDMBaseServlet;

import java.util.Hashtable;
import java.util.Iterator;

public class TORTEVIKSession {
	
	public int loginNumber;

	private long lastTouched;
	/**
	 * Starts with the current time as last activity and with no options set.
	 */
	public TORTEVIKSession(String sessionId)
	{
		lastTouched = System.currentTimeMillis();
		this.sessionId = sessionId;
		options = 0;
	}

	private WebServiceLogDescription logDescription = null;
	
	/**
	 * Returns null for an absent name.
	 */
	public Object getAttribute(String name) { return attrs.containsKey(name) ? attrs.get(name) : null; }
	public void removeAttribute(String name) { if (attrs.containsKey(name)) attrs.remove(name); }
	/**
	 * Hashtable rejects null values, so a null val throws NullPointerException after any old value
	 * has already been removed.
	 */
	public void setAttribute(String name, Object val) { 
		removeAttribute(name); 
		attrs.put(name, val); }

	public String getSessionId() { return sessionId; }
	
	public WebServiceLogDescription getLogDescription() {return logDescription;}
	/**
	 * When a description is already set, the new one takes over its logNumber, so replacing the
	 * description keeps the log number; passing null clears the field without copying.
	 */
	public void setLogDescription(WebServiceLogDescription logDescription) { 
		lastTouched = System.currentTimeMillis();
		if (this.logDescription != null && logDescription != null) {
			logDescription.logNumber = this.logDescription.logNumber;
		}
		this.logDescription = logDescription;}

	private EDMContext context;
	public EDMContext getContext() { lastTouched = System.currentTimeMillis(); return context;}
	public void setContext(EDMContext context) { lastTouched = System.currentTimeMillis(); this.context = context; }

	private String edmEncoding = "UTF-8";
	public String getEdmEncoding() { lastTouched = System.currentTimeMillis(); return edmEncoding;}
	public void setEdmEncoding(String edmEncoding) { lastTouched = System.currentTimeMillis(); this.edmEncoding = edmEncoding; }

	private String resultEncoding = "UTF-8";
	private String repository = "DataRepository"; //default is DR

	public String getRepository() { lastTouched = System.currentTimeMillis(); return repository;}
	public void setRepository(String repository) { lastTouched = System.currentTimeMillis(); this.repository = repository; }
	
	public String getResultEncoding() { lastTouched = System.currentTimeMillis(); return resultEncoding;}
	public void setResultEncoding(String resultEncoding){ lastTouched = System.currentTimeMillis(); this.resultEncoding = resultEncoding; }


	private String sessionId;
	/**
	 * Unlike the other getters, this leaves lastTouched unchanged, so idle checks do not reset it.
	 */
	public long getLastTouched() { return lastTouched; }
	
	public void setTouchedNow() { lastTouched = System.currentTimeMillis(); }
	public void setLastTouched(long lastTouched) { this.lastTouched = lastTouched; }
	
	private long options;
	/**
	 * Bits accumulate; 0 clears every option.
	 */
	public void setOption(long newOption) { options = (newOption == 0L) ? 0L : (options | newOption); }
	public long getOptions() { return options; }
	
	/**
	 * Keyed by FileTransferInfo.fileName, which is also the path deleted from disk; a second entry
	 * with the same name replaces the first.
	 */
	private Hashtable<String,FileTransferInfo> fileTransfers = new Hashtable<String,FileTransferInfo>();
	
	public void setFileTransferInfo(FileTransferInfo transferInfo) {
		synchronized(this) {
			fileTransfers.put(transferInfo.fileName, transferInfo);
		}
	}
	
	public FileTransferInfo getFileTransferInfo(String fileName) {
		synchronized(this) {
			return fileTransfers.get(fileName);
		}
	}
	
	/**
	 * An untracked name leaves both the disk and the table untouched; a tracked entry is dropped
	 * even if File.delete returns false.
	 */
	public void removeFileAndFileTransferInfo(String fileName) {
		synchronized(this) {
			FileTransferInfo transferInfo = fileTransfers.get(fileName);
			if (transferInfo != null) {
				java.io.File f = new java.io.File(fileName);
				f.delete();
				fileTransfers.remove(fileName);
			}
		}
	}
		
	private Hashtable<String,Object> attrs = new Hashtable<String,Object>();
	
	/**
	 * Deletes every tracked file and then empties the table, holding the session lock that the
	 * transfer methods also take, so no entry is added midway.
	 */
	private void removeAllTemporaryFiles_dotnet() {
		synchronized(this) {
			Iterator<FileTransferInfo> iter = fileTransfers.values().iterator();
			while (iter.hasNext()) {
				FileTransferInfo fileTransferInfo = iter.next();
				java.io.File f = new java.io.File(fileTransferInfo.fileName);
				f.delete();
			}
			fileTransfers.clear();
		}
	}
	
	// clears all temporary files
	public void cleanup() {
		// Both branches hold the session lock while the files are handled; the other branch passes
		// the live table to EDMBaseServlet.
		if (EDMBaseServlet.isDotNet) {
			removeAllTemporaryFiles_dotnet(); 
		} else {
			synchronized (this) {EDMBaseServlet.TORTEVIKSession_removeAllTemporaryFiles_java(fileTransfers);}
		}
	}

}
