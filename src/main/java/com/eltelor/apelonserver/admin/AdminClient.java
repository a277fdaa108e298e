/*
 * Drives a server's administration channel from the command line: it asks on the console whether
 * authentication is on, parses host, port and switches, then opens a line-based admin socket at
 * port plus one and a query connection at the port itself. initAdminClient must run after a
 * constructor and before any command, since it creates the socket reader and writer every command
 * uses. Each command writes one keyword line and reads one reply line, so requests and replies
 * pair up in order over the shared streams. main then runs the ping, status and shutdown displays
 * in that order, each doing nothing unless its switch was given.
 */
package com.eltelor.apelonserver.admin;

import com.eltelor.apelonserver.client.EltelorException;
import com.eltelor.apelonserver.client.BasicQuery;
import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apelonserver.client.ServerConnectionSecureSocket;
import com.eltelor.apelonserver.client.ServerConnectionSocket;
import com.eltelor.common.dtd.DTD;
import com.eltelor.common.log4j.Categories;
import com.eltelor.common.xml.XMLException;
import com.eltelor.common.xml.XMLPropertyHandler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/*
 * AdminClient can be used to shutdown the server (as a system administrator), check its status
 *
 */
public class AdminClient extends BasicQuery implements Administrator
{
    /**
     * Holds the chosen ping switch, or null when no ping is wanted; parseArgs accepts only the
     * four ping switches, but promptForArgs stores whatever line is typed.
     */
    private String pingStatus = null;//set from command line
    /**
     * Same for the status switches; a value matching none of them makes displayStatus print
     * nothing.
     */
    private String status = null;//set from command line
    /**
     * Set by -shutdown; displayShutdown does nothing while this is false.
     */
    private boolean shutdownAll = false;//set from command line
    /**
     * Set only when -noprompt directly follows -shutdown, and skips the confirmation question.
     */
    private boolean noPrompt = false;//set from command line
    /**
     * Query connection to the port itself, used for the server-level ping; stays null until an
     * initAdminClient call sets it.
     */
    private ServerConnection srvr_conn = null;
    /**
     * Admin socket at port plus one; every keyword command goes over it.
     */
    private Socket client = null;
    private PrintWriter out = null;
    /**
     * Starts as the console reader during the authentication question, then initAdminClient swaps
     * in the admin socket's reader.
     */
    private BufferedReader in = null;
    private String host = null;
    /**
     * Query port; the admin socket always uses port + 1, e.g. 9000 and 9001.
     */
    private int port = 0;
    private String username; //read from console
    private String password; //read from console
    /**
     * Chooses the secure query connection and makes sendCredentials send the user name and
     * password.
     */
    private boolean secureSocket = false; //set when authentication is on
    // every console answer is read through this one reader, which keeps what it has read ahead
    private BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Static, so shared by all instances; set true only after a clean database ping in
     * initAdminClient and never reset, and main reads it to decide whether to run the displays.
     */
    static boolean connected = false;
   /**
    * Caches whether the server granted config editing; editConfig returns early while it is true,
    * and stopEditConfig clears it only on a true reply.
    */
   private boolean editingConfig;

    /**
     * Closing the socket also closes the streams behind in and out, so they are not closed one by
     * one.
     */
    public void close()
    {
        try
        {
            // A query connection that was never opened is skipped; any other failure here,
            // including an admin socket that was never opened, is logged and not rethrown.
            if (srvr_conn != null)
                srvr_conn.close();
            client.close();
        }
        catch (Exception e)
        {
            Categories.dataClient().error("Exception: ", e);
        }
    }

    /**
     * Builds a client from command-line arguments: it asks the authentication question first, then
     * parses host, port and switches, which may prompt for more on the console. Fewer than two
     * arguments show the help, which waits for Enter and exits with status 1. A non-numeric port
     * throws NumberFormatException out of this constructor.
     */
    public AdminClient(String [] args)
    {
        if (args.length == 1 && args[0].equals("-?"))
        {
            displayHelp();
            System.exit(1);
        }
        if (args.length < 2)
        {
            displayHelp();
            System.exit(1);
        }
        // Must precede parseArgs because it reads the console through in, and the credentials it
        // reads are needed before initAdminClient opens any socket.
        checkForAuthentication();
        if (args.length == 0)
        {   //default to XML file
            XMLPropertyHandler xml = new XMLPropertyHandler("adminclientprops.xml");
            String [] aargs = xml.getPropsAsStrings();
            parseArgs(aargs);
        }
        else
            parseArgs(args);
        /* need to set here for access to some methods */
        setDtdFile(DTD.class, "result.dtd");
    }

    /**
     * Opens both connections and checks the server with a database ping; connected becomes true
     * only when that reply exists and holds neither an exception tag nor a ping failure text.
     * Unknown hosts and I/O errors are logged, printed and rethrown, while an EltelorException,
     * such as refused credentials, is logged and the client closed without rethrowing, leaving
     * connected false.
     */
    public void initAdminClient() throws Exception
    {
        try
        {
            // The admin channel is one port above the query port, e.g. 9001 for a port argument of
            // 9000.
            client = new Socket(host, port + 1);
            // Credentials go out before the BufferedReader exists, so no buffered read-ahead can
            // swallow bytes of the handshake reply.
            sendCredentials();
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // Auto-flush is on, so each println of a keyword reaches the server at once, before
            // the matching readLine waits.
            out = new PrintWriter(client.getOutputStream(), true);
            if (!secureSocket)
            {
                srvr_conn = new ServerConnectionSocket(host,port);
            }
            else
            {
                srvr_conn = new ServerConnectionSecureSocket(host, port, username, password);
            }
            // A null reply leaves connected false with nothing logged here.
            String response = ping(true);//need db to be checked
            if (response != null)
            {
                if (response.indexOf("<exception>") < 0 && response.indexOf("Ping failed") < 0)
                {
                    Categories.dataClient().info("Connected to " + host + " at port " + port + ".");
                    connected = true;
                }
                else
                {
                    Categories.dataClient().error("Problem connecting to server. Please retry..");
                }
            }
        }
        catch (UnknownHostException e)
        {
            Categories.dataClient().error("UnknownHostException: ", e);
            System.out.println("Unknown host!");
            throw e;
        }
        catch (IOException e)
        {
            Categories.dataClient().error("IOException: ", e);
            System.out.println("IO error creating socket");
            // client is null when the socket constructor itself failed, and close would then only
            // log the resulting exception.
            if (client != null)
                close();
            throw e;
        }
        catch (EltelorException cne)
        {
            Categories.dataClient().error("EltelorException: ", cne);
            // Not rethrown, so main sees connected still false and skips the displays before
            // closing again.
            close();
        }
    }

    /**
     * Opens the admin socket but reuses a caller's query connection instead of creating one, and
     * does no ping, so connected is left unchanged. The argument must be a ServerConnectionSocket,
     * as the cast would otherwise throw ClassCastException, which is not caught here. Refused
     * credentials propagate as an EltelorException.
     */
    public void initAdminClient(ServerConnection srvr_conn) throws Exception
    {
        try
        {
            client = new Socket(host, port + 1);
            sendCredentials();
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out = new PrintWriter(client.getOutputStream(), true);
            this.srvr_conn = (ServerConnectionSocket) srvr_conn;
        }
        catch (UnknownHostException e)
        {
            Categories.dataClient().error("UnknownHostException: ", e);
            System.out.println("Unknown host!");
            throw e;
        }
        catch (IOException e)
        {
            Categories.dataClient().error("IOException: ", e);
            System.out.println("IO error creating socket");
            throw e;
        }
        System.out.println("Connected to " + host + " at port " + port + ".");
    }

    /**
     * When authentication is on, the admin port asks for the same user name and password as the
     * query port.
     */
    private void sendCredentials() throws IOException, EltelorException
    {
        // A no-op without authentication; otherwise a false result from the helper closes the
        // socket and throws, so the caller never builds readers on a refused connection.
        if (secureSocket && !ServerConnectionSecureSocket.sendCredentials(
                new DataInputStream(client.getInputStream()),
                new DataOutputStream(client.getOutputStream()), username, password))
        {
            client.close();
            throw new EltelorException("The admin server refused user " + username,
                    new IOException("Authentication failed"));
        }
    }

    /**
     * Returns the query connection, which is null before initialization.
     */
    protected ServerConnection getServerConnection()
    {
        return srvr_conn;
    }

    /**
     * Exits with status 0 after a normal run, including one where the initial ping failed, and
     * with 1 when any exception escapes construction, setup or the displays.
     */
    public static void main(String [] args)
     {
         try
         {
            AdminClient ap = new AdminClient(args);
            ap.initAdminClient();
            if (connected)
            {
                ap.displayPing();
                ap.displayStatus();
                ap.displayShutdown();
            }
            ap.close();
         }
         catch (Exception ex)
         {
             Categories.dataClient().error("Exception: ", ex);
             System.exit(1);
         }
         System.exit(0);
     }

    /**
     * Borrows in for the console until initAdminClient replaces it with the socket reader. Reads
     * one answer; yes or y in any case turns on the secure path and reads a user name and
     * password, each as a plain console line. End of input or a read failure leaves authentication
     * off, the latter after printing a message.
     */
    public void checkForAuthentication()
    {
        try
        {
            in = console;
            System.out.println("Is authentication turned on for the server? (yes/no) ");
            String ans = in.readLine();
            if (ans != null &&
                            (ans.equalsIgnoreCase("yes") || ans.equalsIgnoreCase("y")))
            {   //need further info for call
                System.out.print("DTS Username: ");
                username = in.readLine();
                System.out.print("Password: ");
                password = in.readLine();
                secureSocket = true;
            }
        }
        catch (Exception ex)
        {
            System.out.println("Problem checking authentication flag "+ex.getMessage());
        }
    }

    /**
     * Runs the same steps as main but through the Test variants and returns instead of exiting,
     * closing the client at the first step that fails; unlike main it does not consult connected.
     * For arguments host 9000 the defaults set both a ping and a status switch while shutdownAll
     * stays false, and displayShutdownTest returns true when no shutdown is asked, so a reachable
     * server yields true. Any exception from construction or setup gives false.
     */
    public static boolean mainTest(String [] args)
    {
        boolean flag = false;
        try
        {
           AdminClient ap = new AdminClient(args);
           ap.initAdminClient();
           flag = ap.displayPingTest();
           if (!flag)
           {
               ap.close();
               return flag;
           }
           flag = ap.displayStatusTest();
           if (!flag)
           {
               ap.close();
               return flag;
           }
           flag = ap.displayShutdownTest();
           if (!flag)
           {
               ap.close();
               return flag;
           }
           ap.close();
       }
       catch (Exception ex)
       {
           return false;
       }
       return true;
    }

    /**
     * Sends the pings chosen by pingStatus: -pingAll checks the query connection, then the
     * application and then the database through the inherited ping. Only XMLException is caught
     * here; anything else propagates to main.
     */
    public void displayPing()
    {
        if ( pingStatus == null)
        {
            return;
        }

        try
        {
            if (pingStatus.equals("-pingAll"))
            {
                System.out.println("Ping Server: "+srvr_conn.ping());
                System.out.println("Ping Application: "+ping(false)); //false means not db
                System.out.println("Ping Database: "+ping(true)+"\n");
            }
            else if (pingStatus.equals("-pingServer"))
            {
                System.out.println("Ping Server: "+srvr_conn.ping()+"\n");
            }
            else if (pingStatus.equals("-pingApp"))
            {
                System.out.println("Ping Application: "+ping(false)+"\n"); //false means not db
            }
            else if (pingStatus.equals("-pingDb"))
            {
                System.out.println("Ping database: "+ping(true)+"\n");
            }
        }
        catch (XMLException ex)
        {
            Categories.dataClient().error("XMLException: ", ex);
        }
    }

    /**
     * Returns false when no ping switch was given or any exception occurs, and true otherwise,
     * including for a value that matches no ping switch and so prints nothing.
     */
    public boolean displayPingTest()
    {
        boolean flag = false;
        if ( pingStatus == null)
        {
            return flag;
        }

        try
        {
            if (pingStatus.equals("-pingAll"))
            {
                System.out.println("Ping Server: "+srvr_conn.ping());
                System.out.println("Ping Application: "+ping(false)); //false means not db
                System.out.println("Ping Database: "+ping(true)+"\n");
            }
            else if (pingStatus.equals("-pingServer"))
            {
                System.out.println("Ping Server: "+srvr_conn.ping()+"\n");
            }
            else if (pingStatus.equals("-pingApp"))
            {
                System.out.println("Ping Application: "+ping(false)+"\n"); //false means not db
            }
            else if (pingStatus.equals("-pingDb"))
            {
                System.out.println("Ping database: "+ping(true)+"\n");
            }
        }
        catch (XMLException ex)
        {
            Categories.dataClient().error("XMLException: ", ex);
            return flag;
        }
        catch (Exception ex)
        {
            return flag;
        }
        flag = true;
        return flag;
    }

    /**
     * Each printed figure costs one request and reply on the admin socket, so -allStatus sends
     * four in a fixed order. The getters turn failures into 0, so a printed 0 may also mean the
     * server did not answer.
     */
    public void displayStatus()
    {
        if (status == null)
        {
            return;
        }

        if (status.equals("-allStatus"))
        {
            System.out.println("Active thread count is "+getActiveThreadCount());
            System.out.println("Active database connection count is "+getActiveDbConnCount());
            System.out.println("Current number of threads "+getCurrThreadCount());
            System.out.println("Client connection size is "+getClientConnectionsSize()+"\n");
        }
        else if (status.equals("-activeThread"))
        {
            System.out.println("Active thread count is "+getActiveThreadCount()+"\n");
        }
        else if (status.equals("-activeDbConn"))
        {
            System.out.println("Active database connection count is "+getActiveDbConnCount()+"\n");
        }
        else if (status.equals("-currThread"))
        {
            System.out.println("Waiting for work count is "+getCurrThreadCount()+"\n");
        }
        else if (status.equals("-clientConn"))
        {
            System.out.println("Client connection size is "+getClientConnectionsSize()+"\n");
        }
    }

    /**
     * Returns false when status is null; the getters catch their own exceptions, so with a status
     * set this ends true.
     */
    public boolean displayStatusTest()
    {
        boolean flag = false;
        if (status == null)
        {
            return flag;
        }

        try
        {
            if (status.equals("-allStatus"))
            {
                System.out.println("Active thread count is "+getActiveThreadCount());
                System.out.println("Active database connection count is "+getActiveDbConnCount());
                System.out.println("Current number of threads "+getCurrThreadCount());
                System.out.println("Client connection size is "+getClientConnectionsSize()+"\n");
            }
            else if (status.equals("-activeThread"))
            {
                System.out.println("Active thread count is "+getActiveThreadCount()+"\n");
            }
            else if (status.equals("-activeDbConn"))
            {
                System.out.println("Active database connection count is "+getActiveDbConnCount()+"\n");
            }
            else if (status.equals("-currThread"))
            {
                System.out.println("Waiting for work count is "+getCurrThreadCount()+"\n");
            }
            else if (status.equals("-clientConn"))
            {
                System.out.println("Client connection size is "+getClientConnectionsSize()+"\n");
            }
        }
        catch (Exception ex)
        {
            return flag;
        }
        flag = true;
        return flag;
    }

    /**
     * Does nothing unless -shutdown was given. Without -noprompt it asks on the console and
     * accepts only lower-case yes or y; no prints that the servers keep running, and any other
     * answer, or end of input, does nothing.
     */
    public void displayShutdown()
    {
        try
        {
            if (shutdownAll)
            {
                String ans = null;
                if (!noPrompt)
                {
                    String warningMsg = "WARNING: this shutdown command will shut down all servers including admin server."+
                                    "Once you shut down, you can't restart any server"+
                                    "through admin server.\n"+
                                    "Do you still want to shut down? Enter yes or no.";
                    System.out.println(warningMsg);
                    ans = console.readLine();
                }
                if (noPrompt || "yes".equals(ans) || "y".equals(ans))
                {
                    shutdown();
                    System.out.println("Server has been shutdown--");
                }
                else if ("no".equals(ans))
                {
                    System.out.println("servers keep running!\n");
                }
            }
        }
        catch (IOException ex)
        {
            System.out.println("IO error from keyboard input");
        }
    }

    /**
     * Same flow as displayShutdown, but returns true whenever no exception escapes, which includes
     * the case where no shutdown was requested.
     */
    public boolean displayShutdownTest()
    {
        boolean flag = false;
        try
        {
            if (shutdownAll)
            {
                String ans = null;
                if (!noPrompt)
                {
                    String warningMsg = "WARNING: this shutdown command will shut down all servers including admin server."+
                                    "Once you shut down, you can't restart any server"+
                                    "through admin server.\n"+
                                    "Do you still want to shut down? Enter yes or no.";
                    System.out.println(warningMsg);
                    ans = console.readLine();
                }
                if (noPrompt || "yes".equals(ans) || "y".equals(ans))
                {
                    shutdown();
                    System.out.println("Server has been shutdown--");
                }
                else if ("no".equals(ans))
                {
                    System.out.println("servers keep running!\n");
                }
            }
            flag = true;
        }
        catch (IOException ex)
        {
            return flag;
        }
        catch (Exception ex)
        {
            return flag;
        }
        return flag;
    }

    /**
     * Prints usage, then blocks until Enter is read and exits with status 1, so a caller's own
     * exit call only runs if that read throws.
     */
    private void displayHelp()
    {
        System.out.println("Usage: host port [-pingAll or -pingServer or -pingApp or -pingDb]");
        System.out.println("[-allStatus or -activeThread or -activeDbConn or -waitingWork or -clientConn]");
        System.out.println("[-shutdown]");

        System.out.println("-pingAll -- ping on server, application and database levels\n"+
                            "-pingServer -- ping on server level\n" +
                            "-pingApp -- ping on application level\n" +
                            "-pingDb -- ping on database level.\n"+
                            "-allStatus -- list active thread count, active database connection count, waiting for work count and client connection size,\n"+
                            "-activeThread -- display active thread count\n" +
                            "-activeDbConn -- display active database connection count\n" +
                            "-currThread -- display current no of threads executing\n" +
                            "-clientConn -- display client connection size\n" +
                            "-shutdown [-noprompt] -- shut down all servers  completely(including admin server), "+
                                        "it is a boolean"+
                                		"variable. By default shutdown will prompt a user to confirm shutdown. To avoid prompt, -shutdown -noprompt should be used");
        try
        {
            System.out.println("-----");
            System.out.println("Hit enter to terminate.");
            System.in.read();
            System.exit(1);
        }
        catch (Exception ex)
        {
            Categories.dataClient().error("Exception: ", ex);
            System.out.println(ex.getMessage());
        }
    }

    /**
     *
     * reads host and port, then the optional ping, status and shutdown switches
     */
    private void parseArgs (String[] args)
    {
        // The first two arguments are always host and port; a non-numeric port throws
        // NumberFormatException to the caller.
        host = args[0];
        port = Integer.parseInt(args[1]);

        // With only host and port, the defaults are all pings and all status figures, and no
        // shutdown.
        if (args.length == 2)
        {
            pingStatus = "-pingAll";
            status = "-allStatus";
            return;
        }

        // Unknown switches are ignored, and a later switch of the same group replaces an earlier
        // one, e.g. -pingApp -pingDb leaves -pingDb.
        for (int i = 2; i < args.length; i++)
        {
            String param =  args[i];
            if ( param.equals("-?") )
            {
                displayHelp();
                System.exit(1);
            }
            else if (param.equals("-pingAll") || param.equals("-pingServer")
                    || param.equals("-pingApp") || param.equals("-pingDb"))
            {
                pingStatus = args[i];
            }
            else if (param.equals("-allStatus") || param.equals("-activeThread")
                    || param.equals("-activeDbConn") || param.equals("-currThread")
                    || param.equals("-clientConn"))
            {
                status = args[i];
            }
            else if (param.equals("-shutdown"))
            {
                // Steps onto the next argument to look for -noprompt, so it counts only directly
                // after -shutdown.
                i++;
                if (args.length > i && args[i].equals("-noprompt"))
                {
                    noPrompt = true;
                }
                shutdownAll = true;
            }
        }

        // Prompts only when the arguments beyond host and port gave no ping, status or shutdown
        // choice, e.g. host 9000 -foo.
        if (!isValidArgs())
        {
            promptForArgs();
        }
    }

    /* Method to prompt for missing required arguments
   */
    private void promptForArgs()
    {
        try
        {
            System.out.print("ping: ");
            // Each answer is stored as typed, so an unrecognized value sets a switch that later
            // prints nothing; end of input leaves the field null.
            pingStatus = console.readLine();
            System.out.print("getStatus: ");
            status = console.readLine();
            System.out.print("shutdown server: ");
            String reply = console.readLine();
            // Only lower-case yes or y request a shutdown; a null reply at end of input throws
            // here and lands in the catch, which exits with status 1.
            if ( reply.equals("yes") || reply.equals("y")
                 )
                shutdownAll = true;

            //check to see if there is at least one choice
            if ( !isValidArgs() )
            {
                System.out.println("can't display information without valid requirement args");
                System.exit(1);
            }
        }
        catch (Exception ex)
        {
            System.out.println("going down");
            ex.printStackTrace();
            System.out.println(ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * True when at least one of ping, status or shutdown was chosen.
     */
    private boolean isValidArgs()
    {
        if (pingStatus == null && status == null && !shutdownAll)
        {
            return false;
        }
        return true;
    }

    /**
     * Sends the keyword and reads one line; the reply counts as true only if it reads true
     * ignoring case, and no reply or any exception gives false.
     */
    public boolean getQueryServerType()
    {
        String keyword = "getQueryServerType";
        try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return new Boolean(response).booleanValue();
            return false;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return false;
        }
    }

    /**
     * Returns the parsed reply; no reply, a non-numeric reply or an unopened connection give 0,
     * the last two after logging.
     */
    public int getActiveDbConnCount()
    {
        String keyword = "getactdbconn";
        try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return (new Integer(response).intValue());
            return 0;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return 0;
        }
    }

    /**
     * Same exchange as getActiveDbConnCount under its own keyword, with the same 0 on failure.
     */
    public int getActiveThreadCount()
    {
        String keyword = "getactthreads";
        try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return (new Integer(response).intValue());
            return 0;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return 0;
        }
    }

    /**
     * Same exchange under its own keyword; 0 may mean either no clients or a failed exchange.
     */
    public int getClientConnectionsSize()
    {
        String keyword = "getclientssize";
        try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return (new Integer(response).intValue());
            return 0;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return 0;
        }
    }

    /**
     * The display methods print this reply under two labels: current number of threads for
     * -allStatus and waiting-for-work count for -currThread.
     */
    public int getCurrThreadCount()
    {
        String keyword = "getcurrthreadcount";
        try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return (new Integer(response).intValue());
            return 0;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return 0;
        }
    }

    /**
     * Prints success only for the exact reply okay; any other reply is silent and errors are only
     * logged, so callers cannot tell from this method whether the server stopped.
     */
    public void shutdown()
    {
        String keyword = "shutdown";
        try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
            {
                if (response.equals("okay"))
                    System.out.println("shutdown server successful");
            }
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
        }
    }

    public void restart()
    {

    }

    public void setEnableLogging(boolean flag)
    {

    }

    /**
     * Builds a client without console questions or argument parsing, so authentication stays off
     * and no switches are set; an initAdminClient method must run before any command, or each
     * command logs the failure and returns its default.
     */
    public AdminClient(String u, int p)
    {
        host = u;
        port = p;
        /* need to set here for access to some methods */
        setDtdFile(DTD.class, "result.dtd");
    }

    /**
     * Sends four status requests in the same order as -allStatus; any 0 in the text may stand for
     * a failed exchange.
     */
    public String findAllStatus()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Active thread count is "+getActiveThreadCount()+"\n");
        sb.append("Active database connection count is "+getActiveDbConnCount()+"\n");
        sb.append("Current number of threads "+getCurrThreadCount()+"\n");
        sb.append("Client connection size is "+getClientConnectionsSize()+"\n");
        return sb.toString();
    }

    /**
     * On a failure the text keeps the lines already added, e.g. server and application lines
     * followed by Ping is failed with no trailing newline.
     */
    public String findPingAll()
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            sb.append("Ping Server: "+srvr_conn.ping()+"\n");
            sb.append("Ping Application: "+ping(false) +"\n"); //false means not db
            sb.append("Ping Database: "+ping(true) +"\n");//true means to ping db
        }
        catch (XMLException ex)
        {
            Categories.dataClient().error("XMLException", ex);
            sb.append("Ping is failed");
        }
        catch (Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            sb.append("Ping is failed");
        }
	        
        return sb.toString();
    }

   /**
    * The file name is appended to the keyword with no separator, e.g. log.xml gives
    * checklogconfigfilelog.xml; the result is true only for a true reply.
    */
   public boolean checkLogConfigFile (String fileName)
    {
        String keyword = "checklogconfigfile";
        try
        {
            out.println(keyword+fileName);
            String response = in.readLine();
            if (isServerResponding(response))
                return new Boolean(response).booleanValue();
            return false;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return false;
        }
    }
   
   /**
    * Asks the server once for config editing and caches its answer; while the cache is true it
    * returns at once without contacting the server.
    */
   public boolean editConfig()
   {
   	String keyword = "editconfig";
   	try
        {
   	    if (editingConfig) 
				return true;
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
            {
                editingConfig = new Boolean(response).booleanValue();
                return editingConfig;
            }   
            return false;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return false;
        }
   }	 
   /**
    * Same as editConfig, but explains a failure in msg: no reply names the admin port, e.g. 9001
    * for port 9000, and an exception adds a generic message.
    */
   public boolean editConfig(StringBuffer msg)
   {
   	String keyword = "editconfig";
   	try
        {
            if (editingConfig) 
				return true;
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
            {
                editingConfig = new Boolean(response).booleanValue();
                return editingConfig;
            }   
            else  
            {  
            	msg.append("The server is not responding. \nPlease make sure to connect to port " + (port + 1));	    
				return false;
            }
        }
        catch(Exception ex)
        {
            String msg1 = "Unable to get the response from the server";        	
            Categories.dataClient().error("Exception - " + msg1, ex);
            msg.append(msg1);
            return false;
        }
   }
    
   /**
    * Returns the reply line as the configuration, or null on no reply or error; only the first
    * line the server sends is read.
    */
   public String getLogConfigAsXML()
   {
   	String keyword = "getlogconfigxml";
   	try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return response;
            return null;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return null;
        }
   }
   
  public boolean isEditingConfig() 
  {
  	return editingConfig;
  }
   
   /**
    * The content is appended straight after the keyword with no separator, and the reply decides
    * the result as in the other boolean commands.
    */
   public boolean saveLogConfig(String msg)
   {
   	String keyword = "savelogconfigxml";

   	try
        {
            out.println(keyword+msg);
            String response = in.readLine();
            if (isServerResponding(response))
                return new Boolean(response).booleanValue();
            return false;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return false;
        }
    }
   
    /**
     * Asks the server to save its properties; true only for a true reply.
     */
    public boolean saveServerProp()
   {
   	String keyword = "saveserverprop";

   	try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return new Boolean(response).booleanValue();
            return false;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return false;
        }
    }
    
    /**
     * Contacts the server only while editing is cached as true, and keeps the cache set unless the
     * server replies true, so a failed stop can be sent again.
     */
    public void stopEditConfig()
   {
   	String keyword = "stopeditconfig";

   	try
        {
            if (!editingConfig) return;
            out.println(keyword);
            String response = in.readLine();
           if (isServerResponding(response))
           {
               boolean b = new Boolean(response).booleanValue();
                if (b) editingConfig = false;
           }
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
        }
    }
    
    /**
     * Returns the reply line as is, or null on no reply or error.
     */
    public String getServerList()
   {
   	String keyword = "getserverlist";

   	try
        {
            out.println(keyword);
            String response = in.readLine();
            if (isServerResponding(response))
                return response;
            return null;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return null;
        }
    }
    
    /**
     * The request reads, e.g., getserverprop server=A key=B; the reply line is returned as is, or
     * null.
     */
    public String getServerProp(String server, String key)
   {
   	String keyword = "getserverprop server=";

   	try
        {
             out.println(keyword + server + " key=" +key);
            String response = in.readLine();
           if (isServerResponding(response))
               return response;
            return null;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return null;
        }
    }
    
    /**
     * The request reads, e.g., setserverprop server=A key=B value=C; true only for a true reply.
     */
    public boolean setServerProp(String server, String key, String value)
   {
   	String keyword = "setserverprop";

   	try
        {
             out.println(keyword + " server="+server+" key="+key+" value="+value);
            String response = in.readLine();
            if (isServerResponding(response))
                return new Boolean(response).booleanValue();
            return false;
        }
        catch(Exception ex)
        {
            Categories.dataClient().error("Exception", ex);
            return false;
        }
    }

    /**
     * readLine returns null once the server closes the stream, so null means no answer; that case
     * also prints a notice to standard output.
     */
    private boolean isServerResponding(String response)
    {
	if(response == null)
	{System.out.println("The server is not responding");
	return false;}	
     else
	return true;	
    }
    

}
