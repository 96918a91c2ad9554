// Stand-in for the Android device, on Robolectric: it launches the app's launcher activity from the
// manifest, builds each activity the app starts, hands a finished one's result back, runs started
// services, plays videos to their end, prints the notifications and dialogs it shows and idles the
// main looper. Run as a program it is the start command's console: each line typed is an InvokeHelper
// call ("BuyProduct gem_100 3"; double quotes group an argument with spaces), "account <email>" or
// "push key=value ..."; the app's log goes to target/logcat.txt, where stubs/bin/logcat reads it.
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.syvitia.galaxy2.InvokeHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device {
	public static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Object[]> forResult = new ArrayList<Object[]>();
	private final List<Service> services = new ArrayList<Service>();
	private int startId = 0;
	private List<Notification> notificationsShown = new ArrayList<Notification>();
	private int dialogsShown = 0;
	/** The simple name of each activity built, in order. */
	public final List<String> started = new ArrayList<String>();
	public Application app;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The start command: launch the game, then follow the lines typed on standard input. */
	@Test
	public void start() throws Exception {
		ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.txt"), true);
		StandIn.start();
		launch();
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						lines.put(line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lines.add("\u0004");
			}
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (line != null && (line.equals("\u0004") || line.trim().equals("quit"))) {
				break;
			}
			if (line != null && !line.trim().isEmpty()) {
				try {
					command(line);
				} catch (InvocationTargetException e) {
					System.out.println("device: " + e.getCause());
				} catch (Exception e) {
					System.out.println("device: " + e);
				}
			}
			step();
		}
		settle(3000);
	}

	public Device() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity of the manifest, as the home screen does. */
	public Activity launch() {
		Activity main = build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
		settle();
		return main;
	}

	/** Runs one typed line. */
	public void command(String line) throws Exception {
		List<String> words = split(line);
		String name = words.remove(0);
		if (name.equals("account")) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(words.get(0), "com.google"));
		} else if (name.equals("push")) {
			Intent intent = new Intent(GCM_RECEIVE);
			for (String pair : words) {
				int eq = pair.indexOf('=');
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
			push(intent);
		} else {
			for (Method method : InvokeHelper.class.getMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == words.size()) {
					Class<?>[] types = method.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < args.length; i++) {
						args[i] = value(types[i], words.get(i));
					}
					Object answer = method.invoke(null, args);
					if (method.getReturnType() != void.class) {
						System.out.println("device: " + name + " -> " + answer);
					}
					return;
				}
			}
			System.out.println("device: no InvokeHelper." + name + " with " + words.size() + " arguments");
		}
	}

	/** Delivers a GCM message to the app, as Google's push server does. */
	public void push(Intent intent) {
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		intent.setPackage(app.getPackageName()).addCategory(app.getPackageName());
		intent.putExtra("from", "google.com/push");
		app.sendBroadcast(intent);
		step();
	}

	private static Object value(Class<?> type, String word) {
		if (type == int.class) {
			return Integer.parseInt(word);
		} else if (type == long.class) {
			return Long.parseLong(word);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(word);
		}
		return word;
	}

	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.trim().toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				word = word == null ? new StringBuilder() : word;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (word != null) {
					words.add(word.toString());
				}
				word = null;
			} else {
				word = (word == null ? new StringBuilder() : word).append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}

	@SuppressWarnings("unchecked")
	private Activity build(Intent intent, Activity caller) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			activities.add(controller);
			started.add(type.getSimpleName());
			if (caller != null) {
				forResult.add(new Object[] { controller.get(), caller, intent });
			}
			controller.setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) {
				return activities.get(i).get();
			}
		}
		return null;
	}

	/**
	 * One round of the device's work; true when there was any.
	 */
	public boolean step() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> forResultIntents = new ArrayList<Intent>();
		Activity caller = top();
		ShadowActivity.IntentForResult next;
		while (caller != null && (next = shadowOf(caller).getNextStartedActivityForResult()) != null) {
			forResultIntents.add(next.intent);
		}
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			busy = true;
			if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app.getPackageName())) {
				System.out.println("device: opens " + started.getAction() + " " + started.getDataString());
				continue;
			}
			boolean wantsResult = false;
			for (Intent intent : forResultIntents) {
				wantsResult |= intent.filterEquals(started);
			}
			build(started, wantsResult ? caller : null);
		}
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			busy = true;
			try {
				Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().get();
				services.add(service);
				service.onStartCommand(started, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			Activity activity = controller.get();
			playVideos(activity.getWindow().getDecorView());
			if (activity.isFinishing()) {
				busy = true;
				activities.remove(controller);
				controller.pause().stop().destroy();
				for (Object[] pending : new ArrayList<Object[]>(forResult)) {
					if (pending[0] == activity) {
						forResult.remove(pending);
						shadowOf((Activity) pending[1]).receiveResult((Intent) pending[2], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					}
				}
			}
		}
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification shown : notifications) {
			if (!notificationsShown.contains(shown)) {
				System.out.println("device: notification " + shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));
			}
		}
		notificationsShown = notifications;
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsShown < dialogs.size(); dialogsShown++) {
			System.out.println("device: dialog " + page(dialogs.get(dialogsShown).getWindow().getDecorView()));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return busy;
	}

	/** A started video plays to its end. */
	private void playVideos(View view) {
		if (view instanceof VideoView) {
			ShadowVideoView video = shadowOf((VideoView) view);
			MediaPlayer.OnCompletionListener done = video.getOnCompletionListener();
			if (video.getCurrentVideoState() == ShadowVideoView.START && done != null) {
				((VideoView) view).stopPlayback();
				done.onCompletion(null);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				playVideos(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The page of the first WebView in that view, or "" when it holds none. */
	private static String page(View view) {
		if (view instanceof WebView) {
			return "with page " + shadowOf((WebView) view).getLastLoadedUrl();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String page = page(((ViewGroup) view).getChildAt(i));
			if (!page.isEmpty()) {
				return page;
			}
		}
		return "";
	}

	/** Works until nothing has happened for a second. */
	public void settle() {
		settle(1000);
	}

	public void settle(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
			sleep(20);
		}
	}

	/** Works until the engine has received a call of that name since mark, within 30 seconds. */
	public String await(String name, int mark) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			step();
			synchronized (ShadowInvokeHelper.calls) {
				for (int i = mark; i < ShadowInvokeHelper.calls.size(); i++) {
					if (ShadowInvokeHelper.calls.get(i).startsWith("engine <- " + name + "(")) {
						return ShadowInvokeHelper.calls.get(i);
					}
				}
			}
			sleep(20);
		}
		throw new AssertionError("The engine got no " + name + "; it got " + ShadowInvokeHelper.calls);
	}

	/**
	 * Works until done, within 40 seconds (a GCM message takes the SDK's service 16); false when it
	 * never came.
	 */
	public boolean until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (!done.call() && System.currentTimeMillis() < end) {
			step();
			sleep(20);
		}
		return done.call();
	}

	/** The index of the engine's next call, for await. */
	public static int mark() {
		synchronized (ShadowInvokeHelper.calls) {
			return ShadowInvokeHelper.calls.size();
		}
	}

	/** The live activity of that class, or null. */
	public <T extends Activity> T activity(Class<T> type) {
		for (ActivityController<? extends Activity> controller : activities) {
			if (type.isInstance(controller.get())) {
				return type.cast(controller.get());
			}
		}
		return null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
