/*
 * Integration tests that drive the example page over HTTP, steering its timers through query
 * parameters such as interval, scope, clear, cond, sleep and fail, then reading each timer's
 * printed line with a regular expression. Before each test a request with clear= releases the
 * application-scope timers, so the first request in a test runs every body. Session identity
 * travels in a one-element array that get fills from Set-Cookie and sends back. The timing tests
 * sleep just past the one-second interval.
 */
package com.cj.timer;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** Requests the example page, src/example/webapp/index.jsp, from the Jetty that the build starts. */
public class TimerTagIT {

	/**
	 * The URL ends in "?" so that a query string can be appended directly; the port is taken from
	 * the jetty.http.port system property, falling back to 8080.
	 */
	private static final String PAGE = "http://localhost:" + System.getProperty("jetty.http.port", "8080") + "/?";

	/** Gets the page; session[0] holds the session's cookie once the server has set it. */
	private static String get(String query, String[] session) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(PAGE + query).openConnection();
		if (session[0] != null)
		{
			c.setRequestProperty("Cookie", session[0]);
		}
		// Reading a header sends the request, so the Cookie must be set before this call. Only the
		// name=value part before the first ';' is kept.
		String cookie = c.getHeaderField("Set-Cookie");
		if (cookie != null)
		{
			session[0] = cookie.split(";")[0];
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8"))
		{
			// The \A delimiter makes the whole body a single token; on an error status
			// getInputStream throws IOException, which the failing-body test relies on.
			return s.useDelimiter("\\A").next();
		}
	}

	private static String get(String query) throws IOException
	{
		// A fresh array means each such call starts with no cookie, as a separate session.
		return get(query, new String[1]);
	}

	/** Timer t on the page: group 1 is the body's output if the body ran, group 2 the variable, the same in EL and as scripting variable. */
	private static Matcher timer(String page, String t)
	{
		// The back-reference requires both printed variables to be equal. For t "a", "a@5 a=a@5
		// a@5" gives group 1 "a@5", while " a=a@5 a@5" leaves group 1 null.
		Matcher m = Pattern.compile("(" + t + "@\\d+)? " + t + "=(" + t + "@\\d+) \\2\n").matcher(page);
		assertTrue(page, m.find());
		return m;
	}

	@Before
	public void clearApplicationTimers() throws IOException
	{
		get("clear=");
	}

	@Test
	public void timerRunsBodyOncePerIntervalAndKeepsItsOutput() throws IOException
	{
		Matcher first = timer(get("interval=2592000"), "a");
		assertEquals(first.group(2), first.group(1));
		Matcher second = timer(get("interval=2592000"), "a");
		assertNull(second.group(1));
		assertEquals(first.group(2), second.group(2));
	}

	@Test
	public void timerRunsBodyAgainOnceTheIntervalHasPassed() throws IOException, InterruptedException
	{
		String first = timer(get("interval=1"), "a").group(1);
		assertNull(timer(get("interval=1"), "a").group(1));
		Thread.sleep(1100);
		String again = timer(get("interval=1"), "a").group(1);
		assertNotNull(again);
		assertNotEquals(first, again);
	}

	@Test
	public void timerHeldWhileItsBodyRunsStaysHeldUntilTheBodyEnds() throws Exception
	{
		// The sleep parameter makes the body run slowly in a background request while it holds
		// timer a.
		FutureTask<String> slow = new FutureTask<>(() -> get("interval=1&sleep="));
		new Thread(slow).start();
		Thread.sleep(300);
		assertFalse(get("interval=1").contains("a@"));
		// At about 1.3 s the interval has passed, yet the body is still running, so the timer
		// stays held.
		Thread.sleep(1000);
		assertFalse(get("interval=1").contains("a@"));
		assertNotNull(timer(slow.get(), "a").group(1));
	}

	@Test
	public void timerWhoseBodyThrowsRunsItAgainOnceTheIntervalHasPassed() throws IOException, InterruptedException
	{
		assertThrows(IOException.class, () -> get("interval=1&fail="));
		Thread.sleep(1100);
		assertNotNull(timer(get("interval=1"), "a").group(1));
	}

	@Test
	public void timerWithNoIntervalRunsBodyEveryTime() throws IOException
	{
		get("interval=60");
		assertNotNull(timer(get(""), "a").group(1));
		assertNotNull(timer(get(""), "a").group(1));
	}

	@Test
	public void timerWithNoIdIsHeldUnderTheDefaultId() throws IOException
	{
		assertTrue(get("interval=60").contains("no id@"));
		assertFalse(get("interval=60").contains("no id@"));
	}

	@Test
	public void applicationScopeIsSharedAndSessionScopeIsPerSession() throws IOException
	{
		String[] one = new String[1], other = new String[1];
		get("interval=60", one);
		// The other session sees the application timer already held by the first.
		assertNull(timer(get("interval=60", other), "a").group(1));
		get("scope=session&clear=", one);
		// Clearing session scope leaves the application timer held.
		assertNull(timer(get("interval=60", one), "a").group(1));
		assertNotNull(timer(get("scope=session&interval=60", one), "a").group(1));
		assertNull(timer(get("scope=session&interval=60", one), "a").group(1));
		assertNotNull(timer(get("scope=session&interval=60", other), "a").group(1));
	}

	@Test
	public void clearTimerWithIdReleasesOnlyThatTimer() throws IOException
	{
		get("interval=60");
		String page = get("clear=a&interval=60");
		assertNotNull(timer(page, "a").group(1));
		assertNull(timer(page, "b").group(1));
	}

	@Test
	public void clearTimerWithNoIdReleasesEveryTimerOfItsScope() throws IOException
	{
		get("interval=60");
		String page = get("clear=&interval=60");
		assertNotNull(timer(page, "a").group(1));
		assertNotNull(timer(page, "b").group(1));
		assertTrue(page.contains("no id@"));
	}

	@Test
	public void clearTimerWithCondFalseClearsNothing() throws IOException
	{
		get("interval=60");
		// With cond=false nothing is cleared, so a stays held.
		assertNull(timer(get("clear=&cond=false&interval=60"), "a").group(1));
	}
}
