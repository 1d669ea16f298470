// Stand-in for the native game behind JNICom: records each call with its arguments, so that tests read what the game was told.
// Robolectric runs no resetter for a shadow named in robolectric.properties, so each test calls reset() itself.
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNICom.class)
public class ShadowJNICom {
	public static final List<String> calls = new ArrayList<String>();

	@Implementation
	protected static void nativeSyncData(int type, int gold) {
		calls.add("nativeSyncData(" + type + "," + gold + ")");
	}

	@Implementation
	protected static void nativePaySuccess(int prop_type, int arg1, int arg2) {
		calls.add("nativePaySuccess(" + prop_type + "," + arg1 + "," + arg2 + ")");
	}

	@Implementation
	protected static void nativePayFailed(int prop_type, int arg1, int arg2) {
		calls.add("nativePayFailed(" + prop_type + "," + arg1 + "," + arg2 + ")");
	}

	public static void reset() {
		calls.clear();
	}
}
