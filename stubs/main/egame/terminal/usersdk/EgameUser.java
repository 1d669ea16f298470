// Stand-in for the Egame user (sign-in) SDK: start() signs the player in at once and answers an authorization
// code made from the client id, unless a test's own call sets the next answer to a cancel or a failure.
package egame.terminal.usersdk;

import android.app.Activity;

public class EgameUser {
	public static final int CANCEL = Integer.MIN_VALUE;
	/** Whether the login window still shows, as getLoginWindowState() answers. */
	public static boolean loginWindowShown;
	private static int next;

	/** For tests only: the next start() answers onCancel (CANCEL) or onFailed(code); 0 signs in. */
	public static void answerNext(int code) {
		next = code;
	}

	public static void start(Activity activity, int clientId, CallBackListener listener) {
		int answer = next;
		next = 0;
		if (answer == 0)
			listener.onSuccess("auth-" + clientId);
		else if (answer == CANCEL)
			listener.onCancel();
		else
			listener.onFailed(answer);
	}

	public static boolean getLoginWindowState() {
		return loginWindowShown;
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
