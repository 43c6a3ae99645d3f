/*
 * Holds a user's profile settings in a Hashtable and reads them by key with a fallback default;
 * the static fields name keys the viewer stores there.
 */
package com.torvevia.ivcdzview;

import java.util.Hashtable;

public class UserSettings {
	/* Static variables */
	public static String PB_STATUS = "CDZVIEWER_ShowPrompts";
	public static String RMB_STATUS = "CDZVIEWER_ShowReportMap";
	public static String PAGE_MODE = "CDZVIEWER_PageMode";
	/* variables */
	private Hashtable userProfile = new Hashtable();
	/* methods */
	public void init(Hashtable vProf) throws Exception {
		// Keeps the given table itself, so setUserProfile writes into the caller's table.
		userProfile = vProf;
	}
	public String getUserSetting(String vSetting, String vDefault) {
		String settingValue = null;
		try {
			// A non-String value makes the cast throw; the stack trace is printed and the default
			// is returned, as for a missing key.
			settingValue = (String)userProfile.get(vSetting);
		}
		catch( Exception e )  {
			e.printStackTrace();
		}

		if( settingValue == null ) { settingValue = vDefault; }
		return settingValue;
	}
	public String getUserSetting(String vSetting) {
		return getUserSetting(vSetting, "");
	}
	public void setUserProfile(String vSetting, String vValue) {
		userProfile.put(vSetting, vValue);
	}
	public void finalize() {
		userProfile = null;
	}
}
