/*
 * Hosts the Unity player and connects it to the Baidu game SDK. It initializes the SDK, runs
 * login, logout and payment through it, and reports each outcome back by UnitySendMessage to the
 * game object named in objUnity. Setup in init runs in a fixed order: SDK initialization is posted
 * to the main looper, the session-invalid listener is set at once, the account-switch listener is
 * posted, and the ad page is created directly, so mActivityAdPage exists before onResume first
 * uses it. A lost session or an account switch destroys the SDK and relaunches the app through
 * restart. push hands a schedule to PushService through a file in the app's data directory.
 */
package com.valretro.xfsn.BD;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends UnityPlayerActivity {

	/**
	 * Receives every UnitySendMessage call made by this class, so it must match a game object in
	 * the running scene.
	 */
	private String objUnity = "UI Root";

	/**
	 * Handed to BDGameSDKSetting when init runs, so changing them here changes what the SDK is
	 * initialized with.
	 */
	private String strAppKey = "YOUR_BAIDU_APP_KEY";
	private int appID = 0;

	/**
	 * Holds the last order parsed by generateOrder; orderPC keeps its "order" value, and the
	 * payment callback reports it back.
	 */
	JSONObject orderObj = null;
	String orderPC = "";

	private ActivityAdPage mActivityAdPage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {

		// This Handler is bound to the calling thread's looper, which is the main thread when
		// called from onCreate, so SDK initialization runs after onCreate returns rather than
		// inside it.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
				mBDGameSDKSetting.setAppID(appID);// 设置appid
				mBDGameSDKSetting.setAppKey(strAppKey);// 设置appkey

				mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);// 设置环境（初始化参数）
				mBDGameSDKSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE);// 设置横竖屏（初始化参数）

				BDGameSDK.init(MainActivity.this, mBDGameSDKSetting, new IResponse<Void>() {

							@Override
							public void onResponse(int resultCode,
									String resultDesc, Void extraData) {
								// 初始化结果不做处理
								switch (resultCode) {
								default:
									break;
								}
							}

						});

			}
		});

		setSessionInvalidListener();
		changeAccount();
		_OnReturn();

	}

	public void login() {
		// Posting to the main looper makes the SDK call run on the UI thread whatever thread calls
		// login.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				BDGameSDK.login(new IResponse<Void>() {

					@Override
					public void onResponse(int resultCode, String resultDesc,
							Void extraData) {
						switch (resultCode) {
						// On success, uid, token and a "brand|model|release" device string (for a
						// phone on Android 9, something like "brand|model|9") are packed into JSON
						// for loginSuccess.
						case 0:
							String strUid = BDGameSDK.getLoginUid();// 获得uid和token
							String strToken = BDGameSDK.getLoginAccessToken();
							JSONObject obj = new JSONObject();

							try {
								obj.put("uid", strUid);
								obj.put("token", strToken);
								String brand = android.os.Build.BRAND;
								String model = android.os.Build.MODEL;
								String androidVersion = android.os.Build.VERSION.RELEASE;
								obj.put("phoneinfo",brand+"|"+model+"|"+androidVersion);

							} catch (JSONException e) {
								e.printStackTrace();
							}

							UnityPlayer.UnitySendMessage(objUnity,
									"loginSuccess", obj.toString());
							// The float view is shown only after a successful login and is closed
							// in finish.
							BDGameSDK.showFloatView(MainActivity.this);// 显示悬浮窗
							break;
						case -20:
						case -21:
						// Every non-zero code, including -20 and -21, sends loginFailed with an
						// empty string.
						default:
							UnityPlayer.UnitySendMessage(objUnity,
									"loginFailed", "");
							break;
						}
					}

				});
			}
		});

	}

	public void logout() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				BDGameSDK.logout();// 登出
			}
		});
	}

	public void changeAccount() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// 悬浮窗切换账号成功或者失败
				BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {
					@Override
					public void onResponse(int resultCode, String resultDesc,
							Void extraData) {

						// The SDK is destroyed before the result is looked at; every result code
						// then reaches restart, which ends the process.
						BDGameSDK.destroy();// 销毁 SDK 不在使用。防止内存泄露时调用

						switch (resultCode) {
						case 0:
						case -20:
						case -21:
							restart();
						default:
							restart();
							break;
						}
					}
				});
			}
		});
	}

	/**
	 * Expects JSON with keys order, extra, productName and productPrice. Parsing happens on the
	 * caller's thread, and if it fails orderObj keeps its previous value.
	 */
	public void generateOrder(String obj) {
		try {
			orderObj = new JSONObject(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				
				String productName = "";
				double productPrice = 0.0;
				String extra = "";
                // Keys are read in this order, and a missing key throws and stops the remaining
                // reads; for example, a missing "extra" leaves orderPC set, productName "" and
                // productPrice 0.0.
                try {
                	orderPC=orderObj.get("order").toString();
                    extra=orderObj.get("extra").toString();
                    productName=orderObj.get("productName").toString();
                    productPrice = Double.parseDouble(orderObj.get("productPrice").toString());
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

				PayOrderInfo payOrderInfo = new PayOrderInfo();
				payOrderInfo.setCooperatorOrderSerial(orderPC);// 设置厂商订单号
				payOrderInfo.setProductName(productName);
				// The price arrives in whole units while the SDK takes cents; rounding absorbs
				// float error, so 0.1 gives 10.000000000000002, which rounds to 10, and 6.0 gives
				// 600.
				long productPriceCent = Math.round(productPrice * 100);
				payOrderInfo.setTotalPriceCent(productPriceCent); // 单位是：分
				payOrderInfo.setRatio(1);
				payOrderInfo.setExtInfo(extra); // 设置透传信息

				BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() {

					@Override
					public void onResponse(int resultCode, String resultDesc,
							PayOrderInfo extraData) {
						// The callback reads the field orderPC when it fires. Code 0 sends
						// orderSuccess, -30 and -31 send orderFailed, and any other code sends
						// nothing.
						switch (resultCode) {
						case 0:
							// 支付成功
							UnityPlayer.UnitySendMessage(objUnity,
									"orderSuccess", orderPC);
							break;
						case -30:
						case -31:
							UnityPlayer.UnitySendMessage(objUnity,
									"orderFailed", orderPC);
							break;
						default:
							break;
						}
					}

				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BDGameSDK.destroy();// 销毁 SDK 不在使用。防止内存泄露时调用
		// mActivityAdPage is created during onCreate through init, so it is set before any
		// lifecycle method forwards to it.
		mActivityAdPage.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityAdPage.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		BDGameSDK.closeFloatView(this);// 参数 activity
	}

	@Override
	protected void onStop() {
		super.onStop();
		mActivityAdPage.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityAdPage.onPause();
	}

	// ############消息push####################
	@SuppressLint({ "SdCardPath", "NewApi" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void push(String obj) {
		// FileWriter truncates, so each call replaces the whole schedule. PushService reads only
		// the first line and parses it as a JSON array. The file is written before the service is
		// started, so onStartCommand sees the new contents; write errors are only printed and the
		// service starts anyway.
		File f = new File("/data/data/" + this.getPackageName() + "/notify.txt");

		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			BufferedWriter output = new BufferedWriter(new FileWriter(f));
			output.write(obj);
			output.newLine();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent serviceIntent = new Intent(this, PushService.class);
		startService(serviceIntent);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void restart() {
		// Requests a fresh launch of the app's launcher activity, then System.exit(0) ends the
		// current process so the game starts over.
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        System.exit(0);
	}

	/**
	 * The SDK is destroyed for every code, but restart runs only for 0, -20 and -21; any other
	 * code leaves the SDK destroyed without a restart.
	 */
	private void setSessionInvalidListener() {
		BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {
				BDGameSDK.destroy();// 销毁 SDK 不在使用。防止内存泄露时调用
				Log.d("Unity", "setSessionInvalidListener---------");
				if (resultCode == 0) {
					MainActivity.this.restart();
					
				} else if (resultCode == -20) {
					MainActivity.this.restart();
					
				} else if (resultCode == -21) {
					MainActivity.this.restart();
					
				}
			}
		});
	}

	public void _OnReturn() {

		// Each call replaces mActivityAdPage, and the lifecycle methods forward to whichever
		// instance was created last; onClose only logs and shows a toast.
		mActivityAdPage = new ActivityAdPage(this, new ActivityAdPage.Listener() {

					@Override
					public void onClose() {
						Log.d("Unity", "onReturn..................2");
						System.out.println("Unity onReturn..................2");
						Toast.makeText(getApplicationContext(), "继续游戏", Toast.LENGTH_LONG).show();
						// 这里处理关闭广告页的情况，如果需要可以在这里通知游戏继续
					}
				});
	}

	/**
	 * Logs, then builds a new ad page through _OnReturn.
	 */
	public void onReturn() {
		Log.d("Unity", "onReturn..................");
		System.out.println("Unity onReturn..................");

		_OnReturn();
	}

}
