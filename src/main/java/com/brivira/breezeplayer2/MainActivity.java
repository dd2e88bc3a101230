/*
 * Runs a full-screen player in an Android activity. On creation it hides the navigation bar,
 * grants permissions through root shell commands and starts worker pools, then shows either the
 * player page or a registration form until registration succeeds. The player page runs in a
 * platform WebView when the WebView's Chrome major version is above 53 and no override is set, and
 * in an XWalkView otherwise; either view gets a JavaScript bridge named Android. Once the player
 * is shown, a one-second poll waits for connectivity and then starts an hourly version check that
 * downloads a newer APK and installs it as root. A separate root routine replaces outdated WebView
 * packages on specific firmware builds, and HDMI-in audio is relayed to an AudioTrack on a worker
 * thread while the activity is resumed.
 */
package com.brivira.breezeplayer2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

/**
 * Implements Observer so that the Register form, which onCreate adds this activity to as an
 * observer, can call update once its registration succeeds.
 */
public class MainActivity extends Activity implements Observer {
	/**
	 * Log tag for every message here, and also handed to Downloader, NetworkClient and
	 * BreezeResourceClient; the static hideSystemUI has no instance, so it repeats the same
	 * literal.
	 */
	public final String TAG = "Breeze2";

	private final Handler uiHandler = new Handler();
	/**
	 * Lets the anonymous callbacks and the uncaught-exception handler reach this activity without
	 * qualifying the outer this.
	 */
	private MainActivity context = this;
	private FrameLayout parentView = null;	// <frameLayout> used to contain the webview/xwalkView (mBrowser)
	/**
	 * After createPlayerView at most one of webView and xWalkView is non-null, because it destroys
	 * both before building exactly one; showPlayer adds whichever is set.
	 */
	private WebView webView = null;
	private XWalkView xWalkView = null;
	/**
	 * Created with a single thread, so the one-second poll, the hourly check and RunWebViewUpdate
	 * run one after another, and the ten-second sleeps in RunWebViewUpdate delay any queued update
	 * task.
	 */
	private ScheduledExecutorService scheduleTaskExecutor;
	/**
	 * Handle of the one-second connectivity poll; cancelled by the poll itself once it has
	 * scheduled the hourly check, and by showPlayer or close.
	 */
	private ScheduledFuture<?> initialCheckForUpdateHandler;
	/**
	 * Handle of the hourly version check; stays null until the first connected poll tick.
	 */
	private ScheduledFuture<?> checkForUpdateHandler = null;
	/**
	 * Threads are allocated in onCreate, so downloads queued before that point have no thread to
	 * run on.
	 */
	private Downloader downloader = new Downloader(TAG);
	public NetworkClient networkClient = new NetworkClient(TAG);
	/**
	 * Created in onCreate from the app files directory; processServerVersion and installUpdate
	 * read and record the pending version through it.
	 */
	public Version playerVersion = null;
	public PlayerRegistration registration = null;
	public SerialNumber serialNumber = null;
	/**
	 * Last parsed check-in object, replaced on every valid checkIn call.
	 */
	public JsonObject widgetData = null;
	private File cacheDir = null;
	/**
	 * Recreated for each new player view in createPlayerView and handed to the JavaScript bridge;
	 * close shuts it down.
	 */
	private ContentCache contentCache = null;
	/**
	 * Wraps whichever player view was last built; recreated with it and shut down in close.
	 */
	private BreezeVideo videoViews = null;
	/**
	 * Stops overlapping update downloads. It is set when a download starts and cleared only when
	 * that download fails; after a successful download it stays set while the install runs, so
	 * checkForUpdate sends no further version requests in that process.
	 */
	private boolean updatePending = false;
	/**
	 * Refreshed on every checkIn call, including ones whose payload is not valid JSON.
	 */
	private long lastCheckinTime = System.currentTimeMillis();
	/**
	 * "none" lets createPlayerView pick the WebView; any other value, delivered through checkIn,
	 * forces an XWalkView.
	 */
	private String overrideWebview = "none";
	/**
	 * Volatile because the UI thread clears it while the recordSound thread reads it on every loop
	 * pass.
	 */
	private volatile boolean isRecording = true;
	/**
	 * Written and released by the recordSound thread; a null value makes the loop skip the write.
	 */
	private AudioTrack m_out_trk = null;
	private AudioManager mAudioManager;
	private int m_out_buf_size;
	/**
	 * Volatile so that a value set by SetVolumeHDMIInAudio reaches the recording thread, which
	 * applies it on every loop pass.
	 */
	private volatile float hdmiVolume = 1.0f;
	/**
	 * A fresh thread is stored here on each EnableHDMIInAudio(true).
	 */
	private Thread record;
	/**
	 * Non-null only while the registration form is on screen; update and close release it and set
	 * it back to null.
	 */
	private Register register = null;

	public MainActivity() {
		Log.d(TAG, "BreezePlayer2 MainActivity() constructor called.");
	}

	/**
	 * The player called us back, it is not registered!
	 */
	public void unregisteredPlayer() {
		// Clear the registration so that it does not startup again
		try {
			// Clearing the stored registration makes isValid fail after the restart, so onCreate
			// shows the registration form instead of the player.
			registration.clear();
		} catch (Exception ex) {
			// A failure to clear is only logged; the process is still restarted.
			Log.d(TAG, "Unhandled exception thrown while clearing player registration during unregistration...: ", ex);
		}

		// Restart the process to get back to the PlayerReg dialog
		ProcessHelper.restartProcess(context);
	}

	/**
	 * The player has checked in and provided an update to our current state
	 *
	 * @param checkInJSON The check-in data as a JSON string
	 */
	public void checkIn(String checkInJSON) {
		// Invalid JSON is swallowed, but lastCheckinTime below is still reset, so even a malformed
		// check-in counts as contact.
		try {
			widgetData = JsonParser.parseString(checkInJSON).getAsJsonObject();
			// An absent overridewebview key leaves the current setting untouched; only a present
			// key is compared.
			if (widgetData != null && widgetData.get("overridewebview") != null) {
				final String checkinOverrideWebview = widgetData.get("overridewebview").getAsString();
				Log.d(TAG, "checkin overridewebview: " + checkinOverrideWebview);

				// Detect change of overrideWebview setting from checkin
				if (!overrideWebview.equals(checkinOverrideWebview)) {
					Log.d(TAG, "overrideWebview update " + overrideWebview + " to " + checkinOverrideWebview);
					overrideWebview = checkinOverrideWebview;

					// ReCreate the player views
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createPlayerView();
							showPlayer();
						}
					});
				}
			}
		} catch (JsonSyntaxException jse) {
			// Checkin was not valid JSON, no profit swallowing the error
		}

		// Reset the time, we heard from the 'server'
		lastCheckinTime = System.currentTimeMillis();
	}

	/**
	 * Called by the Register observable when the form succeeds; copies the four entered values
	 * into the registration, saves them and switches to the player.
	 */
	@Override
	public void update(Observable o, Object arg) {
		// The registration form succeeded: keep what it registered and show the player
		registration.name = register.getName();
		registration.account = register.getAccount();
		registration.subdomain = register.getSubdomain();
		registration.key = register.getKey();
		try {
			// A failed save is only logged, so the player still shows with an in-memory
			// registration that will be missing after the next restart.
			registration.save();
		} catch (IOException ex) {
			Log.e(TAG, "Exception thrown while saving the player registration: ", ex);
		}
		// Releases with false here, while close uses true when the form is torn down without
		// success.
		register.release(false);
		register = null;
		// showPlayer clears parentView, which also removes the form overlay.
		showPlayer();
	}

	/**
	 * Counts a network that is still connecting as connected, so a version request may be sent
	 * before the link is fully up.
	 */
	private boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
	}

	/**
	 * Looks up Window.addPrivateFlags and the PRIVATE_FLAG_FORCE_HIDE_NAV_BAR constant by
	 * reflection; both must resolve, otherwise the method does nothing and the navigation bar
	 * stays as it is.
	 */
	public static void hideSystemUI(Activity a) {
		Window window = a.getWindow();
		Method addPrivateFlagsMethod = null;
		int hideNavigation = 0;

		try {
			Method method = Window.class.getMethod("addPrivateFlags", Integer.TYPE);

			Field hideNavigationField = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
			// getInt(null) reads the value of a static field, so no LayoutParams instance is
			// needed.
			hideNavigation = hideNavigationField.getInt(null);
			addPrivateFlagsMethod = method;
		} catch (Exception ex) {
			/* Exceptions are swallowed/ignored on fields or methods that are missing */
		}

		/* Force-hide the navigation bar through the private window flag, when available */
		if (addPrivateFlagsMethod != null) {
			try {
				Log.d("Breeze2", "Set PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
				addPrivateFlagsMethod.invoke(window, hideNavigation);
			} catch (Exception ex) {
				Log.e("Breeze2", "Exception thrown while hiding system UI: ", ex);
			}
		}
	}

	/**
	 * Order matters: the view container must exist before showPlayer or the form uses it, and the
	 * executor, downloader and network client must be set up before showPlayer schedules the
	 * update poll.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "BreezePlayer2 onCreate() called.");

		// Attempt to make the nav bar disappear
		hideSystemUI(this);

		// Instantiate our playerVersion object
		playerVersion = new Version(this.getFilesDir());

		// Create a layout container for all our views
		parentView = new FrameLayout(this);
		setContentView(parentView);
		
		parentView.setBackgroundColor(Color.BLACK);

		/* Get the size of the screen */
		Point screenSize = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		// getRealSize includes the area of the system bars, so the overlay below spans the whole
		// panel.
		display.getRealSize(screenSize);
		Rect displayRect = new Rect(0, 0, screenSize.x, screenSize.y);

		int screenW = displayRect.width();
		int screenH = displayRect.height();
		int corner_size = screenW / 8;
		int mid_size = screenH / 8;

		// The overlay params give the registration form a layout as large as the full physical
		// screen, pinned to all four parent edges.
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(screenW, screenH);
		overlayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		overlayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		overlayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


		// Installed for every thread in the process: any uncaught exception tears down this
		// activity's resources through close and then restarts the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e(TAG, "Thread: " + t.getName() + " threw an uncaught exception.  Restarting the process...", e);
				e.printStackTrace();

				try {
					// close is wrapped separately so a failure while cleaning up cannot stop the
					// restart below.
					close();
				} catch(Exception ex) {
					Log.e(TAG, "Unhandled exception thrown while running final clean up code while attempting to restart the process due to an uncaught exception: ", ex);
				}

				/* Restart the process */
				if(context != null) {
					ProcessHelper.restartProcess(context);
				}
			}
		}); // end of applicationException callBack declaration


		try {
			Log.d(TAG, "Setting permissions");
			// Grants the four runtime permissions through root pm commands, so no permission
			// dialog appears; without root the exception is logged and startup continues.
			BreezeShell.ExecuteAsRoot(new String[]{
				"pm grant com.brivira.breezeplayer2 android.permission.CAMERA",
				"pm grant com.brivira.breezeplayer2 android.permission.RECORD_AUDIO",
				"pm grant com.brivira.breezeplayer2 android.permission.READ_EXTERNAL_STORAGE",
				"pm grant com.brivira.breezeplayer2 android.permission.WRITE_EXTERNAL_STORAGE"
			});
		} catch (Exception ex) {
			Log.e(TAG, "Could not set Breeze 2 Player permissions: ", ex);
		}

		/* Get the cache directory */
		cacheDir = getCacheDir();

		/* Create a scheduled task executor */
		scheduleTaskExecutor = Executors.newScheduledThreadPool(1);

		/* Allocate 1 downloader thread */
		downloader.allocateThreads(1);

		/* Allocate 5 network client threads */
		networkClient.allocateThreads(5);

		/* Load the player registration */
		registration = new PlayerRegistration(this.getFilesDir());

		// A valid stored registration goes straight to the player; otherwise the form is shown and
		// update later switches to the player.
		if (registration.isValid()) {
			/* Show the player */
			showPlayer();
		} else {
			/* Show the registration form */
			DrawableRelativeLayout overlay = new DrawableRelativeLayout(this);
			overlay.setLayoutParams(overlayParams);
			// Register gets parentView and the overlay it is shown in; it notifies this activity
			// through update once it succeeds.
			register = new Register(this, parentView, overlay);
			register.addObserver(this);
		}

		// The serial number file lives in the public documents directory before API 29 and in the
		// app files directory from API 29 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Pre-Android 10 uses the public documents directory
			serialNumber = new SerialNumber(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
		} else {
			// Android 10+ uses the app files directory
			serialNumber = new SerialNumber(this.getFilesDir());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "BreezePlayer2 onPause() called.");
		// Stops the HDMI-in relay whenever the activity leaves the foreground.
		EnableHDMIInAudio(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "BreezePlayer2 onResume() called.");
		// Starts a new relay thread on every resume, including the first one right after onCreate.
		EnableHDMIInAudio(true);
	}

	/**
	 * Does nothing below API 27. Enabling starts a new recordSound thread and sends
	 * HDMIin_enable=true to the audio service; disabling sends HDMIin_enable=false and clears
	 * isRecording so the relay loop ends after its current read.
	 */
	public void EnableHDMIInAudio(boolean enable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			if (enable) {
				Log.e(TAG, "EnableHDMIInAudio true");
				mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
				Log.e(TAG, "after getSystemService(Context.AUDIO_SERVICE)");
				isRecording = true;
				// The thread is started before the audio parameter is set, so its first reads may
				// come before HDMI input is enabled.
				record = new Thread(new recordSound());
				record.start();


				if (mAudioManager != null) {
					Log.e(TAG, "mAudioManager HDMIin_enable=true");
					// AudioManager.setParameters passes the key=value string to the audio hardware
					// layer as is; on hardware that does not know the key it has no effect.
					mAudioManager.setParameters("HDMIin_enable=true");
				} else {
					Log.e(TAG, "AudioManager was null.");
				}
			} else {
				Log.e(TAG, "EnableHDMIInAudio false");
				if (mAudioManager != null) {
					Log.e(TAG, "mAudioManager HDMIin_enable=false");
					mAudioManager.setParameters("HDMIin_enable=false");
				}
				// The thread is not joined; it releases its audio objects on its own after the
				// loop exits.
				isRecording = false;
			}
		}
	}

	/**
	 * Below API 27 the value is ignored; otherwise the running relay picks it up on its next loop
	 * pass, so the change is heard within about one buffer.
	 */
	public void SetVolumeHDMIInAudio(float volume) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			Log.e(TAG, "SetVolumeHDMIInAudio: "+hdmiVolume);
			hdmiVolume = volume;
		}
	}

	@Override
	protected void onDestroy() {
		// close runs here on a normal destroy as well as from the uncaught-exception handler.
		super.onDestroy();
		close();
	}

	/**
	 * Every step has its own try, so a failure in one shutdown does not skip the rest. The form is
	 * released first, then the poll handles are cancelled, the executor and worker pools are
	 * stopped, and finally the player view is destroyed.
	 */
	public void close() {
		if (register != null) {
			register.release(true);
			register = null;
		}

		/* Remove handlers and/or stop execution in a best attempt to let all running code finish up */
		try {
			if (initialCheckForUpdateHandler != null) {
				// cancel(true) interrupts the task if it is running at that moment.
				initialCheckForUpdateHandler.cancel(true);
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown while canceling initialCheckForUpdateHandler: ", ex);
		}

		try {
			if (checkForUpdateHandler != null) {
				checkForUpdateHandler.cancel(true);
			}
		} catch(Exception ex) {
			Log.e(TAG, "Excpetion thrown while canceling checkForUpdate handler: ", ex);
		}

		try {
			if(scheduleTaskExecutor != null) {
				// shutdownNow interrupts the running task and drops queued ones, including a
				// waiting RunWebViewUpdate.
				scheduleTaskExecutor.shutdownNow();
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown while shutting down scheduleTaskExecutor: ", ex);
		}

		try {
			if(downloader != null) {
				downloader.shutdownNow();
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown while shutting down downloader: ", ex);
		}

		try {
			if(networkClient != null) {
				networkClient.shutdownNow();
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown while shutting down network client: ", ex);
		}

		try {
			if(contentCache != null) {
				contentCache.shutdown();
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown shutting down content cache: ", ex);
		}

		try {
			if(videoViews != null) {
				videoViews.shutdown();
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown shutting down video views: ", ex);
		}

		/* Destroy the webView (if created) */
		try {
			// Both views are checked, so close works whichever view type createPlayerView built.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			if (xWalkView != null) {
				xWalkView.onDestroy();
				xWalkView = null;
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown destroying webView or xWalkView: ", ex);
		}
	}

	/**
	 * Builds a player view only when neither exists, so a second call reuses the current view. It
	 * then cancels both update handles and restarts the one-second connectivity poll at zero
	 * delay.
	 */
	@UiThread
	public void showPlayer() {
		// Create the player view
		if (xWalkView == null && webView == null) {
			createPlayerView();
		}

		// Remove other views before adding the selected view
		parentView.removeAllViews();

		// Add the player view to the layout container
		if (webView != null) {
			parentView.addView(webView);
		}
		if (xWalkView != null) {
			parentView.addView(xWalkView);
		}
		parentView.setBackgroundColor(Color.BLACK);

		if (initialCheckForUpdateHandler != null) {
			initialCheckForUpdateHandler.cancel(true);
		}

		if (checkForUpdateHandler != null) {
			checkForUpdateHandler.cancel(true);
		}

		// Runs at once and then every second until initialCheckForUpdate finds a connection and
		// cancels itself.
		initialCheckForUpdateHandler = scheduleTaskExecutor.scheduleAtFixedRate(initialCheckForUpdate, 0, 1, TimeUnit.SECONDS);
	}

	/**
	 * The processServerVersion callback is responsible for the following:
	 * -Processing the current version information received from the server
	 * -Determining if an update should be performed
	 * -Performing the update if needed
	 * <p>
	 * The work is posted to the ui thread.
	 */
	final Downloader.ContentsCallback processServerVersion = new Downloader.ContentsCallback() {
		// Called by the Downloader with the body of the version request; all handling is posted to
		// the UI thread, and any exception is logged and dropped.
		@Override
		public void done(final String contents) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Treat a missing response as an empty version string
						String actualVersion = (contents != null) ? contents : "";
						// An empty or not-found reply is only logged; processing still continues,
						// and the empty string goes through whitespace removal and shouldUpdate
						// below.
						if (actualVersion.isEmpty() || actualVersion.equals("No version file detected on this server")) {
							Log.d(TAG, "Unable to get the servers breeze version info.");
						}

						// Remove whitespace
						String serverVersion = actualVersion.replaceAll("\\s", "");

						// Log the current version
						Log.d(TAG, "Current version on device: " + playerVersion.getVersion());

						// Log the version reported by the server
						Log.d(TAG, "Server responded with version: " + serverVersion);

						try {
							// Download the new apk if needed
							if (playerVersion.shouldUpdate(serverVersion) && !updatePending) {
								updatePending = true;
								// The pending version is only held in memory here; installUpdate
								// persists it with savePendingVersion once the APK has arrived.
								playerVersion.setPendingVersion(serverVersion);

								// Download the update
								Log.d(TAG, "Downloading update...");

								// The host is built from the registered subdomain, so this path
								// requires a registered player.
								String apkUrl = "https://" + registration.subdomain + ".player-updates.example/internal/getandroidupdate.php";
								Log.d(TAG, "Updated APK URL: " + apkUrl);

								// Dots in the version become underscores in the file name, e.g.
								// "2.1.5" gives 2_1_5breezeupdate.apk in cacheDir.
								File breezeUpdateFileHandle = new File(cacheDir, serverVersion.replaceAll("\\.", "_") + "breezeupdate.apk");
								Log.d(TAG, "Update file path: " + breezeUpdateFileHandle.getParent());
								Log.d(TAG, "Update file name: " + breezeUpdateFileHandle.getName());

								// On success installUpdate receives the file; on failure
								// updateDownloadFailed clears updatePending so a later check can
								// try again.
								downloader.downloadFileAsync(apkUrl, null, breezeUpdateFileHandle.getParent(), breezeUpdateFileHandle.getName(), true, installUpdate, updateDownloadFailed);
							}
						} catch (Exception ex) {
							Log.d(TAG, "Exception thrown checking version information..: ", ex);
						}
					} catch (Exception ex) {
						Log.e(TAG, "Unhandled exception thrown in processServerVersion(): ", ex);
					}
				}
			});
		}
	};

	final Downloader.ErrorCallback updateDownloadFailed = new Downloader.ErrorCallback() {
		// Clearing the flag is the only retry mechanism: the next hourly checkForUpdate may then
		// request the version and download again.
		@Override
		public void done(int errorCode, File file) {
			Log.d(TAG, "Update failed to download!  Will try again later...");
			updatePending = false;
		}
	};

	/**
	 * The installUpdate callback is responsible for the following:
	 * -Saving the pending version
	 * -Launching the update as a shell
	 * <p>
	 * The work is run on the ui thread.
	 */
	final Downloader.FileCallback installUpdate = new Downloader.FileCallback() {
		@Override
		public void done(final File updateFile) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Run the update
					try {
						// Save the player version pending
						try {
							playerVersion.savePendingVersion();
						} catch(Exception ex) {
							Log.e(TAG, "Unhandled exception thrown while attempting to save the player pending version..: ", ex);
						}

						// Remove existing shared libs pre upgrade
						try {
							// app_textures and app_xwalkcore under the cache directory are deleted
							// before the new package replaces this one; missing directories are
							// skipped.
							File cacheDirAppTextures = new File(context.getCacheDir(), "app_textures");
							if (cacheDirAppTextures.exists()) {
								FileUtils.deleteDirectory(cacheDirAppTextures);
							}
						} catch(Exception ex) {
							Log.d(TAG, "Swallowing exception thrown while deleting app_textures prior to upgrade", ex);
						}

						try {
							File cacheDirAppXWalkCore = new File(context.getCacheDir(), "app_xwalkcore");
							if (cacheDirAppXWalkCore.exists()) {
								FileUtils.deleteDirectory(cacheDirAppXWalkCore);
							}
						} catch(Exception ex) {
							Log.d(TAG, "Swallowing exception thrown while deleting app_xwalkcore prior to upgrade", ex);
						}

						// Launch the update asap
						Log.d(TAG, "Update downloaded, running as shell from: " + updateFile.getAbsolutePath());
						// The resolved real path of the downloaded file is handed to the root
						// installer, which replaces the running package.
						BreezeShell.updateApkAsRoot(BreezeShell.GetRealpath(updateFile));
					} catch(Exception ex) {
						Log.d(TAG, "Exception thrown trying to launch update..: ", ex);
					}
				}
			});
		}
	};

	/**
	 * The checkForUpdate Runnable is responsible for making the call to the update server
	 * to retrieve the current version string.
	 * <p>
	 * The downloader's callback mechanism is used to accomplish this goal.
	 */
	final Runnable checkForUpdate = new Runnable() {
		/**
		 * Queues an asynchronous version request when connected.
		 */
		@Override
		public void run() {
			try {
				if (isConnected() && !updatePending) {
					String url = "https://" + registration.subdomain + ".player-updates.example/internal/getversion.php";
					Log.d(TAG, "GetVersion.php URL: " + url);
					// The reply goes to processServerVersion; no error callback is passed.
					downloader.downloadAsync(url, processServerVersion, null);
				} else {
					// no internet connection
					Log.d(TAG, "Unable to check for update - no internet connection available.");
				}
			} catch(Exception ex) {
				Log.e(TAG, "Unhandled exception thrown in checkForUpdate: ", ex);
			}
		}
	};

	/**
	 * The initialCheckForUpdate Runnable waits for a network connection, then runs
	 * checkForUpdate and schedules it once every hour.
	 * <p>
	 * This Runnable != checkForUpdate
	 */
	final Runnable initialCheckForUpdate = new Runnable() {
		/**
		 * Once connected, check now, schedule the hourly check and stop this polling task.
		 */
		@Override
		public void run() {
			if (isConnected()) {
				checkForUpdate.run();
				checkForUpdateHandler = scheduleTaskExecutor.scheduleAtFixedRate(checkForUpdate, 0, 1, TimeUnit.HOURS);
				// cancel(false) ends the repeating poll without interrupting the current run,
				// which is this very method.
				initialCheckForUpdateHandler.cancel(false);
			}
		}
	};


	/**
	 * From API 17 the static default user agent is used. On older releases the hidden
	 * WebSettingsClassic class is built by reflection, and if that fails a throwaway WebView is
	 * created to read its user agent.
	 */
	public String getUserAgent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return WebSettings.getDefaultUserAgent(this);
		} else {
			try {
				Class<?> webSettingsClass = Class.forName("android.webkit.WebSettingsClassic");
				Constructor<?> m = webSettingsClass.getDeclaredConstructor(Context.class, Class.forName("android.webkit.WebViewClassic"));
				m.setAccessible(true);
				Method method = webSettingsClass.getMethod("getUserAgentString");
				// Passes null for the WebViewClassic argument and invokes getUserAgentString on
				// the new instance.
				return (String) method.invoke(m.newInstance(this, null));
			} catch (Exception e) {
				return new WebView(this).getSettings().getUserAgentString();
			}
		}
	}


	/**
	 * Reads the whole stream into memory, closes it and decodes it with the platform default
	 * charset; an IOException while reading leaves the stream open.
	 */
	public String readRawText(InputStream res) throws IOException {
		byte[] buffer = IOUtils.toByteArray(res);
		res.close();

		return new String(buffer);
	}

	/**
	 * Scans every installed application for an exact package-name match; an exception while
	 * listing is logged and reported as false.
	 */
	public boolean isPackageExisted(String targetPackage) {
		try {
			List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
			for (ApplicationInfo packageInfo: packages) {
				if (packageInfo.packageName.equals(targetPackage))
					return true;
			}
		} catch(Exception ex) {
			Log.d(TAG, ex.toString());
			return false;
		}

		return false;
	}

	/**
	 * Reads the hidden SystemProperties.get(String) by reflection; it is static, so the receiver
	 * passed to invoke is ignored. Any reflection failure yields an empty string.
	 */
	public String getProductVersion() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class );
			get.setAccessible(true);
			return (String)get.invoke(c, "ro.product.version");
		} catch (Exception e) {
			return("");
		}
	}

	/**
	 * Same reflection as getProductVersion, for the build description property.
	 */
	public String getBuildDescription() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class );
			get.setAccessible(true);
			return (String)get.invoke(c, "ro.build.description");
		} catch (Exception e) {
			return("");
		}
	}

	// This code needs to be cleaned up and ifs added to prevent the code from running when not needed
	@WorkerThread
	private void RunWebViewUpdate(int chromeMajor) {
		// Needs root access

		boolean packageExisted = isPackageExisted("com.google.android.gms");
		if (packageExisted) {
			try {
				Log.d(TAG, "Removing com.google.android.gms on the device.");
				// pm disable-user stops the package, the remount makes the root filesystem
				// writable, and uninstall -k for user 0 removes it for that user while keeping its
				// data.
				BreezeShell.ExecuteAsRoot(new String[]{
					"pm disable-user com.google.android.gms",
					"mount -o rw,remount /",
					"pm uninstall -k --user 0 com.google.android.gms"
				});
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
			Log.d(TAG, "Removed com.google.android.gms on the device.");
		}

		packageExisted = isPackageExisted("com.android.vending");
		if (packageExisted) {
			try {
				Log.d(TAG, "Removing com.google.android.gms on the device.");
				BreezeShell.ExecuteAsRoot(new String[]{
					"pm disable-user com.android.vending",
					"mount -o rw,remount /",
					"pm uninstall -k --user 0 com.android.vending"
				});
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
			Log.d(TAG, "Removed com.google.android.gms on the device.");
		}

		// Replace the android WebView with Google WebView on the BXP-100 (RK3288) running Ver 7 Android 7.1.2
		if (chromeMajor < 102 && Build.DISPLAY.startsWith("RK3288_ANDROID7.1.2")) {
			try {
				Log.d(TAG, "Running BXP-100 Android 7.1.2 upgrade");
				// When either listed package exists it is removed and the command list ends with
				// reboot; after the restart this check fails and the else path installs the
				// replacement.
				if (isPackageExisted("com.android.chrome") || isPackageExisted("com.google.android.webview")) {
					Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
					BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /system",

						// Try to totally remove Chrome
						"pm uninstall -k --user 0 com.android.chrome",
						"pm uninstall -k --user 0 com.google.android.webview",

						"rm -R /system/app/WebViewGoogle",
						"rm -R /system/app/Chrome",
						"reboot"
					});
				} else {
					// Waits ten seconds before downloading; this blocks the executor's single
					// thread, so update checks wait too.
					Thread.sleep(10000);
					String webviewApk = "com.google.android.webview_102.0.5005.125-500512503_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
					// The APK file name is sent as the apk query value, URL-encoded so its
					// parentheses and commas survive.
					String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
					File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
					Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
					// The download runs on the Downloader's thread; the success callback does its
					// root work on the UI thread, and a failure is only logged, leaving the next
					// pass to retry.
					downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
						new Downloader.FileCallback() {
							@Override
							public void done(final File webviewFile) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.d(TAG, "Webview APK downloaded. Running BXP-100 Android 7.1.2 upgrade commands");
											// chmod 777 makes the file in the app's private cache
											// readable by the package manager; the path is quoted
											// because the file name contains parentheses, which
											// the shell would otherwise parse.
											BreezeShell.ExecuteAsRoot(new String[]{
												"mount -o rw,remount /",
												"chmod 777 \"" + webviewFile.getPath() + "\"",
												"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
											});
											// Waits one second for the install to register, then
											// reboots only if the package is now listed.
											Thread.sleep(1000);
											boolean packageExisted = isPackageExisted("com.google.android.webview");
											if (packageExisted) {
												BreezeShell.RestartDeviceAsRoot();
											}
											Log.d(TAG, "Running BXP-100 Android 7.1.2 upgrade commands completed.");
										} catch (Exception ex) {
											Log.d(TAG, ex.toString());
										}
									}
								});
							}
						},
						new Downloader.ErrorCallback() {
							public void done(int code, File file) {
								Log.d(TAG, "apk download failed");
							}
						}
					);
					// Returning after queuing the download keeps any later branch from also
					// matching in this pass.
					return;
				}
			} catch(Exception ex) {
				// An exception is logged and execution falls through to the next branch.
				Log.d(TAG, ex.toString());
			}
		}

		// Replace the android WebView with Google WebView on the BXP-100 (RK3288) Android 9
		if (chromeMajor < 102 && Build.MODEL.equals("DS02")) {
			try {
				Log.d(TAG, "Running BXP-100 Android 9 upgrade");
				if (isPackageExisted("com.android.chrome") || isPackageExisted("com.google.android.webview")) {
					Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
					// The rm -R arguments use shell wildcards, which the root shell expands; a
					// pattern that matches nothing only makes that rm fail.
					BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /",

						// Try to totally remove Chrome
						"pm uninstall -k --user 0 com.android.chrome",
						"pm uninstall -k --user 0 com.google.android.webview",

						"rm -R /data/app/com.google.android.webview-*",
						"rm -R /system/priv-app/webview_*",
						"rm -R /system/app/Chrome",
						"reboot"
					});
				} else {
					Thread.sleep(10000);

					String webviewApk = "com.google.android.webview_102.0.5005.125-500512503_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
					String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
					File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
					Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
					downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
						new Downloader.FileCallback() {
							@Override
							public void done(final File webviewFile) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.d(TAG, "Webview APK downloaded. Running BXP-100 Android 9 upgrade commands");
											BreezeShell.ExecuteAsRoot(new String[]{
												"mount -o rw,remount /",
												"chmod 777 \"" + webviewFile.getPath() + "\"",
												"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
											});
											Thread.sleep(1000);
											boolean packageExisted = isPackageExisted("com.google.android.webview");
											if (packageExisted) {
												BreezeShell.RestartDeviceAsRoot();
											}
											Log.d(TAG, "Running BXP-100 Android 9 upgrade commands completed.");
										} catch (Exception ex) {
											Log.d(TAG, ex.toString());
										}
									}
								});
							}
						},
						new Downloader.ErrorCallback() {
							public void done(int code, File file) {
								Log.d(TAG, "apk download failed");
							}
						}
					);
					return;
				}
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}

		// Two models share this branch. The target depends on the release: for example, release
		// 5.1.1 with major 90 is below 95 and gets the version-95 APK, while release 7.1.2 with
		// major 99 is below 102 and gets the version-102 APK; 5.1.1 with major 96 matches neither.
		if (Build.MODEL.equals("BXP-202") || Build.MODEL.equals("BXP-301")) {
			if ((chromeMajor < 95 && Build.VERSION.RELEASE.equals("5.1.1")) || (chromeMajor < 102 && Build.VERSION.RELEASE.equals("7.1.2"))) {
				try {
					Log.d(TAG, "Running BXP-202 upgrade");
					if (isPackageExisted("com.android.webview")) {
						Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
						BreezeShell.ExecuteAsRoot(new String[]{
							"mount -o rw,remount /system",

							// Try to totally remove the webview
							"pm uninstall -k --user 0 com.android.webview",
							"rm -R /system/app/webview",
							"rm -R /system/app/LineageOS-webview-*",
							"rm -R /system/app/qbic-webview-*",
							"rm -R /data/app/com.android.webview-*",
							"reboot"
						});
					} else {
						Thread.sleep(10000);

						String webviewApk;
						// The release again picks the APK; only the two releases accepted above
						// can reach this line.
						if(Build.VERSION.RELEASE.equals("5.1.1")) {
							webviewApk = "com.android.webview_95.0.4638.50-463805003_minAPI21(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
						} else {
							webviewApk = "com.android.webview_102.0.5005.96-1654387320_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
						}
						String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
						File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
						Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
						downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
							new Downloader.FileCallback() {
								@Override
								public void done(final File webviewFile) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												Log.d(TAG, "Webview APK downloaded. Running BXP-202 or BXP-301 upgrade commands");
												BreezeShell.ExecuteAsRoot(new String[]{
													"mount -o rw,remount /",
													"chmod 777 \"" + webviewFile.getPath() + "\"",
													"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
												});
												Thread.sleep(1000);
												boolean packageExisted = isPackageExisted("com.android.webview");
												if (packageExisted) {
													BreezeShell.RestartDeviceAsRoot();
												}
												Log.d(TAG, "Running BXP-202 or BXP-301 upgrade commands completed.");
											} catch (Exception ex) {
												Log.d(TAG, ex.toString());
											}
										}
									});
								}
							},
							new Downloader.ErrorCallback() {
								public void done(int code, File file) {
									Log.d(TAG, "apk download failed");
								}
							}
						);
						return;
					}
				} catch(Exception ex) {
					Log.d(TAG, ex.toString());
				}
			}
		}

		if (Build.MODEL.equals("BXP-300")) {
			// The display-build prefix picks the threshold: v1.1.0 and v1.1.1 need a major below
			// 95, while v2.0.1 and v2.0.3 need one below 102.
			if ((chromeMajor < 95 && (Build.DISPLAY.startsWith("v1.1.0") || Build.DISPLAY.startsWith("v1.1.1"))) || (chromeMajor < 102 && (Build.DISPLAY.startsWith("v2.0.1") || Build.DISPLAY.startsWith("v2.0.3")))) {
				try {
					Log.d(TAG, "Running BXP-300 upgrade");
					if (isPackageExisted("com.android.webview")) {
						Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
						BreezeShell.ExecuteAsRoot(new String[]{
							"mount -o rw,remount /system",

							// Try to totally remove the webview
							"pm uninstall -k --user 0 com.android.webview",
							"rm -R /system/app/LineageOS-webview-*",
							"rm -R /system/app/qbic-webview-*",
							"rm -R /system/app/webview",
							"rm -R /data/app/com.android.webview-*",
							"reboot"
						});
					} else {
						Thread.sleep(10000);

						String webviewApk;
						// The same prefixes choose between the version-95 and version-102 APKs.
						if(Build.DISPLAY.startsWith("v1.1.0") || Build.DISPLAY.startsWith("v1.1.1")) {
							webviewApk = "com.android.webview_95.0.4638.50-463805003_minAPI21(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
						} else {
							webviewApk = "com.android.webview_102.0.5005.96-1654387320_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
						}
						String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
						File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
						Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
						downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
							new Downloader.FileCallback() {
								@Override
								public void done(final File webviewFile) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												Log.d(TAG, "Webview APK downloaded. Running BXP-300 upgrade commands");
												BreezeShell.ExecuteAsRoot(new String[]{
													"mount -o rw,remount /",
													"chmod 777 \"" + webviewFile.getPath() + "\"",
													"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
												});
												Thread.sleep(1000);
												boolean packageExisted = isPackageExisted("com.android.webview");
												if (packageExisted) {
													BreezeShell.RestartDeviceAsRoot();
												}
												Log.d(TAG, "Running BXP-300 upgrade commands completed.");
											} catch (Exception ex) {
												Log.d(TAG, ex.toString());
											}
										}
									});
								}
							},
							new Downloader.ErrorCallback() {
								public void done(int code, File file) {
									Log.d(TAG, "apk download failed");
								}
							}
						);
						return;
					}
				} catch(Exception ex) {
					Log.d(TAG, ex.toString());
				}
			}
		}

		// Only the major version is checked for this model, and its removal step deletes a single
		// system directory.
		if (Build.MODEL.equals("BXP-321")) {
			if (chromeMajor < 102) {
				try {
					Log.d(TAG, "Running BXP-321 upgrade");
					if (isPackageExisted("com.android.webview")) {
						Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
						BreezeShell.ExecuteAsRoot(new String[]{
							"mount -o rw,remount /system",

							// Try to totally remove the webview
							"pm uninstall -k --user 0 com.android.webview",
							"rm -R /system/app/qbic-webview-*",
							"reboot"
						});
					} else {
						Thread.sleep(10000);

						String webviewApk = "com.android.webview_102.0.5005.96-1654387320_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
						String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
						File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
						Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
						downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
							new Downloader.FileCallback() {
								@Override
								public void done(final File webviewFile) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												Log.d(TAG, "Webview APK downloaded. Running BXP-321 upgrade commands");
												BreezeShell.ExecuteAsRoot(new String[]{
													"mount -o rw,remount /",
													"chmod 777 \"" + webviewFile.getPath() + "\"",
													"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
												});
												Thread.sleep(1000);
												boolean packageExisted = isPackageExisted("com.android.webview");
												if (packageExisted) {
													BreezeShell.RestartDeviceAsRoot();
												}
												Log.d(TAG, "Running BXP-321 upgrade commands completed.");
											} catch (Exception ex) {
												Log.d(TAG, ex.toString());
											}
										}
									});
								}
							},
							new Downloader.ErrorCallback() {
								public void done(int code, File file) {
									Log.d(TAG, "apk download failed");
								}
							}
						);
						return;
					}
				} catch(Exception ex) {
					Log.d(TAG, ex.toString());
				}
			}
		}

		if (chromeMajor < 102 && Build.DISPLAY.equals("ZX-WA1586T-R92V1.0A-10-GG-15Q-G1.9-AP-20230506")) {
			// This branch and the two that follow form one else-if chain on exact display-build
			// strings. This one returns in every case, including after an exception, so no later
			// branch runs.
			try {
				Log.d(TAG, "Running Yixu 11 upgrade");
				packageExisted = isPackageExisted("com.android.webview");
				if (packageExisted) {
					Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
					// Starts this app's launcher activity as a fresh task before the uninstall and
					// reboot.
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
					context.startActivity(mainIntent);

					// The command list has no reboot, so RestartDeviceAsRoot is called after a
					// one-second wait.
					BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /",

						// Try to totally remove webview
						"pm uninstall -k --user 0 com.android.webview"
					});
					Log.d(TAG, "Removed com.android.webview");
					Thread.sleep(1000);
					BreezeShell.RestartDeviceAsRoot();
				} else {
					// The package is already gone, so the directory is deleted and then listed;
					// the captured stderr decides what happens next.
					BreezeShell.Output output = BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /product",
						"rm -R /product/app/webview",
						"ls /product/app/webview"
					});

					Log.d(TAG, "stdout: `" + String.join("` `", output.STDOUT) + "` stderr: `" + String.join("` `", output.STDERR) + "`");
					// When rm reports a missing directory as its first error line, the directory
					// was already gone and the APK is downloaded and installed. If rm succeeded,
					// the first error line comes from ls instead, so the device reboots to finish
					// the removal. For example, a first pass deletes the directory and reboots,
					// and the second pass downloads.
					if(output.STDERR.size() != 0 && output.STDERR.get(0).equals("rm: /product/app/webview: No such file or directory")) {
						String webviewApk = "com.android.webview_102.0.5005.96-1654387320_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
						String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
						File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
						Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
						downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
							new Downloader.FileCallback() {
								@Override
								public void done(final File webviewFile) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												Log.d(TAG, "Webview APK downloaded. Running Yixu upgrade commands");
												BreezeShell.ExecuteAsRoot(new String[]{
													"mount -o rw,remount /",
													"chmod 777 \"" + webviewFile.getPath() + "\"",
													"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
												});
												Thread.sleep(1000);
												// This branch reboots after the install without
												// first checking that the package is present.
												BreezeShell.RestartDeviceAsRoot();
												Log.d(TAG, "Running Yixu upgrade commands completed.");
											} catch (Exception ex) {
												Log.d(TAG, ex.toString());
											}
										}
									});
								}
							},
							new Downloader.ErrorCallback() {
								public void done(int code, File file) {
									Log.d(TAG, "apk download failed");
								}
							}
						);
					} else {
						BreezeShell.RestartDeviceAsRoot();
					}
				}
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
			return;
		} else if (chromeMajor < 102 && (
			   Build.DISPLAY.equals("OTA-ZX-WA1012T-R35V2.0-10-D8.37-GG-YBT-20191206")
			|| Build.DISPLAY.equals("ZX-WA1012T-R35V2.12-10-B0-V1-N-GG-D0.5-20201024")
			|| Build.DISPLAY.equals("ZX-WA1012T-R35V2.12-10-V0-GG-D0.8X-20200610")
			|| Build.DISPLAY.equals("ZX-WA1012T-R35V2.12-10-GG-D0.4-YBT-20200608")
			|| Build.DISPLAY.equals("ZX-WA1042T-R35V2.12-10-SQ-GG-D1.0-20220628")
			|| Build.DISPLAY.equals("ZX-WA1332T-R35V2.12-13.3-GG-D8.4-20210304")
			|| Build.DISPLAY.equals("ZX-WA1332T-R35V2.12-13-R5-GG-D1.1-20220325")
			|| Build.DISPLAY.equals("ZX-WA1332T-R35V2.12-13-GG-D8.63-20210809")
			|| Build.DISPLAY.equals("ZX-WA1342T-R35V2.2B-13-G63-GG-D1.12-20220907")
		)) {
			// Matches nine exact display builds. When either package is present both are
			// uninstalled and the device reboots; otherwise the APK is downloaded at once, without
			// the ten-second wait used elsewhere.
			try {
				Log.d(TAG, "Running Yixu 8.1.0 upgrade");
				packageExisted = isPackageExisted("com.android.chrome") || isPackageExisted("com.google.android.webview");
				if (packageExisted) {
					Log.d(TAG, "com.google.android.webview exists and is < 102. Remove it and reboot");

					BreezeShell.ExecuteAsRoot(new String[]{
						// Try to totally remove Chrome
						"pm uninstall -k --user 0 com.android.chrome",
						"pm uninstall -k --user 0 com.google.android.webview"
					});
					Log.d(TAG, "Removed com.android.chrome and com.google.android.webview");
					Thread.sleep(1000);
					// RestartDeviceAsRoot is used because the uninstall command list has no reboot
					// step.
					BreezeShell.RestartDeviceAsRoot();
				} else {
					String webviewApk = "com.google.android.webview_102.0.5005.125-500512503_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
					String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
					File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
					Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
					downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
						new Downloader.FileCallback() {
							@Override
							public void done(final File webviewFile) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.d(TAG, "Webview APK downloaded. Running Yixu upgrade commands");
											BreezeShell.ExecuteAsRoot(new String[]{
												"mount -o rw,remount /",
												"chmod 777 \"" + webviewFile.getPath() + "\"",
												"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
											});
											Thread.sleep(1000);
											BreezeShell.RestartDeviceAsRoot();
											Log.d(TAG, "Running Yixu upgrade commands completed.");
										} catch (Exception ex) {
											Log.d(TAG, ex.toString());
										}
									}
								});
							}
						},
						new Downloader.ErrorCallback() {
							public void done(int code, File file) {
								Log.d(TAG, "apk download failed");
							}
						}
					);
				}
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
			// Returns in every case, so branches further down are not tried on these builds.
			return;
		} else if (chromeMajor < 95 && (
			Build.DISPLAY.equals("ZX-WA1562T-R35-15-Z5.19-20181025") ||
			Build.DISPLAY.equals("ZX-WA1012T-R35V2.12-10-V0-Z0.5-20200527") ||
			Build.DISPLAY.equals("ZX-WA1012T-R35-GMS-10-Z5.92-20190221") ||
			Build.DISPLAY.equals("ZX-WA1562T-R35V2.0-15-Z5.97-20190428") ||
			Build.DISPLAY.equals("ZX-WA1012T-R35-10-Z5.30-20181024") ||
			Build.DISPLAY.equals("ZX-WA1012T-R35V2.12-10-V0-Z0.4-20200420"))) {
			// Matches six exact display builds with a major below 95. Unlike the two branches
			// above, the removal path does not return, but it calls RestartDeviceAsRoot before
			// reaching later checks.
			try {
				Log.d(TAG, "Running Yixu 5.1.1 upgrade");
				// Either WebView package counts, and both are removed together.
				packageExisted = (isPackageExisted("com.android.webview") || isPackageExisted("com.google.android.webview"));
				if (packageExisted) {
					Log.d(TAG, "com.android.webview or com.google.android.webview exists and is < 95. Remove it and reboot");
					BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /system",

						// Try to totally remove Chrome
						"pm uninstall -k --user 0 com.google.android.webview",
						"pm uninstall -k --user 0 com.android.webview",

						"rm -R /system/app/WebViewGoogle",
						"rm -R /system/app/webview",
						"rm -R /data/app/com.android.webview-*"
					});
					Thread.sleep(1000);
					BreezeShell.RestartDeviceAsRoot();
				} else {
					Thread.sleep(10000);
					String webviewApk;
					// Two of the six builds get one APK and the other four get the other.
					if (Build.DISPLAY.equals("ZX-WA1562T-R35-15-Z5.19-20181025") || Build.DISPLAY.equals("ZX-WA1012T-R35-10-Z5.30-20181024")) {
						webviewApk = "com.android.webview_95.0.4638.50-463805003_minAPI21(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
					} else {
						webviewApk = "com.google.android.webview_95.0.4638.74-463807400_minAPI21(armeabi-v7a)(nodpi)_apkmirror.com.apk";
					}
					String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
					File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
					Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
					downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
						new Downloader.FileCallback() {
							@Override
							public void done(final File webviewFile) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.d(TAG, "Webview APK downloaded. Running 5.1.1 upgrade commands");
											BreezeShell.ExecuteAsRoot(new String[]{
												"mount -o rw,remount /",
												"chmod 777 \"" + webviewFile.getPath() + "\"",
												"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
											});
											Thread.sleep(1000);
											// The reboot happens if either package name is now
											// installed.
											if (isPackageExisted("com.android.webview") || isPackageExisted("com.google.android.webview")) {
												BreezeShell.RestartDeviceAsRoot();
											}
											Log.d(TAG, "Running Yixu 5.1.1 upgrade commands completed.");
										} catch (Exception ex) {
											Log.d(TAG, ex.toString());
										}
									}
								});
							}
						},
						new Downloader.ErrorCallback() {
							public void done(int code, File file) {
								Log.d(TAG, "apk download failed");
							}
						}
					);
					return;
				}
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}


		// Two sub-branches for one model. The inner repeated model test is true whenever it is
		// reached, so only the release decides: 5.1.1 needs a major below 95, every other release
		// needs one below 102.
		if (Build.MODEL.equals("TD-1050")) {
			if ((Build.VERSION.RELEASE.equals("5.1.1") && chromeMajor < 95)) {
				try {
					Log.d(TAG, "Running Qbic TD-1050 5.1.1 upgrade");
					if (isPackageExisted("com.android.webview")) {
						Log.d(TAG, "com.android.webview exists and is < 95. Remove it and reboot");
						BreezeShell.ExecuteAsRoot(new String[]{
							"mount -o rw,remount /system",
							"pm uninstall -k --user 0 com.android.webview",

							"rm -R /system/app/qbic-webview-*",
							"rm -R /system/app/webview",
							"rm -R /data/app/com.android.webview-*",
							"reboot"
						});
					} else {
						Thread.sleep(10000);
						String webviewApk = "com.android.webview_95.0.4638.50-463805003_minAPI21(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
						String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
						File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
						Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
						downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
							new Downloader.FileCallback() {
								@Override
								public void done(final File webviewFile) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												Log.d(TAG, "Webview APK downloaded. Running Qbic TD-1050 5.1.1 upgrade commands");
												BreezeShell.ExecuteAsRoot(new String[]{
													"mount -o rw,remount /",
													"chmod 777 \"" + webviewFile.getPath() + "\"",
													"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
												});
												Thread.sleep(1000);
												if(isPackageExisted("com.android.webview")) {
													BreezeShell.RestartDeviceAsRoot();
												}
												Log.d(TAG, "Running Qbic TD-1050 5.1.1 upgrade commands completed.");
											} catch (Exception ex) {
												Log.d(TAG, ex.toString());
											}
										}
									});
								}
							},
							new Downloader.ErrorCallback() {
								public void done(int code, File file) {
									Log.d(TAG, "apk download failed");
								}
							}
						);
						return;
					}
				} catch(Exception ex) {
					Log.d(TAG, ex.toString());
				}
			}

			if (Build.MODEL.equals("TD-1050")) {
				// Any release other than 5.1.1 with a major below 102 takes this path.
				if ((!(Build.VERSION.RELEASE.equals("5.1.1")) && chromeMajor < 102)) {
					try {
						Log.d(TAG, "Running Qbic TD-1050 Over 5.1.1 upgrade");
						if (isPackageExisted("com.android.webview")) {
							Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
							BreezeShell.ExecuteAsRoot(new String[]{
								"mount -o rw,remount /system",
								"pm uninstall -k --user 0 com.android.webview",

								"rm -R /system/app/qbic-webview-*",
								"reboot"
							});
						} else {
							Thread.sleep(10000);
							String webviewApk;
							// The same version-102 APK is used for every release reaching this
							// path.
							webviewApk = "com.android.webview_102.0.5005.96-1654387320_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";

							String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
							File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
							Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
							downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
								new Downloader.FileCallback() {
									@Override
									public void done(final File webviewFile) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													Log.d(TAG, "Webview APK downloaded. Running Qbic TD-1050 Over 5.1.1 upgrade commands");
													BreezeShell.ExecuteAsRoot(new String[]{
														"mount -o rw,remount /",
														"chmod 777 \"" + webviewFile.getPath() + "\"",
														"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
													});
													Thread.sleep(1000);
													if(isPackageExisted("com.android.webview")) {
														BreezeShell.RestartDeviceAsRoot();
													}
													Log.d(TAG, "Running Qbic TD-1050 Over 5.1.1 upgrade commands completed.");
												} catch (Exception ex) {
													Log.d(TAG, ex.toString());
												}
											}
										});
									}
								},
								new Downloader.ErrorCallback() {
									public void done(int code, File file) {
										Log.d(TAG, "apk download failed");
									}
								}
							);
							return;
						}
					} catch(Exception ex) {
						Log.d(TAG, ex.toString());
					}
				}
			}
		}


		// Exact model match, including the suffix, so the plain model above never reaches this
		// branch.
		if (Build.MODEL.equals("TD-1050 PRO") && (chromeMajor < 102)) {
			try {
				Log.d(TAG, "Running Qbic TD-1050 PRO upgrade");
				if (isPackageExisted("com.android.webview")) {
					Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
					BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /system",
						"pm uninstall -k --user 0 com.android.webview",

						"rm -R /system/app/qbic-webview-*",
						"reboot"
					});
				} else {
					Thread.sleep(10000);
					String webviewApk = "com.android.webview_102.0.5005.96-1654387320_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
					String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
					File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
					Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
					downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
						new Downloader.FileCallback() {
							@Override
							public void done(final File webviewFile) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.d(TAG, "Webview APK downloaded. Running Qbic TD-1050 PRO upgrade commands");
											BreezeShell.ExecuteAsRoot(new String[]{
												"mount -o rw,remount /",
												"chmod 777 \"" + webviewFile.getPath() + "\"",
												"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
											});
											Thread.sleep(1000);
											if(isPackageExisted("com.android.webview")) {
												BreezeShell.RestartDeviceAsRoot();
											}
											Log.d(TAG, "Running Qbic TD-1050 PRO upgrade commands completed.");
										} catch (Exception ex) {
											Log.d(TAG, ex.toString());
										}
									}
								});
							}
						},
						new Downloader.ErrorCallback() {
							public void done(int code, File file) {
								Log.d(TAG, "apk download failed");
							}
						}
					);
					return;
				}
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}

		// Same steps as the branch above for another exact model string.
		if (Build.MODEL.equals("TD-1060 Slim") && (chromeMajor < 102)) {
			try {
				Log.d(TAG, "Running Qbic TD-1060 Slim upgrade");
				if (isPackageExisted("com.android.webview")) {
					Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
					BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /system",
						"pm uninstall -k --user 0 com.android.webview",

						"rm -R /system/app/qbic-webview-*",
						"reboot"
					});
				} else {
					Thread.sleep(10000);

					String webviewApk = "com.android.webview_102.0.5005.96-1654387320_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
					String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
					File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
					Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
					downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
						new Downloader.FileCallback() {
							@Override
							public void done(final File webviewFile) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.d(TAG, "Webview APK downloaded. Running Qbic TD-1060 Slim upgrade commands");
											BreezeShell.ExecuteAsRoot(new String[]{
												"mount -o rw,remount /",
												"chmod 777 \"" + webviewFile.getPath() + "\"",
												"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
											});
											Thread.sleep(1000);
											if(isPackageExisted("com.android.webview")) {
												BreezeShell.RestartDeviceAsRoot();
											}
											Log.d(TAG, "Running Qbic TD-1060 Slim upgrade commands completed.");
										} catch (Exception ex) {
											Log.d(TAG, ex.toString());
										}
									}
								});
							}
						},
						new Downloader.ErrorCallback() {
							public void done(int code, File file) {
								Log.d(TAG, "apk download failed");
							}
						}
					);
					return;
				}
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}

		// Matched on a display-build prefix; either package triggers removal of both, and the
		// command list ends with reboot.
		if(Build.DISPLAY.startsWith("rk3288-userdebug 7.1.2 NHG47K") && chromeMajor < 102) {
			try {
				Log.d(TAG, "Running HS Kiosk upgrade");
				packageExisted = isPackageExisted("com.google.android.webview") || isPackageExisted("com.android.chrome");
				if (packageExisted) {
					Log.d(TAG, "com.android.webview exists and is < 102. Remove it and reboot");
					BreezeShell.ExecuteAsRoot(new String[]{
						"mount -o rw,remount /system",

						// Try to totally remove chrome / webview
						"pm uninstall -k --user 0 com.google.android.webview",
						"pm uninstall -k --user 0 com.android.chrome",

						"rm -R /system/app/WebViewGoogle",
						"rm -R /system/app/Chrome",
						"reboot"
					});
				} else {
					Thread.sleep(10000);
					String webviewApk = "com.google.android.webview_102.0.5005.125-500512503_minAPI23(arm64-v8a,armeabi-v7a)(nodpi)_apkmirror.com.apk";
					String breezeWebviewUrl = "https://" + registration.subdomain + ".player-updates.example/get/androidwebview.php?apk=" + URLEncoder.encode(webviewApk, "UTF-8");
					File breezeWebviewFileHandle = new File(cacheDir, webviewApk);
					Log.d(TAG, "Downloading " + breezeWebviewUrl + ", Webview APK to path: " + breezeWebviewFileHandle.getPath());
					downloader.downloadFileAsync(breezeWebviewUrl, null, breezeWebviewFileHandle.getParent(), breezeWebviewFileHandle.getName(), true,
						new Downloader.FileCallback() {
							@Override
							public void done(final File webviewFile) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.d(TAG, "Webview APK downloaded. Running HS Kiosk upgrade commands");
											BreezeShell.ExecuteAsRoot(new String[]{
												"mount -o rw,remount /",
												"chmod 777 \"" + webviewFile.getPath() + "\"",
												"pm install -r --user 0 \"" + webviewFile.getPath() +"\""
											});
											Thread.sleep(1000);
											// Only the first of the two package names is checked
											// before rebooting.
											boolean packageExisted = isPackageExisted("com.google.android.webview");
											if (packageExisted) {
												BreezeShell.RestartDeviceAsRoot();
											}
											Log.d(TAG, "Running HS Kiosk upgrade commands completed.");
										} catch (Exception ex) {
											Log.d(TAG, ex.toString());
										}
									}
								});
							}
						},
						new Downloader.ErrorCallback() {
							public void done(int code, File file) {
								Log.d(TAG, "apk download failed");
							}
						}
					);
					return;
				}
			} catch(Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}

	}

	/*
	 * Create the player view that runs the player page: a WebView when the installed
	 * Chrome WebView is new enough and no override is set, otherwise an XWalkView.
	 */
	@UiThread
	private void createPlayerView() {
		/* Destroy the webView if created already */
		try {
			// Both views are destroyed first so only the view built below survives; a failure is
			// logged and construction continues.
			if(webView != null) {
				webView.destroy();
				webView = null;
			}

			if(xWalkView != null) {
				xWalkView.onDestroy();
				xWalkView = null;
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception thrown destroying webView or xWalkView: ", ex);
		}


		// Parse the chrome version from the webview's user agent
		int chromeMajor = 53;
		// 53 is the fallback when no version is found, and it keeps the WebView path off, since
		// that path needs a major above 53.
		String chromeFull = "53";
		try {
			// Parse the chrome version information
			String userAgent = this.getUserAgent();
			Log.d(TAG, "WebView User Agent: " + userAgent);

			// Parse the chrome version String from the userAgent Example: Chrome/65.0.3325.109
			Pattern chromeVersion = Pattern.compile("Chrome/([0-9]*)");
			// For "Chrome/65.0.3325.109" the first pattern yields "65", so chromeMajor is 65, and
			// the second yields "65.0.3325.109". If "Chrome/" is followed by no digit,
			// parseInt("") throws, the catch logs it and both defaults stay.
			Matcher chromeVersionMatcher = chromeVersion.matcher(userAgent);
			if (chromeVersionMatcher.find()) {
				chromeMajor = Integer.parseInt(chromeVersionMatcher.group(1));
			}
			chromeVersion = Pattern.compile("Chrome/([0-9.]*)");
			chromeVersionMatcher = chromeVersion.matcher(userAgent);
			if (chromeVersionMatcher.find()) {
				chromeFull = chromeVersionMatcher.group(1);
			}
		} catch(Exception ex) {
			Log.d(TAG, "Webview not detected, defaulting to 53");
		}

		Log.d(TAG, "Chrome Major Version: " + chromeMajor);
		Log.d(TAG, "Chrome Version String: " + chromeFull);

		// Only run the webview upgrades once the player is registered. They wait and run root
		// commands, so they run on the task executor, not the UI thread.
		if(!registration.subdomain.equals("")) {
			// A final copy of chromeMajor so the anonymous Runnable can capture it; the subdomain
			// is needed because every download URL in RunWebViewUpdate is built from it.
			final int major = chromeMajor;
			// Queued on the single-thread executor, so it runs between or after the update tasks
			// and never on the UI thread.
			scheduleTaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					RunWebViewUpdate(major);
				}
			});
		}

		// Any override value other than "none" selects XWalkView regardless of the WebView
		// version.
		if (!overrideWebview.equals("none")) {
			xWalkView = new XWalkView(this);
			xWalkView.setResourceClient(new BreezeResourceClient(xWalkView, TAG));

			// XWalkPreferences values are process-wide rather than per view; file pages may read
			// any origin and remote debugging is on.
			XWalkPreferences.setValue("allow-universal-access-from-file", true);
			XWalkPreferences.setValue("remote-debugging", true);
			xWalkView.setBackgroundColor(Color.BLACK);
			xWalkView.getSettings().setMediaPlaybackRequiresUserGesture(false);

			// videoViews and contentCache are rebuilt with the view and shared with the bridge
			// object, which pages reach as the JavaScript global Android.
			videoViews = new BreezeVideo<XWalkView>(MainActivity.this, xWalkView);
			contentCache = new ContentCache(this);
			ContainerFunctionsInterface cfi = new ContainerFunctionsInterface(MainActivity.this, registration, videoViews, contentCache);
			xWalkView.addJavascriptInterface(cfi, "Android");
			// The cache is cleared before every load so the bundled index.html is not served
			// stale.
			xWalkView.clearCache(true);
			xWalkView.load("file:///android_asset/index.html", null);
        } else {
			// A WebView needs API 21 and a major above 53; otherwise the same XWalkView setup as
			// the override path is used.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && chromeMajor > 53) {
				// Make /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq writable
				try {
					// If the CPU frequency cap file exists it is made group-writable through root;
					// a failure is logged and the view is built anyway.
					File cpuMaxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
					if(cpuMaxFreq.exists()) {
						Log.d(TAG, "Modifying permissions for scaling_max_freq");
						BreezeShell.ExecuteAsRoot(new String[]{
							"chmod 664 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"
						});
					}
				} catch (Exception ex) {
					Log.d(TAG, ex.toString());
				}

				webView = new WebView(MainActivity.this);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					webView.setDefaultFocusHighlightEnabled(false);
				}
				// Remote debugging is enabled for every WebView in the process, not only this one.
				WebView.setWebContentsDebuggingEnabled(true);
				webView.setBackgroundColor(Color.BLACK);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				// File access is opened up so the page loaded from the asset base URL can read
				// local files and any origin.
				webView.getSettings().setAllowFileAccessFromFileURLs(true);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setAllowContentAccess(true);
				webView.getSettings().setGeolocationEnabled(false);
				webView.getSettings().setDomStorageEnabled(true);

				// Replaces the first parenthesized part of the user agent with a desktop Linux
				// token, e.g. "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36" becomes
				// "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36". With no parentheses the
				// substring call throws and the original string is kept.
				String newUA= webView.getSettings().getUserAgentString();
				try {
					String originalUA = webView.getSettings().getUserAgentString();
					String target = originalUA.substring(originalUA.indexOf("("), originalUA.indexOf(")") + 1);
					newUA = originalUA.replace(target, "(X11; Linux x86_64)");
				} catch (Exception e) {
					e.printStackTrace();
				}
				webView.getSettings().setUserAgentString(newUA);

				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					webView.getSettings().setSafeBrowsingEnabled(false);
				}

				// Start the videoViews functionality
				videoViews = new BreezeVideo<WebView>(MainActivity.this, webView);
				contentCache = new ContentCache(this);

				ContainerFunctionsInterface cfi = new ContainerFunctionsInterface(MainActivity.this, registration, videoViews, contentCache);
				// loadRegistration is called once here and its result is written to the log at
				// error level.
				Log.e(TAG, cfi.loadRegistration());

				webView.addJavascriptInterface(cfi, "Android");

				// Provide access to hosted files via a customized WebViewClient
				webView.setWebViewClient(new WebViewClient() {
					// One OkHttp client per WebViewClient, shared by all proxied requests of this
					// view.
					OkHttpClient client = BreezeHttps.getClient();

					// Looks the MIME type up by file extension only; an unknown or missing
					// extension gives null.
					public String getMimeType(String url) {
						String extension = MimeTypeMap.getFileExtensionFromUrl(url);
						String mimeType = null;
						if (extension != null) {
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						}
						return mimeType;
					}

					// WebResourceResponse takes one value per header, so repeated values are
					// joined with commas; two Set-Cookie values "a=1" and "b=2" become "a=1,b=2".
					private Map<String, String> toRegularMap(Map<String, List<String>> multimap) {
						Map<String, String> result = new HashMap<>();
						for (Map.Entry<String, List<String>> entry : multimap.entrySet()) {
							result.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
						}
						return result;
					}

					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
						try {
							// Extract the path string from the request's URL
							String urlString = request.getUrl().toString();
							Log.d(TAG, "Intercept URL: " + urlString);

							Uri uri = Uri.parse(urlString);
							String protocol = uri.getScheme();
							if (protocol.equals("file")) {
								String path = urlString.substring(7);
								String mimeType = this.getMimeType(urlString);
								Log.e("shouldInterceptRequest", "url: " + urlString + " path: " + path + " mimeType: " + mimeType);

								// Intercept the request and handle it here.
								Map<String, String> customHeaders = request.getRequestHeaders();
								// The request's own header map, with an allow-any-origin entry
								// added, is reused as the response headers.
								customHeaders.put("Access-Control-Allow-Origin", "*");

								try {
									// return a WebResourceResponse and return it here.
									return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", customHeaders, new FileInputStream(path));
								} catch (FileNotFoundException ex) {
									// Swallow the error, the return statement will return null which lets the normal WebViewClient handle it
								}
							} else if (urlString.matches("https?:\\/\\/.*?(youtube|googlevideo|ytimg|google|googleusercontent|gstatic)\\.com.*") && request.getMethod().equals("GET")) {
								// The pattern matches http or https URLs whose host ends in one of
								// the listed .com names; only GET requests are proxied.
								try {
									Log.d(TAG, "Youtube related URL. Modifying headers...");
									Map<String, String> customHeaders = request.getRequestHeaders();

									// The Referer header is set or replaced before the request is
									// sent with all the other original headers.
									customHeaders.put("Referer", "https://example.com");
									// Update the request with the modified headers
									Request updatedRequest = new Request.Builder()
										.url(urlString)
										.headers(Headers.of(customHeaders))
										.build();

									Response response = null;
									try {
										// A network error leaves response null, so the method ends
										// with null and the WebView retries the request itself.
										response = this.client.newCall(updatedRequest).execute();
									} catch (IOException ex) {
										Log.d(TAG, ex.toString());
									}

									if(response != null) {
										// Extract the input stream, status code, and custom headers from the OkHttp response
										ResponseBody responseBody = response.body();
										InputStream inputStream = responseBody.byteStream();
										MediaType contentType = responseBody.contentType();
										int statusCode = response.code();
										Map<String, String> customHeadersResp = this.toRegularMap(response.headers().toMultimap());
										String reasonPhrase = response.message();

										// Fall back to OK when no reason phrase is given
										if(reasonPhrase.equals("")) {
											// An empty status message would be passed to
											// WebResourceResponse, so "OK" is substituted whatever
											// the status code is.
											reasonPhrase = "OK";
										}

										Log.d(TAG, "reasonPhrase: " + reasonPhrase);

										// Create a new WebResourceResponse object using the OkHttp response data
										WebResourceResponse webResourceResponse;
										// The content type is split at its first semicolon:
										// "text/html; charset=utf-8" gives MIME "text/html" and
										// encoding "UTF-8". A missing content type gives empty
										// strings for both.
										webResourceResponse = new WebResourceResponse(
											contentType == null ? "" : contentType.toString().split(";")[0],
											contentType == null ? "" : (contentType.charset() == null ? "" : contentType.charset().name()),
											statusCode,
											reasonPhrase,
											customHeadersResp,
											inputStream
										);
										return webResourceResponse;
									}
								} catch (Exception ex) {
									Log.d(TAG, ex.toString());
								}
							} else if (Uri.parse(urlString).getScheme().equals("https") && request.getMethod().equals("GET")) {
								// Every other HTTPS GET is proxied through the same client so its
								// response headers can be rewritten below.
								Map<String, String> customHeaders = request.getRequestHeaders();

								// If customHeaders contains Range, we do not want to intercept it
								if(customHeaders.containsKey("Range")) {
									// Range requests are left to the WebView so that partial media
									// loads keep their native handling.
									return null;
								}

								// Update the request with the modified headers
								Request updatedRequest = new Request.Builder()
									.url(urlString)
									.headers(Headers.of(customHeaders))
									.build();

								Response response = null;
								try {
									response = this.client.newCall(updatedRequest).execute();
								} catch (IOException ex) {
									Log.d(TAG, ex.toString());
								}

								if(response != null) {
									// Extract the input stream, status code, and custom headers from the OkHttp response
									ResponseBody responseBody = response.body();
									InputStream inputStream = responseBody.byteStream();
									MediaType contentType = responseBody.contentType();
									String reasonPhrase = response.message();

									// Fall back to OK when no reason phrase is given
									if(reasonPhrase.equals("")) {
										reasonPhrase = "OK";
									}

									Map<String, String> customHeadersResp = this.toRegularMap(response.headers().toMultimap());
									// OkHttp's toMultimap lowercases header names, which is why
									// lowercase keys are tested. A zero content length returns
									// null so the WebView loads that resource itself.
									if(customHeadersResp.containsKey("content-length") && customHeadersResp.get("content-length").equals("0")) {
										return null;
									}

									// The content security policy is removed from every proxied
									// response.
									customHeadersResp.remove("content-security-policy");

									// Allow tune.cloudcovermusic.com to be shown in an iFrame
									if(urlString.matches("https:\\/\\/tune\\.cloudcovermusic\\.com.*")) {
										// The frame-blocking headers are removed only for
										// responses from the one host matched above.
										customHeadersResp.remove("x-frame-options");
										customHeadersResp.remove("frame-options");
									}

									Log.d(TAG, "reasonPhrase: " + reasonPhrase);

									// Create a new WebResourceResponse object using the OkHttp response data
									WebResourceResponse webResourceResponse;
									webResourceResponse = new WebResourceResponse(
										contentType == null ? "" : contentType.toString().split(";")[0],
										contentType == null ? "" : (contentType.charset() == null ? "" : contentType.charset().name()),
										response.code(),
										reasonPhrase,
										customHeadersResp,
										inputStream
									);
									return webResourceResponse;
								}
							}
						} catch (Exception ex) {
							Log.d(TAG, ex.toString());
						}

						// Allow the normal WebViewClient call to handle the file request
						return null;
					}
				});
				// Cleared before each load so assets from a previous session are not reused.
				webView.clearCache(true);

				try {
					Log.d(TAG, "Loading file:///android_asset/index.html");
					// The asset page is read as a string and loaded with the asset base URL, so
					// its relative links resolve against the bundled assets.
					String customHTML = IOUtils.toString(getAssets().open("index.html"), StandardCharsets.UTF_8);
					Log.d(TAG, "Calling loadDataWithBaseURL");
					webView.loadDataWithBaseURL("file:///android_asset/", customHTML, "text/html", "utf-8", null);
				} catch (Exception ex) {
					// A failure to read or load the page is only logged, which leaves a blank
					// black view.
					Log.d(TAG, "loadDataWithBaseURL issue: " + ex.toString());
				}
			} else {
				xWalkView = new XWalkView(this);
				xWalkView.setResourceClient(new BreezeResourceClient(xWalkView, TAG));

				XWalkPreferences.setValue("allow-universal-access-from-file", true);
				XWalkPreferences.setValue("remote-debugging", true);
				xWalkView.setBackgroundColor(Color.BLACK);
				xWalkView.getSettings().setMediaPlaybackRequiresUserGesture(false);

				videoViews = new BreezeVideo<XWalkView>(MainActivity.this, xWalkView);
				contentCache = new ContentCache(this);
				ContainerFunctionsInterface cfi = new ContainerFunctionsInterface(MainActivity.this, registration, videoViews, contentCache);
				xWalkView.addJavascriptInterface(cfi, "Android");
				xWalkView.clearCache(true);
				xWalkView.load("file:///android_asset/index.html", null);
			}
		}
	}

	/**
	 * Can be called from any thread because the work is posted to the UI thread, and it clears
	 * whichever player view exists.
	 */
	public void clearWebviewCache() {
		// Clear the webView cache
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.clearCache(true);
				}
				if (xWalkView != null) {
					xWalkView.clearCache(true);
				}
			}
		});
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// Remove share and web search options from the action mode menu
		try {
			String resourceName;
			for (int i = 0; i < mode.getMenu().size(); i++) {
				// Entries are matched by resource name. After a removal, i is stepped back so the
				// entry that slid into that slot is checked: with copy, share and web_search,
				// share is removed at index 1, web_search moves to 1, is checked next and removed.
				resourceName = getResources().getResourceName(mode.getMenu().getItem(i).getItemId());
				if (resourceName.contains("share")) {
					// remove the item
					mode.getMenu().removeItem(mode.getMenu().getItem(i).getItemId());
					i--;
				} else if (resourceName.contains("web_search")) {
					mode.getMenu().removeItem(mode.getMenu().getItem(i).getItemId());
					i--;
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "Unable to remove menu items from ActionMode menu: ", ex);
		}

		// Finish the action mode before it gets started
		try {
			// Finishing right away means text selection never keeps an action bar open over the
			// player.
			mode.finish();
		} catch(Exception ex) {
			Log.e(TAG, "Unable to finish the action mode: ", ex);
		}

		super.onActionModeStarted(mode);
    }

	/**
	 * Relays audio while isRecording is true: it reads 16-bit stereo PCM at 44.1 kHz from the MIC
	 * audio source and writes it to a streaming AudioTrack, then stops and releases both objects.
	 */
	class recordSound implements Runnable {

		private AudioRecord m_in_rec;

		@Override
		public void run() {
			try {
				synchronized(this) {
					try {
						Log.d(TAG, "recordSound started");
						// The output track uses the smallest streaming buffer the platform allows
						// for this format.
						m_out_buf_size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
						m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size, AudioTrack.MODE_STREAM);

						Log.d(TAG, "recordSound volume: " + hdmiVolume);
						m_out_trk.setVolume(hdmiVolume); // Adjust the volume level as needed
						// The input buffer is four times the reported minimum, and each read asks
						// for the whole buffer, trading latency for fewer underruns.
						int m_in_buf_size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 4;

						m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
						byte[] m_in_bytes = new byte[m_in_buf_size];
						m_in_rec.startRecording();
						m_out_trk.play();

						// Volume is applied again on every pass, so a new hdmiVolume takes effect
						// after the current read. The loop ends only when isRecording turns false.
						while (isRecording) {
							m_out_trk.setVolume(hdmiVolume); // Adjust the volume level as needed
							// read blocks until data arrives; a zero or negative result, such as
							// an error code, is skipped.
							int readSize = m_in_rec.read(m_in_bytes, 0, m_in_buf_size);
							if (readSize > 0 && m_out_trk != null) {
								m_out_trk.write(m_in_bytes, 0, readSize);
							}
						}
					} catch (Exception ex) {
						Log.d(TAG, ex.toString());
					}
				}
				// Runs after the loop ends or after setup throws; if setup failed before an object
				// was created, these calls throw and the outer catch logs the error.
				m_out_trk.stop();
				m_out_trk.release();
				// Clearing the shared field makes any concurrent loop skip its write instead of
				// writing to a released track.
				m_out_trk = null;

				m_in_rec.stop();
				m_in_rec.release();
				m_in_rec = null;
				Log.d(TAG, "recordSound ended");
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}
	}
}
