package com.eltelor.apelonserver.admin;

import com.eltelor.apelonserver.server.RemoteServerSocket;
import com.eltelor.common.log4j.Categories;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Administrator implementation for a server. It handles commands sent to the
 * server over a socket and sends back a response.
 * 
 * An instance of AdminServer is set up with a port to listen on for requests.
 * 
 * When a request is received, a new RequestHandler will be created and started 
 * in a new thread.
 * 
 * Editing the server configuration involves setting a flag so no other 
 * Administrator can edit configuration at the same time.
 * 
 * The socket connection works by sending command strings and getting response 
 * strings.  Each command line sent and response read must be 
 * terminated by a newline.  For example:
 * 			"shutdown\n"
 * The response from the AdminServer will be 
 * 			"okay\n"
 * 
 * NOTE:
 * For commands that expect data (e.g. a String or Boolean), the data will be 
 * returned for the command.
 * 
 */
public class AdminServer extends Thread
	implements Administrator
{
	private RemoteServerSocket svr = null;
	private ServerSocket svr_socket = null;
	private boolean sd = false;

	private String logConfigFile;
	private String serverPropFile;
	
	private ServerConfigHandler serverConfigHandler = ServerConfigHandler.getInstance();
    
	public AdminServer(RemoteServerSocket svr)
	{
		this.svr = svr;
	}
	
	public void initPort(int port)
	{
		try
		{
			svr_socket = new ServerSocket(port);
			Categories.dataServer().info("AdminServer running on port[" 
					+port+"]");
		}
		catch(Exception e)
		{
			Categories.dataServer().error("Exception - Problem running " +
					"AdminServer on port[" + port +"]", e);
		}
	}

	public void run()
	{
		try
		{
			while(true)
			{
				try
				{
					if(sd)
					{
						svr_socket.close();
						System.exit(0);
					}
					Socket sock = svr_socket.accept();
					Runnable r = new RequestHandler(sock);
					Thread t = new Thread(r);
					t.start();
				}catch(SocketException e)
				{
					// a requested shutdown closes the listener to wake accept: no error then
					if(!sd)
						Categories.dataServer().error(
							"SocketException: socket scrogged by client", e);
				}
			}
		}catch(Exception e)
		{
			Categories.dataServer().error(
				"Exception: major error in admin server", e);
		}
	}

	public String executeCommand(String cmd)
	{
		if(cmd.equals(Administrator.SHUTDOWN))
		{
			shutdown();
			return Administrator.OKAY;
		}
		else if(cmd.equals(Administrator.GETQUERYSERVERTYPE))
		{
			return new Boolean(true).toString();
		}
		else if (cmd.equals(Administrator.GETACTIVETHREADS))
		{
			return new Integer(getActiveThreadCount()).toString();
			
		}
		else if (cmd.equals(Administrator.GETACTIVEDBCONN))
		{
			return new Integer(getActiveDbConnCount()).toString();
		}
		else if (cmd.equals(Administrator.GETCURRTHREADCOUNT))
		{	
			return new Integer(getCurrThreadCount()).toString();
		}
		else if (cmd.equals(Administrator.GETCLIENTSSIZE))
		{
			return new Integer(getClientConnectionsSize()).toString();
		}
		else if (cmd.startsWith(Administrator.GETSERVERLIST))
		{
			return serverConfigHandler.getServerList();
		}
		else if (cmd.startsWith(Administrator.GETSERVERPROP))
		{	
			// parse out serverName
			String serverName = cmd.substring(cmd.indexOf("server=")+7, cmd.indexOf("key=")-1).trim();
			// parse out key
			String key = cmd.substring(cmd.indexOf("key=")+4);

			return serverConfigHandler.getServerProp(serverName, key);
		}
		else if (cmd.equals(Administrator.EDITCONFIG))
		{
			boolean gotEdit = editConfig();
			return (new Boolean(gotEdit).toString());
		}
		else if (cmd.equals(Administrator.STOPEDITCONFIG))
		{
			boolean wasEditing = stopEditConfig();
			return (new Boolean(wasEditing).toString());
		}
		else if (cmd.startsWith(Administrator.SETSERVERPROP))
		{
			// parse out serverName
			String serverName = cmd.substring(cmd.indexOf("server=")+7, cmd.indexOf("key=")-1).trim();
			// parse out key
			String key = cmd.substring(cmd.indexOf("key=")+4, cmd.indexOf("value=")-1).trim();
			// parse out value
			String value = cmd.substring(cmd.indexOf("value=")+6);
					
			serverConfigHandler.setServerProp(serverName, key, value);
			
			return (new Boolean(true).toString());
		}
		else if (cmd.startsWith(Administrator.SAVESERVERPROP))
		{
			boolean saved = serverConfigHandler.saveServerProp();
			return (new Boolean(saved).toString());
		}
		else if (cmd.startsWith(Administrator.GETLOGCONFIGXML))
		{	
			return serverConfigHandler.getLogConfigXML();
		}
		else if (cmd.startsWith(Administrator.SAVELOGCONFIGXML))
		{
			String logConfigXML = cmd.substring(Administrator.SAVELOGCONFIGXML.length());
			
			serverConfigHandler.setLogConfigXML(logConfigXML);
			
			boolean saved = serverConfigHandler.saveLogConfig();
			return (new Boolean(saved).toString());
		}
		else if (cmd.startsWith(Administrator.CHECKLOGCONFIGFILE))
		{
			String logConfigFile = cmd.substring(Administrator.CHECKLOGCONFIGFILE.length());
						
			boolean exists = serverConfigHandler.checkLogConfigFile(logConfigFile);
			return (new Boolean(exists).toString());
		}
		else
		{
			return cmd + " is an unsupported command";
		}
	}

	/**
	 * Shuts down the server and flags the admin server to exit.
	 */
	public void shutdown()
	{
		try
		{
			Categories.dataServer().info("AdminServer shutting down..");
			svr.shutdown();
			sd = true;
        }
        catch(Exception e)
        {
			Categories.dataServer().error(
				"Exception: unable to shutdown", e);
        }
	}

	public void restart()
	{
	}
	
	
	/**
	 * Returns the number of active threads
	 */
	public int getActiveThreadCount()
	{
		return (svr.getActiveThreadCount());
	}
	

	/**
	 * Returns the number of active db connections
	 */
	public int getActiveDbConnCount()
	{
		return (svr.getActiveDbConnCount());
	}
	
	/**
	 * Returns the current number of threads
	 */
	public int getCurrThreadCount()
	{
		return (svr.getCurrThreadCount());
	}
	
	/**
	 * Returns the current number of client connections 
	 */
	public int getClientConnectionsSize()
	{
		return (svr.getClientConnectionsSize());
	}
	
	public void setEnableLogging(boolean flag)
	{
	}
	
	public void setLogConfigFile(String logConfigFile)
	{		
		this.logConfigFile = logConfigFile;
	}
	
	public void setServerPropFile(String serverPropFile)
	{
		this.serverPropFile = serverPropFile;
	}
	
	public synchronized boolean editConfig()
	{

		if (serverConfigHandler == null)
		{
			serverConfigHandler = ServerConfigHandler.getInstance();
		}
		
		if (serverConfigHandler.isEditingConfig())
		{
			return false;
		}
		
		serverConfigHandler.setLogConfigFile(logConfigFile);
		serverConfigHandler.setServerPropFile(serverPropFile);
		serverConfigHandler.setEditingConfig(true);
		
		Categories.dataServer().debug("Config editing started.");
		
		return true;
	}
	
	public synchronized boolean stopEditConfig()
	{
		if (serverConfigHandler != null && serverConfigHandler.isEditingConfig())
		{
			Categories.dataServer().debug("Config editing stopped.");

			serverConfigHandler.setEditingConfig(false);
			return true;
		}
		return false;
	}
    
	/**
	 * RequestHandler is run in a new thread that executes the commands from a 
	 * socket connection to the AdminServer. 
	 * AdminServer.executeCommand is called to process each command.
	 */
	private class RequestHandler implements Runnable
	{
		private Socket mySocket;
		private boolean editingConfig = false;

		/** 
		 * RequestHandler constructor 
		 * 
		 * @param socket the socket the client is connecting to the server on
		 */
		public RequestHandler(Socket socket)
		{
			this.mySocket = socket;
		}
		
		/**
		 * Reads from the socket and then calls executeCommand on the 
		 * socket data.  Then writes the response to the socket
		 */
		public void run()
		{
			String cmd = null;
			String result = null;
			try
			{
				Categories.dataServer().debug("Handling request for " + 
						mySocket.getInetAddress().getHostAddress());
				// the admin port asks for the same account as the query port
				if (!svr.accepts(mySocket))
				{
					Categories.dataServer().info("Refused an admin client from " + 
							mySocket.getInetAddress().getHostAddress());
					return;
				}
				PrintWriter outs = new PrintWriter(
							mySocket.getOutputStream(), true);
				BufferedReader ins = new BufferedReader(
							new InputStreamReader(mySocket.getInputStream()));
				while((cmd = ins.readLine()) != null)
				{
					Categories.dataServer().debug("SOCKET IN:"+cmd);
					result = executeCommand(cmd);
					
					Categories.dataServer().debug("SOCKET OUT:"+result);
					outs.println(result);
					if (sd)
					{
						// wakes run() from accept, so that it sees sd and ends the process
						svr_socket.close();
					}
					
					if (cmd.equals(Administrator.EDITCONFIG) && result.equals("true"))
					{
						editingConfig = true;
					}
					else if (cmd.equals(Administrator.STOPEDITCONFIG))
					{
						editingConfig = false;
					}
				}
				mySocket.close();
				
				Categories.dataServer().debug("Socket closed.");
			} catch (IOException e)
			{
				Categories.dataServer().error("IOException: major error in "
					+ "admin server request handler" ,e);
			} finally
			{
				if (editingConfig)
				{
					stopEditConfig();
				}
				try
				{
					mySocket.close();
				} catch (IOException e) {}
			}
		}
	}
}
