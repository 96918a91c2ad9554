// Stand-in for the game's native engine: implements InvokeHelper's native methods under
// Robolectric by printing each call ("engine <- name(args)") and keeping the local Google account.
package standin;

import com.syvitia.galaxy2.InvokeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InvokeHelper.class)
public class ShadowInvokeHelper {
	/** Every call the engine received, as printed. */
	public static final List<String> calls = new ArrayList<String>();
	private static String localGoogleAccount = "";

	private static void engine(String name, Object... args) {
		StringBuilder line = new StringBuilder("engine <- ").append(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			line.append(i == 0 ? "" : ", ").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
		}
		String call = line.append(')').toString();
		synchronized (calls) {
			calls.add(call);
		}
		System.out.println(call);
	}

	/** The last call of that name, or null. */
	public static String last(String name) {
		synchronized (calls) {
			for (int i = calls.size() - 1; i >= 0; i--) {
				if (calls.get(i).startsWith("engine <- " + name + "(")) {
					return calls.get(i);
				}
			}
		}
		return null;
	}

	public static void reset() {
		synchronized (calls) {
			calls.clear();
		}
		localGoogleAccount = "";
	}

	@Implementation
	protected static void initJVM() {
		engine("initJVM");
	}

	@Implementation
	protected static void invokeGoogleLoginSuccess(String id, String httpToken, String name) {
		engine("invokeGoogleLoginSuccess", id, httpToken, name);
	}

	@Implementation
	protected static void invokeGoogleLoginFailed(int errorCode) {
		engine("invokeGoogleLoginFailed", errorCode);
	}

	@Implementation
	protected static void invokeBindGoogleAccountSuccess() {
		engine("invokeBindGoogleAccountSuccess");
	}

	@Implementation
	protected static void invokeBindGoogleAccountError(int errorCode) {
		engine("invokeBindGoogleAccountError", errorCode);
	}

	@Implementation
	protected static void invokeBindFacebookSuccess() {
		engine("invokeBindFacebookSuccess");
	}

	@Implementation
	protected static void invokeBindFacebookError(int errorCode) {
		engine("invokeBindFacebookError", errorCode);
	}

	@Implementation
	protected static void invokeGuestLoginSuccess(String id, String httpToken) {
		engine("invokeGuestLoginSuccess", id, httpToken);
	}

	@Implementation
	protected static void invokeGuestLoginFailed() {
		engine("invokeGuestLoginFailed");
	}

	@Implementation
	protected static void invokeFacebookLoginSuccess(String id, String httpToken, String name) {
		engine("invokeFacebookLoginSuccess", id, httpToken, name);
	}

	@Implementation
	protected static void invokeFacebookLoginFailed(int errorCode) {
		engine("invokeFacebookLoginFailed", errorCode);
	}

	@Implementation
	protected static void invokeInitLoginServer(String host, int port) {
		engine("invokeInitLoginServer", host, port);
	}

	@Implementation
	protected static void invokeSetFaceBookFriendsNotInGame(String[] id, String[] usename) {
		engine("invokeSetFaceBookFriendsNotInGame", id, usename);
	}

	@Implementation
	protected static void invokeAddFriend(String id, String name, String icon) {
		engine("invokeAddFriend", id, name, icon);
	}

	@Implementation
	protected static void invokeAddFriendEnd() {
		engine("invokeAddFriendEnd");
	}

	@Implementation
	protected static void invokeSetGoogleAccountToLocal(String email) {
		engine("invokeSetGoogleAccountToLocal", email);
		localGoogleAccount = email;
	}

	@Implementation
	protected static String invokeGetGoogleAccountFromLocal() {
		engine("invokeGetGoogleAccountFromLocal");
		return localGoogleAccount;
	}

	@Implementation
	protected static void invokeSetAllGoogleAccount(String[] accounts) {
		engine("invokeSetAllGoogleAccount", (Object) accounts);
	}
}
