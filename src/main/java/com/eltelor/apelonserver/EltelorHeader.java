/*
 * Defines the fixed seven-character packet headers and maps the class names of XML query servers
 * to the header each one uses. listOfHeaders and queryServerMatchingRule are both filled once by
 * static initializers when the class loads. The mapping can then be read through getHeader,
 * extended through putHeader, or reset to its defaults through buildDefaultMatchingRule. Because
 * all of this state is static, every caller in the JVM shares one table.
 */
package com.eltelor.apelonserver;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Header definitions for EltelorServer protocol packets.
 */
public class EltelorHeader {

    /**
     * Every header constant is exactly seven characters long, the same length as XML_HEADER.
     */
    public static final String DTS1_HEADER = "DTS:001";
    public static final String DTS2_HEADER = "DTS:002";
    public static final String DTS3_HEADER = "DTS:003";
	public static final String DTS4_HEADER = "DTS:004";
    public static final String TDE_HEADER = "TDE:001";
    public static final String WFMS_HEADER = "WFM:001";
	public static final String PROPERTIES_HEADER = "PRP:001";
    public static final String MPV_HEADER = "MPV:001";
    public static final String QUI_HEADER = "QUI:001";
    public static final String UMLS_HEADER = "UMLS:01";
    public static final String KSR_HEADER = "KREP:01";
    public static final String MTCH_HEADER = "MTCH:01";
    public static final String IDX_HEADER = "IDX:001";
    

	/* Store all the header */

	public static final Vector listOfHeaders = new Vector();

	static {
		// Holds the same thirteen header constants, in the order they are declared above, and none
		// of the query server names.
		listOfHeaders.addElement(DTS1_HEADER);
		listOfHeaders.addElement(DTS2_HEADER);
		listOfHeaders.addElement(DTS3_HEADER);
		listOfHeaders.addElement(DTS4_HEADER);
		listOfHeaders.addElement(TDE_HEADER);
		listOfHeaders.addElement(WFMS_HEADER);
		listOfHeaders.addElement(PROPERTIES_HEADER);
		listOfHeaders.addElement(MPV_HEADER);
		listOfHeaders.addElement(QUI_HEADER);
		listOfHeaders.addElement(UMLS_HEADER);
		listOfHeaders.addElement(KSR_HEADER);
		listOfHeaders.addElement(MTCH_HEADER);
        listOfHeaders.addElement(IDX_HEADER);
		
		
	}

	public static final String DEFAULT_HEADER = "default";

	/**
	 * Used as the end index of the substring below, so 8 keeps characters 1 to 7 of the prolog,
	 * which gives "?xml ve".
	 */
	public static final int QUERY_HEADER_LEN = 8;

	public static final String AUTHENTICATION_TAG = "authentication";

	public static final int USERNAME_LENGTH = 32;
	public static final int PASSWORD_LENGTH = 32;
	/**
	 * "MD5" names a standard java.security.MessageDigest algorithm, and its digest is 16 bytes
	 * long, which matches MD5_HASH_LENGTH.
	 */
	public static final int MD5_HASH_LENGTH = 16;
	public static final String DIGEST_ALGORITHM = "MD5";
	public static final char PAD_CHARACTER = 169;

	// characters 1..7 of the XML prolog
	public static final String XML_HEADER =
		("<?xml version=\"1.0\" ?>").substring(1, QUERY_HEADER_LEN);

	// XML queryServer
	public static final String DTS1_QUERYSERVER =
		"com.eltelor.dts.server.QueryServer";
	public static final String DTS2_QUERYSERVER =
		"com.eltelor.dts.server.LinkServer";
	public static final String DTS3_QUERYSERVER =
		"com.eltelor.dts.server.LocalPropertyServer";
	public static final String DTS4_QUERYSERVER =
		"com.eltelor.dts.server.MatchServer";
	public static final String TDE_QUERYSERVER =
		"com.eltelor.tde.server.QueryServer";
	public static final String WFMS_QUERYSERVER =
		"com.eltelor.wfms.server.RequestServer";
	/**
	 * This name and PLM_QUERYSERVER are not put into the default matching rule, so getHeader
	 * returns null for them unless putHeader adds them.
	 */
	public static final String CONFLICT_DL_QUERYSERVER =
		"com.eltelor.conflict.dl.server.RequestServer";
	public static final String PROPERTIES_QUERYSERVER =
		"com.eltelor.properties.server.QueryServer";
	public static final String PLM_QUERYSERVER = 
	    "com.eltelor.plm.server.QueryServer";
    public static final String MPV_QUERYSERVER =
	    "com.eltelor.metaphrase.server.MPVServer";
    public static final String QUI_QUERYSERVER =
	    "com.eltelor.quincyDTS.server.QueryServer";
    public static final String UMLS_QUERYSERVER =
	    "com.eltelor.umlsdts.server.UMLSQueryServer";
    public static final String KSR_QUERYSERVER =
   	    "com.eltelor.kaiserdts.server.KaiserServer";
    public static final String MTCH_QUERYSERVER =
    		"com.eltelor.matchdts.server.QueryServer";
    
    public static final String IDX_QUERYSERVER =
    	    "com.eltelor.indexdts.server.IndexQueryServer";

	// The matching rule is a hashtable for a XML QueryServer and its
	// corresponding header, for example, KeyString queryServer = 
	// "com.eltelor.dts.server.QueryServer" and corresponding header is DTS1_HEADER
	static Hashtable queryServerMatchingRule = new Hashtable();
	static {
		// This block must come after the field initializer above, because static initializers run
		// in textual order and the table would otherwise still be null here.
		buildDefaultMatchingRule();
	}

	// build a set of default matching rule
	public static void buildDefaultMatchingRule() {
		queryServerMatchingRule.put(DTS1_QUERYSERVER, DTS1_HEADER);
		queryServerMatchingRule.put(DTS2_QUERYSERVER, DTS2_HEADER);
		queryServerMatchingRule.put(DTS3_QUERYSERVER, DTS3_HEADER);
		queryServerMatchingRule.put(DTS4_QUERYSERVER, DTS4_HEADER);
		queryServerMatchingRule.put(TDE_QUERYSERVER, TDE_HEADER);
		queryServerMatchingRule.put(WFMS_QUERYSERVER, WFMS_HEADER);
		queryServerMatchingRule.put(PROPERTIES_QUERYSERVER, PROPERTIES_HEADER);
		queryServerMatchingRule.put(MPV_QUERYSERVER, MPV_HEADER);
		queryServerMatchingRule.put(QUI_QUERYSERVER, QUI_HEADER);
		queryServerMatchingRule.put(UMLS_QUERYSERVER, UMLS_HEADER);
		queryServerMatchingRule.put(KSR_QUERYSERVER, KSR_HEADER);
		queryServerMatchingRule.put(MTCH_QUERYSERVER, MTCH_HEADER);
        queryServerMatchingRule.put(IDX_QUERYSERVER, IDX_HEADER);
	}

	// put a user-defined queryServer and header
	public static String putHeader(String queryServer, String header) {
		// Returns the header previously mapped to queryServer, or null if there was none;
		// Hashtable rejects a null key or value with a NullPointerException.
		return (String) queryServerMatchingRule.put(queryServer, header);
	}

	public static String getHeader(String queryServer) {
		// Returns null for a server that has no mapping, for example
		// "com.eltelor.plm.server.QueryServer" before any putHeader call.
		return (String) queryServerMatchingRule.get(queryServer);
	}

}
