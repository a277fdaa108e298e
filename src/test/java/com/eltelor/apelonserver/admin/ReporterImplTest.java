/*
 * Checks that ReporterImpl writes log lines and trace lines to their files, and debug lines to
 * System.out, only while each kind is enabled, with each line followed by the timestamp that DATED
 * matches.
 */
package com.eltelor.apelonserver.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReporterImplTest
{
	@TempDir File dir;
	/**
	 * Matches what follows each message: a space, two three-letter words, two-digit fields, a
	 * time, any text and a four-digit year.
	 */
	static final String DATED = " \\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} .* \\d{4}";

	@Test
	void logAndTraceLinesGoToTheirFilesOnlyWhileEnabled() throws Exception
	{
		File log = new File(dir, "log.txt"), trace = new File(dir, "trace.txt");
		ReporterImpl r = new ReporterImpl();
		r.setLogFile(log.getPath());
		r.setTraceFile(trace.getPath());
		r.log("hidden");
		r.trace("hidden");
		r.setLogEnabled(true);
		r.setTraceEnabled(true);
		r.log("logged");
		r.log(new IOException("bad"));
		r.trace("traced");
		r.setTraceEnabled(false);
		r.trace("hidden");

		// The trace file is read before close, so trace lines must already be written out; the log
		// file is read only after close.
		List lines = Files.readAllLines(trace.toPath());
		assertEquals(1, lines.size(), lines.toString());
		assertTrue(((String)lines.get(0)).matches("traced" + DATED), lines.toString());
		r.close();
		lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size(), lines.toString());
		assertTrue(((String)lines.get(0)).matches("logged" + DATED), lines.toString());
		// A logged exception appears as its class name and its message.
		assertTrue(((String)lines.get(1)).matches("java.io.IOException bad" + DATED), lines.toString());
	}

	@Test
	void debugLinesOnlyWhileDebugIsOn()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			ReporterImpl r = new ReporterImpl();
			r.debug("quiet");
			r.setDebugEnabled(true);
			r.debug("loud");
		}
		finally
		{
			System.setOut(stdout);
		}
		assertFalse(out.toString().contains("quiet"));
		assertTrue(out.toString().contains("loud"));
	}
}
