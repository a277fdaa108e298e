package com.eltelor.apelonserver;

import java.io.PrintStream;
import java.io.PrintWriter;

/** Simple exception proxy. Note the stack trace is just a string representation
* of the actual stack trace. Used when there is no need
* to access the actual exception class.
*/
public class ProxyException extends Exception 
{

	protected String fName;
	protected String fMessage;
	protected String fStackTrace;
	protected String fStringRep;
	 
	/**
	 * It holds only strings, so it can be rebuilt without the original exception class. The
	 * message goes to the superclass, so getMessage behaves as usual.
	 */
	public ProxyException(String name, String message, String stackTrace, String stringRep)
	{
		super(message);
		setName(name);
		setStackTrace(stackTrace);
		setStringRep(stringRep);
	}

	/**
	 * All three overloads print the stored trace text, not this object's own frames.
	 */
	public void printStackTrace()   
	{
		System.err.println(stackTrace());
	}
	public void printStackTrace(PrintStream stream) 
	{
		stream.println(stackTrace());
	} 

	public void printStackTrace(PrintWriter writer) 
	{
		writer.println(stackTrace());
	} 

	/**
	 * This returns the original exception's text, not this proxy's class name.
	 */
	public String toString()	{ return stringRep(); 	}
	public String name()		{ return fName; 		}
	protected void setName(String name) 			{ fName = name;				}
	
	public String stackTrace()	{ return fStackTrace;	}	
	protected void setStackTrace(String pst)	    { fStackTrace = pst;		}

	protected String stringRep()  { return fStringRep;						}
	protected void setStringRep(String sRep)		{ fStringRep = sRep;		}
}
