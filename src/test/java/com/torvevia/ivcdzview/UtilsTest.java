/*
 * Exercises Utils, the helper that web pages lean on: UTF-8 URL encoding, config loading, browser
 * checks, tracing, localized strings, error and session-timeout pages, query-string editing,
 * escaping, session tokens and calendar labels. Each test uses a fresh Utils with the viewer
 * configuration loaded and a mock request whose session is the shared MockHttpSession, so session
 * attributes set in a test are what Utils reads. Request parameters, attributes and session values
 * are set before the calls that read them.
 */
package com.torvevia.ivcdzview;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class UtilsTest {
	private Utils objUtils = new Utils();
	private MockHttpServletRequest request = new MockHttpServletRequest();
	private MockHttpSession session = new MockHttpSession();

	@BeforeEach
	void setUp() {
		objUtils.loadViewerConfig();
		// Attaching the session lets Utils find session attributes such as CDZ.Language through
		// the request.
		request.setSession(session);
	}

	/**
	 * Takes alternating key/value strings; an odd count makes vPairs[i + 1] run past the end and
	 * throw.
	 */
	private static Properties props(String... vPairs) {
		Properties objProps = new Properties();
		for (int i = 0; i < vPairs.length; i += 2) {
			objProps.setProperty(vPairs[i], vPairs[i + 1]);
		}
		return objProps;
	}

	@Test
	void encodesUTF8WholeOrTruncated() {
		// The space becomes +, é becomes its two UTF-8 bytes, and / and ~ are percent-encoded.
		assertEquals("a+%C3%A9%2F%7E", objUtils.URLEncodeUTF8("a é/~"));
		assertEquals("abc", objUtils.truncateURLEncodeUTF8("abc"));
	}

	@Test
	void truncatesAtTheLimitOfOneHundred() {
		String strForty = new String(new char[40]).replace('\0', 'é');
		// Each é encodes to six characters, 240 in all; the result stops at 96, the most whole
		// characters that fit under 100.
		assertEquals(96, objUtils.truncateURLEncodeUTF8(strForty).length());
		String strHundred = new String(new char[101]).replace('\0', 'a');
		// 101 plain letters come back as 100.
		assertEquals(strHundred.substring(1), objUtils.truncateURLEncodeUTF8(strHundred));
	}

	@Test
	void loadsTheConfigAndFarEastLanguages() {
		// A Utils that never loaded the config knows no Far East languages.
		assertFalse(new Utils().isFELanguage("ja"));
		assertEquals("language", objUtils.objConfig.getProperty("LOCAL_FOLDER"));
		assertEquals("Shift_JIS", objUtils.objConfig.getProperty("ja"));
		// The stored os.name is already lower case.
		assertEquals(objUtils.objConfig.getProperty("os.name").toLowerCase(), objUtils.objConfig.getProperty("os.name"));
		assertEquals("150", Utils.RMB_VISIBLE_WIDTH);
		assertTrue(objUtils.isFELanguage("ja"));
		assertFalse(objUtils.isFELanguage("en"));
		assertFalse(objUtils.isFELanguage(null));
	}

	@Test
	void downloadsXSLTOnlyForRecentMSIEWhenConfigured() {
		String strAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)";
		// Without CLIENT_XSLT set to Y the answer is false even for MSIE 6.0.
		assertFalse(objUtils.isDownloadingXSLT(strAgent, 5.5, session));
		objUtils.objConfig.setProperty("CLIENT_XSLT", "Y");
		session.setAttribute("BrowserName", "MSIE");
		assertTrue(objUtils.isDownloadingXSLT(strAgent, 5.5, session));
		// The version parsed from the agent string is stored in the session as a side effect.
		assertEquals("6.0", session.getAttribute("BrowserVersion"));
		assertTrue(objUtils.isDownloadingXSLT(strAgent, 6.0, session));
		// The number is a minimum: 5.5 and 6.0 pass for version 6.0, 7.0 does not.
		assertFalse(objUtils.isDownloadingXSLT(strAgent, 7.0, session));
		// The results match Double.compare's total ordering, where -0.0 sorts below 0.0 and NaN
		// equals itself.
		assertEquals(-1, objUtils.compare(-0.0, 0.0));
		assertEquals(0, objUtils.compare(Double.NaN, Double.NaN));
	}

	@Test
	void tracesTheMessageWithTheURL() {
		PrintStream objOut = System.out;
		// Captures System.out to see the trace; finally puts it back so a failing assertion cannot
		// leave output redirected.
		ByteArrayOutputStream objBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(objBytes, true));
		try {
			request.setRequestURI("/cdz/page.jsp");
			request.setQueryString("a=1");
			assertTrue(objUtils.traceScript("hello", request));
			assertTrue(objUtils.traceScript("plain"));
			// Empty or null messages are not traced and return false.
			assertFalse(objUtils.traceScript(""));
			assertFalse(objUtils.traceScript(null));
		}
		finally {
			System.setOut(objOut);
		}
		String strLog = objBytes.toString();
		// With a request, the trace adds the URI, a question mark and the query string.
		assertTrue(strLog.contains(", URL: /cdz/page.jsp?a=1"));
		assertTrue(strLog.contains("hello"));
		assertTrue(strLog.contains("plain"));
	}

	@Test
	void looksUpLocalStringsByTheSessionLanguage() {
		// With no session language the key itself comes back.
		assertEquals("IDS_CDZ_ERROR_TITLE", objUtils.getLocalString("IDS_CDZ_ERROR_TITLE", request));
		session.setAttribute("CDZ.Language", "fr_FR");
		assertEquals("Back", objUtils.getLocalString("IDS_CDZ_ERROR_BUTTON_BACK_TITLE", request));
		// Once a language is set, an unknown key throws instead of falling back to the key.
		assertThrows(MissingResourceException.class, () -> objUtils.getLocalString("IDS_NONE", request));
	}

	@Test
	void writesTheErrorPageByKind() {
		session.setAttribute("CDZ.Language", "en");
		// Text before the first ; picks the kind, here a warning; the rest is HTML-escaped, and
		// true adds a Back button.
		String strPage = objUtils.errorManager(new Exception("WARN;Disk <low>"), true, request);
		assertTrue(strPage.contains("<title>Error</title>"));
		assertTrue(strPage.contains("href=\"style/skin_default/Layout.css\""));
		assertTrue(strPage.contains("<td class=\"Warning_Message\">Disk &lt;low&gt; (Error: INF )</td>"));
		assertTrue(strPage.contains("value=\"Back\" onClick=\"history.back()\""));
		// The trace line carries an empty error number and the escaped description.
		assertTrue(strPage.contains("value=\"Error Number :  - Error Description : Disk &lt;low&gt;\""));

		strPage = objUtils.errorManager(new Exception("INFO;Done"), false, request);
		assertTrue(strPage.contains("information_icon.gif"));
		assertTrue(strPage.contains("class=\"Info_Message\">Done (Error: INF )"));
		assertFalse(strPage.contains("history.back()"));

		// With no ;, the whole message is shown as an error with the critical icon.
		strPage = objUtils.errorManager(new Exception("INFO Done"), false, request);
		assertTrue(strPage.contains("critical_icon.gif"));
		assertTrue(strPage.contains("class=\"Error_Message\">INFO Done (Error: INF )"));

		assertEquals("m (Error: INF 12)", objUtils.getFormattedErrorMsg("m", "12"));
		assertEquals("<input type=\"hidden\" name=\"BENCH_ERROR\" value=\"Error Number : 12 - Error Description : &quot;m&quot;\">",
				objUtils.getHTMLElement4Trace("\"m\"", "12"));
	}

	@Test
	void addsTheRefreshThenTheWaitScriptBeforeTheHead() {
		// The third flag adds the refresh script and the fourth the wait script, in that order,
		// both before </head>.
		String strPage = objUtils.errorManager(new Exception("x"), false, true, true, request);
		int iRefresh = strPage.indexOf("strLocation += \"/viewDocument.jsp?sRefresh=yes\";");
		int iWait = strPage.indexOf("function disableWiatMsg()");
		assertTrue(iRefresh > 0 && iWait > iRefresh && strPage.indexOf("</head>") > iWait);
		assertFalse(objUtils.errorManager(new Exception("x"), false, false, request).contains("sRefresh"));
		assertFalse(objUtils.errorManager(new Exception("x"), false, true, false, request).contains("function disableWiatMsg"));
	}

	@Test
	void fallsBackToTheCatchPageWithNoScripts() {
		// A skin stored as an Integer rather than a String makes errorManager fall back to a bare
		// catch page, with no scripts despite both flags.
		session.setAttribute("CDZ_Skin", Integer.valueOf(1));
		String strPage = objUtils.errorManager(new Exception("x"), true, true, true, request);
		assertTrue(strPage.startsWith("<html><body>Err INF "));
		assertTrue(strPage.contains("value=\"CDZ_CATCH_ERROR\""));
		assertFalse(strPage.contains("<script"));
	}

	@Test
	void writesTheInvalidSessionPage() {
		// With no skin in the session the default skin and an empty skin type are used.
		String strPage = objUtils.sendInvalidSession(session);
		assertTrue(strPage.contains("<td class=\"Error_Message\">User session has timed out.</td>"));
		assertTrue(strPage.contains("href=\"style/skin_default/Layout.css\""));
		session.setAttribute("CDZ_Skin", "skin_blue");
		session.setAttribute("CDZ_Skin_Type", "_ie");
		strPage = objUtils.sendInvalidSession("<Gone>", session);
		// The stylesheet path is style/, the skin, /Layout, the skin type and .css.
		assertTrue(strPage.contains("href=\"style/skin_blue/Layout_ie.css\""));
		assertTrue(strPage.contains(">&lt;Gone&gt;</td>"));
	}

	@Test
	void splitsJoinsAndTrimsAnswers() {
		// Inner and leading empty pieces are kept, but one trailing empty piece is dropped, so
		// a,,b, gives three items.
		assertArrayEquals(new String[] { "a", "", "b" }, objUtils.split("a,,b,", ","));
		assertArrayEquals(new String[] { "", "a" }, objUtils.split(",a", ","));
		assertEquals(0, objUtils.split(null, ",").length);
		assertEquals("a;b", objUtils.join(new String[] { "a", "b" }, ";"));
		assertEquals("", objUtils.join(null, ";"));
		// Each piece is trimmed and the empty piece after the final comma is dropped.
		assertEquals("a,b", objUtils.trimPrompt("a , b ,"));
	}

	@Test
	void editsTheQueryString() {
		// Names match whole, so idx is untouched when id changes; a missing name is not appended.
		assertEquals("idx=1&id=9", objUtils.updateQueryParameter("idx=1&id=2", "id", "9"));
		assertEquals("a=1", objUtils.updateQueryParameter("a=1", "id", "9"));
		// The empty piece left by && is dropped along with b.
		assertEquals("a=1&c=3", objUtils.removeQueryParameter("a=1&&b=2&c=3", "b"));
		// Only the first a is removed.
		assertEquals("b=2&a=3", objUtils.removeQueryParameter("a=1&b=2&a=3", "a"));
		// Names to remove are separated by ;.
		assertEquals("b=2", objUtils.removeQueryParameters("a=1&b=2&c=3", "a;c"));
	}

	@Test
	void readsTheURLRootAndPageName() {
		request.setRequestURI("/app/cdz/page.jsp");
		request.setServletPath("/cdz/page.jsp");
		assertEquals("/app/cdz", objUtils.getURLRoot(request));
		assertEquals("page.jsp", objUtils.getCurrentPageName(request));
	}

	@Test
	void escapesTextForHTMLAndJavaScript() {
		// Space, angle brackets, ampersand and double quote are escaped; the apostrophe is left as
		// is.
		assertEquals("a&nbsp;&lt;b&gt;&amp;&quot;'", objUtils.convStr("a <b>&\"'"));
		assertNull(objUtils.convStr(null));
		assertEquals("a&quot;<", objUtils.convQuotes("a\"<"));
		assertEquals("It\\'s \\\"x\\\"", objUtils.escapeQuotes("It's \"x\""));
		assertEquals("a\"\"b", objUtils.doubleQuotes("a\"b"));
		assertEquals("a_b_c", objUtils.convertCharacter("a+b+c"));
	}

	@Test
	void keepsTheStorageTokenInTheSession() {
		// With no token store in the session, setting does nothing and reading gives null.
		objUtils.setSessionStorageToken("T0", "sEntry", session);
		assertNull(objUtils.getCurrentStorageToken("sEntry", session));
		// The store maps an entry name to the session attribute holding its token, and viewer ids
		// to their tokens.
		session.setAttribute("CDZ.TokenSessionStore", props("sEntry", "CDZ.Token1", "1", "T1", "2", "T2"));
		objUtils.setSessionStorageToken("T9", "sEntry", session);
		// sOther has no entry in the store, so nothing is written for it.
		objUtils.setSessionStorageToken("T8", "sOther", session);
		assertEquals("T9", session.getAttribute("CDZ.Token1"));
		assertEquals("T9", objUtils.getCurrentStorageToken("sEntry", session));
		assertNull(objUtils.getCurrentStorageToken("sOther", session));
		assertEquals("2", objUtils.getOldViewerID("T2", session));
		// Setting T9 did not add it to the store's viewer ids, so no id is found for it.
		assertNull(objUtils.getOldViewerID("T9", session));
		assertNull(objUtils.getOldViewerID("", session));
	}

	@Test
	void readsDocPropertiesFromTheSession() {
		session.setAttribute("CDZ.docProperties", props("7", "a;b;c;d;1", "8", "a;b;;;"));
		assertArrayEquals(new String[] { "a", "b", "c", "d", "1" }, objUtils.getDocProperties("7", session));
		// The properties are split on ;, and a;b;;; gives four items, as split drops one trailing
		// empty piece.
		assertEquals(4, objUtils.getDocProperties("8", session).length);
		// An unknown document gets four empty strings and a final 0.
		assertArrayEquals(new String[] { "", "", "", "", "0" }, objUtils.getDocProperties("9", session));
	}

	@Test
	void readsMandatoryAndDefaultedParameters() throws Exception {
		request.addParameter("sId", "12");
		request.addParameter("sEmpty", "");
		assertEquals("12", objUtils.getQueryParameter("sId", true, request));
		// A mandatory parameter that is present but empty counts as missing.
		Exception e = assertThrows(Exception.class, () -> objUtils.getQueryParameter("sEmpty", true, request));
		assertEquals("Internal Error: Missing sEmpty parameter", e.getMessage());
		// A default does not rescue a missing mandatory parameter.
		assertThrows(Exception.class, () -> objUtils.getQueryParameter("sNone", true, "d", request));
		assertEquals("d", objUtils.getQueryParameter("sEmpty", false, "d", request));
		assertEquals("d", objUtils.getQueryParameter("sNone", false, "d", request));
		assertEquals("", objUtils.getQueryParameter("sEmpty", request));
		assertNull(objUtils.getQueryParameter("sNone", request));
		// A request attribute overrides the parameter, and the text null reads as null.
		request.setAttribute("sId", "null");
		assertNull(objUtils.getQueryParameter("sId", request));
		request.setAttribute("sId", "13");
		assertEquals("13", objUtils.getQueryParameter("sId", request));
	}

	@Test
	void replacesTheQueryStringAndRebuildsItInTheNewOrder() throws Exception {
		request.setQueryString("a=1&b=2&c=3");
		request.addParameter("b", "2");
		assertEquals("a=1&b=2&c=3", objUtils.getQueryString(request));
		// The same request comes back with its parameters replaced, so b is gone and a is 5.
		assertSame(request, objUtils.replaceQueryString("c=9&a=5", request));
		assertNull(objUtils.getQueryParameter("b", request));
		assertEquals("5", objUtils.getQueryParameter("a", request));
		assertEquals("c=9&a=5", objUtils.getQueryString(request));
		request.setAttribute("d", "4");
		request.setAttribute("x.y", "0");
		// String request attributes are appended as name=value, except x.y.
		assertEquals("c=9&a=5&d=4", objUtils.getQueryString(request));
		objUtils.replaceQueryString("e&a=7", request);
		// The piece e, which has no =, is dropped.
		assertEquals("a=7&d=4", objUtils.getQueryString(request));
	}

	@Test
	void readsACookie() {
		assertEquals("", objUtils.getCookieValue("sLang", request));
		request.setCookies(new Cookie("sSkin", "blue"), new Cookie("sLang", "fr"), new Cookie("sLang", "de"));
		// The first cookie with the name wins, so fr, not de.
		assertEquals("fr", objUtils.getCookieValue("sLang", request));
		assertEquals("", objUtils.getCookieValue("sNone", request));
	}

	@Test
	void writesCalendarMonthsAndDays() {
		session.setAttribute("CDZ.Language", "en");
		assertEquals("'Jan','Feb','Mar','Apr','May','Jun','Jul','Aug','Sep','Oct','Nov','Dec'",
				objUtils.getCalendarMonths("en", "Short", request));
		assertTrue(objUtils.getCalendarMonths("en", "", request).startsWith("'January','February',"));
		assertEquals("'Monday','Tuesday','Wednesday','Thursday','Friday','Saturday','Sunday'",
				objUtils.getCalendarDays("en", "", request));
		assertEquals("'Mon','Tue','Wed','Thu','Fri','Sat','Sun'", objUtils.getCalendarDays("en", "Short", request));
		// A null type gives an empty string.
		assertEquals("", objUtils.getCalendarMonths("en", null, request));
	}

	@Test
	void cachesCalendarLabelsByLocaleKey() {
		session.setAttribute("CDZ.Language", "en");
		String strMonths = objUtils.getCalendarMonths("en", "", request);
		String strDays = objUtils.getCalendarDays("en", "", request);
		session.removeAttribute("CDZ.Language");
		// With the session language gone, the same labels still come back, cached under the locale
		// key en.
		assertEquals(strMonths, objUtils.getCalendarMonths("en", "", request));
		assertEquals(strDays, objUtils.getCalendarDays("en", "", request));
		// de has no cached labels and no session language, so the resource keys come back instead.
		assertTrue(objUtils.getCalendarMonths("de", "", request).startsWith("'IDS_CDZ_CALENDAR_MONTH_JANUARY',"));
	}

	@Test
	void replacesTheFirstOrEveryOccurrence() {
		assertEquals("a+b-c", objUtils.replace("a-b-c", "-", "+", false));
		assertEquals("a+b+c", objUtils.replace("a-b-c", "-", "+", true));
		// The replacement contains the search text; the timeout bounds the run, and each original
		// & is replaced once, with the inserted text left alone.
		assertEquals("a&amp;b&amp;c", assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> objUtils.replace("a&b&c", "&", "&amp;", true)));
		assertNull(objUtils.replace(null, "-", "+", true));
	}
}
