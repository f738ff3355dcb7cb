/*
 * Keeps one process-wide table of sessions keyed by context name and runs as a daemon thread that
 * sweeps it. getStaticSessionTable creates and starts the thread on the first call. The thread
 * then calls cleanup every ten minutes with a twelve-hour idle limit, and on interruption runs one
 * last cleanup that counts every session as timed out. Table access is synchronized on the
 * instance, while the singleton creation and the login counter share staticLockObj.
 */
package tortevik.ws.model;

import tortevik.webapp.servlets.EDMBaseServlet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class TORTEVIKSessionTable extends Thread {
    
    private TORTEVIKSessionTable() {}

    /**
     * volatile lets the double-checked creation below hand a fully built instance to threads that
     * skip the lock.
     */
    private static volatile TORTEVIKSessionTable theStaticTable = null; 
    protected static final Object staticLockObj = new Object();
    
    public static TORTEVIKSessionTable getStaticSessionTable() {
        if (theStaticTable == null) {
            synchronized(staticLockObj) {
                if (theStaticTable == null) {
                    theStaticTable = new TORTEVIKSessionTable();
                    theStaticTable.setDaemon(true);
                    theStaticTable.start();
                }
            }
        }
        return theStaticTable;
    }
    
    @Override
    public void run() {
        while (true) {
	        try {
	            try {
	                for (;;) {
	                    try {
	                        cleanup();
	                    } catch (Exception e) {
	                        // a failed sweep is printed and tried again after the pause
	                        e.printStackTrace();
	                    }
	
	                    // An interrupt that arrives during cleanup clears the flag here and takes
	                    // the same exit path as one that arrives during sleep.
	                    if (Thread.interrupted())
	                        throw new InterruptedException();
	
	                    Thread.sleep(10*60*1000);  // 10 minutes
	                }
	            } catch (InterruptedException ie) {
	                System.err.println("TORTEVIKSessionCleaner interrupted.");
	            	// make an additional session cleanup
	                try { 
	                	cleanup(true);
	            	} catch (Throwable t) {
	            		// do nothing
	            	}
	            }
	            // After an interrupt the thread ends; any other exception escaping the inner loop
	            // is printed and the loop starts again.
	            return;
            } catch (Exception e) {
            	e.printStackTrace();
            	continue;
            }
        }
    }

    private static int m_loginNumber = 0;
    
    /**
     * Guarded by staticLockObj, so concurrent callers get distinct values: 1, 2, 3 and so on.
     */
    public static int getNewLoginNumber(){ synchronized (staticLockObj){m_loginNumber++; return m_loginNumber;}}
    
    private Hashtable<String,TORTEVIKSession> contextTable = new Hashtable<String,TORTEVIKSession>();
    
    /**
     * 12*60*60*1000 = 43,200,000 ms, well within int range before widening.
     */
    private long timeOut = 12*60*60*1000;  // 12 hours
    
    public void addContext(String contextName, TORTEVIKSession session) {
        synchronized(this) {contextTable.put(contextName, session);}
    }
    
    public TORTEVIKSession getContext(String contextName) {
    	synchronized(this) {return contextTable.get(contextName);}
    }
    
    public void removeContext(String contextName) {synchronized(this) {contextTable.remove(contextName);}}
    
    public ArrayList<TORTEVIKSession> getUserSessions(String userName, boolean allSessions) {
    	
    	// Example: "dom\bob" becomes "dom_bob", so eix = 8, and substring(1,8) of an id such as
    	// "Xdom_bob..." is compared against it.
    	userName = userName.replace('\\','_');
    	int eix = userName.length()+1;
    	//search for sessions whose id holds the user name right after the first character
    	ArrayList<TORTEVIKSession> al = new ArrayList<TORTEVIKSession>();
    	
    	synchronized (this) {
	    	Iterator<TORTEVIKSession> iter = contextTable.values().iterator();
	    	while (iter.hasNext()) {
	    		TORTEVIKSession edmSession = iter.next();
	    		// An id shorter than eix throws StringIndexOutOfBoundsException. Without
	    		// allSessions, sessions that have no log description are skipped.
	    		if (edmSession.getSessionId().substring(1, eix).equals(userName) &&
	    			(allSessions || edmSession.getLogDescription() != null)
	    		   ) 
	    		{
	    			al.add(edmSession);
    			}
	    	}
    	}
    	return al;
    }

    public void cleanup() {cleanup(false);}
        
    
    // should be called on timer, to clear too long-lasted sessions 
    public void cleanup(boolean killAll) {
        if (EDMBaseServlet.isDotNet) {
        	cleanup_dotnet(killAll);
        } else {
        	// with killAll every session counts as timed out
        	synchronized (this) {EDMBaseServlet.TORTEVIKSession_cleanup_java(contextTable, killAll ? -1 : this.timeOut);}
        }
    }
    
    
    private void cleanup_dotnet(boolean killAll) {

    	if (killAll) System.err.println("Final cleanup_dotnet start");
    	synchronized (this) {
	    	Iterator<String> iter = contextTable.keySet().iterator();
	    	// Names are collected and removed after the loop, because removing from contextTable
	    	// while iterating its key set would make the iterator throw
	    	// ConcurrentModificationException.
	    	ArrayList<String> al = new ArrayList<String>();
	    	while (iter.hasNext()) {
	    		String contextName = iter.next();
	    		TORTEVIKSession edmSession = contextTable.get(contextName);
	    		// Example: a session touched at 0 ms and checked at 43,200,001 ms is closed, while
	    		// one checked at exactly 43,200,000 ms is kept, because the test is strict.
	    		if (killAll || System.currentTimeMillis() - edmSession.getLastTouched() > timeOut) {
	    			System.out.println("Session "+edmSession.getSessionId()+" timed out.");
	    			// The session's files are deleted before its entry is dropped.
	    			edmSession.cleanup();
	    			al.add(contextName);
	    		}
	    	}
	    	//Remove closed context from HashTable
	    	for (String cn : al) {contextTable.remove(cn);}
    	}
    	if (killAll) System.err.println("Final cleanup_dotnet finish");
    }    	
}
