/* Stand-in for the report engine's SDK (a host that can't be had here): one batch of a LOV's rows. */
package com.torvevia.rebean.wi;

public class Values {
	private RowValue[] arrRows;

	public Values(RowValue... vRows) { arrRows = vRows; }
	public int getCount() { return arrRows.length; }
	public RowValue getRowValue(int vIdx) { return arrRows[vIdx]; }
	public String getValue(int vIdx) { return arrRows[vIdx].getItem(0); }
	public boolean isMultiColumns() {
		for (int x=0; x<arrRows.length; x++) {
			if( arrRows[x].getCount() > 1 ) { return true; }
		}
		return false;
	}
}
