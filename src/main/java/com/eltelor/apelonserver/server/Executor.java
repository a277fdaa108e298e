package com.eltelor.apelonserver.server;

/**
 * What the pool calls on a query server to execute a query.
 */
public interface Executor
{
	public String execute(String query) throws Exception;
}
