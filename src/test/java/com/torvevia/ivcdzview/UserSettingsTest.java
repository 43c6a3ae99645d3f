/*
 * Reads user settings from a Hashtable profile given to init, falls back to a default for missing
 * keys and for values that are not strings, and writes changes straight into that same table.
 */
package com.torvevia.ivcdzview;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class UserSettingsTest {
	@Test
	void readsAndChangesTheUserSettings() throws Exception {
		Hashtable vProf = new Hashtable();
		vProf.put(UserSettings.PB_STATUS, "N");
		vProf.put(UserSettings.PAGE_MODE, Integer.valueOf(1));
		UserSettings objSettings = new UserSettings();
		objSettings.init(vProf);
		assertEquals("N", objSettings.getUserSetting(UserSettings.PB_STATUS, "Y"));
		assertEquals("Y", objSettings.getUserSetting(UserSettings.RMB_STATUS, "Y"));
		// Without a default, a missing setting comes back as an empty string.
		assertEquals("", objSettings.getUserSetting(UserSettings.RMB_STATUS));
		// PAGE_MODE holds an Integer, so the default Page is returned instead.
		assertEquals("Page", objSettings.getUserSetting(UserSettings.PAGE_MODE, "Page"));
		objSettings.setUserProfile(UserSettings.RMB_STATUS, "N");
		assertEquals("N", objSettings.getUserSetting(UserSettings.RMB_STATUS, "Y"));
		// The change shows up in vProf itself, so the settings keep the caller's table rather than
		// a copy.
		assertEquals("N", vProf.get(UserSettings.RMB_STATUS));
	}
}
