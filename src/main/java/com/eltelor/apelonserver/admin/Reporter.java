/*
 * Declares a reporting sink with separate log, trace and debug message methods, per-category
 * enable switches, file targets and a close call.
 */
package com.eltelor.apelonserver.admin;

public interface Reporter 
{
	public void log(Exception e);
	public void log(String s);
	public void trace(String s);
	public void debug(String s);
	public void setDebugEnabled(boolean b);
	public void setLogEnabled(boolean b);
	public void setTraceEnabled(boolean b);
	public void setLogFile(String s);
	public void setTraceFile(String s);
	public void close();
}
