// Stand-in for the Egame pay (billing) SDK. It takes no payment: every pay() is answered unpaid (payFailed),
// later on the main thread as the SDK's pay dialog would, unless a test's own call sets the next answer.
// Its exit dialog answers exit().
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class EgamePay {
	public static final int UNPAID = -1;
	public static final String FAILED = "failed", CANCEL = "cancel", SUCCESS = "success";
	public static Activity initialized;
	public static Map<String, String> lastParams;
	private static String next = FAILED;

	/** For tests only: how the next pay() is answered. */
	public static void answerNext(String answer) {
		next = answer;
	}

	public static void init(Activity activity) {
		initialized = activity;
	}

	public static void pay(Activity activity, final Map<String, String> params, final EgamePayListener listener) {
		lastParams = params;
		final String answer = next;
		next = FAILED;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (SUCCESS.equals(answer))
				listener.paySuccess(params);
			else if (CANCEL.equals(answer))
				listener.payCancel(params);
			else
				listener.payFailed(params, UNPAID);
		});
	}

	public static void exit(Activity activity, EgameExitListener listener) {
		listener.exit();
	}
}
