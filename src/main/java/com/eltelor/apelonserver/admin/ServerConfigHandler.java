/*
 * Holds one shared in-memory copy of the server configuration: the log configuration XML read from
 * a file, and per-server Properties read through an XMLPropertyHandler and keyed by server or
 * connection name in a sorted map. setLogConfigFile and setServerPropFile load that state, and the
 * getters, setters and save methods rely on them having run first. Edits change only memory until
 * saveLogConfig or saveServerProp writes them back to the same paths. The editingConfig flag is
 * only stored here, so callers can coordinate exclusive editing.
 */
package com.eltelor.apelonserver.admin;

import com.eltelor.common.dom.ApelDOMParser;
import com.eltelor.common.dom.XMLWriter;
import com.eltelor.common.log4j.Categories;
import com.eltelor.common.xml.XMLPropertyHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** 
 * ServerConfigHandler provides methods for getting and setting the 
 * configuration for the EltelorServer which includes the 
 * properties for the server and the log4j.xml configuration file. 
 * Properties are read and stored in memory. All changes to the configuration 
 * are maintained in memory until the save methods are called.
 * 
 * ServerConfigHandler is a singleton.
 * 
 */
public class ServerConfigHandler 
{
	private String logConfigFile;
	private String serverPropFile;
	private String logConfigXML;
	
	/**
	 * Created lazily by getInstance; the private constructor keeps other code from making further
	 * instances.
	 */
	private static ServerConfigHandler serverConfigHandler;
	
	private boolean editingConfig = false;
	
	private XMLPropertyHandler xmlPropHandler;
	
	/**
	 * Map key for the main server's own properties, which come from the last entry of the parsed
	 * property list.
	 */
	protected static final String ELTELOR_SERVER = "EltelorServer";
	protected static final String ELTELOR_SERVER_LOG_PROP = "log";
	/**
	 * Property whose value, in each query server's Properties, becomes that server's map key.
	 */
	protected static final String QUERY_SERVER_PROP = "qs";
	/**
	 * Middle part of connection keys such as "alpha-connection-0".
	 */
	public static final String CONNECTION_TAG = "connection";
	
	// Keys are the server name, values are the Properties objects for each server
	// The Properties objects hold the configuration propoerties parsed from the 
	// XMLPropertyFile for each server.
	private TreeMap serverPropMap = new TreeMap();
		
	/**
	 * saveLogConfig writes this ahead of the serialized document, after the XML declaration in
	 * xmlPI.
	 */
	protected String docTypeDecl = "<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">";
	protected String xmlPI = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	
	private ServerConfigHandler()
	{};
	
	/**
	 * Reports only whether the file can be found and read; an existing empty file still gives
	 * true, because its content is the empty string rather than null.
	 */
	public boolean checkLogConfigFile(String filePath)
	{
		String fileContent = getFileContent(filePath);
		if (fileContent == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Returns the file's text, or null if the file is neither at the given path nor on the
	 * classpath, or if reading fails.
	 */
	private String getFileContent(String filePath)
	{
		BufferedReader reader;
		
		try
		{
			File file = new File(filePath);
			String fileName = filePath;
			
			boolean fileExistsLocally = file.exists();
			
			// the file wasn't found at the given path, so
			// look for the file on the classpath instead.
			if (!fileExistsLocally)
			{
				// The classpath lookup is made absolute from the root, so a path like "log4j.xml"
				// is searched as "/log4j.xml".
				URL url = this.getClass().getResource("/"+fileName);
				if (url != null)
				{
					// get the file from the classpath
					fileName = url.getFile();
				}
				else
				{
					return null;
				}
			}
			
			reader = new BufferedReader(new FileReader(fileName));
		
			StringBuffer xmlFileContentSB = new StringBuffer();
		
			String line = reader.readLine();
			while(line != null)
			{	
				// readLine strips line terminators and none are added back, so the returned text
				// is every line joined into one.
				xmlFileContentSB.append(line);
				line = reader.readLine();
			}
			reader.close();
		
			return xmlFileContentSB.toString();	
		}
		catch (Exception e)
		{
           	Categories.dataClient().error("Exception", e);
			return null;
        }
	}
	
	public static ServerConfigHandler getInstance()
	{
		if (serverConfigHandler == null)
		{
			serverConfigHandler = new ServerConfigHandler();
		}
		return serverConfigHandler;	
	}
	
	public String getLogConfigFile()
	{
		return logConfigFile;
	}

	
	public String getLogConfigXML()
	{
		return logConfigXML;
	}
	
	public String getServerPropFile()
	{
		return serverPropFile;
	}
	
	public boolean isEditingConfig()
	{
		return editingConfig;
	}
	
	/**
	 * Parses the in-memory XML into a DOM and writes it, formatted, to logConfigFile; a parse
	 * failure returns false before the file is touched.
	 */
	public boolean saveLogConfig() 
	{
		Document doc = null;
		
		String ls = System.getProperty("line.separator");

		try
		{	
			ApelDOMParser adp =  ApelDOMParser.getInstance();
			
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	spf.setValidating(false);
   	    	SAXParser sp = spf.newSAXParser();
 
    	 	sp.getParser().setDocumentHandler(adp);
	     	sp.getParser().setErrorHandler(adp);
	     	
     	 	// Resolve the log4j dtd from the classpath; other external
			// entities resolve to empty content
			URL url = this.getClass().getResource("/org/apache/log4j/xml/log4j.dtd");
			// The DTD's path also serves as the system id of the parsed XML, so the relative
			// "log4j.dtd" in the DOCTYPE resolves to a system id ending in log4j.dtd, and the
			// resolver below hands back the classpath copy.
			String dtdSystemId = url.getFile();

			InputStream is = url.openStream();
		    final InputSource dtdIs = new InputSource(is);
		    
		    sp.getParser().setEntityResolver(
		    	new EntityResolver() {
 			    	public InputSource resolveEntity(
 			    		String publicId, String systemId)
 			    	{
 			    		if (systemId.endsWith("log4j.dtd"))
 			    		{
	 						return dtdIs;
	 					}
 			    		else
 			    		{
 			    			return new InputSource(new StringReader(""));
 			    		}
        			}
        		});
     	 		
     				    		
     		// A null logConfigXML makes StringReader throw here, and the catch turns that into a
     		// false result.
     		InputSource xmlIs = new InputSource(new StringReader(getLogConfigXML()));
     		xmlIs.setSystemId(dtdSystemId);
	    	sp.getParser().parse(xmlIs);
	    	is.close();

			doc = adp.getDocument();
		}
		catch(Exception e)
		{
           	Categories.dataClient().error("Exception", e);
			return false;
		}
		
		try
		{
			XMLWriter xmlWriter = new XMLWriter(doc);

			xmlWriter.setFormattedOutput(true);

			StringBuffer xmlSB = new StringBuffer();
			
			// The saved file holds the XML declaration, a line separator, the DOCTYPE, another
			// line separator, then the formatted document.
			xmlSB.append(xmlPI);	
			xmlSB.append(ls);	
			
			xmlSB.append(docTypeDecl);	
			
			xmlSB.append(ls);	
			
			xmlSB.append(xmlWriter.toString());
		
			System.out.println("Saving Log Configuration in file "+logConfigFile);
			
			// Writing is skipped when no log config path is set; the method still returns true.
			if (logConfigFile != null)
			{				
				FileWriter logResultFile = new FileWriter(logConfigFile);
				logResultFile.write(xmlSB.toString());
				logResultFile.flush();
				logResultFile.close();
			}
		
			System.out.println("Log Configuration saved.");
        	Categories.dataClient().info("Log Configuration saved.");
			return true;
			
		}
        catch(IOException ioe)
        {
			System.out.println("Log Configuration not saved.");
	       	Categories.dataClient().error("IOException - Log Configuration not saved.", ioe);
			return false;
        }		
	}
	
	/**
	 * Asks the handler that loaded serverPropFile to save to that same path; before any
	 * setServerPropFile call the handler is null, so the result is false.
	 */
	public boolean saveServerProp() 
	{
		try
		{
			xmlPropHandler.saveProperties(getServerPropFile(), null, null);
			return true;
		}
		catch(Exception e)
		{
           	Categories.dataClient().error("Exception", e);
			return false;
		}
	}

	public void setEditingConfig(boolean editingConfig)
	{
		this.editingConfig = editingConfig;
	}
	
	/**
	 * Replaces logConfigXML with the file's content, discarding any unsaved XML edits, or sets it
	 * to null if the file cannot be found or read.
	 */
	public void setLogConfigFile(String logConfigFile)
	{
		this.logConfigFile = logConfigFile;
		logConfigXML = getFileContent(this.logConfigFile);
	}
	
	public void setLogConfigXML(String logConfigXML)
	{
		this.logConfigXML = logConfigXML;
	}

	/**
	 * If building the handler throws, the old map stays; a failure after this point leaves only
	 * the entries put before it.
	 */
	public void setServerPropFile(String serverPropFile)
	{
		this.serverPropFile = serverPropFile;
		
		try
		{
			xmlPropHandler = new 
				XMLPropertyHandler(this.serverPropFile);
		
			serverPropMap = new TreeMap();

			List multiProps = xmlPropHandler.getMultiProps();

			int size = multiProps.size();
			
			int i = 0;

			// all entries but the last are query servers; the last
			// element of each is the server's own properties, the rest
			// are its connections
			for (i = 0; i < size-1; i++)
			{
				// For example, a vector of three Properties puts element 2 under its qs value, say
				// "alpha", and elements 0 and 1 under "alpha-connection-0" and
				// "alpha-connection-1".
				Vector queryServer = (Vector)multiProps.get(i);
				int serverSize = queryServer.size();
				Properties serverProps = (Properties)queryServer.elementAt(serverSize-1);
				String key = serverProps.getProperty(QUERY_SERVER_PROP);
				
				serverPropMap.put(key, serverProps);
			
				for (int k = 0; k < serverSize-1; k++)
				{
					Properties props = (Properties)queryServer.elementAt(k);
					
					String connectionKey = key + "-" + CONNECTION_TAG + "-" + k;
					
					serverPropMap.put(connectionKey, props);
				}
				
			}
			// After the loop, i is size-1, the last entry; with an empty list, get(0) throws and
			// the catch logs it, leaving the map empty.
			Properties props = (Properties)multiProps.get(i);
			serverPropMap.put(ELTELOR_SERVER, props);
		
		}
		catch(Exception e)
		{
           	Categories.dataClient().error("Exception", e);
		}			
	}
	
	
	/**
	 * Joins the map keys with single spaces in the TreeMap's sorted order, e.g. "EltelorServer
	 * alpha alpha-connection-0"; an empty map gives the empty string.
	 */
	public String getServerList()
	{
		Iterator itr = serverPropMap.keySet().iterator();
		String serverList = "";
		
		while(itr.hasNext())
		{
			serverList += itr.next() + " ";
		}
		
		return serverList.trim();
	}
	
	/**
	 * Never returns null: an unknown server name or an unknown key both give the empty string.
	 */
	public String getServerProp(String serverName, String key) 
	{
		Properties serverProps = (Properties)serverPropMap.get(serverName);
		if (serverProps == null)
		{
			return "";
		}
		else
		{
			String serverPropValue = serverProps.getProperty(key);
			if (serverPropValue == null)
			{
				return "";
			}
			return serverPropValue;
		}
	}
	
	public void setServerProp(String serverName, String key, String value) 
	{
		// if changing the apelonserver log file, then set the 
		// log config file on the serverConfigHandler so it is 
		// loaded from disk
		if (serverName.equals(ELTELOR_SERVER))
		{
			if (key.equals(ELTELOR_SERVER_LOG_PROP))
			{
				// This goes through the singleton, the only instance, so logConfigXML is reloaded
				// from the new file before the property itself is stored.
				serverConfigHandler.setLogConfigFile(value);
			}
		}
		Properties serverProps = (Properties)
			serverPropMap.get(serverName);
		// No Properties are created for an unknown server name, so the value is dropped.
		if (serverProps != null)
		{
			serverProps.setProperty(key, value);
		}
	}
}
