/*
 * Acts as the launcher activity and the Java end of the engine bridge. onCreate configures the IGG
 * SDK singleton, billing and Tapjoy, then calls InvokeHelper.initJVM. After that, the engine calls
 * the public request methods, and results go back through InvokeHelper.invoke* callbacks. Each
 * successful guest, Google or Facebook login passes through onLoginSuccess, which gives the IGG id
 * to paymentManager and push on the UI thread. buyItem, showOffers and showMetapsOffers later read
 * that id back from paymentManager. Google login and bind run in child activities whose results
 * arrive in onActivityResult, while the Facebook flows go through facebookSignIn.
 */
package com.syvitia.galaxy2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.payment.Purchase;
import com.mycard.paymentsdk.MyCardPayment;
import com.syvitia.android.galaxyonline3_beta.BuildConfig;
import com.syvitia.android.galaxyonline3_beta.R;
import com.syvitia.sdk.IGGAppProfile;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.account.IGGAccountLogin;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.account.IGGDeviceGuest;
import com.syvitia.sdk.account.IGGFakeGuest;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.log.IGGLogger;
import com.syvitia.sdk.log.listener.LoggerListener;
import com.syvitia.sdk.payment.IGGPayment;
import com.syvitia.sdk.payment.IGGPaymentPayload;
import com.syvitia.sdk.payment.PaymentActivityBase;
import com.syvitia.sdk.push.IGGPushNotification;
import com.syvitia.sdk.service.IGGAppConfig;
import com.syvitia.sdk.service.IGGAppConfigService;
import com.syvitia.util.DeviceUtil;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Arrays;

import net.metaps.sdk.Offer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: sets up the SDK, billing and offer walls, starts the engine, and answers
 * the engine's calls that come through InvokeHelper.
 */
public class GalaxyOnline2 extends PaymentActivityBase implements IGGPayment.IGGPurchaseListener {
	public static final String TAG = "GalaxyOnline2";

	/**
	 * Passed to the SDK, to IGGPayment and into the Facebook bind URL; getGameID parses it with
	 * Long.parseLong, so it must stay all digits.
	 */
	public static final String GAME_ID = "1041019902";
	public static final String SECRET_KEY = "3f38f188950efb8a";
	public static final String PAYMENT_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgo3";
	public static final String GO3_Sender_ID = "718290134522";
	/**
	 * The same IDC is given to the SDK and to the IGGLogger built in postAdxInfo.
	 */
	public static final IGGSDKConstant.IGGIDC IDC = IGGSDKConstant.IGGIDC.SND;
	public static final String FACEBOOK_APP_ID = "291520471026731";
	public static final String TAPJOY_APP_ID = "5c0b7e32-go3";
	public static final String TAPJOY_SECRET_KEY = "tjgo3secret";
	public static final String METAPS_APP_ID = "GO3ANDROID01";
	/**
	 * The app config key that getLoginServer loads.
	 */
	public static final String LOGIN_SERVER_CONFIG = "login_server";

	/**
	 * The two request codes tell onActivityResult which child activity answered; any other code is
	 * passed to the base class.
	 */
	static final int REQUEST_GOOGLE_LOGIN = 3001;
	static final int REQUEST_GOOGLE_BIND = 3002;
	/**
	 * Requested only when facebookSignIn finds no valid session and has to authorize.
	 */
	private static final String[] FACEBOOK_PERMISSIONS = { "public_profile", "user_friends" };

	/**
	 * Set in onCreate; the static GCM status helpers use it as their Context, so they need
	 * onCreate to have run.
	 */
	public static GalaxyOnline2 activityInstance = null;
	/**
	 * Filled from the "name" field of "me" during a Facebook login; getAccountName returns it for
	 * Facebook sessions and it stays "" until then.
	 */
	public static String g_fbName = "";

	private Facebook facebook = new Facebook(FACEBOOK_APP_ID);
	/**
	 * A nonzero value makes the next requestFacebookAccountLogin log out first and reset it to 0.
	 */
	private int changeFaceBookAccount = 0;
	/**
	 * Holds "host:port" once getLoginServer succeeds, and buyItem sends it as the server id; it is
	 * "" until then.
	 */
	private String loginServer = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityInstance = this;

		IGGSDK sdk = IGGSDK.sharedInstance();
		sdk.setApplication(getApplication());
		sdk.setGameId(GAME_ID);
		sdk.setSecretKey(SECRET_KEY);
		sdk.setPaymentKey(PAYMENT_KEY);
		sdk.setGCMSenderId(GO3_Sender_ID);
		sdk.setIDC(IDC);
		// initialize runs after every setter, so the SDK starts with the game id, keys, sender id
		// and IDC already in place.
		sdk.initialize();

		// A format template: the positional placeholders %1$s and %2$s are left open for the
		// access key and the Facebook token, and the game id is appended as is.
		AuthTokenTool.IGG_BIND_FACEBOOK = IGGURLHelper.getCGIURL("/public/GuestBind3rdByKey")
				+ "?access_key=%1$s&s_type=facebook&3rd_access_key=%2$s&m_game_id=" + GAME_ID;
		// This activity is the purchase listener, so the onIGGPurchase* methods below receive the
		// billing callbacks; the IGG id is only set later, in onLoginSuccess.
		paymentManager = new IGGPayment(this, GAME_ID, "", this);
		TapjoyConnect.requestTapjoyConnect(this, TAPJOY_APP_ID, TAPJOY_SECRET_KEY);

		InvokeHelper.initJVM();
		// The intro video starts only when the app profile reports that it was initialized just
		// now.
		if (IGGAppProfile.sharedInstance().isInitializedJustNow()) {
			startActivity(new Intent(this, VedioActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GOOGLE_LOGIN) {
			if (resultCode == RESULT_OK) {
				// The success branch reads the "iggid" and "token" extras; the email comes from
				// AuthTokenTool.Email, which requestSwitchGoogleAccount leaves at its earlier
				// value.
				String iggId = data.getStringExtra("iggid");
				onLoginSuccess(iggId);
				InvokeHelper.invokeGoogleLoginSuccess(iggId, data.getStringExtra("token"), AuthTokenTool.Email);
			} else {
				// Any result other than RESULT_OK is reported as -2 without reading data.
				InvokeHelper.invokeGoogleLoginFailed(-2);
			}
		} else if (requestCode == REQUEST_GOOGLE_BIND) {
			if (resultCode == RESULT_OK) {
				InvokeHelper.invokeBindGoogleAccountSuccess();
			} else {
				// data may be null here, and -2 is used then and when no "ErrorCode" extra is
				// present.
				InvokeHelper.invokeBindGoogleAccountError(data == null ? -2 : data.getIntExtra("ErrorCode", -2));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Every login success hands the IGG id to billing and push. Facebook logins end on a worker
	 * thread, and push needs the main looper.
	 */
	private void onLoginSuccess(final String iggId) {
		// Posted to the UI thread so that push initialization runs on the main looper whichever
		// thread the login finished on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				paymentManager.setIggId(iggId);
				IGGPushNotification.getCurrent().initialize(iggId);
			}
		});
	}

	/**
	 * Builds a fresh listener per request. A null or invalid session counts as failure, and an
	 * expired local session triggers a device-guest login that reports back through this same
	 * listener.
	 */
	private IGGAccountLogin.LoginListener guestLoginListener() {
		return new IGGAccountLogin.LoginListener() {
			@Override
			public void onLoginFinished(IGGAccountSession session) {
				if (session != null && session.isValid()) {
					onLoginSuccess(session.getIGGId());
					InvokeHelper.invokeGuestLoginSuccess(session.getIGGId(), session.getAccesskey());
				} else {
					InvokeHelper.invokeGuestLoginFailed();
				}
			}

			@Override
			public void onLocalSessionExpired(boolean isExpired, IGGAccountSession session) {
				Log.i(TAG, "Local session expired, logging in again as device guest");
				new IGGAccountLogin().loginAsGuest(new IGGDeviceGuest(), this);
			}
		};
	}

	public void requestGuestLogin() {
		// The SDK picks how to log in; the outcome reaches onLoginFinished below.
		new IGGAccountLogin().login(guestLoginListener());
	}

	public void requestSwitchGuestAccount() {
		try {
			// Any exception, including one from quickCreate, becomes a guest-login failure, so the
			// engine always gets an answer.
			new IGGAccountLogin().loginAsGuest(IGGFakeGuest.quickCreate("go.galaxy3", "switch"), guestLoginListener());
		} catch (Exception e) {
			Log.e(TAG, "requestSwitchGuestAccount: " + e.getMessage());
			InvokeHelper.invokeGuestLoginFailed();
		}
	}

	public void requestGoogleAccountLogin() {
		// Stores the locally known Google account before starting the login activity, so
		// onActivityResult can hand it to the engine.
		AuthTokenTool.Email = InvokeHelper.invokeGetGoogleAccountFromLocal();
		startActivityForResult(new Intent(this, GoogleLoginActivity.class), REQUEST_GOOGLE_LOGIN);
	}

	public void requestSwitchGoogleAccount() {
		startActivityForResult(new Intent(this, GoogleLoginActivity.class), REQUEST_GOOGLE_LOGIN);
	}

	public void requestBindGoogleAccount(String id, String iggToken) {
		startActivityForResult(new Intent(this, GoogleBindActivity.class), REQUEST_GOOGLE_BIND);
	}

	public void onGoogleLoginFailed(int errorCode) {
		InvokeHelper.invokeGoogleLoginFailed(errorCode);
	}

	public void onRequestBindError(int errorCode) {
		InvokeHelper.invokeBindGoogleAccountError(errorCode);
	}

	/**
	 * Runs onSignedIn once Facebook has a session, signing in first when needed.
	 */
	private void facebookSignIn(final Runnable onSignedIn, final Runnable onFailed) {
		// With a valid session no dialog is shown, and onSignedIn runs at once on the calling
		// thread.
		if (facebook.isSessionValid()) {
			onSignedIn.run();
			return;
		}
		// A Facebook error, a dialog error and a cancel all end in onFailed, so each caller learns
		// the outcome either way.
		facebook.authorize(this, FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				onSignedIn.run();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Log.e(TAG, "Facebook sign-in failed: " + e.getMessage());
				onFailed.run();
			}

			@Override
			public void onError(DialogError e) {
				Log.e(TAG, "Facebook sign-in failed: " + e.getMessage());
				onFailed.run();
			}

			@Override
			public void onCancel() {
				onFailed.run();
			}
		});
	}

	public void requestFacebookAccountLogin() {
		if (changeFaceBookAccount != 0) {
			// Logging out first makes authorize show the sign-in dialog again.
			facebook.logout(this);
			changeFaceBookAccount = 0;
		}
		facebookSignIn(new Runnable() {
			@Override
			public void run() {
				try {
					// A failure in the profile request or in reading its JSON is reported as login
					// failure -1.
					JSONObject me = new JSONObject(facebook.request("me"));
					// g_fbName is set before the token login starts, so getAccountName has it once
					// the session exists.
					g_fbName = me.getString("name");
					getAuthTokenTool().LoginFacebookAccount(me.getString("id"), facebook.getAccessToken(), GAME_ID, g_fbName);
				} catch (Exception e) {
					Log.e(TAG, "Facebook profile failed: " + e.getMessage());
					onFacebookLoginFailed(-1);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				onFacebookLoginFailed(-1);
			}
		});
	}

	public void onFacebookLoginSuccess(String iggId, String name, String token) {
		// The session is created with the Facebook login type before onLoginSuccess and the engine
		// callback run.
		IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.FACEBOOK, iggId, token, true, "");
		onLoginSuccess(iggId);
		InvokeHelper.invokeFacebookLoginSuccess(iggId, token, name);
	}

	public void onFacebookLoginFailed(int errorCode) {
		InvokeHelper.invokeFacebookLoginFailed(errorCode);
	}

	public void requestBindFacebookAccount(String id, String iggToken) {
		facebookSignIn(new Runnable() {
			@Override
			public void run() {
				getAuthTokenTool().bindFacebookAccount(facebook.getAccessToken());
			}
		}, new Runnable() {
			@Override
			public void run() {
				onBindFacebookError(-1);
			}
		});
	}

	public void onBindFacebookSuccess() {
		// getHasBind reads this flag back.
		IGGAccountSession.currentSession.setHasBind(true);
		InvokeHelper.invokeBindFacebookSuccess();
	}

	public void onBindFacebookError(int errorCode) {
		InvokeHelper.invokeBindFacebookError(errorCode);
	}

	public void requestSwitchFacebookAccount() {
		// Logs out so the following login asks for an account again; changeFaceBookAccount is not
		// touched.
		facebook.logout(this);
		requestFacebookAccountLogin();
	}

	public void clearFacebookToken() {
		facebook.logout(this);
	}

	public void setChangeFaceBookAccount(int id) {
		changeFaceBookAccount = id;
	}

	/**
	 * Friends marked "installed" go to the engine one by one and are followed by an end marker;
	 * the rest go as two parallel arrays. For example, with 3 friends of which 1 is installed,
	 * there is one invokeAddFriend, then invokeAddFriendEnd, then id and name arrays of length 2.
	 */
	public void requestFriends(int userId) {
		facebookSignIn(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray friends = new JSONObject(facebook.request("me/friends")).getJSONArray("data");
					ArrayList<String> ids = new ArrayList<String>();
					ArrayList<String> names = new ArrayList<String>();
					for (int i = 0; i < friends.length(); i++) {
						JSONObject friend = friends.getJSONObject(i);
						// optBoolean yields false when the flag is missing, so such friends count
						// as not installed; a missing picture is passed as "".
						if (friend.optBoolean("installed")) {
							InvokeHelper.invokeAddFriend(friend.getString("id"), friend.getString("name"), friend.optString("picture"));
						} else {
							ids.add(friend.getString("id"));
							names.add(friend.getString("name"));
						}
					}
					InvokeHelper.invokeAddFriendEnd();
					InvokeHelper.invokeSetFaceBookFriendsNotInGame(ids.toArray(new String[0]), names.toArray(new String[0]));
				} catch (JSONException e) {
					// A JSON error partway through skips the end marker and the not-in-game list.
					Log.e(TAG, "Facebook friends failed: " + e.getMessage());
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "Facebook sign-in failed, no friends read");
			}
		});
	}

	/**
	 * The app-requests dialog, signed in first. Its outcome is logged.
	 */
	private void appRequest(final Bundle params) {
		facebookSignIn(new Runnable() {
			@Override
			public void run() {
				// The dialog is built with the activity as its host and the same params for all
				// three request kinds below.
				facebook.dialog(GalaxyOnline2.this, "apprequests", params, new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Log.i(TAG, "App request sent: " + values.getString("request"));
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Log.e(TAG, "App request failed: " + e.getMessage());
					}

					@Override
					public void onError(DialogError e) {
						Log.e(TAG, "App request failed: " + e.getMessage());
					}

					@Override
					public void onCancel() {
						Log.i(TAG, "App request cancelled");
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "Facebook sign-in failed, no request sent");
			}
		});
	}

	public void inviteFBFriend(String message) {
		Bundle params = new Bundle();
		params.putString("message", message);
		// Limits the dialog to friends who do not use the app.
		params.putString("filters", "app_non_users");
		appRequest(params);
	}

	public void sendRequest(long userId, String flag) {
		Bundle params = new Bundle();
		params.putString("message", getString(R.string.app_name));
		// Addresses one user, with flag carried as the request data.
		params.putString("to", String.valueOf(userId));
		params.putString("data", flag);
		appRequest(params);
	}

	public void startSendRequestFilter(long data) {
		Bundle params = new Bundle();
		params.putString("message", getString(R.string.app_name));
		// Limits the dialog to friends who use the app, with the number carried as request data.
		params.putString("filters", "app_users");
		params.putString("data", String.valueOf(data));
		appRequest(params);
	}

	public void endSendRequestFilter(String requestId) {
		try {
			// Deletes the request by id with an HTTP DELETE; the answer or the failure is only
			// logged.
			Log.i(TAG, "Delete request " + requestId + ": " + facebook.request(requestId, new Bundle(), "DELETE"));
		} catch (Exception e) {
			Log.e(TAG, "Delete request failed: " + e.getMessage());
		}
	}

	public void getLoginServer() {
		// The config is expected to be JSON with "host" and "port". For example, host "gs1" and
		// port 8000 give loginServer "gs1:8000".
		new IGGAppConfigService().load(LOGIN_SERVER_CONFIG, IGGSDKConstant.IGGAppConfigContentFormat.JSON,
				new IGGAppConfigService.AppConfigListener() {
					@Override
					public void onAppConfigLoadFinished(IGGError result, IGGAppConfig appConfig) {
						// On a load error loginServer keeps its previous value and the engine is
						// not told.
						if (result.isOccurred()) {
							Log.e(TAG, "Login server config failed: " + result.getType());
							return;
						}
						try {
							JSONObject json = new JSONObject(appConfig.getRawString());
							String host = json.getString("host");
							int port = json.getInt("port");
							// Set only after both fields have been read, so a missing or
							// non-integer port leaves loginServer unchanged.
							loginServer = host + ":" + port;
							InvokeHelper.invokeInitLoginServer(host, port);
						} catch (JSONException e) {
							Log.e(TAG, "Login server config unreadable: " + e.getMessage());
						}
					}
				});
	}

	public void buyItem(String productId, long productIndex) {
		IGGPaymentPayload payload = new IGGPaymentPayload();
		payload.setIggId(paymentManager.getIggId());
		// The product index is sent in the character id field, as a decimal string.
		payload.setCharacterId(String.valueOf(productIndex));
		payload.setServerId(loginServer);
		paymentManager.pay(productId, payload);
	}

	public void myCardBuyItem(final long productIndex, String paySessionId, final String orderId, final int gateway) {
		MyCardPayment.pay(this, paySessionId, new MyCardPayment.PaymentListener() {
			@Override
			public void onPaymentFinished(String returnCode, String message, String authCode) {
				// The result is only logged; productIndex, orderId and gateway appear nowhere
				// else.
				Log.i(TAG, "MyCard order " + orderId + " (item " + productIndex + ", gateway " + gateway + "): "
						+ returnCode + " " + message);
			}
		});
	}

	public void showOffers() {
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		// Uses the IGG id that onLoginSuccess gave to paymentManager.
		tapjoy.setUserID(paymentManager.getIggId());
		tapjoy.showOffers();
	}

	public void showMetapsOffers(String buildPayCode) {
		// Initialized on every call, with the current IGG id.
		Offer.initialize(this, METAPS_APP_ID, paymentManager.getIggId());
		Offer.showOfferWall(this, buildPayCode);
	}

	public void postAdxInfo(boolean success, int position) {
		if (success) {
			// Only successful placements are logged, with the position sent as a string.
			new IGGLogger(IDC).adLog("adx", String.valueOf(position), new LoggerListener() {
				@Override
				public void onFinished(IGGError error) {
					Log.i(TAG, "adLog finished, error: " + error.getType());
				}
			});
		}
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void showURL(int type, final String url) {
		// The WebView and the dialog are created on the main thread, as Android requires,
		// whichever thread the engine calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = new WebView(GalaxyOnline2.this);
				webView.loadUrl(url);
				new AlertDialog.Builder(GalaxyOnline2.this).setView(webView).setNegativeButton(android.R.string.ok, null).show();
			}
		});
	}

	public void sendEmail(String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

	public void patchAndRestartApp() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// CLEAR_TASK with NEW_TASK starts the launcher in a fresh task; the relaunch is requested
		// before this process is killed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
		Process.killProcess(Process.myPid());
	}

	public boolean getHasBind() {
		// Returns false when there is no session.
		return IGGAccountSession.currentSession != null && IGGAccountSession.currentSession.isHasBind();
	}

	public static String getAccountName() {
		IGGAccountSession session = IGGAccountSession.currentSession;
		if (session == null) {
			return "";
		}
		// A Google Play session returns its "email" extra, or "" when it has none. A Facebook
		// session returns g_fbName. Any other type returns "".
		switch (session.getLoginType()) {
		case GOOGLE_PLAY:
			String email = session.getExtra().get("email");
			return email == null ? "" : email;
		case FACEBOOK:
			return g_fbName;
		default:
			return "";
		}
	}

	public static int getAccountType() {
		IGGAccountSession session = IGGAccountSession.currentSession;
		// Returns 0 both when there is no session and for the first IGGLoginType constant.
		return session == null ? 0 : session.getLoginType().ordinal();
	}

	public static void setGcmStatus(int status) {
		// commit writes synchronously; getGcmStatus reads the same key and returns 1 when it was
		// never written.
		PreferenceManager.getDefaultSharedPreferences(activityInstance).edit().putInt("GcmStatus", status).commit();
	}

	public static int getGcmStatus() {
		return PreferenceManager.getDefaultSharedPreferences(activityInstance).getInt("GcmStatus", 1);
	}

	public long getGameID() {
		return Long.parseLong(GAME_ID);
	}

	public String getAppVersion() {
		return DeviceUtil.getAppVersionName(this);
	}

	public boolean getAppDebugable() {
		// Reads the debuggable flag of the installed app at run time, while getDebugType and
		// isIgnoreMaintain use the build-time BuildConfig.DEBUG.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public int getDebugType() {
		return BuildConfig.DEBUG ? 1 : 0;
	}

	public boolean isIgnoreMaintain() {
		return BuildConfig.DEBUG;
	}

	public boolean isMyCardVersion() {
		return false;
	}

	public int getLanguage() {
		// Finds the position of the device language in game_languages. For example, with
		// ["en","zh","ja"], "ja" gives 2, and "fr" is not found and gives 0, the same as the first
		// entry.
		int index = Arrays.asList(getResources().getStringArray(R.array.game_languages)).indexOf(DeviceUtil.getLanguage(this));
		return index < 0 ? 0 : index;
	}

	public AuthTokenTool getAuthTokenTool() {
		return AuthTokenTool.getInstance(this);
	}

	/**
	 * The three purchase callbacks only log; no engine callback is made from them.
	 */
	@Override
	public void onIGGPurchasePreparingFinished(boolean success, String msg) {
		Log.i(TAG, "Billing ready: " + success + (msg == null ? "" : " " + msg));
	}

	@Override
	public void onIGGPurchaseFailed(IGGPayment.IGGPurchaseFailureType type, Purchase purchase) {
		Log.i(TAG, "Purchase failed: " + type + (purchase == null ? "" : " " + purchase.getSku()));
	}

	@Override
	public void onIGGPurchaseFinished(Purchase purchase) {
		Log.i(TAG, "Purchase finished: " + purchase.getSku());
	}
}
