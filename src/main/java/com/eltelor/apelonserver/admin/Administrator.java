package com.eltelor.apelonserver.admin;

/**
 * The Administrator interface contains definition of the commands executed 
 * to administer an EltelorServer.
 * 
 */
public interface Administrator
{	
	// command to shut down server
	public final static String SHUTDOWN = "shutdown";
	
	// command to restart server
	public final static String RESTART = "restart";
	
	// command to get number of client connections
	public final static String GETCLIENTSSIZE = "getclientssize";
	
	// command to get number of active threads
	public final static String GETACTIVETHREADS = "getactthreads";
	
	// command to get number of active Db connections
	public final static String GETACTIVEDBCONN = "getactdbconn";
	
	// command to get number of current threads
	public final static String GETCURRTHREADCOUNT = "getcurrthreadcount";
		
	// command to determine type of server
	public final static String GETQUERYSERVERTYPE = "getQueryServerType";
	
	// command to close connection to server
	public final static String EXIT = "exit";
	
	// indicates successful execution of command
	public final static String OKAY = "okay";
	
	// indicates failed execution of command
	public final static String ERROR = "error";
	
	// command to ask if a log configuration file exists
	public final static String CHECKLOGCONFIGFILE = "checklogconfigfile";
	
	// command to start edit configuration
	public final static String EDITCONFIG = "editconfig";

	// command to get contents of log configuration file
	public final static String GETLOGCONFIGXML = "getlogconfigxml";
	
	// command to get one of the server properties
	public final static String GETSERVERPROP = "getserverprop";
	
	// command to set new contents of the Log File after edited in client
	public final static String SAVELOGCONFIGXML = "savelogconfigxml";
	
	// command to save server properties
	public final static String SAVESERVERPROP = "saveserverprop";
	
	// command to edit one of the server properties
	public final static String SETSERVERPROP = "setserverprop";	

	// command to stop edit configuration
	public final static String STOPEDITCONFIG = "stopeditconfig";

	// command to get the names of the configured servers
	public final static String GETSERVERLIST = "getserverlist";

	public void setEnableLogging(boolean b);

	public void shutdown();

	public void restart();
	
	public int getActiveThreadCount();
	
	public int getActiveDbConnCount();
	
	public int getCurrThreadCount();
	
	public int getClientConnectionsSize();
	
}
