/*
 * Checks that ErrorMarshaller turns a Throwable into an error document, and that assertNotError
 * turns such a document back into an EltelorException holding a proxy as its cause. roundTrip does
 * both halves, so each test sees only what survives the trip: the class name, message, text form
 * and stack trace. Exceptions with a cause, or an SQLException with a next exception, come back as
 * a chain of ProxyNestingException that ends in a NullException. Ordinary answers must pass, and
 * text that is not a readable error document must become a parse error.
 */
package com.eltelor.apelonserver;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.client.EltelorException;
import com.eltelor.common.NullException;
import com.eltelor.common.xml.XMLException;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ErrorMarshallerTest
{
	ErrorMarshaller em = new ErrorMarshaller();

	/**
	 * Marshals and then expects assertNotError to throw, because an error document must never pass
	 * as an answer; returns the proxy held as the cause.
	 */
	Exception roundTrip(Throwable t) throws Exception
	{
		String xml = em.marshal(t);
		EltelorException e = assertThrows(EltelorException.class, () -> em.assertNotError(xml));
		assertEquals("Server-side error", e.getMessage());
		return e.cause();
	}

	@Test
	void plainExceptionKeepsNameMessageAndText() throws Exception
	{
		// The message holds characters that XML must escape, so equality shows they are restored
		// on the way back.
		ProxyException p = (ProxyException)roundTrip(new IllegalStateException("a < b & \"c\""));
		assertEquals("java.lang.IllegalStateException", p.name());
		assertEquals("a < b & \"c\"", p.getMessage());
		assertEquals("java.lang.IllegalStateException: a < b & \"c\"", p.toString());
		assertTrue(p.stackTrace().contains("ErrorMarshallerTest"));
	}

	@Test
	void nestedChainEndsInNullException() throws Exception
	{
		XMLException inner = new XMLException("inner");
		ProxyNestingException outer = (ProxyNestingException)roundTrip(new XMLException("outer", inner));
		assertEquals("com.eltelor.common.xml.XMLException", outer.name());
		assertEquals("outer", outer.primaryMessage());
		// The outer stack trace must not carry the inner exception's text, because the inner one
		// travels as its own link.
		assertFalse(outer.primaryStackTrace().contains("inner"));
		ProxyNestingException in = (ProxyNestingException)outer.cause();
		assertEquals("inner", in.primaryMessage());
		assertTrue(in.cause() instanceof NullException);
		// rootException reaches the end of the chain, which is the NullException that ends it.
		assertSame(in.cause(), outer.rootException());
	}

	@Test
	void emptyMessagesComeBackEmpty() throws Exception
	{
		assertEquals("", roundTrip(new Exception("")).getMessage());
		// An XMLException comes back as a nesting proxy even without a cause, so its empty message
		// is read through primaryMessage.
		assertEquals("", ((ProxyNestingException)roundTrip(new XMLException(""))).primaryMessage());
	}

	@Test
	void sqlExceptionChainIsFollowed() throws Exception
	{
		SQLException first = new SQLException("first");
		first.setNextException(new SQLException("second"));
		ProxyNestingException p = (ProxyNestingException)roundTrip(first);
		assertEquals("java.sql.SQLException", p.name());
		assertEquals("first", p.primaryMessage());
		assertEquals("second", p.cause().getMessage());
		// a lone SQLException is not nesting
		assertTrue(roundTrip(new SQLException("alone")) instanceof ProxyException);
	}

	@Test
	void answersThatAreNotErrorsPass() throws Exception
	{
		// A well-formed document with another doctype is a normal answer, so this call returns
		// without throwing.
		em.assertNotError("<?xml version=\"1.0\" ?><!DOCTYPE result SYSTEM \"result.dtd\"><result>ok</result>");
		EltelorException e = assertThrows(EltelorException.class, () -> em.assertNotError("Fri Dec 18"));
		assertEquals("Error parsing result document", e.getMessage());
		// an error document that breaks error.dtd is reported as a parse error
		e = assertThrows(EltelorException.class, () -> em.assertNotError(
			"<?xml version=\"1.0\" ?><!DOCTYPE exception SYSTEM \"error.dtd\"><exception><name>x</name></exception>"));
		assertEquals("Error parsing result document", e.getMessage());
		assertTrue(e.cause() instanceof XMLException);
	}
}
