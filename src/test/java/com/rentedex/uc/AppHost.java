/*
 * Drives the app under Robolectric in place of the Android system: a test builds a host, calls
 * launch, then pump, waitFor or run, and finally close. pump alternates idling the main looper
 * with draining Robolectric's queues of stopped and started services, started activities and
 * finishing activities, and repeats until one pass finds nothing new. Activities sit in a list in
 * start order, so the last unfinished one is the top, and results flow back through the forResult
 * and callers maps when an activity ends. Services are built ahead in prepared, move to services
 * on their first start, and get a fresh prepared instance when destroyed, so a bind always finds a
 * binder. Static fields of app classes are noted once per sandbox and written back by every
 * constructor.
 */
package com.rentedex.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Plays Android's part for the app under Robolectric, and no more: builds each activity the app starts
 * (clearing the task down to it for FLAG_ACTIVITY_CLEAR_TOP),
 * creates each service it starts (and hands bound services their binder), stops the ones it stops,
 * delivers activity results, drops a broadcast whose receiver was unregistered before its turn (Robolectric
 * delivers it anyway), and runs the main looper in step with real time while background threads
 * (Smack, AsyncTask, executors) do their work.
 */
public class AppHost {
	/**
	 * Length of one real-time step in waitFor: the thread sleeps this long, then advances the main
	 * looper's clock by the same amount, so handler delays fire about when they would on a device
	 * and the looper clock never runs ahead of wall time.
	 */
	private static final long STEP_MS = 20;

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Controllers in start order; top() scans from the end, so this order is the back stack.
	 * Entries leave only through finished().
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * The intent and request code an activity was started with, kept only when a request code of 0
	 * or more was given; finished() uses it to deliver the result.
	 */
	private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> forResult = new HashMap<>();
	/**
	 * Maps each in-app started activity to the one that was on top when it started, whether or not
	 * a result was asked for.
	 */
	private final Map<Activity, Activity> callers = new HashMap<>();
	/**
	 * Running services by class name; an entry is removed and destroyed on a stop or on close().
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Built but not created controllers, one for each service that is not running; startServices
	 * moves an entry from here to services on its first start.
	 */
	private final Map<String, ServiceController<? extends Service>> prepared = new HashMap<>();
	/**
	 * Start id counter shared by all services for the life of the host; the first start gets 1.
	 */
	private int startId;
	/** Intents for other apps (pickers, camera, viewers, dialer, mail, settings), in order, with the activity that sent each. */
	public final List<Intent> outside = new ArrayList<>();
	/**
	 * The activity on top when each outside intent was taken, index for index with outside;
	 * answer() removes both heads together.
	 */
	private final List<Activity> outsideCallers = new ArrayList<>();

	/** The app's static fields as first set up, by field (kept across tests: this class lives as long as the sandbox). */
	private static Map<Field, Object> firstStatics;

	public AppHost() {
		// Must run first: prepare below calls onBind, which is app code and would otherwise read
		// the previous test's singletons.
		newProcess();
		// the device's default notification sound, which the app rings for each message
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo());
		try {
			// Every service in the manifest is prepared up front, so each has a binder registered
			// before the app's first bindService.
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
				prepare(info.name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each test runs the app as a new process would: the app's static fields (singletons holding the last test's
	 * Application, its database and preferences, the last session's state) are set back to what they were when
	 * their classes were first set up. The first time, every app class is set up and its static fields noted.
	 */
	private static void newProcess() {
		// Later calls write each noted value back, replacing whatever the previous test left in
		// those fields.
		if (firstStatics != null) {
			for (Map.Entry<Field, Object> e : firstStatics.entrySet()) {
				try {
					// The Field objects were made accessible on the first pass and are reused, so
					// private fields are set without another setAccessible.
					e.getKey().set(null, e.getValue());
				} catch (IllegalAccessException ex) {
					throw new IllegalStateException(ex);
				}
			}
			return;
		}
		firstStatics = new HashMap<>();
		// Resolved against the working directory, so the test must run from the folder holding
		// target/classes.
		Path classes = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(classes.resolve("com/rentedex/uc"))) {
			// Casting the method reference to Iterable lets the stream drive an ordinary for loop;
			// the try-with-resources closes the directory walk.
			for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".class"))::iterator) {
				// A path like com/rentedex/uc/ui/HomeActivity.class relative to target/classes
				// becomes com.rentedex.uc.ui.HomeActivity; nested classes keep their $ and load
				// under that binary name.
				String name = classes.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				try {
					// Passing true runs each static initialiser now, so the values noted are those
					// right after first setup.
					for (Field field : Class.forName(name, true, AppHost.class.getClassLoader()).getDeclaredFields()) {
						// Final statics cannot be set through reflection and are skipped; every
						// other static, private or not, is noted.
						if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
							field.setAccessible(true);
							firstStatics.put(field, field.get(null));
						}
					}
				} catch (Throwable notSetUp) {
					// a class that cannot be set up outside its use keeps no state to restore
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A service's instance is made ahead, so that its binder is known when the app binds, as the system knows it. */
	private void prepare(String className) {
		Class<? extends Service> cls = classOf(className, Service.class);
		// Built but not created: onCreate runs only when startServices takes this controller out
		// of prepared.
		ServiceController<? extends Service> c = Robolectric.buildService(cls);
		prepared.put(className, c);
		ComponentName name = new ComponentName(app, cls);
		// onBind runs on the instance before its onCreate, and the binder it returns is what the
		// shadow hands to every later bind to this component.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, c.get().onBind(new Intent().setComponent(name)));
	}

	/** Starts an activity as the launcher (or another app) would, and runs until the app is idle. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setClass replaces any component already in the intent, so the activity is named only by
		// cls.
		intent.setClass(app, cls);
		// No caller and request code -1: nothing goes into callers or forResult, so this activity
		// never delivers a result.
		startActivity(intent, null, -1);
		pump();
		@SuppressWarnings("unchecked")
		T a = (T) activities.get(activities.size() - 1).get();
		return a;
	}

	/** The activity on top: the last one started that has not finished. */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			// A finishing activity is skipped even before pump removes it, so a finish() not yet
			// processed already changes the top.
			if (!a.isFinishing()) {
				return a;
			}
		}
		// Null when no activity was started or all have finished.
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		// Only started services are found; a prepared one that was never started returns null
		// although its instance exists.
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** One step: runs what is due on the main looper, then each start, stop, bind and result it produced. */
	public void pump() {
		// Loops until a whole pass sees no service stop or start, no activity start and no finish,
		// since each of these can post more work to the looper.
		boolean busy = true;
		while (busy) {
			// Runs only messages due at the current looper time; delayed ones wait for idleFor in
			// waitFor.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			busy |= startServices();
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
				// Takes the matching entry off the plain started-activity queue too, keeping the
				// shadow's two queues in step.
				shadowApp.getNextStartedActivity();
				if (next.intent.getComponent() == null) {
					// for another app (camera, gallery, crop...): waits for the test to answer as that app would
					outside.add(next.intent);
					// The sender is taken to be whatever is on top when the request is read from
					// the queue.
					outsideCallers.add(top());
					continue;
				}
				// Plain startActivity arrives with request code -1, so only startActivityForResult
				// leads to a delivered result.
				startActivity(next.intent, top(), next.requestCode);
				busy = true;
			}
			// Copied because finished() removes entries from activities during the loop.
			for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
				if (c.get().isFinishing()) {
					finished(c);
					busy = true;
				}
			}
		}
	}

	/** Runs the app in real time until the condition holds; false when it does not within the time. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// A wall-clock deadline, because background threads doing network I/O progress in real
		// time, not in looper time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Pumping before the first check lets a condition already true after pending work
			// return without sleeping.
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Checked after the condition, so the condition gets one more look once time is up; a
			// timeout of 0 still pumps once.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller and the wait reports failure.
				Thread.currentThread().interrupt();
				return false;
			}
			// Advances the looper clock by the slept time and runs what became due, keeping
			// handler delays in line with real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		}
	}

	/** Runs the app in real time for the given time. */
	public void run(long ms) {
		// A condition that never holds makes waitFor run to its deadline and return false, which
		// is ignored.
		waitFor(() -> false, ms);
	}

	/** Waits until the top activity is of the given class. */
	public <T extends Activity> T waitForActivity(Class<T> cls, long timeoutMs) {
		waitFor(() -> cls.isInstance(top()), timeoutMs);
		// Checked again after the wait: null rather than an exception when another class is on top
		// at the timeout.
		return cls.isInstance(top()) ? cls.cast(top()) : null;
	}

	/** The oldest intent the app sent to another app (no component) that is not answered yet, or null. */
	public Intent outsideRequest() {
		return outside.isEmpty() ? null : outside.get(0);
	}

	/** Answers that intent as the other app would: its result goes back to the activity that asked. */
	public void answer(int resultCode, Intent data) {
		// Needs a pending request: both lists are popped from the head, so answers go back in the
		// order requests were taken, and an empty list throws IndexOutOfBoundsException.
		Intent request = outside.remove(0);
		// The result goes to the recorded sender even if it is no longer on top.
		shadowOf(outsideCallers.remove(0)).receiveResult(request, resultCode, data);
		// Pumped so that whatever the result handler starts or posts is handled before the test
		// continues.
		pump();
	}

	/** Ends every activity and service, as the system does when the process goes. */
	public void close() {
		// Ended from oldest to newest, so each caller is already finishing when the activity it
		// started ends, and no results are delivered.
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			c.get().finish();
			finished(c);
		}
		for (String name : new ArrayList<>(services.keySet())) {
			services.remove(name).destroy();
			// A fresh instance is prepared in its place so a later bind or start on this host
			// still finds a binder.
			prepare(name);
		}
		// Runs what the destroy callbacks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startActivity(Intent intent, Activity caller, int requestCode) {
		// The intent must name a component; pump sends component-less intents to outside, so they
		// never reach here.
		Class<? extends Activity> cls = classOf(intent, Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// a standard activity already in the task: it and every one above it finish, then a new one is made
			for (int i = activities.size() - 1; i >= 0; i--) {
				if (activities.get(i).get().getClass() == cls) {
					// Copied because finished() removes each entry while the loop runs.
					for (ActivityController<? extends Activity> c : new ArrayList<>(activities.subList(i, activities.size()))) {
						c.get().finish();
						finished(c);
					}
					break;
				}
			}
		}
		// Built with the given intent, so the activity's getIntent() returns it with its extras.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		activities.add(c);
		// A caller is recorded for every in-app start, but a result is owed only when a request
		// code was given.
		if (caller != null) {
			callers.put(c.get(), caller);
			if (requestCode >= 0) {
				forResult.put(c, new ShadowActivity.IntentForResult(intent, requestCode));
			}
		}
		c.create();
		// services started in onCreate are created before the looper delivers their binding
		startServices();
		// The rest of the lifecycle runs after those services exist, ending with the window
		// attached and visible.
		c.start().postCreate(null).resume().visible();
	}

	private void finished(ActivityController<? extends Activity> c) {
		// The bookkeeping is taken out before any lifecycle call.
		activities.remove(c);
		Activity a = c.get();
		ShadowActivity.IntentForResult request = forResult.remove(c);
		Activity caller = callers.remove(a);
		// The lifecycle runs before the result is read, so a setResult made in onPause, onStop or
		// onDestroy is still delivered.
		c.pause().stop().destroy();
		// No result goes to a caller that is itself finishing, as when close() or a clear-top ends
		// both.
		if (request != null && caller != null && !caller.isFinishing()) {
			shadowOf(caller).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		}
	}

	/** Destroys each service stopped since the last step, creates each one started, then delivers the starts. */
	private boolean startServices() {
		// a stop is taken before a start seen in the same step: the app restarts services that way
		boolean stoppedAny = false;
		Intent stopped;
		while ((stopped = shadowApp.getNextStoppedService()) != null) {
			// A stop for a service that is not running finds nothing here but still counts as
			// activity for pump.
			ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
			if (c != null) {
				c.destroy();
				// The destroyed controller is not reused: a new prepared instance means the next
				// start creates a fresh service.
				prepare(stopped.getComponent().getClassName());
			}
			stoppedAny = true;
		}
		// All queued starts are read before any service is created, so starts made from an
		// onCreate below land in pump's next pass.
		List<Intent> started = new ArrayList<>();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			started.add(intent);
		}
		for (Intent i : started) {
			String name = i.getComponent().getClassName();
			// A running service is not created again; two starts in one step create it once and
			// each still gets onStartCommand.
			if (!services.containsKey(name)) {
				// The prepared instance, whose binder is already registered, becomes the running
				// one, so bound and started clients share one object.
				services.put(name, prepared.remove(name));
				services.get(name).create();
			}
		}
		for (Intent i : started) {
			ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
			if (c != null) {
				// Flags 0 marks a normal first delivery; the id rises with every start across all
				// services.
				c.withIntent(i).startCommand(0, ++startId);
			}
		}
		// True when anything happened, telling pump to run another pass.
		return stoppedAny || !started.isEmpty();
	}

	private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
		return classOf(intent.getComponent().getClassName(), type);
	}

	private static <T> Class<? extends T> classOf(String className, Class<T> type) {
		try {
			// asSubclass throws ClassCastException when the named class is not of the asked type.
			return Class.forName(className).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Set in robolectric.properties: a broadcast reaches a receiver only while it is registered, as on Android. */
	@Implements(BroadcastReceiver.class)
	public static class RegisteredReceiver extends ShadowBroadcastReceiver {
		/**
		 * Robolectric injects the receiver this shadow belongs to.
		 */
		@RealObject
		private BroadcastReceiver receiver;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			// Compared by identity with the receivers registered at delivery time, so one
			// unregistered after the broadcast was queued gets nothing and abort is left
			// untouched.
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (w.broadcastReceiver == receiver) {
					super.onReceive(context, intent, abort);
					return;
				}
			}
		}
	}
}
