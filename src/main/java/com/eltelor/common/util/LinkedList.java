package com.eltelor.common.util;

/**
 * The JDK's LinkedList under the name the queues use.
 */
public class LinkedList extends java.util.LinkedList
{
}
