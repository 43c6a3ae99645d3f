/* Stand-in for the report engine's SDK (a host that can't be had here): one row of a LOV's values. */
package com.torvevia.rebean.wi;

public class RowValue {
	private String[] arrItems;

	public RowValue(String... vItems) { arrItems = vItems; }
	public int getCount() { return arrItems.length; }
	public String getItem(int vIdx) { return arrItems[vIdx]; }
}
