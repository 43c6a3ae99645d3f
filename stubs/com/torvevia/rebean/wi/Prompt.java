/* Stand-in for the report engine's SDK (a host that can't be had here): a prompt that keeps the values entered. */
package com.torvevia.rebean.wi;

public class Prompt {
	private String[] arrValues = new String[0];

	public void enterValues(String[] vValues) { arrValues = vValues; }
	public String[] getEnteredValues() { return arrValues; }
}
