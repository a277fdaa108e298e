/*
 * Makes text fit inside XML content or a quoted attribute by replacing each of the five markup
 * characters with its entity reference.
 */
package com.eltelor.common.xml;

public class XmlUtilities
{
	/** Escapes the five XML special characters. */
	public static String escape(String s)
	{
		// A null argument throws a NullPointerException at s.length().
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
