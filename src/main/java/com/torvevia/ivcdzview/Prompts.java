/*
 * Writes HTML and JavaScript fragments into a JSP page for report prompts backed by a list of
 * values (Lov), and rebuilds hidden form fields that carry prompt answers from one request to the
 * next. onStart stores the helper and the current request, and the other methods read these
 * fields, so it must run first. A getBatch* method prints a select of batch names when the Lov has
 * more than one batch. The matching getLOV* method then reads the submitted index from the
 * vId+"LOVBatch" parameter (default 0), prints that batch's rows as option tags and marks earlier
 * answers as selected. getJS2SyncWithBatch re-selects the submitted batch in the browser, while
 * setNestedPrompts, getNPOutput and getPreviousPrompts move nested prompt values between the Lov
 * and request parameters whose names start with "NPV".
 */
package com.torvevia.ivcdzview;

import com.torvevia.rebean.wi.Lov;
import com.torvevia.rebean.wi.Prompt;
import com.torvevia.rebean.wi.RowValue;
import com.torvevia.rebean.wi.Values;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class Prompts {
	/* variables */
	private Utils objUtils = null;
	/**
	 * Both fields are set only by onStart and cleared by finalize; methods called before onStart
	 * meet null here, which the rendering methods catch and log while setNestedPrompts,
	 * getNPOutput and getPreviousPrompts throw it on.
	 */
	private HttpServletRequest request = null;
	/* methods */
	public void onStart(Utils vObjUtills, HttpServletRequest vRequest) { objUtils = vObjUtills; request = vRequest; }
	/**
	 * Prints a table row holding a select of the Lov's batch names and returns true only when
	 * there are two or more batches. With one batch, no names, or any exception (such as a null
	 * vLov), nothing is printed and false comes back.
	 */
	public boolean getBatchLOVMonoConstraint(String vId, Lov vLov, JspWriter out) {
		boolean blnMutliBatches = false;
		try {
			String arrBatchNames[] = vLov.getBatchNames();

			if( null != arrBatchNames ) {
				int iNbBatches = arrBatchNames.length;

				if ( iNbBatches > 1 ) {
					out.println("<tr align=\"center\">");
					out.println("\t<td>");
					// The select name vId+"LOVBatch" is the parameter the getLOV* methods and
					// getJS2SyncWithBatch read back; its option values are the zero-based
					// positions 0..n-1.
					out.println("\t\t<select name=\"" + vId + "LOVBatch\" size=\"1\" onChange=\"selBatchNames('" + vId + "')\" class=\"P_ListBox\">");

					for (int x=0; x<iNbBatches; x++) {
						out.println("\t\t\t<option value=\"" + Integer.toString(x) + "\">" + objUtils.convStr(arrBatchNames[x]) + "</option>");
					}

					out.println("\t\t</select>");
					out.println("\t</td>");
					out.println("</tr>");

					blnMutliBatches = true;
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( "Method: Prompts.getBatchLOVMonoConstraint" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}

		return blnMutliBatches;
	}
	/**
	 * Prints one option per row of the chosen batch, selecting only the first row whose value
	 * equals vFilter, since blnRep is set once. With no Lov, an empty batch or an exception, an
	 * empty-valued option labelled vOther is written; on an exception it is appended after
	 * whatever options were already printed.
	 */
	public void getLOVMonoConstraint(String vId, String vFilter, String vOther, int vOtherI, Lov vLov, JspWriter out) {
		String lovValue  = "";
		String DispValue = "";
		String SelValue	 = "";
		boolean blnRep	 = false;

		boolean blnErr	 = false;

		try {
			String stBatchIdx = request.getParameter( vId + "LOVBatch" );
			if( null == stBatchIdx || stBatchIdx.equals("") ) {
				stBatchIdx = "0";
			}
			// A non-numeric parameter makes parseInt throw, which lands in the catch below and
			// yields only the vOther option.
			int iBatchIdx = Integer.parseInt( stBatchIdx );

			if ( vLov != null ) {
				Values vObLovValues = vLov.getValues( iBatchIdx );
				boolean bMultiColumns = vObLovValues.isMultiColumns();

				int iNbRow = vObLovValues.getCount();
				for (int x=0; x<iNbRow; x++) {
					lovValue = "";
					DispValue = "";
					SelValue = "";

					/* check if mutli-columns */
					if( bMultiColumns ) {
						// For multi-column rows the first column is the submitted value and all
						// columns joined by "|" are shown, e.g. items ("A","Alpha","x") give value
						// "A" and label "A|Alpha|x".
						RowValue vRowv = vObLovValues.getRowValue(x);
						lovValue = vRowv.getItem(0);
						for (int y=0; y<vRowv.getCount(); y++) {
							if( y == 0 ) {
								DispValue = vRowv.getItem(y);
							}
							else {
								DispValue += "|" + vRowv.getItem(y);
							}
						}
					}
					else {
						lovValue = vObLovValues.getValue(x);
						DispValue = lovValue;
					}

					/* check if LOV value = old value */
					if( ! blnRep && vFilter.equals( lovValue ) ) {
						// vFilter is compared with equals, so a null vFilter throws here and ends
						// the list through the catch.
						SelValue = " selected";
						blnRep = true;
					}

					out.println( "\t<option value=\"" + objUtils.convQuotes(lovValue) + "\"" + SelValue + ">" + objUtils.convStr(DispValue) + "</option>" );
				}

				if( iNbRow == 0 ) {
					out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
				}
			}
			else {
				out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
			}
		}
		catch ( Exception e ) {
			blnErr = true;
			System.out.println( "Method: Prompts.getLOVMonoConstraint" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}

		if( blnErr ) {
			try {
				out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
			}
			catch ( Exception e ) {
			}
		}
	}
	/**
	 * Differs from getBatchLOVMonoConstraint only in the two empty cells appended after the
	 * select, giving the row three cells.
	 */
	public boolean getBatchLOVMono(String vId, Lov vLov, JspWriter out) {
		boolean blnMutliBatches = false;
		try {
			String arrBatchNames[] = vLov.getBatchNames();

			if( null != arrBatchNames ) {
				int iNbBatches = arrBatchNames.length;

				if ( iNbBatches > 1 ) {
					out.println("<tr align=\"center\">");
					out.println("\t<td>");
					out.println("\t\t<select name=\"" + vId + "LOVBatch\" size=\"1\" onChange=\"selBatchNames('" + vId + "')\" class=\"P_ListBox\">");

					for (int x=0; x<iNbBatches; x++) {
						out.println("\t\t\t<option value=\"" + Integer.toString(x) + "\">" + objUtils.convStr(arrBatchNames[x]) + "</option>");
					}

					out.println("\t\t</select>");
					out.println("\t</td>");
					out.println("\t<td>&nbsp;</td>");
					out.println("\t<td>&nbsp;</td>");
					out.println("</tr>");

					blnMutliBatches = true;
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( "Method: Prompts.getBatchLOVMono" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}

		return blnMutliBatches;
	}
	/**
	 * Like getLOVMonoConstraint, but the previous answer comes from the vId+"LOV" request
	 * parameter and every row equal to it is selected, not just the first. No row is selected when
	 * the Lov's own ID equals qId.
	 */
	public void getLOVMono(String vId, int vCount, String qId, String vOther, Lov vLov, JspWriter out) {
		String lovValue  = "";
		String DispValue = "";
		String SelValue	 = "";
		String lastValue = "";

		boolean blnErr	 = false;

		try {
			String stBatchIdx = request.getParameter( vId + "LOVBatch" );
			if( null == stBatchIdx || stBatchIdx.equals("") ) {
				stBatchIdx = "0";
			}
			int iBatchIdx = Integer.parseInt( stBatchIdx );

			// A missing parameter becomes "", which then only matches a row whose value is the
			// empty string.
			lastValue = objUtils.getQueryParameter( vId + "LOV", request );
			if( null == lastValue ) {
				lastValue = "";
			}

			if( vLov != null ) {
				String promptId = vLov.getID();

				Values vObLovValues = vLov.getValues( iBatchIdx );
				boolean bMultiColumns = vObLovValues.isMultiColumns();

				int iNbRow = vObLovValues.getCount();
				for (int x=0; x<iNbRow; x++) {
					lovValue = "";
					DispValue = "";
					SelValue = "";

					/* check if mutli-columns */
					if( bMultiColumns ) {
						RowValue vRowv = vObLovValues.getRowValue(x);
						lovValue = vRowv.getItem(0);
						for (int y=0; y<vRowv.getCount(); y++) {
							if( y == 0 ) {
								DispValue = vRowv.getItem(y);
							}
							else {
								DispValue += "|" + vRowv.getItem(y);
							}
						}
					}
					else {
						lovValue = vObLovValues.getValue(x);
						DispValue = lovValue;
					}

					/* check if LOV value = old value */
					if( ! promptId.equals(qId) && lastValue.equals(lovValue) ) {
						// Example: lastValue "B", qId "P1" and Lov ID "P2" select every "B" row;
						// with Lov ID "P1" none would be selected.
						SelValue = " selected";
					}

					out.println( "<option value=\"" + objUtils.convQuotes(lovValue) + "\"" + SelValue + ">" + objUtils.convStr(DispValue) + "</option>" );
				}

				if( iNbRow == 0 ) {
					out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
				}
			}
			else {
				out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
			}
		}
		catch ( Exception e ) {
			blnErr = true;
			System.out.println( "Method: Prompts.getLOVMono" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}

		if( blnErr ) {
			try {
				out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
			}
			catch ( Exception e ) {
			}
		}
	}
	/**
	 * Emits the same markup as getBatchLOVMono, a row ending in two empty cells.
	 */
	public boolean getBatchLOVMultiConstraint(String vId, Lov vLov, JspWriter out) {
		boolean blnMutliBatches = false;
		try {
			String arrBatchNames[] = vLov.getBatchNames();

			if( null != arrBatchNames ) {
				int iNbBatches = arrBatchNames.length;

				if ( iNbBatches > 1 ) {
					out.println("<tr align=\"center\">");
					out.println("\t<td>");
					out.println("\t\t<select name=\"" + vId + "LOVBatch\" size=\"1\" onChange=\"selBatchNames('" + vId + "')\" class=\"P_ListBox\">");

					for (int x=0; x<iNbBatches; x++) {
						out.println("\t\t\t<option value=\"" + Integer.toString(x) + "\">" + objUtils.convStr(arrBatchNames[x]) + "</option>");
					}

					out.println("\t\t</select>");
					out.println("\t</td>");
					out.println("\t<td>&nbsp;</td>");
					out.println("\t<td>&nbsp;</td>");
					out.println("</tr>");

					blnMutliBatches = true;
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( "Method: Prompts.getBatchLOVMultiConstraint" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}
		return blnMutliBatches;
	}
	/**
	 * Unlike the other batch variants, wraps the select in its own one-row table instead of
	 * emitting a bare tr.
	 */
	public boolean getBatchLOVMulti(String vId, Lov vLov, JspWriter out) {
		boolean blnMutliBatches = false;
		try {
			String arrBatchNames[] = vLov.getBatchNames();

			if( null != arrBatchNames ) {
				int iNbBatches = arrBatchNames.length;

				if ( iNbBatches > 1 ) {
					out.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"1\">");
					out.println("\t<tr>");
					out.println("\t\t<td>");
					out.println("\t\t\t<select name=\"" + vId + "LOVBatch\" size=\"1\" onChange=\"selBatchNames('" + vId + "')\" class=\"P_ListBox\">");

					for (int x=0; x<iNbBatches; x++) {
						out.println("\t\t\t<option value=\"" + Integer.toString(x) + "\">" + objUtils.convStr(arrBatchNames[x]) + "</option>");
					}

					out.println("\t\t\t</select>");
					out.println("\t\t</td>");
					out.println("\t</tr>");
					out.println("</table>");

					blnMutliBatches = true;
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( "Method: Prompts.getBatchLOVMulti" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}

		return blnMutliBatches;
	}
	/**
	 * Multi-select variant: each row whose value appears among all submitted vId+"LOV" values is
	 * selected, so several options can be selected at once; the same qId rule as getLOVMono turns
	 * selection off.
	 */
	public void getLOVMulti(String vId, int vCount, String qId, String vOther, Lov vLov, JspWriter out) {
		String lovValue  = "";
		String DispValue = "";
		String SelValue	 = "";
		String arrLastValues[] = new String[0];
		String lastValue = "";

		boolean blnErr	 = false;

		try {
			String stBatchIdx = request.getParameter( vId + "LOVBatch" );
			if( null == stBatchIdx || stBatchIdx.equals("") ) {
				stBatchIdx = "0";
			}
			int iBatchIdx = Integer.parseInt( stBatchIdx );

			if( null == objUtils.getQueryParameter( vId + "LOV", request ) ) {
				lastValue = "";
			}
			else {
				arrLastValues = request.getParameterValues( vId + "LOV" );
				// The comma-joined string is only tested for emptiness below; matching uses
				// arrLastValues itself, so values containing commas still match.
				lastValue = objUtils.join( arrLastValues, "," );
			}

			if( vLov != null ) {
				String promptId = vLov.getID();

				Values vObLovValues = vLov.getValues( iBatchIdx );
				boolean bMultiColumns = vObLovValues.isMultiColumns();

				int iNbRow = vObLovValues.getCount();
				for (int x=0; x<iNbRow; x++) {
					lovValue = "";
					DispValue = "";
					SelValue = "";

					/* check if mutli-columns */
					if( bMultiColumns ) {
						RowValue vRowv = vObLovValues.getRowValue(x);
						lovValue = vRowv.getItem(0);
						for (int y=0; y<vRowv.getCount(); y++) {
							if( y == 0 ) {
								DispValue = vRowv.getItem(y);
							}
							else {
								DispValue += "|" + vRowv.getItem(y);
							}
						}
					}
					else {
						lovValue = vObLovValues.getValue(x);
						DispValue = lovValue;
					}

					/* check if LOV value = old value */
					if( ! promptId.equals(qId) && ! lastValue.equals("") ) {
						// Example: submitted values {"A","C"} and rows A, B, C mark options A and
						// C as selected.
						for (int y=0; y<arrLastValues.length; y++) {
							if( lovValue.equals( arrLastValues[y] ) ) {
								SelValue = " selected";
								break;
							}
						}
					}

					out.println( "<option value=\"" + objUtils.convQuotes(lovValue) + "\"" + SelValue + ">" + objUtils.convStr(DispValue) + "</option>" );
				}

				if( iNbRow == 0 ) {
					out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
				}
			}
			else {
				out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
			}
		}
		catch ( Exception e ) {
			blnErr = true;
			System.out.println( "Method: Prompts.getLOVMulti" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}

		if( blnErr ) {
			try {
				out.println("\t<option value=\"\">" + objUtils.convStr(vOther) + "</option>" );
			}
			catch ( Exception e ) {
			}
		}
	}
	/**
	 * Writes a script that sets the select named vId+"LOVBatch" in form frmPrompt to the submitted
	 * index, so after a reload the list shows the batch whose rows the getLOV* methods printed.
	 * The typeof guard keeps the script inert when only one batch existed and no select was
	 * printed.
	 */
	public void getJS2SyncWithBatch(String vId, JspWriter out) {
		try {
			String stBatchIdx = request.getParameter( vId + "LOVBatch" );

			if( stBatchIdx == null || stBatchIdx.equals("") ) {
				stBatchIdx = "0";
			}

			/* only a numeric index may be written into the script */
			try {
				// Example: "02" becomes "2" and "abc" becomes "0"; the integer round trip lets
				// only digits and an optional minus sign reach the script.
				stBatchIdx = Integer.toString( Integer.parseInt( stBatchIdx ) );
			}
			catch ( NumberFormatException nfe ) {
				stBatchIdx = "0";
			}

			out.println ("<script language=\"javascript\">");
			out.println ("\tif (typeof(document.frmPrompt.elements[\"" + vId + "LOVBatch\"]) != \"undefined\") {");
			out.println ("\t\tdocument.frmPrompt.elements[\"" + vId + "LOVBatch\"].selectedIndex = " + stBatchIdx + ";");
			out.println ("\t}");
			out.println ("</script>");
		}
		catch ( Exception e ) {
			System.out.println( "Method: Prompts.getJS2SyncWithBatch" );
			System.out.println( "Internal Error: " + e.getMessage() );
		}
	}
	/**
	 * Fills the Lov's nested prompts from vRequest, not the stored request, and returns the same
	 * Lov. Prompt x (1-based) reads parameter "NPV"+sNested+"."+x, e.g. sNested "2.3" gives
	 * "NPV2.3.1", "NPV2.3.2", and without sNested "NPV.1". Exceptions are logged with a stack
	 * trace and rethrown.
	 */
	public Lov setNestedPrompts(Lov vLov, HttpServletRequest vRequest) throws Exception {
		try {
			// refresh runs only when the Lov reports that nested prompts need not be filled;
			// setNestedPrompts is called once every prompt has received its values.
			if( ! vLov.mustFillNestedPrompts() ) { vLov.refresh(); }
			com.torvevia.rebean.wi.Prompts prompts = vLov.getNestedPrompts();

			String stNesLev = objUtils.getQueryParameter( "sNested", vRequest );
			if( null == stNesLev ) {
				stNesLev = "";
			}
			String param = "NPV" + stNesLev + ".";

			for (int x=1; x<=prompts.getCount(); x++) {
				Prompt prompt = prompts.getItem(x-1);

				String[] staLov = new String[0];
				String qParamName = param + Integer.toString(x);
				String stValues = vRequest.getParameter( qParamName );
				if( null != stValues ) {
					staLov = vRequest.getParameterValues( qParamName );
					// A single value may hold several answers joined with ";", as getNPOutput and
					// getPreviousPrompts write them, so it is split; several separate values are
					// used as they are. A prompt with no parameter gets an empty array.
					if( staLov.length <= 1 ) {
						staLov = objUtils.split( stValues, ";" );
					}
				}

				prompt.enterValues( staLov );
			}

			vLov.setNestedPrompts();

			return vLov;
		}
		catch ( Exception e ) {
			System.out.println( "Method: Prompts.setNestedPrompts" );
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Builds one hidden input per nested prompt of vFLov for index vIdx, named "NPV"+vIdx+"."+x
	 * without sNested or "NPV"+sNested+"."+vIdx+"."+x with it, e.g. vIdx 3 gives "NPV3.1", and
	 * sNested "2" gives "NPV2.3.1". Multiple submitted values are joined with ";" into one field,
	 * an absent parameter gives an empty value, and exceptions are rethrown without logging.
	 */
	public String getNPOutput(int vIdx, Lov vFLov) throws Exception {
		String strOut = "";
		try {
			com.torvevia.rebean.wi.Prompts prompts = vFLov.getNestedPrompts();

			String stNesLev = objUtils.getQueryParameter( "sNested", request );
			if( null == stNesLev ) {
				stNesLev = "";
			}

			String param = "NPV" + stNesLev;

			if( stNesLev.equals("") ) {
				param += Integer.toString(vIdx);
			}
			else {
				param += "." + Integer.toString(vIdx);
			}

			for (int x=1; x<=prompts.getCount(); x++) {
				String qParamName = param  + "." + Integer.toString(x);
				String QValue = objUtils.getQueryParameter( qParamName, request );

				if( null == QValue ) {
					QValue = "";
				}
				else {
					String[] arrQValue = request.getParameterValues( qParamName );
					QValue = objUtils.join( arrQValue, ";" );
				}

				strOut += "<input type=\"hidden\" name=\"" + qParamName + "\" value=\"" + objUtils.convQuotes(QValue) + "\">\n";
			}
		}
		catch ( Exception e ) {
			throw e;
		}

		return strOut;
	}
	/**
	 * Re-emits as hidden inputs each request parameter starting with "PV", plus those starting
	 * with "NPV" whose last dot lies beyond FLen. Example: vFolderName "2" gives FLen 4, so
	 * "NPV2.1" (last dot at 4) is dropped and "NPV2.1.3" (dot at 6) is kept; names without a dot
	 * give -1 and fail the NPV test. Multiple values are joined with ";".
	 */
	public String getPreviousPrompts(String vFolderName) throws Exception {
		String strOut = "";
		try {
		        int FLen = ("NPV" + vFolderName).length();
			Enumeration strEnum = request.getParameterNames();
			while (strEnum.hasMoreElements()) {
				String strAttribut = (String)strEnum.nextElement();
                                int PtPos = strAttribut.lastIndexOf('.');

				if( strAttribut.startsWith("PV") || ( strAttribut.startsWith("NPV") && FLen < PtPos )) {
					/* check lov */
					String lovValue = objUtils.getQueryParameter( strAttribut, request );
					if( null == lovValue ) {
						lovValue = "";
					}
					else {
						String[] arrQValue = request.getParameterValues( strAttribut );
						lovValue = objUtils.join( arrQValue, ";" );
					}

					strOut += "<input type=\"hidden\" name=\"" + strAttribut + "\" value=\"" + objUtils.convQuotes(lovValue) + "\">\n";
				}
			}
		}
		catch ( Exception e ) {
			throw e;
		}

		return strOut;
	}
	/**
	 * Clears both fields; any later call other than onStart meets null references.
	 */
	public void finalize() {
		objUtils = null;
		request = null;
	}
}
