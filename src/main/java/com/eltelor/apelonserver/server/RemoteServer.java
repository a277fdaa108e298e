package com.eltelor.apelonserver.server;

import com.eltelor.apelonserver.EltelorHeader;
import com.eltelor.apelonserver.ErrorMarshaller;
import com.eltelor.common.log4j.Categories;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * RemoteServer --
 * <p> This is the base class for all remote servers.  It composes the pool, cache, and server,
 * and provides a factory interface for creating query servers.
 * <p>  After the creation of a Remote Server, it is ready for queries from the client through:
 *<pre>
 * <code>public String executeQueryRemote(String qry);</code>
 * </pre>
 *
 */
public abstract class RemoteServer {
	/**
	 * toString returns this class name until a subclass replaces fStringRep, as RemoteServerFile
	 * does with its file name.
	 */
	protected  String fStringRep = RemoteServer.class.getName();
	QueryServerPool svr_pool = null;
	Hashtable       serverPoolTable = new Hashtable();
    /**
     * This flag is static, so it is shared by every RemoteServer. QueryServer.setDtd reads it when
     * it tests a DTD.
     */
    protected static boolean xmlParserValid = true;
    private ErrorMarshaller fErrorMarshaller;

    /**
     * Base constructur constructs the default pool & hashtable
     */
    protected RemoteServer() {
        // The default pool is registered under both "default" and the XML header, so both keys
        // resolve to this same pool object.
        svr_pool = new QueryServerPool();
        serverPoolTable.put(EltelorHeader.DEFAULT_HEADER, svr_pool);
        serverPoolTable.put(EltelorHeader.XML_HEADER, svr_pool);
    }

    /**
     * This processes query request made via a remote, RPC call
     */
    protected String executeQuery(String query) {

    	// Only an exact, case-sensitive "PING" is answered here, with the current time and without
    	// touching any pool. The query must not be null.
    	if (query.equals("PING")) {
            return new Date().toString();
		}

		try {
			// This always runs on the default pool; pools registered under other headers are not
			// reached through this method.
			return svr_pool.executeQuery(query);
		} catch (Exception ex) {
            Categories.dataIo().error("Exception: [Error somewhere in server pool execute]", ex);
            // Exceptions are returned as marshalled error text rather than thrown, so a remote
            // caller always gets a String back.
            return errorMarshaller().marshal(ex);
		}
    }
    public void setQueryServer(String header,
    						   String serverClass,
							   String[] connectionArgs,
							   int    maxPoolSize,
							   int    maxCacheSize,
							   RemoteServerType connType) throws ClassNotFoundException
	{
		// The first registration of a header wins. A repeated header is only logged, and the new
		// class, args and sizes are dropped.
		QueryServerPool _svr_pool = getQueryServerPool(header);
		if(_svr_pool == null){
			_svr_pool = new QueryServerPool();
			_svr_pool.setQueryServer(Class.forName(serverClass));
			_svr_pool.setConnectionArgs(connectionArgs);
			_svr_pool.setMaxPoolSize(maxPoolSize);
			_svr_pool.setMaxCacheSize(maxCacheSize);
			_svr_pool.setConnectionType(connType);
			serverPoolTable.put(header,_svr_pool);
		}
		else{
		    Categories.dataIo().info("duplicate header !!!"+header + " " + _svr_pool.getClass().getName());
		}
    }
    public void setQueryServer(String header,
    						   String serverClass,
							   List connectionArgs,
							   int    maxPoolSize,
							   int    maxCacheSize,
							   RemoteServerType connType) throws ClassNotFoundException
	{
		QueryServerPool _svr_pool = this.getQueryServerPool(header);
		if(_svr_pool == null){
			_svr_pool = new QueryServerPool();
			_svr_pool.setQueryServer(Class.forName(serverClass));
			_svr_pool.setConnectionArgs(connectionArgs);
			_svr_pool.setMaxPoolSize(maxPoolSize);
			_svr_pool.setMaxCacheSize(maxCacheSize);
			_svr_pool.setConnectionType(connType);
			serverPoolTable.put(header,_svr_pool);
		}
		else{
		    Categories.dataIo().info("duplicate header !!!"+header + " " + _svr_pool.getClass().getName());
		}
    }
	public QueryServerPool getQueryServerPool(String header){
		return (QueryServerPool)serverPoolTable.get(header);
	}
	public void setDefaultPoolHeader(String header){
		// This makes the header an alias of the default pool object, so later settings on the
		// default pool apply to it as well.
		QueryServerPool _svr_pool = this.getQueryServerPool(EltelorHeader.DEFAULT_HEADER);
		serverPoolTable.put(header,_svr_pool);
	}

	public String executeQueryRemote(String query) {
		return this.executeQuery(query);
	}
    /**
     * Sets the connectionArgs of the database. e.g. the first element
     * of the String[] should be the driver, the second element should
     * be the url, etc.  Which indices specify which info depends on the
     * subclass of QueryServerPool that is being used.
     * @param connectionArgs The arguments passed to the database connection.
     */
    protected void setConnectionArgs(String[] connectionArgs)
	{
		svr_pool.setConnectionArgs(connectionArgs);
    }

    /**
     * Sets the connectionArgs of the database. e.g. the first element
     * of the list should be the driver, the second element should
     * be the url, etc.  Which indices specify which info depends on the
     * subclass of QueryServerPool that is being used.
     * @param connectionArgs The arguments passed to the database connection.
     */
	protected void setConnectionArgs(List connectionArgs)
	{
		svr_pool.setConnectionArgs(connectionArgs);
	}
    
    /**
     * Passes application arguments into the pool
     */
    protected void setApplicationArgs(String[] args)
	{
		svr_pool.setApplicationArgs(args);
    }
	
    /**
     * Sets the connection type of the default pool
     */
	protected void setConnectionType(RemoteServerType connectionType)
	{
		svr_pool.setConnectionType(connectionType);
	}
	
	/**
	 * Set Max Size of the pool.
	 */
	protected void setDbMaxPoolSize(int max)
	{
		svr_pool.setMaxPoolSize(max);
	}

	/**
	 * Pass down properties from the config file for the QueryServer
	 */
	protected void setQueryServerProperty(Map p) { svr_pool.setQueryServerProperty(p); }

	
	/**
	 * Sets the max cache size of the default pool.
	 */
	public void setMaxCacheSize(int max)
	{
		svr_pool.setMaxCacheSize(max);
	}

	public void setMaxCacheSize(int max,String header){
		// The header must already be registered.
		QueryServerPool _svr_pool = (QueryServerPool)serverPoolTable.get(header);
		_svr_pool.setMaxCacheSize(max);
	}

	/**
	 * is used to pass in the class of a queryserver that extends the base query server.
	 * RemoteServer passes the query server into the default pool and registers
	 * that pool under the server's header, if it has one.
	 */
    public void setQueryServer(Class serverClass) {
        svr_pool.setQueryServer(serverClass);
        String header = EltelorHeader.getHeader(serverClass.getName());
        // A server class with no header is reachable only through the default pool.
        if(header != null) {

            serverPoolTable.put(header, svr_pool);
        }
    }

    /**
     * use this method to determine whether to do parsing with or without validation.
     * By default, the flag is set to be true, i.e., user would not be able to send
     * an invalid XML instance to the server to be parsed without getting any error.
     * The client or user should call the <code>executeQuery</code> for error checking.
     * If the flag is set to be false, the server will return any results even if the client
     * send an invalid XML instance.
     * <p> <code> setXMLParserValidation(false);</code>
     *  <code> setXMLParserValidation(true);</code>
     */
    public static void setXMLParserValidation(boolean validation) {
       xmlParserValid = validation;
    }

    public static boolean getXMLParserValidation() { return xmlParserValid; }
   
    public void shutdown() throws Exception {
        Categories.dataIo().info("Shutting down query server pool...");
        System.out.println("Shutting down query server pool...");
        // The default pool is stored under several keys, so it receives shutDown once for each key
        // it holds.
        Enumeration pools = serverPoolTable.elements();

        while(pools.hasMoreElements()){
          QueryServerPool svrp = (QueryServerPool)pools.nextElement();
          svrp.shutDown();
        }
        System.out.println("query server pool shutdown...");
        Categories.dataIo().info("query server pool shutdown...");
    }
	public String toString()
	{
		return fStringRep;
	}

    ErrorMarshaller errorMarshaller() {
        if (fErrorMarshaller == null)
            fErrorMarshaller = new ErrorMarshaller();
        return fErrorMarshaller;
    }
};
