/*
 * Checks the HTML and JavaScript that Prompts writes for list-of-values prompts: batch selectors,
 * single and multiple choice option lists, a fallback option, and hidden inputs that carry nested
 * and earlier prompt values forward. Each test puts parameters on a mock request, calls Prompts
 * methods that write into a MockJspWriter backed by a StringWriter, and compares the captured
 * text. setUp loads the viewer configuration before onStart binds Prompts to the Utils and
 * request, and parameters are added before the call that reads them.
 */
package com.torvevia.ivcdzview;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockJspWriter;

import com.torvevia.rebean.wi.Lov;
import com.torvevia.rebean.wi.Prompt;
import com.torvevia.rebean.wi.RowValue;
import com.torvevia.rebean.wi.Values;

class PromptsTest {
	private Utils objUtils = new Utils();
	private MockHttpServletRequest request = new MockHttpServletRequest();
	private StringWriter objHTML = new StringWriter();
	/**
	 * Everything Prompts writes to out ends up in objHTML, which html() reads back.
	 */
	private MockJspWriter out = new MockJspWriter(objHTML);
	private Prompts objPrompts = new Prompts();

	/**
	 * Two batches of two-column rows; the second batch holds the value c twice, which the
	 * constraint test relies on.
	 */
	private Lov objLov = new Lov("p1", new String[] { "A-M", "N-Z" }, new Values[] {
			new Values(new RowValue("a", "Ant"), new RowValue("b", "Bee")),
			new Values(new RowValue("c", "Cat"), new RowValue("c", "Cow"), new RowValue("d", "Dog")) }, null);
	/**
	 * One batch of one-column rows, one value holding a space and quotes, so escaping shows in the
	 * output.
	 */
	private Lov objSingle = new Lov("p2", new String[] { "All" }, new Values[] {
			new Values(new RowValue("x"), new RowValue("y \"z\"")) }, null);

	@BeforeEach
	void setUp() {
		objUtils.loadViewerConfig();
		objPrompts.onStart(objUtils, request);
	}

	private String html() throws Exception {
		// Flushes first so text still held by the writer reaches objHTML before it is read.
		out.flush();
		return objHTML.toString();
	}

	@Test
	void writesABatchSelectorOnlyForMoreThanOneBatch() throws Exception {
		String strSelect = "<select name=\"p1LOVBatch\" size=\"1\" onChange=\"selBatchNames('p1')\" class=\"P_ListBox\">";
		assertTrue(objPrompts.getBatchLOVMono("p1", objLov, out));
		assertTrue(objPrompts.getBatchLOVMonoConstraint("p1", objLov, out));
		assertTrue(objPrompts.getBatchLOVMultiConstraint("p1", objLov, out));
		assertTrue(objPrompts.getBatchLOVMulti("p1", objLov, out));
		String strOut = html();
		// Counts matches by splitting: pieces minus one is the number of selectors, and the limit
		// -1 keeps a trailing empty piece so a match at the very end still counts.
		assertEquals(4, strOut.split(java.util.regex.Pattern.quote(strSelect), -1).length - 1);
		// Each batch option's value is its index, so the second batch, N-Z, gets 1.
		assertTrue(strOut.contains("<option value=\"1\">N-Z</option>"));
		assertTrue(strOut.contains("<table border=\"0\" cellspacing=\"0\" cellpadding=\"1\">"));

		// Clears the captured text so the final empty-string check covers only the single-batch
		// and null cases.
		objHTML.getBuffer().setLength(0);
		assertFalse(objPrompts.getBatchLOVMono("p2", objSingle, out));
		assertFalse(objPrompts.getBatchLOVMonoConstraint("p2", objSingle, out));
		assertFalse(objPrompts.getBatchLOVMulti("p2", objSingle, out));
		assertFalse(objPrompts.getBatchLOVMultiConstraint("p2", objSingle, out));
		assertFalse(objPrompts.getBatchLOVMono("p3", null, out));
		assertEquals("", html());
	}

	@Test
	void writesTheMonoListOfTheChosenBatchWithTheEarlierChoice() throws Exception {
		request.addParameter("p1LOV", "d");
		request.addParameter("p1LOVBatch", "1");
		// p1LOVBatch=1 picks the second batch; two-column rows show as value|label, and only d,
		// the value in p1LOV, is marked selected.
		objPrompts.getLOVMono("p1", 1, "", "(none)", objLov, out);
		assertEquals("<option value=\"c\">c|Cat</option>\n<option value=\"c\">c|Cow</option>\n"
				+ "<option value=\"d\" selected>d|Dog</option>\n", html());
	}

	@Test
	void selectsNothingInTheListOfThePromptBeingRefreshed() throws Exception {
		request.addParameter("p1LOV", "a");
		// Passing the prompt's own id as the third argument leaves every option unselected, even
		// with p1LOV set.
		objPrompts.getLOVMono("p1", 1, "p1", "(none)", objLov, out);
		request.addParameter("p1LOV", "b");
		objPrompts.getLOVMulti("p1", 1, "p1", "(none)", objLov, out);
		assertFalse(html().contains("selected"));
	}

	@Test
	void writesTheMultiListWithEveryEarlierChoice() throws Exception {
		request.addParameter("p2LOV", "x", "y \"z\"");
		objPrompts.getLOVMulti("p2", 1, "", "(none)", objSingle, out);
		// The value attribute escapes only the quotes, while the label also turns the space into
		// &nbsp;.
		assertEquals("<option value=\"x\" selected>x</option>\n"
				+ "<option value=\"y &quot;z&quot;\" selected>y&nbsp;&quot;z&quot;</option>\n", html());
	}

	@Test
	void selectsOnlyTheFirstMatchInTheConstraintList() throws Exception {
		request.addParameter("p1LOVBatch", "1");
		// Here the chosen value comes as an argument; of the two rows whose value is c, only the
		// first, Cat, is selected.
		objPrompts.getLOVMonoConstraint("p1", "c", "(none)", 0, objLov, out);
		assertEquals("\t<option value=\"c\" selected>c|Cat</option>\n\t<option value=\"c\">c|Cow</option>\n"
				+ "\t<option value=\"d\">d|Dog</option>\n", html());
	}

	@Test
	void writesTheOtherOptionWhenTheListCannotBeRead() throws Exception {
		String strOther = "\t<option value=\"\">(no&nbsp;value)</option>\n";
		objPrompts.getLOVMono("p1", 1, "", "(no value)", null, out);
		// A Lov with no batch names and a single empty batch.
		objPrompts.getLOVMonoConstraint("p1", "a", "(no value)", 0, new Lov("p1", null, new Values[] { new Values() }, null), out);
		// Batch 5 lies past objLov's two batches.
		request.addParameter("p1LOVBatch", "5");
		objPrompts.getLOVMulti("p1", 1, "", "(no value)", objLov, out);
		// A null Lov, the empty Lov and the out-of-range batch each produce exactly one fallback
		// option with an empty value.
		assertEquals(strOther + strOther + strOther, html());
	}

	@Test
	void keepsTheBatchSelectorOnTheChosenBatch() throws Exception {
		request.addParameter("p1LOVBatch", "1");
		objPrompts.getJS2SyncWithBatch("p1", out);
		assertTrue(html().contains("\t\tdocument.frmPrompt.elements[\"p1LOVBatch\"].selectedIndex = 1;\n"));
		request.setParameter("p1LOVBatch", "1;alert(1)");
		objPrompts.getJS2SyncWithBatch("p1", out);
		// The buffer still holds the first script, which says 1, so a 0 can only come from the
		// second call: a non-numeric batch value falls back to index 0.
		assertTrue(html().contains("selectedIndex = 0;\n"));
	}

	@Test
	void fillsNestedPromptsFromTheRequest() throws Exception {
		Prompt[] arrPrompts = { new Prompt(), new Prompt(), new Prompt() };
		Lov objNested = new Lov("p4", null, null, new com.torvevia.rebean.wi.Prompts(arrPrompts));
		request.addParameter("sNested", "1");
		// Names are NPV, the sNested value, a dot and the 1-based prompt number; one value
		// containing ; is split into x and y.
		request.addParameter("NPV1.1", "x;y");
		request.addParameter("NPV1.2", "u", "v;w");
		assertSame(objNested, objPrompts.setNestedPrompts(objNested, request));
		assertArrayEquals(new String[] { "x", "y" }, arrPrompts[0].getEnteredValues());
		// With several values each is kept whole, so v;w is not split.
		assertArrayEquals(new String[] { "u", "v;w" }, arrPrompts[1].getEnteredValues());
		assertEquals(0, arrPrompts[2].getEnteredValues().length);
		// objLov has no nested prompts, and the call is expected to throw.
		assertThrows(NullPointerException.class, () -> objPrompts.setNestedPrompts(objLov, request));
	}

	@Test
	void carriesNestedPromptValuesForward() throws Exception {
		Lov objNested = new Lov("p4", null, null, new com.torvevia.rebean.wi.Prompts(new Prompt(), new Prompt()));
		request.addParameter("NPV2.1", "a", "b\"");
		// Without sNested the names are NPV2.1 and NPV2.2; several values are joined with ;,
		// quotes are escaped, and a prompt with no parameter gets an empty value.
		assertEquals("<input type=\"hidden\" name=\"NPV2.1\" value=\"a;b&quot;\">\n"
				+ "<input type=\"hidden\" name=\"NPV2.2\" value=\"\">\n", objPrompts.getNPOutput(2, objNested));
		request.addParameter("sNested", "1");
		request.addParameter("NPV1.2.2", "c");
		// Once sNested is 1 the names gain its value as a prefix, NPV1.2.1 and NPV1.2.2, so the
		// earlier NPV2.1 parameter is no longer read.
		assertEquals("<input type=\"hidden\" name=\"NPV1.2.1\" value=\"\">\n"
				+ "<input type=\"hidden\" name=\"NPV1.2.2\" value=\"c\">\n", objPrompts.getNPOutput(2, objNested));
	}

	@Test
	void carriesEarlierPromptValuesForward() throws Exception {
		String strQuery = "PV1=a&PV1=b&NPV1.1=c&NPV1.2.1=d&sId=1";
		request.setQueryString(strQuery);
		request.addParameter("PV1", "a", "b");
		request.addParameter("NPV1.1", "c");
		request.addParameter("NPV1.2.1", "d");
		request.addParameter("sId", "1");
		objUtils.replaceQueryString(strQuery, request);
		assertEquals("<input type=\"hidden\" name=\"PV1\" value=\"a;b\">\n"
				+ "<input type=\"hidden\" name=\"NPV1.2.1\" value=\"d\">\n", objPrompts.getPreviousPrompts("1"));
		request = new MockHttpServletRequest();
		request.addParameter("PV2", "e");
		// Prompts reads whichever request onStart gave it, so only PV2 from the new request
		// appears.
		objPrompts.onStart(objUtils, request);
		assertEquals("<input type=\"hidden\" name=\"PV2\" value=\"e\">\n", objPrompts.getPreviousPrompts("1"));
	}
}
