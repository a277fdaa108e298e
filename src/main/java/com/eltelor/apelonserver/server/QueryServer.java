package com.eltelor.apelonserver.server;

import com.eltelor.apelonserver.ErrorMarshaller;
import com.eltelor.apelonserver.util.cache.LruCache;
import com.eltelor.common.NestingException;
import com.eltelor.common.log4j.Categories;
import com.eltelor.common.xml.XML;
import com.eltelor.common.xml.XMLException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Generic QueryServer class. Provides a method to execute a query
 * on a given Connection.
 * <p> It has an abstract method to do a ping. Implementers of the
 * subclasses provide a mechanism to translate the ping to the
 * query executed on the connection.
 * <p> During its initialization, the implementer must load the DTD,
 * and set up the Connection, if  there is one.
 */
public abstract class QueryServer implements Executor {
    static int count = 0;
    /**
     * Size of cache allocated for this server.
     * Default value is 0. <CODE>qs.APP_CACHE_SIZE = size</CODE>
     * should be called in class extending this in order to set size.
     */
    public int APP_CACHE_SIZE = 0;
    /**
     * DTD file of the QueryServer
     */
    protected String dtd_file;

    /**
     * DTD String of the QueryServer
     */
    protected String dtd;

    // default Connection to use
    protected Connection conn = null;

    /**
     * List of connections which the QueryServer needs to maintain
     */

    protected List conns = null;

    protected File file = null;

    // cache
    private LruCache app_cache = null;

    // Parameter types of the query handler methods invoked by reflection.
    private Class[]  method_args = { Document.class };

    private String[] odlargs = null;

    /**
     * The timer covers only the parse step of executeQuery.
     */
    private Timer stw = new Timer();
    /**
     * This total is static, so it sums parse time from every QueryServer instance. Each reading is
     * truncated to int before it is added.
     */
    public static int time_in_parser = 0;

    protected String app_args[] = null;
    private ErrorMarshaller fErrorMarshaller;

    /**
     * Flag *should be set* to false by connection breaking exception in subclasses to enable
     * connection pool to identify bad connections and recycle it.
     */
    protected boolean isValidConnection = true;
    /**
     * errorCode -> vendor 
     */
    private Hashtable badConnErrorCodes = new Hashtable();

    /**
     * Base constructur sets bad connection error codes for basic connection drivers.
     */
    public QueryServer() {
        //~ Oracle error codes
        badConnErrorCodes.put("17002","Oracle");
        badConnErrorCodes.put("01089","Oracle");
        badConnErrorCodes.put("01090","Oracle");
        //~ DB2 UDB error codes
        badConnErrorCodes.put("-30081","DB2");
        //~ MS SQL Server error codes
        badConnErrorCodes.put("08S01","SQLServer");
    }

    /**
     * Called by the RemoteServer pool to execute a query
     * @param query Query string to execute
     * @return Result in String format
     * @exception Exception Any exception caught while
     *    executing the query on the database
     */
    public String execute(String query) throws Exception {
        return executeQuery(query);
    }

    /**
     * call this method to set Server Arguments
     */

    public void setApplicationArgs(String[] app_args) {
        this.app_args = app_args;
    }

    /**
     * Called by the RemoteServer pool to pass down the properties of the query server
     * @param p all application properties from config file
     */
    public void setProperties(Properties p) {}

    /**
     * Log an exception with information to the diagnostic server
     */
    public void log(String s, Exception ex) {
        Categories.dataServer().error(s,ex);
    }

    /**
     * Log an informational message to the diagnostic server.
     */
    public void info(String s) {
        Categories.dataServer().info(s);
    }

    /**
     * Log a debug message to the diagnostic server.
     */
    public void debug(String s) {
        Categories.dataServer().debug(s);
    }

    /**
     * call this method to set a cache
     * @param c, an LRUcache object
     */

    protected void setCache(LruCache c, int size) {
        app_cache = c;
        APP_CACHE_SIZE = size;
    }

    /**
     * call this method to execute a query
     * @param query, an XML query
     */

    protected String executeQuery(String query) throws Exception {
        String result = null;
        getSize();

        // The cache is consulted only when a size was set. The key is the raw query text, so
        // queries that differ only in whitespace are separate entries.
        if (APP_CACHE_SIZE != 0) {
            result = (String) getItem(query);
            if (result != null) {
                return result;
            }
        }

        Document document = null;
        String queryType  = null;
        try {
            stw.start();
            // Parsing checks against dtd, so setDtd must have run before the first query.
            document = XML.parseStrictly(dtd,query);
            stw.stop();
            time_in_parser = (int) (time_in_parser + stw.read());

            // The type string must name a public method of the concrete subclass that takes a
            // single Document. Protected methods such as ping are not found by getMethod unless a
            // subclass makes them public.
            queryType = XML.getQueryType(document);
            /** use java reflection to call the method based on the
             tag value of the XML query. Of course, the method is a
             method in the server code!
             */

            Method method = this.getClass().getMethod(queryType,
             method_args);
            Object[] args = new Object[] { document };                           
            // invoke wraps anything the handler throws in InvocationTargetException.
            // isBadConnectionException unwraps that case.
            result = (String) method.invoke(this,args);

            // Only results that come back normally are cached. A thrown exception skips putItem.
            if (APP_CACHE_SIZE != 0) {
               this.putItem(query,result);
            }
            return result;
        } catch(NoSuchMethodException nsme) {
            // A type with no matching public method is reported as an XMLException naming that
            // type.
            throw new XMLException("Unrecognized query type: "
                           + queryType,nsme);
        }
    }

    /**
     * Examines the supplied exception and decides if it determines a bad connection
     * by comparing the exception with a hash table that contains bad connection error codes.
     * After validation if the connection was truly a bad connection, isValidConnection flag will be set
     * to false, so that appropriate action can be performed by a calling agent like a pooling manager so that
     * it can be recycled even if it appears valid.
     * This method is usually called from a exception handling code clause of an implementation class.
     * @param exception
     */
    protected boolean isBadConnectionException(Exception exception) {
        Categories.dataServer().debug("Validating exception "+exception );
        // Only the exception itself or its immediate cause is examined, never a deeper chain.
        if (exception instanceof SQLException) {
            checkSQLExceptionForErrorCode((SQLException) exception);
        } else if (exception instanceof NestingException) {
            Exception sqlE = ((NestingException) exception).cause();
            if (sqlE instanceof SQLException) {
                checkSQLExceptionForErrorCode((SQLException) sqlE);
            }
        } else if(exception instanceof InvocationTargetException) {
            Exception sqlE =(Exception)(((InvocationTargetException)exception).getTargetException());
            if (sqlE instanceof SQLException) {
                checkSQLExceptionForErrorCode((SQLException) sqlE);
            }
        }
        // The flag is never set back to true in this class. Once a bad connection is seen, every
        // later call returns true whatever exception is passed.
        return !isValidConnection;
    }
    /**
     * Find the bad connection error code if any from a sql exception
     * @param sqlException
     */
    private void checkSQLExceptionForErrorCode(SQLException sqlException){
        // A nonzero vendor code is looked up as its decimal string, e.g. -30081 becomes "-30081".
        // The SQL state is used only when the code is 0.
        int errorCode = sqlException.getErrorCode();
        if(errorCode == 0){
             String sqlState = sqlException.getSQLState();
                //What if both errorCode and sqlState are not present.
                // we consider a good connection in that case
                if(sqlState == null || sqlState.equals("")){
                    return;
            }
            Categories.dataServer().error("Validating primary exception with sqlState "+sqlState);
            if(badConnErrorCodes.containsKey(sqlState)){
                Categories.dataServer().info("Problem encountered in using connection driver ["+
                        badConnErrorCodes.get(sqlState)+"]");
                this.isValidConnection = false;
            }
        } else {
            Categories.dataServer().error("Validating primary exception with errorCode "+errorCode);
            if(badConnErrorCodes.containsKey(String.valueOf(errorCode))){
                Categories.dataServer().info("Problem encountered in using connection driver ["+
                            badConnErrorCodes.get(String.valueOf(errorCode))+"]");
                this.isValidConnection = false;
            }
        }

    }

    /**
     * Add a new bad connection error code to the exisiting list of bad connection error codes
     * Moderate use is expected
     * @param errorCode
     */
    protected void addBadConnnectionErrorCode(String errorCode) {
        // The value stored is the code itself, so the log line for a match shows the code where a
        // vendor name would be. An existing entry keeps its vendor.
        if(!this.badConnErrorCodes.containsKey(errorCode)){
            this.badConnErrorCodes.put(errorCode,errorCode);
        }
    }
    /**
     * Remove a particular bad connection error code
     * @param errorCode
     */
    protected void removeBadConnnectionErrorCode(String errorCode){
        if(this.badConnErrorCodes.containsKey(errorCode)){
            this.badConnErrorCodes.remove(errorCode);
        }
    }

    /**
     * Checks if this error code is present in the hashtable. This is NOT a place to check errorcodes, for that
     * isBadConnectionException should be used.
     * @param errorCode
     * @return
     */
    protected boolean hasBadConnectionErrorCode(String errorCode){
        return badConnErrorCodes.containsKey(errorCode);
    }
    /**
     * Checks if this exception was bad connection or not
     * @return
     */
    protected boolean isValidConnection(){
        return isValidConnection;
    }
    protected void flushCache() {
        app_cache.flush();
    }

    public int getSize() {
        // a server whose cache was never set holds no items
        return app_cache == null ? 0 : app_cache.getSize();
    }

    protected Object getItem(Object key) {
        return app_cache.getItem(key);
    }

    protected void putItem(Object key, Object result) {
        app_cache.putItem(key,result);
    }

    /**
     * Get call line args passed to server
     * @return ODL args
     */
    protected String[] getODLArgs() {
        return odlargs;
    }
    /**
     * Set call line args for server (version of server)
     * @param args for server
     */
    protected void setODLArgs(String[] args) {
        odlargs = args;
    }

    protected abstract void init();
    protected abstract boolean isOpen();
    protected abstract String ping(Document doc) throws Exception;

    protected void setConnection(Connection conn) {
        this.conn = conn;       
    }

    protected void setConnections(List conns) {
        this.conns = conns;
    }

    public String getDtdFile() {
        return dtd_file;
    }

    public void setDtd(Class dtdClass, String dtd_file)
           throws Exception {
        this.dtd_file = dtd_file;
        // The DTD is tested with the validation flag as it stands at this call; changing the flag
        // later does not retest.
        this.dtd = XML.getDTD(dtdClass,this.dtd_file);
        XML.testDTD(dtd, RemoteServer.xmlParserValid);
    }

    protected void setFile(File file) throws Exception {
        this.file = file;
    }

    protected void setResourceArgs(String[] args) {
    }

    /**
    * print the version of the server
     */
    protected void printQueryServerVersion() {
    }

    protected void loadResource() throws Exception {
    }

    private ErrorMarshaller errorMarshaller() {
        // The marshaller is created lazily on first use and then reused.
        if (fErrorMarshaller == null) fErrorMarshaller =
            new ErrorMarshaller();
        return fErrorMarshaller;
    }
};
