/*
 * Gives a rebuilt nesting exception its identity through an internal ProxyException built from the
 * same name, message, stack trace and string form. toString, name, primaryMessage and the primary
 * stack trace all delegate to that object, while the cause chain is handed to NestingException.
 */
package com.eltelor.apelonserver;

import com.eltelor.common.NestingException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
* Proxy for a nesting exception; the primary exception's details are kept
* in a ProxyException.
*/
public class ProxyNestingException extends NestingException 
{

	protected ProxyException fPrimary;

	public ProxyNestingException(String name, String message, String stackTrace, String stringRep, Exception cause)
	{	
		super(message, cause); 
		setPrimary(new ProxyException(name, message, stackTrace, stringRep));		
	}

	protected void primaryPst() { primary().printStackTrace();	 			}
	protected void primaryPst(PrintStream stream)
								 {primary().printStackTrace(stream);  }

	public    void primaryPst(PrintWriter writer) 
		                         { primary().printStackTrace(writer); }

	public String primaryMessage() 	{ return primary().getMessage();}
	public String primaryStackTrace() {return primary().stackTrace();		}

	public String toString() 		{ return primary().toString();			}
	public String name()			{ return primary().name(); 				}

	/**
	 * Looks only one level past the cause: for a chain A→B→C→D whose links are all nesting
	 * proxies, A.rootException() returns C, not D.
	 */
	public Exception rootException() { 
		return (cause() instanceof ProxyNestingException)?
		  ((ProxyNestingException)cause()).cause() : cause();	
	}
	protected ProxyException primary()
											{ return fPrimary;				}
	protected void setPrimary(ProxyException p)
											{ fPrimary = p;					}	

}
