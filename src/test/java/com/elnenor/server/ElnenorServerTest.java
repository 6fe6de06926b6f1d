/*
 * Integration tests that run ElnenorServer.main on a background thread and check deployment,
 * static files, gzip, data sources, stop and restart over HTTP. All tests share one static server
 * thread. Before each test, a new server starts only if that thread is dead, then the test polls
 * until index.html returns 200, so a test that stops or replaces the server still leaves a running
 * one for the next. Bodies are compared with files from the test webapp directory.
 */
package com.elnenor.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

// Drives ElnenorServer.main as a user does, with src/test/resources/elnenor.config.
public class ElnenorServerTest
{
	private static final String BASE = "http://127.0.0.1:18080";
	private static Thread server;

	@Before
	public void startServer() throws Exception
	{
		// Needed because the stop test leaves the thread dead.
		if(server != null && server.isAlive())
			return;
		server = inThread();
		waitForServer();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// Runs in the test JVM as a client command, after every test.
		ElnenorServer.main("-stop");
	}

	@Test
	public void deploysWebappFromBaseAndSkipsBadEntry() throws Exception
	{
		assertEquals(file("index.html"), get("/site/index.html"));
		assertEquals(404, connect("/bad/index.html", false).getResponseCode());
	}

	@Test
	public void servesLibFilesButNoDirectoryListing() throws Exception
	{
		assertEquals(file("lib/app.js"), get("/site/lib/app.js"));
		assertEquals(403, connect("/site/lib/", false).getResponseCode());
	}

	@Test
	public void gzipsOnlyResponsesOverMinimumSize() throws Exception
	{
		HttpURLConnection big = connect("/site/big.html", true);
		assertEquals("gzip", big.getHeaderField("Content-Encoding"));
		assertEquals(file("big.html"), read(new GZIPInputStream(big.getInputStream())));

		HttpURLConnection small = connect("/site/index.html", true);
		assertNull(small.getHeaderField("Content-Encoding"));
		assertEquals(file("index.html"), read(small.getInputStream()));
	}

	@Test
	public void bindsServerAndWebappDataSources() throws Exception
	{
		// Both names arrive in the servlet's fixed lookup order, each followed by a space.
		assertEquals("SERVERDB APPDB ", get("/site/db"));
	}

	@Test
	public void stopEndsServerAndIsHarmlessWhenNothingRuns() throws Exception
	{
		ElnenorServer.main("-stop");
		// The stop call returns before the server thread ends, so the test waits up to 5 seconds.
		server.join(5000);
		assertFalse(server.isAlive());
		try
		{
			connect("/site/index.html", false).getResponseCode();
			fail("server still answers");
		}
		catch(ConnectException expected)
		{
		}
		// A second stop with no server running must not throw.
		ElnenorServer.main("-stop");
	}

	@Test
	public void restartReplacesRunningServer() throws Exception
	{
		Thread old = server;
		// The new thread must itself end the old server, which then ends within 10 seconds.
		server = inThread("-restart");
		old.join(10000);
		assertFalse(old.isAlive());
		waitForServer();
		assertTrue(server.isAlive());
	}

	private static Thread inThread(String... args)
	{
		Thread thread = new Thread(() -> {
			// Wrapped because Runnable cannot throw checked exceptions.
			try { ElnenorServer.main(args); } catch (Exception e) { throw new RuntimeException(e); }
		});
		thread.start();
		return thread;
	}

	private static void waitForServer() throws Exception
	{
		// Polls 100 times at 100 ms, about 10 seconds, before failing.
		for(int i = 0; i < 100; i++)
		{
			try
			{
				if(connect("/site/index.html", false).getResponseCode() == 200)
					return;
			}
			catch(IOException notYet)
			{
			}
			Thread.sleep(100);
		}
		fail("server did not start");
	}

	private static HttpURLConnection connect(String path, boolean gzip) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		if(gzip)
			c.setRequestProperty("Accept-Encoding", "gzip");
		return c;
	}

	private static String get(String path) throws IOException
	{
		HttpURLConnection c = connect(path, false);
		assertEquals(200, c.getResponseCode());
		return read(c.getInputStream());
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// A read of -1 at end of stream ends the loop.
		for(int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static String file(String name) throws IOException
	{
		// Resolved against the working directory, so tests must run from the project root.
		return new String(Files.readAllBytes(Paths.get("src/test/resources/webapp", name)), "UTF-8");
	}
}
