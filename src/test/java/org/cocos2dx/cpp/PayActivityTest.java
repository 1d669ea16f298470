/*
 * Drives PayActivity under Robolectric against the stub Egame sign-in and billing SDKs, a loopback
 * GameServer and ShadowJNICom, which records what the native game is told. Each test starts a
 * fresh server before the activity is built. Sign-in sends POST /get_token/ and then GET
 * /validator/1. A purchase passes through EgamePay's posted answer and then the server's /test/
 * order check, which stays unpaid until the test calls settle(). Results arrive on the main
 * looper, so tests use await() rather than asserting at once.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import cn.egame.terminal.paysdk.EgamePay;
import egame.terminal.usersdk.EgameUser;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		// The recorded calls are static and outlive a test, so without this an earlier test's
		// nativePayFailed could satisfy a later await.
		ShadowJNICom.reset();
		server = new GameServer();
		// The server binds port 0, so each test gets a new URL, and every test builds its activity
		// only after this point.
		System.setProperty("pay.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private PayActivity start() {
		// setup() drives the activity through create, start and resume, which is where billing
		// init and sign-in run.
		return Robolectric.buildActivity(PayActivity.class).setup().get();
	}

	private PayActivity startSignedIn() throws Exception {
		PayActivity activity = start();
		// The user id is 1 because GameServer numbers users by how many auth codes it has seen,
		// and this is the first.
		await(() -> server.requests.contains("GET /validator/1"));
		return activity;
	}

	// what PayActivity's threads send to its handler runs when the paused main looper idles
	private static void await(BooleanSupplier condition) throws Exception {
		// 200 rounds of 50 ms allow about ten seconds before the final assertTrue fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startInitsBillingAndSignsIn() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest launches PayActivity, not AppActivity.
		assertEquals(PayActivity.class.getName(), launch.getComponent().getClassName());
		PayActivity activity = Robolectric.buildActivity(PayActivity.class, launch).setup().get();
		assertSame(activity, EgamePay.initialized);
		// The stub user SDK answers "auth-" plus the client id, so this shows a client id of 0.
		assertEquals("登陆成功，授权码是auth-0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInSyncsGoldThenValidates() throws Exception {
		startSignedIn();
		assertEquals(List.of("POST /get_token/", "GET /validator/1"), server.requests);
		// A new account starts with gold 0, so sign-in passes type 0 and gold 0 to the game.
		await(() -> ShadowJNICom.calls.contains("nativeSyncData(0,0)"));
	}

	@Test
	public void signInCancelledOrFailedTellsThePlayer() {
		PayActivity activity = start();
		// The window flag alone picks which of the two cancel messages shows.
		EgameUser.loginWindowShown = true;
		EgameUser.answerNext(EgameUser.CANCEL);
		activity.initLogin();
		assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
		EgameUser.loginWindowShown = false;
		EgameUser.answerNext(EgameUser.CANCEL);
		activity.initLogin();
		assertEquals("登录窗口消失", ShadowToast.getTextOfLatestToast());
		// Any code other than 0 and CANCEL goes to onFailed, and the message echoes it.
		EgameUser.answerNext(7);
		activity.initLogin();
		assertEquals("登陆失败，失败碼是7", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyingAnItemPaysOnceTheServerSettles() throws Exception {
		PayActivity activity = startSignedIn();
		// The stub resets to FAILED after every pay(), so each paying purchase needs its own
		// SUCCESS.
		EgamePay.answerNext(EgamePay.SUCCESS);
		activity.pay(3, 1, 6);
		// Idling runs the stub's posted answer, which sends the order to the server.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6", EgamePay.lastParams.get("toolsPrice"));
		// The first field is user id 1 and the next two are pay()'s type and price; the last rises
		// by one per purchase, as 56 below shows.
		assertEquals("1,3,6,55", EgamePay.lastParams.get("cpParams"));
		await(() -> server.requests.contains("POST /test/"));
		// An order that was never settled gets code 100 from the server, so the game is not yet
		// paid.
		assertFalse(ShadowJNICom.calls.contains("nativePaySuccess(3,0,0)"));
		// Code 0 makes /test/ answer with type "3", the second field of the order id, which
		// reaches the game.
		server.settle("1,3,6,55", 0);
		await(() -> ShadowJNICom.calls.contains("nativePaySuccess(3,0,0)"));
	}

	@Test
	public void billingFailedOrCancelledFailsAndTakesTheNextPurchase() throws Exception {
		PayActivity activity = startSignedIn();
		// With no answer set, the stub fails the payment with UNPAID.
		activity.pay(1, 1, 2);
		await(() -> ShadowJNICom.calls.contains("nativePayFailed(0,0,0)"));
		assertTrue(ShadowToast.showedToast("购买失败" + EgamePay.UNPAID));
		// Two toasts show: first the text with the error code, then the plain failure text.
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
		EgamePay.answerNext(EgamePay.CANCEL);
		activity.pay(2, 1, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("购买取消"));
		// The failed purchase still used order 55, so this one gets 56.
		assertEquals("1,2,4,56", EgamePay.lastParams.get("cpParams"));
		// A cancel reports to the game exactly as a failure does.
		assertEquals(2, Collections.frequency(ShadowJNICom.calls, "nativePayFailed(0,0,0)"));
	}

	@Test
	public void serverRefusalFailsAndASecondPayWhileOpenIsIgnored() throws Exception {
		PayActivity activity = startSignedIn();
		EgamePay.answerNext(EgamePay.SUCCESS);
		activity.pay(1, 1, 2);
		// The first order is still open, so this call reaches no billing, as the unchanged
		// cpParams below prove.
		activity.pay(2, 1, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1,1,2,55", EgamePay.lastParams.get("cpParams"));
		// Any code above 0 refuses the order.
		server.settle("1,1,2,55", 3);
		await(() -> ShadowJNICom.calls.contains("nativePayFailed(0,0,0)"));
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
		assertEquals("1,1,2,55", EgamePay.lastParams.get("cpParams"));
	}

	@Test
	public void backKeyExitsThroughTheDialog() {
		PayActivity activity = start();
		// The stub exit dialog answers exit() at once, so the back key alone finishes the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void activityResultSignsInAgain() throws Exception {
		PayActivity activity = startSignedIn();
		// This request code makes the activity sign in again, seen as a second token request.
		activity.onActivityResult(-10001, 0, null);
		await(() -> Collections.frequency(server.requests, "POST /get_token/") == 2);
	}

	@Test
	public void endSyncsGoldForTheNextSignIn() throws Exception {
		PayActivity activity = startSignedIn();
		// The server stores 250 for user 1, and the same auth code maps back to that user on the
		// next sign-in.
		activity.end(250);
		await(() -> server.requests.contains("POST /sync/"));
		activity.initLogin();
		await(() -> ShadowJNICom.calls.contains("nativeSyncData(0,250)"));
	}
}
