package com.eltelor.common.util;

/**
 * A list that push adds to at the front; the JDK's LinkedList does the work.
 */
public class Cons extends java.util.LinkedList
{
}
