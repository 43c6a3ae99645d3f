/*
 * Stand-in for the report engine's SDK (a host that can't be had here): a list of values, cut into
 * batches, with its nested prompts. It holds its values in memory, so there is nothing to query again.
 */
package com.torvevia.rebean.wi;

public class Lov {
	private String strID;
	private String[] arrBatchNames;
	private Values[] arrBatches;
	private Prompts objNestedPrompts;

	public Lov(String vId, String[] vBatchNames, Values[] vBatches, Prompts vNestedPrompts) {
		strID = vId;
		arrBatchNames = vBatchNames;
		arrBatches = vBatches;
		objNestedPrompts = vNestedPrompts;
	}
	public String getID() { return strID; }
	public String[] getBatchNames() { return arrBatchNames; }
	public Values getValues(int vBatch) { return arrBatches[vBatch]; }
	public Prompts getNestedPrompts() { return objNestedPrompts; }
	public boolean mustFillNestedPrompts() { return null != objNestedPrompts && objNestedPrompts.getCount() > 0; }
	public void refresh() { }
	public void setNestedPrompts() { }
}
