/*
 * Static bridge between native code and the Android activity. Most of its static methods forward a
 * call to GalaxyOnline2.activityInstance, so that field must be set before they run, and the
 * `native` declarations let Java pass login, bind, friend and account results back to native code.
 * A few methods answer without the activity: account name, account type and GCM status use static
 * members of GalaxyOnline2, and two methods return constants. nativeCrashed dumps recent logcat
 * output and writes it to PATH_ERROR_LOG, replacing any earlier log.
 */
package com.syvitia.galaxy2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InvokeHelper {
	/**
	 * Resolves to /data/data/com.syvitia.kachingslots/files/error.log. The package directory is
	 * fixed in the string rather than taken from getPackageName().
	 */
	public final static String PATH_ERROR_LOG = File.separator
			+ "data" + File.separator + "data" + File.separator + "com.syvitia.kachingslots" + File.separator + "files" + File.separator
			+ "error.log";
	/**
	 * Null until nativeCrashed first runs; each crash replaces it with a fresh File for
	 * PATH_ERROR_LOG.
	 */
	private static File fileErrorLog = null;
	
	/**
	 * The login, switch and bind requests each print a trace line and hand off to the activity. A
	 * null activityInstance makes them throw NullPointerException.
	 */
	public static void RequestFacebookLogin() {
		System.out.println("requestFacebookAccountLogin");
		GalaxyOnline2.activityInstance.requestFacebookAccountLogin();
	}

	public static void RequestGoogleLogin() {
		System.out.println("requestGoogleAccountLogin");
		GalaxyOnline2.activityInstance.requestGoogleAccountLogin();
	}

	public static void RequestGuestLogin() {
		System.out.println("requestGuestLogin");
		GalaxyOnline2.activityInstance.requestGuestLogin();
	}

	public static void RequestBindGoogleAccount(String id, String iggToken) {
		// The id is logged under tag "hh"; the token is passed through without being logged.
		Log.d("hh", "id=" + id);
		System.out.println("RequestBindGoogleAccount");
		GalaxyOnline2.activityInstance.requestBindGoogleAccount(id, iggToken);
	}

	public static void RequestBindFacebookAccount(String id, String iggToken) {
		Log.d("hh", "id=" + id);
		System.out.println("requestBindFacebookAccount");
		GalaxyOnline2.activityInstance.requestBindFacebookAccount(id, iggToken);
	}

	public static void RequestSwitchFacebookAccount() {
		System.out.println("RequestSwitchFacebookAccount");
		GalaxyOnline2.activityInstance.requestSwitchFacebookAccount();
	}

	public static void RequestSwitchGoogleAccount() {
		System.out.println("requestSwitchGoogleAccount");
		GalaxyOnline2.activityInstance.requestSwitchGoogleAccount();
	}

	public static void RequestSwitchGuestAccount() {
		System.out.println("requestSwitchGuestAccount");
		GalaxyOnline2.activityInstance.requestSwitchGuestAccount();
	}

	public static void onRequestBindError(int errorCode) {
		GalaxyOnline2.activityInstance.onRequestBindError(errorCode);
	}

	public static void onGoogleLoginFailed(int errorCode) {
		GalaxyOnline2.activityInstance.onGoogleLoginFailed(errorCode);
	}

	public static boolean getHasBind() {
		return GalaxyOnline2.activityInstance.getHasBind();
	}

	/**
	 * A call to any of these `native` methods throws UnsatisfiedLinkError unless a loaded native
	 * library supplies its implementation.
	 */
	public static native void invokeGoogleLoginSuccess(String id, String httpToken, String name);

	public static native void invokeGoogleLoginFailed(int errorCode);

	public static native void invokeBindGoogleAccountSuccess();
	
	public static native void invokeBindGoogleAccountError(int errorCode);
	
	public static native void invokeBindFacebookSuccess();
	
	public static native void invokeBindFacebookError(int errorCode);

	public static native void invokeGuestLoginSuccess(String id, String httpToken);

	public static native void invokeGuestLoginFailed();

	public static native void invokeFacebookLoginSuccess(String id, String httpToken, String name);

	public static native void invokeFacebookLoginFailed(int errorCode);

	public static native void invokeInitLoginServer(String host, int port);

	public static String getPackageName() {
		return GalaxyOnline2.activityInstance.getPackageName();
	}

	public static void ClearFacebookToken() {
		GalaxyOnline2.activityInstance.clearFacebookToken();
	}

	public static void GetLoginServer() {
		GalaxyOnline2.activityInstance.getLoginServer();
	}

	public static long getGameID() {
		return GalaxyOnline2.activityInstance.getGameID();

	}

	public static boolean getAppDebugable() {
		return GalaxyOnline2.activityInstance.getAppDebugable();
	}

	public static String getAppVersion() {
		return GalaxyOnline2.activityInstance.getAppVersion();
	}
	
	public static int getDebugType(){
		return GalaxyOnline2.activityInstance.getDebugType();
	}
	

	public static boolean isIgnoreMaintain() {
		return GalaxyOnline2.activityInstance.isIgnoreMaintain();
	}

	public static void BuyProduct(String productId, long productIndex) {
		GalaxyOnline2.activityInstance.buyItem(productId, productIndex);
	}

	public static void MyCardBuyProduct(long productIndex, String paySessionId, String orderId, int gateway) {
		GalaxyOnline2.activityInstance.myCardBuyItem(productIndex, paySessionId, orderId, gateway);
	}


	public static void StartSendRequestFilter(long data) {
		GalaxyOnline2.activityInstance.startSendRequestFilter(data);
	}
	
	public static void EndSendRequestFilter(String requestId) {
		GalaxyOnline2.activityInstance.endSendRequestFilter(requestId);
	}

	public static void SendRequest(long userId, String flag) {
		GalaxyOnline2.activityInstance.sendRequest(userId, flag);
	}

	public static void PostAdxInfo(boolean success, int position) {
		GalaxyOnline2.activityInstance.postAdxInfo(success, position);
	}

	/**
	 * Fixed relative path with no leading separator, so it resolves against the process working
	 * directory rather than an absolute location.
	 */
	public static String getExternalWritePath() {
		return "sdcard/data/";
	}

	public static void setEmail(String email) {
		GalaxyOnline2.activityInstance.getAuthTokenTool().setEmail(email);
	}

	public static void getFaceBookFriends(int userId) {

		GalaxyOnline2.activityInstance.requestFriends(userId);
	}

	/**
	 * A type of 0 opens the URL with openUrl. Any other value, including negatives, goes to
	 * showURL with the type unchanged, e.g. LoadURL(2, u) calls showURL(2, u).
	 */
	public static void LoadURL(int nType, String url) {
		if (nType == 0) {
			GalaxyOnline2.activityInstance.openUrl(url);
		} else {
			GalaxyOnline2.activityInstance.showURL(nType, url);
		}
		System.out.println(url);
	}

	public static String getAccountName() {
		// Reads a static on GalaxyOnline2, so it works even while activityInstance is null.
		return GalaxyOnline2.getAccountName();
	}

	public static int getAccountType() {
		return GalaxyOnline2.getAccountType();
	}

	public static boolean isMyCardVersion() {
		return GalaxyOnline2.activityInstance.isMyCardVersion();
	}

	public static void setGcmStatus(int status) {
		GalaxyOnline2.setGcmStatus(status);
	}

	public static int getGcmStatus() {
		return GalaxyOnline2.getGcmStatus();
	}

	public static int GetRemainSpace() {
		// Constant result that does not query device storage.
		return 256;
	}

	public static int getLanguage() {
		return GalaxyOnline2.activityInstance.getLanguage();
	}

	public static void inviteFBFriend(String push_str) {
		GalaxyOnline2.activityInstance.inviteFBFriend(push_str);
	}

	public native static void invokeSetFaceBookFriendsNotInGame(String[] id, String[] usename);


	public static void setChangeFaceBookAccount(int id) {
		GalaxyOnline2.activityInstance.setChangeFaceBookAccount(id);
	}

	public static void DownloadFacebookImage(long aID) {
	}

	public native static void invokeAddFriend(String id, String name, String icon);

	public native static void invokeAddFriendEnd();

	public static void showOffers() {
		GalaxyOnline2.activityInstance.showOffers();
	}

	public static void showMetapsOffers(String buildPayCode) {
		GalaxyOnline2.activityInstance.showMetapsOffers(buildPayCode);
	}

	public native static void invokeSetGoogleAccountToLocal(String email);

	public native static String invokeGetGoogleAccountFromLocal();

	public native static void invokeSetAllGoogleAccount(String[] accounts);

	public static void getAllGoogleAccount() {
		GalaxyOnline2.activityInstance.getAuthTokenTool().getAllGoogleAccount();
	}
	public static void patchAndRestartApp() {
		GalaxyOnline2.activityInstance.patchAndRestartApp();
	}

	
	public static native void initJVM() ;

    /**
     * Runs logcat with -d so it dumps and exits, -t 100 for the last 100 lines, threadtime format
     * and filter "tag:I". It then logs the text and overwrites the error log with it. An
     * IOException from exec or from reading reaches the caller, and in that case no file is
     * written.
     */
    public static void nativeCrashed() throws IOException {
    	Log.e("zq", "onNativeCrashed");
            Process process;
            String[] cmdArr = {
                            "logcat",
                            "-d", "-t", "100", "-v", "threadtime", "tag:I" };
            process = Runtime.getRuntime().exec(cmdArr);
            String result;
            try {
                    result = readFromLogcat(process.getInputStream());
            } finally {
                    // Destroying in finally releases the logcat process even when reading throws.
                    process.destroy();
            }
            Log.e("zq", result);
            
            fileErrorLog = new File(PATH_ERROR_LOG);
            write2ErrorLog(fileErrorLog, result);
    }

    /**
     * Reads until end of stream, so it returns only once the process closes its output, then closes
     * the stream. Each line
     * gets a trailing "\n", since readLine strips the original terminator. An empty stream yields
     * "".
     */
    public static String readFromLogcat(InputStream histLogIn) throws IOException {
            BufferedReader br = new BufferedReader(
                            new InputStreamReader(histLogIn), 8096);
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                    log.append(line).append("\n");
            }
            br.close();

            return log.toString();
    }
    
    /**
     * Replaces the file: an existing file is deleted, otherwise the parent directories are
     * created, then the file is recreated and written. Every exception is printed and swallowed,
     * so the caller cannot tell whether the write succeeded.
     */
    private static void write2ErrorLog(File f, String content) {
            FileOutputStream fileOutput = null;
            try {
                    if (f.exists()) {
                            f.delete();
                    } else {
                            f.getParentFile().mkdirs();
                    }
                    f.createNewFile();
                    fileOutput = new FileOutputStream(f);
                    // getBytes() uses the platform default charset.
                    fileOutput.write(content.getBytes());
            } catch (Exception e) {
                    e.printStackTrace();
            } finally {
                    if (fileOutput != null) {
                            try {
                                    fileOutput.close();
                                    fileOutput = null;
                            } catch (Exception e) {
                                    e.printStackTrace();
                            }
                    }
            }
    }

	public static void sendEmail(String text) {
		GalaxyOnline2.activityInstance.sendEmail(text);
	}

	public static void setBindEmail(String email) {
		GalaxyOnline2.activityInstance.getAuthTokenTool().setBindEmail(email);
	}
}
