/* Stand-in for the report engine's SDK (a host that can't be had here): a LOV's nested prompts, 0-based. */
package com.torvevia.rebean.wi;

public class Prompts {
	private Prompt[] arrItems;

	public Prompts(Prompt... vItems) { arrItems = vItems; }
	public int getCount() { return arrItems.length; }
	public Prompt getItem(int vIdx) { return arrItems[vIdx]; }
}
