package com.eltelor.apelonserver.server;

import java.io.File;
import java.io.FileWriter;

/**
 * Creates a RemoteServer acting as a file server. The query server
 * does operations on a file.  The file is specified by the fileName
 * parameter.
 *
 */

public class RemoteServerFile extends RemoteServer {

    /**
     * Constructs a remote server acting as a file server.
     * Note that this constructor - unlike the next one - does not check the
     * existence of the filename. The next one allows you to immediately fail
     * instead of having it fail when you really use the server.
     *
     * @param fileName The name of the file.  This can be a String representing an absolute
     * or relative path to a file.
     */

    public RemoteServerFile(String fileName) {
        // A file server has exactly one connection argument, the file name.
        setConnectionArgs(new String[] {fileName});
        setConnectionType(RemoteServerType.FILE_SERVER);
        // There is only one file, so the pool holds at most one server.
        setDbMaxPoolSize(1);
		fStringRep = "Filename: " + fileName;
    }

    /**
     * Constructs a remote server acting as a file server.
     *
     * @param fileName The name of the file.  This can be a String representing an absolute
     * or relative path to a file.
     * @param createIfMissing Whether to create the file, if it does not exist.
     */
    public RemoteServerFile(String fileName,
                            boolean createIfMissing) throws Exception {
        this.setConnectionArgs(new String[] {fileName});
        this.setConnectionType(RemoteServerType.FILE_SERVER);
        this.setDbMaxPoolSize(1);
        File f = new File(fileName);
        // A missing file is created empty or refused. A missing parent directory makes FileWriter
        // throw.
        if (! f.exists()) {
            if (createIfMissing) {
                FileWriter out = new FileWriter(fileName);
                out.close();
            } else {
                throw new Exception("File does not exist and not allowed to create one!");
            }
        }
        // toString shows the file name in place of the class name.
        fStringRep = "Filename: " + fileName;
    }
};
