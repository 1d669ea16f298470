/*
 * Links the cocos2d-x game to the Egame login and payment SDKs and to a game server reached over
 * HTTP. onCreate starts the Egame login, and a successful login hands the auth code to a
 * background thread. That thread posts the code to the server, stores the returned user id, gold
 * and order counter, and pushes the gold to native code through the handler. pay() posts a prop
 * type to the handler, which starts one SDK payment while isOpen is set, plus a thread that polls
 * the server about that order. Poll results come back as handler messages that reopen purchasing
 * and report success or failure to native code on the GL thread.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgameExitListener;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import egame.terminal.usersdk.CallBackListener;
import egame.terminal.usersdk.EgameUser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PayActivity extends AppActivity{
	/**
	 * Cleared by each purchase case before payWrap runs. Set again by messages 101–107 and 109 and
	 * by the SDK fail and cancel callbacks, so a purchase request made while one is pending is
	 * only logged.
	 */
	private boolean isOpen = true;
	/**
	 * Built without a Looper, so it runs on the thread that creates the activity. Native calls are
	 * therefore wrapped in runOnGLThread. Codes 1–7 start purchases, 100+n reports a
	 * server-confirmed purchase of type n, 108 pushes gold and 109 reports failure.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Each purchase case passes a prop-type string and a fee string to payWrap; for
			// example, type 1 gives ("1","2").
			case 1:
				Log.i("Pay","********************11");
				if (isOpen) {
					isOpen = false;
					Log.i("Pay","********************1");
					payWrap("1","2");
				}
				break;
			// With isOpen set, this case pays ("2","4") and then runs on into case 3. There isOpen
			// is already false, so case 3 only logs. With isOpen clear, it breaks before reaching
			// case 3.
			case 2:
				Log.i("Pay","********************22");
				if (isOpen) {
					isOpen = false;
					Log.i("Pay","********************2");
					payWrap("2","4");
				}
				else
					break;
				// falls through to case 3
			case 3:
				Log.i("Pay","********************33");
				if (isOpen) {
					isOpen = false;
					Log.i("Pay","********************3");
					payWrap("3","6");

				}
				break;
			case 4:
				Log.i("Pay","********************44");
				if (isOpen) {
					isOpen = false;
					Log.i("Pay","********************4");
					payWrap("4","8");

				}
				break;
			case 5:
				Log.i("Pay","********************55");
				if (isOpen) {
					isOpen = false;
					Log.i("Pay","********************5");
					payWrap("5","10");
				}
				break;
			case 6:
				Log.i("Pay","********************66");
				if (isOpen) {
					isOpen = false;
					Log.i("Pay","********************6");
					payWrap("6","15");

				}
				break;
			case 7:
				Log.i("Pay","********************77");
				if (isOpen) {
					isOpen = false;
					Log.i("Pay","********************7");
					payWrap("7","20");

				}
				break;
			// Sent by PostServer after login; gold is read when the GL-thread runnable runs, not
			// when the message is posted.
			case 108:
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativeSyncData(0,gold);
					}
				});
				break;
			// Codes 101–107 come from PostPay as 100 plus the server's type, so the first native
			// argument is the prop type; for example, type "3" becomes 103 and then
			// nativePaySuccess(3,0,0).
			case 101:
				Log.i("Pay101","*************************************");
				isOpen = true;
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePaySuccess(1,0,0);
					}
				});
				break;
			case 102:
				isOpen = true;
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePaySuccess(2,0,0);
					}
				});
				break;
			case 103:
				isOpen = true;
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePaySuccess(3,0,0);
					}
				});
				break;
			case 104:
				isOpen = true;
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePaySuccess(4,0,0);
					}
				});
				break;
			case 105:
				isOpen = true;
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePaySuccess(5,0,0);
					}
				});
				break;
			case 106:
				isOpen = true;
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePaySuccess(6,0,0);
					}
				});
				break;
			case 107:
				isOpen = true;
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePaySuccess(7,0,0);
					}
				});
				break;
			// Posted by PostPay with the server code in arg1, or by the SDK fail and cancel
			// callbacks with arg1 set to 0; this case does not read arg1.
			case 109:
				isOpen = true;
				Toast.makeText(PayActivity.this, "购买失败", Toast.LENGTH_LONG).show();
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						JNICom.nativePayFailed(0,0,0);
					}
				});
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};



	private EgamePayListener mListener;

	/**
	 * Auth code from a successful login, which PostServer sends as the "code" form field.
	 */
	private String code = null;
	private String user_id = null;
	/**
	 * Counter taken from the server's reply; payWrap raises it for each purchase.
	 */
	private int order_id = 0;
	private int gold = 0;
	/**
	 * Identifies the open order, and each poll thread compares its own order against it. The SDK
	 * fail and cancel callbacks set it to null, which ends the poll loop because
	 * order.equals(null) is false.
	 */
	private volatile String OrderId = null;
	// the game server's base address; the pay.server setting points it elsewhere
	private final String server = System.getProperty("pay.server", "http://203.0.113.10:8092");
	protected void onResume() {

		EgameUser.onResume(this);
		super.onResume();
	}

	protected void onPause() {

		EgameUser.onPause(this);
		super.onPause();
	}
	// Egame user SDK client id
	private final int CLIENT_ID = 0;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result with request code -10001 restarts the Egame login before the base class handles
		// it.
		if(requestCode == -10001)
			initLogin();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed through the SDK exit dialog. The activity finishes
		// only from exit(); cancel() does nothing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			EgamePay.exit(this, new EgameExitListener(){
				@Override
				public void cancel() {
				}

				@Override
				public void exit() {
					finish();
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only prop_type is used, and it becomes the handler message code, so types 1–7 start a
	 * purchase. The fee comes from the handler's table, not from cost.
	 */
	public void pay(int prop_type,int prop_num,int cost)
	{
		Message msg = Message.obtain();
		msg.what = prop_type;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The pay SDK is initialised before the listener is built and before login starts.
		EgamePay.init(this);
		
		// paySuccess does nothing; success reaches native code only after the server poll returns
		// code 0.
		mListener = new EgamePayListener() {
			@Override
			public void paySuccess(Map<String, String> params) {
			}

			@Override
			public void payFailed(Map<String, String> params, int errorCode) {
				Log.i("DEBUG", "failed"+errorCode);
				Toast.makeText(PayActivity.this, "购买失败" + errorCode, Toast.LENGTH_SHORT).show();
				// Clearing polling and OrderId stops this order's poll thread at its next loop
				// check.
				polling = false;
				OrderId = null;
				isOpen = true;
				Message msg = Message.obtain();
				msg.what = 109;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}

			@Override
			public void payCancel(Map<String, String> params) {
				Log.i("DEBUG", "cancel");
				Toast.makeText(PayActivity.this, "购买取消", Toast.LENGTH_SHORT).show();
				polling = false;
				OrderId = null;
				isOpen = true;
				Message msg = Message.obtain();
				msg.what = 109;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		};
		
		initLogin();
	}
	
	public void initLogin() {
		EgameUser.start(this, CLIENT_ID, new CallBackListener() {

			@Override
			public void onSuccess(String result) {
				code = result;
				Toast.makeText(PayActivity.this, "登陆成功，授权码是" + result, Toast.LENGTH_SHORT).show();
				// The HTTP work runs on a new thread, off the main thread.
				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						PostServer();
					}
				});
				t.start();
			}

			@Override
			public void onCancel() {
				// getLoginWindowState picks which of the two cancel messages is shown.
				if(!EgameUser.getLoginWindowState())
					Toast.makeText(PayActivity.this, "登录窗口消失", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(PayActivity.this, "取消登录", Toast.LENGTH_SHORT).show();
				
			}

			@Override
			public void onFailed(int code) {
					Toast.makeText(PayActivity.this, "登陆失败，失败碼是" + code, Toast.LENGTH_SHORT).show();
				
				
			}
		});
	}
	/**
	 * Sends two requests over one client. It POSTs the code to /get_token/, fills user_id, gold
	 * and order_id from the JSON reply, and posts message 108. It then GETs /validator/ with the
	 * user id appended and logs the "text" field. An exception is only printed, so fields set
	 * before it keep their new values.
	 */
	private void PostServer()
	{

		String get_token = server + "/get_token/";
		String validator = server + "/validator/";
		String text;
		
		BasicNameValuePair pair = new BasicNameValuePair("code",code);
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		l.add(pair);
		try{
			Log.i("Login",get_token);
			HttpEntity entity =  new UrlEncodedFormEntity(l);
			HttpPost POST = new HttpPost(get_token);
			POST.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse response = httpClient.execute(POST);
	   	 	InputStream inputStream = response.getEntity().getContent();  
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));  
	        char buff[] = new char[256]; 
	        StringBuilder sb = new StringBuilder();
	        // Reads until read returns -1, appending chunks of up to 256 chars, so a reply of any
	        // length is collected.
	        for (int n; (n = reader.read(buff)) != -1; )
	        	sb.append(buff, 0, n);
	        String s = sb.toString();
	        JSONObject jSon = new JSONObject(s);
	        user_id = (String)jSon.get("user_id");
	        gold = jSon.getInt("gold");
	        order_id = jSon.getInt("order_id");
	        Log.i("Signup",String.format("%d", order_id));
	        Message msg = Message.obtain();
	        msg.what = 108;
			mHandler.sendMessage(msg);
			Log.i("Login","Postserver" + user_id);
	        validator+=user_id;
	        HttpGet GET = new HttpGet(validator);
	        response = httpClient.execute(GET);
	        inputStream = response.getEntity().getContent();
	        reader = new BufferedReader(new InputStreamReader(inputStream));
	        buff = new char[256];
	        sb = new StringBuilder();
	        for (int n; (n = reader.read(buff)) != -1; )
	        	sb.append(buff, 0, n);
	        s = sb.toString();
	        // Shutdown runs only when every earlier step succeeds.
	        httpClient.getConnectionManager().shutdown();
	        jSon = new JSONObject(s);
	        text = jSon.getString("text");
	        Log.i("Login",text);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * POSTs the fixed user_id "234" to /signup/ and replaces user_id and order_id with the values
	 * in the reply.
	 */
	private void signup()
	{
		String signup = server + "/signup/";
		
		user_id = "234";
		BasicNameValuePair pair = new BasicNameValuePair("user_id",user_id);
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		l.add(pair);
		try{
			Log.i("Login",signup);
			 
			HttpEntity entity =  new UrlEncodedFormEntity(l);
			HttpPost POST = new HttpPost(signup);
			POST.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse response = httpClient.execute(POST);
	   	 	InputStream inputStream = response.getEntity().getContent();  
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));  
	        char buff[] = new char[256]; 
	        StringBuilder sb = new StringBuilder();
	        for (int n; (n = reader.read(buff)) != -1; )
	        	sb.append(buff, 0, n);
	        String s = sb.toString();
	        httpClient.getConnectionManager().shutdown();
	        JSONObject jSon = new JSONObject(s);
	        user_id = (String)jSon.get("user_id");
	        order_id = jSon.getInt("order_id");
	        Log.i("Signup",String.format("%d", order_id));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Volatile because the poll thread reads it while the SDK callbacks and the thread itself
	 * write it.
	 */
	private volatile boolean polling = false;
	/**
	 * Returns whether polling should continue. Code 0 posts 100 plus the type and stops; for
	 * example, type "5" gives message 105. Code 100 and negative codes keep polling. Any other
	 * positive code posts 109 with that code and stops, and an exception also stops.
	 */
	private boolean PostPay(String OrderId)
	{
		String test = server + "/test/";
		BasicNameValuePair pair = new BasicNameValuePair("OrderId",OrderId);
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		l.add(pair);
		try{
			HttpEntity entity =  new UrlEncodedFormEntity(l);
			HttpPost POST = new HttpPost(test);
			POST.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse response = httpClient.execute(POST);
	   	 	InputStream inputStream = response.getEntity().getContent();  
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));  
	        char buff[] = new char[256]; 
	        StringBuilder sb = new StringBuilder();
	        for (int n; (n = reader.read(buff)) != -1; )
	        	sb.append(buff, 0, n);
	        String s = sb.toString();
	        httpClient.getConnectionManager().shutdown();
	        JSONObject jSon = new JSONObject(s);
	        int code = jSon.getInt("code");
	        Log.i("code",String.valueOf(code));
	        if(code == 0)
	        {
	        	String type = jSon.getString("type");
	        	Log.i("Pay",type);
	        	Message msg = new Message();
	        	msg.what = 100 + Integer.parseInt(type);
	        	mHandler.sendMessage(msg);
	        	return false;
	        }
	        else if(code == 100)
	        {
	        	return true;
	        }
	        else
	        {
	        	if(code > 0)
	        	{
	        		Message msg = new Message();
	        		msg.what = 109;
	        		msg.arg1 = code;
	        		mHandler.sendMessage(msg);
	        		return false;
	        	}
	        	return true;
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Steps order_id and never lets it go below 55. For example, 10 becomes 11 and is raised to
	 * 55, while 60 becomes 61. OrderId then becomes "<user_id>,1,2,55" for type 1.
	 */
	private void payWrap(String prop_type,String fee)
	{
		Log.i("Pay",String.format("%d", order_id));
		order_id++;
		if(order_id < 55)
			order_id = 55;
		OrderId = user_id+","+prop_type+","+fee+","+Integer.toString(order_id);
		Log.i("TEST",Integer.toString(OrderId.length()));
		// Final copy used by the poll thread, so it can tell when OrderId moves to a newer order
		// or to null.
		final String order = OrderId;
		HashMap<String, String> payParams = new HashMap<String, String>();
		payParams.put("toolsPrice",	fee);
		// The composite order string travels to the SDK as cpParams, with the fee as toolsPrice.
		payParams.put("cpParams", OrderId);
		EgamePay.pay(PayActivity.this, payParams, mListener);
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				// poll the server once a second until the order is settled, or is no longer the open one
				polling = true;
				// Ends when PostPay returns false, when a callback clears polling, or when OrderId
				// no longer matches this order; a poll happens about once a second.
				while(polling && order.equals(OrderId))
				{
					if(OrderId != null)
						polling = PostPay(order);
					try{
						Thread.sleep(1000);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Stores gold and, on a new thread, POSTs user_id and gold to /sync/. Only the first read of
	 * up to 256 chars of the reply is taken, and it is discarded.
	 */
	public void end(int gold)
	{
		this.gold = gold;
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				String sync = server + "/sync/";
				
				BasicNameValuePair pair = new BasicNameValuePair("user_id",user_id);
				BasicNameValuePair pair1 = new BasicNameValuePair("gold",String.format("%d", PayActivity.this.gold));
				List<NameValuePair> l = new ArrayList<NameValuePair>();
				l.add(pair);
				l.add(pair1);
				try{
					Log.i("Login",sync);
					HttpEntity entity =  new UrlEncodedFormEntity(l);
					HttpPost POST = new HttpPost(sync);
					POST.setEntity(entity);
					HttpClient httpClient = new DefaultHttpClient();
			        HttpResponse response = httpClient.execute(POST);
			   	 	InputStream inputStream = response.getEntity().getContent();  
			        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));  
			        char buff[] = new char[256]; 
			        reader.read(buff);
			        httpClient.getConnectionManager().shutdown();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	    t.start();
	}
}
