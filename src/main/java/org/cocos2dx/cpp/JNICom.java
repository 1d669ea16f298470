package org.cocos2dx.cpp;

// The Java end of the bridge to the game's C++ code, which implements these methods.
public class JNICom {
	public static native void nativeSyncData(int type, int gold);
	public static native void nativePaySuccess(int prop_type, int arg1, int arg2);
	public static native void nativePayFailed(int prop_type, int arg1, int arg2);
}
