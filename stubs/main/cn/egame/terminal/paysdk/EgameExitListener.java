// Stand-in for the Egame pay SDK's listener of its exit dialog.
package cn.egame.terminal.paysdk;

public interface EgameExitListener {
	void cancel();
	void exit();
}
