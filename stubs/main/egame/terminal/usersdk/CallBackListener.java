// Stand-in for the Egame user SDK's listener of a sign-in.
package egame.terminal.usersdk;

public interface CallBackListener {
	void onSuccess(String result);
	void onCancel();
	void onFailed(int code);
}
