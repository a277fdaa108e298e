/*
 * Doubly linked node pairing a cache key with its value; LruCache links prev and next.
 */
package com.eltelor.apelonserver.util.cache;

class LruItem
{
	private Object key=null;
	public LruItem prev=null;
	public LruItem next=null;

	private Object item=null;

	public LruItem(Object key, Object item)
	{
		this.key=key; this.item=item;
	}

	public Object item() { return item; }
	public Object key() { return key; }

}
