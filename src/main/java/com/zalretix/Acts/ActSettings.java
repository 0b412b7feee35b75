/*
 * Shows and edits app settings: offline, auto-sync and full-image switches, four size-limit
 * spinners stored through AppPrefs, and readouts of RAM and data-partition storage. It also starts
 * syncs from a hard-refresh button or the toolbar sync action. A SyncStatusDialog and a spinning
 * menu icon show progress, and a local broadcast receiver updates both. The receiver is registered
 * in onResume and unregistered in onPause, so sync events reach this screen only while it is
 * resumed. A run of quick taps on the server URL flips the static Axonator.storeLogs flag and
 * shows or hides the share-log button.
 */
package com.zalretix.Acts;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import app.api.ApiException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.reminder.ReminderTexts;
import app.prefs.AppPrefs;
import app.request.ErrorHandler;
import app.sync2.SyncStarter;
import app.sync2.SyncStatusDialog;
import app.sync2.SyncStatusReceiver;
import app.util.AppCleaner;
import app.util.AppEnvironment;
import app.util.AppUtils;
import app.util.ErrorDialogs;
import app.util.NumberSequences;
import app.util.RotationAnimator;
import app.util.ToastHelper;

public class ActSettings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {
	private Toolbar toolbar;
	private TextView versionText, serverUrlText;
	private Button hardRefreshButton, shareLogButton;
	private SwitchCompat offlineModeSwitch, autoSyncSwitch, fullImageViewSwitch;
	private AppPrefs settingsStore;
	/**
	 * Because lastTapTime and tapCount are static, they are shared by every instance and keep
	 * their values when the activity is recreated.
	 */
	private static long lastTapTime = 0;
	static int tapCount = 0;
	private MenuItem syncMenuItem;
	/**
	 * Stays null until onCreateOptionsMenu builds it, which is why the animation helpers
	 * null-check it.
	 */
	private RotationAnimator syncIcon;
	/**
	 * Set by showProgressDialog and cleared by dismissProgressDialog once it has been closed.
	 */
	private SyncStatusDialog progressDialog;
	/**
	 * Maps sync broadcasts onto this screen's dialog and icon. Both failure handlers cast the same
	 * serializable extra to ApiException and pass it to ErrorHandler with this activity.
	 */
	private BroadcastReceiver syncReceiver = new SyncStatusReceiver() {
		@Override
		protected void onAppSyncFailed(Intent intent) {
			super.onAppSyncFailed(intent);
			dismissProgressDialog();
			ErrorHandler.handleError((ApiException) intent
					.getSerializableExtra("com.axonator.extras.SYNC_FAIL_AX_ERROR_OBJECT"), ActSettings.this);
		}

		@Override
		protected void onDataSyncCompleted(Intent intent) {
			super.onDataSyncCompleted(intent);
			dismissProgressDialog();
			stopSyncAnimation();
		}

		@Override
		protected void onDataSyncFailed(Intent intent) {
			super.onDataSyncFailed(intent);
			dismissProgressDialog();
			stopSyncAnimation();
			ErrorHandler.handleError((ApiException) intent
					.getSerializableExtra("com.axonator.extras.SYNC_FAIL_AX_ERROR_OBJECT"), ActSettings.this);
		}

		@Override
		protected void onDataSyncStarted(Intent intent) {
			super.onDataSyncStarted(intent);
			// Rechecks SyncService instead of always spinning. If the service has already stopped,
			// this closes the dialog and stops the icon.
			updateSyncIcon();
		}

		@Override
		protected void onSyncEnded(Intent intent) {
			super.onSyncEnded(intent);
			dismissProgressDialog();
			stopSyncAnimation();
		}

		@Override
		protected void onAppSyncCompleted(Intent intent) {
			super.onAppSyncCompleted(intent);
		}
	};

	/**
	 * Divides by 1024 at most three times, so GB is the largest unit. Example: 3221225472 becomes
	 * 3145728 KB, then 3072 MB, then 3 GB, giving "3.00 GB". A value of 512 gives "512.00 byte",
	 * and 2048 GB stays "2048.00 GB". Returns "0" if formatting throws.
	 */
	private String formatSize(long size) {
		String suffix = null;
		double value = size;

		try {

			if (value >= 1024) {
				suffix = " KB";
				value /= 1024;
				if (value >= 1024) {
					suffix = " MB";
					value /= 1024;
					if (value >= 1024) {
						suffix = " GB";
						value /= 1024;
					}

				}

			} else
				suffix = " byte";

			// decimalFormat uses Locale.US, so the text always has a dot separator and two
			// decimals, whatever the device locale.
			StringBuilder resultBuffer = new StringBuilder(decimalFormat(value));

			resultBuffer.append(suffix);

			return resultBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * Starts an app-only sync. If a sync is already running, it only shows the dialog. If
	 * startAppOnlySync returns false, it shows the no-internet dialog and no progress UI.
	 */
	private void startSyncChecked() {
		if (SyncService.isRunning()) {
			showProgressDialog();
		} else if (!new SyncStarter().startAppOnlySync()) {
			AppUtils.showNoInternetDialog(this);
		} else {
			showProgressDialog();
			startSyncAnimation();
		}
	}

	/**
	 * Same flow as startSyncChecked but uses startFullSync. The toolbar sync action calls it.
	 */
	private void startSyncFromMenu() {
		if (SyncService.isRunning()) {
			showProgressDialog();
		} else if (!new SyncStarter().startFullSync()) {
			AppUtils.showNoInternetDialog(this);
		} else {
			showProgressDialog();
			startSyncAnimation();
		}
	}

	/**
	 * Clears app data through AppCleaner before starting the sync. The analytics event is recorded
	 * whether or not the sync actually started.
	 */
	private void discardDraftsAndSync() {
		AppCleaner.clearAppData(this);
		startSyncChecked();
		AnalyticsTracker.getInstance().trackHardRefresh(AnalyticsKeys.clicked);
	}

	private void dismissProgressDialog() {
		// The reference is cleared only when the dialog was showing, so a dialog that was never
		// shown stays referenced.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Order matters: listeners are attached before updateToggles, so its setChecked calls run
	 * onCheckedChanged and write the same values back to settingsStore. settingsStore must
	 * therefore exist before updateToggles and setupSpinners, which both read it.
	 */
	private void setupViews() {
		toolbar = (Toolbar) findViewById(R.id.toolBarActSettings);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationIcon(R.drawable.back);

		offlineModeSwitch = (SwitchCompat) findViewById(R.id.toggleSwitchOfflineModeSettingsAct);
		autoSyncSwitch = (SwitchCompat) findViewById(R.id.toggleSwitchAutoSyncSettingsAct);
		fullImageViewSwitch = (SwitchCompat) findViewById(R.id.toggleSwitchFullImageViewSettingsAct);
		hardRefreshButton = (Button) findViewById(R.id.btn_hard_refresh);
		shareLogButton = (Button) findViewById(R.id.btn_share_log);
		versionText = (TextView) findViewById(R.id.test_version);

		hardRefreshButton.setOnClickListener(this);
		shareLogButton.setOnClickListener(this);
		versionText.setOnClickListener(this);


		offlineModeSwitch.setOnCheckedChangeListener(this);
		autoSyncSwitch.setOnCheckedChangeListener(this);
		fullImageViewSwitch.setOnCheckedChangeListener(this);


		serverUrlText = (TextView) findViewById(R.id.server_url);
		serverUrlText.setOnClickListener(this);
		serverUrlText.setVisibility(View.VISIBLE);
		serverUrlText.setText(AppEnvironment.getServerUrl());
		if(AppUtils.isEnabled()){
			serverUrlText.setVisibility(View.VISIBLE);
		}
		settingsStore = new AppPrefs(this);

		updateToggles();

		versionText.setVisibility(View.VISIBLE);
		versionText.setText("Version: 2.0.0.8293");
		// At creation, the share-log button's visibility follows the current static flag.
		setLogButtonVisible(Axonator.storeLogs);
		// Calling the tap handler here counts the screen's opening as a tap, so lastTapTime is set
		// at creation.
		handleHiddenLogTap();

		showRamInfo();
		showStorageInfo();

		setupSpinners();
	}

	/**
	 * Positive action of the confirmation shown on the tenth tap.
	 */
	private void enableLogs(DialogInterface dialog, int which) {
		Axonator.storeLogs = true;
		ToastHelper.showToast(this, "Logs are enabled now onwards.");
		setLogButtonVisible(Axonator.storeLogs);
		dialog.dismiss();
	}

	/**
	 * LocalBroadcastManager delivers only broadcasts sent inside this app's process, for the two
	 * actions listed here.
	 */
	private void registerSyncReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.axonator.actions.SYNC_STATUS_CHANGED");
		intentFilter.addAction("com.axonator.actions.APP_PUBLISHED");
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);
	}

	/**
	 * The adapter shows each Integer through its toString, in list order.
	 */
	private void setupSpinner(ArrayList<Integer> values, Spinner spinner) {
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * The offline switch is the inverse of online mode. Auto-sync can only be changed while
	 * online.
	 */
	private void updateToggles() {
		offlineModeSwitch.setChecked(!settingsStore.isOnlineMode());
		autoSyncSwitch.setChecked(settingsStore.isAutoSync());
		autoSyncSwitch.setEnabled(settingsStore.isOnlineMode());
		fullImageViewSwitch.setChecked(settingsStore.isFullImage());
	}

	/**
	 * Called on resume, after the menu is built and when a data sync starts, so the icon matches
	 * SyncService whenever it is called.
	 */
	private void updateSyncIcon() {
		if (SyncService.isRunning()) {
			startSyncAnimation();
		} else {
			dismissProgressDialog();
			stopSyncAnimation();
		}
	}

	/**
	 * Each spinner's list comes from NumberSequences. The selected position is the stored value's
	 * index in that list, and indexOf gives -1 if the stored value is not listed. Selections are
	 * set before the listeners are attached.
	 */
	private void setupSpinners() {

		final ArrayList<Integer> imageSizes = NumberSequences.getFivesUpTo40();
		final ArrayList<Integer> videoSizes = NumberSequences.getQuartersUpTo150();
		final ArrayList<Integer> docSizes = NumberSequences.getTensUpTo50();
		final ArrayList<Integer>  workFlowSizes = NumberSequences.getQuartersUpTo200();

		Spinner tvMaxImageSize = (Spinner) findViewById(R.id.sprImage);
		Spinner tvMaxVideoSize = (Spinner) findViewById(R.id.sprVideo);
		Spinner tvMaxDocSize = (Spinner) findViewById(R.id.sprDocument);
		Spinner tvWorkflowSize = (Spinner) findViewById(R.id.sprWorkflow);


		setupSpinner(imageSizes, tvMaxImageSize);
		setupSpinner(videoSizes, tvMaxVideoSize);
		setupSpinner(docSizes, tvMaxDocSize);
		setupSpinner(workFlowSizes, tvWorkflowSize);



		tvMaxImageSize.setSelection(imageSizes.indexOf(settingsStore.getImageSize()));
		tvMaxVideoSize.setSelection(videoSizes.indexOf(settingsStore.getVideoSize()));
		tvMaxDocSize.setSelection(docSizes.indexOf(settingsStore.getDocSize()));
		tvWorkflowSize.setSelection(workFlowSizes.indexOf(settingsStore.getWorkFlowSize()));

		tvMaxImageSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list given to the adapter, so get(position) returns
				// the displayed size.
				settingsStore.setImageSize(imageSizes.get(position));

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		tvMaxVideoSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				settingsStore.setVideoSize(videoSizes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		tvMaxDocSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				settingsStore.setDocSize(docSizes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		tvWorkflowSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				settingsStore.setWorkFlowSize(workFlowSizes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Turns each file into a content URI under the app's FileProvider authority. A file that
	 * throws, such as one outside the provider's configured paths, is skipped, so the chooser
	 * still opens with the remaining URIs, possibly none.
	 */
	public static void shareLogFiles(Context context, List<File> headLog) {

		ArrayList<Uri> allContent = new ArrayList<>();

		for (File item : headLog) {
			try {
				Uri uri = FileProvider.getUriForFile(context, "com.zalretix.digitalclipboard.fileprovider", item);
				context.grantUriPermission(context.getApplicationContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				allContent.add(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("text/*"); // Acceptable MIME type
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, allContent);
		// setFlags replaces any earlier flags; addFlags then adds NEW_TASK so a non-activity
		// context can start the chooser.
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(shareIntent, "Share Sync Log"));
	}

	/**
	 * Each call stores a dialog from SyncStatusDialog.create in progressDialog and shows it if it
	 * is not already showing.
	 */
	private void showProgressDialog() {
		progressDialog = SyncStatusDialog.create(this);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void startSyncAnimation() {
		if (syncIcon != null) {
			syncIcon.startSpinning();
		}
	}

	private void stopSyncAnimation() {
		if (syncIcon != null) {
			syncIcon.stopSpinning();
		}
	}

	/**
	 * Used memory is total minus available. Example: total 4 GB and available 1.5 GB display "RAM:
	 * 2.50 GB/4.00 GB (1.50 GB free)". On any exception the text is left unchanged.
	 */
	public void showRamInfo() {
		try {

			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			long total = memoryInfo.totalMem, available = memoryInfo.availMem, used = total
					- available;
			TextView ramMemoryTextView = (TextView) findViewById(R.id.ramMemory);
			ramMemoryTextView.setText("RAM: " + formatSize(used) + "/"
					+ formatSize(total) + " (" + formatSize(available)
					+ " free)");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each helper builds its own StatFs on the data directory, so the three numbers come from
	 * three separate queries. Used is total bytes minus bytes available to the app.
	 */
	public void showStorageInfo() {
		try {
			long free = getFreeSpace(Environment.getDataDirectory().getPath());
			long used = getUsedSpace(Environment.getDataDirectory().getPath());
			long total = getTotalSpace(Environment.getDataDirectory().getPath());
			TextView storageMemoryTextView = (TextView) findViewById(R.id.internalMemory);
			storageMemoryTextView.setText("Storage: " + formatSize(used) + "/"
					+ formatSize(total) + " (" + formatSize(free) + " free)");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		return stat.getAvailableBytes();
	}

	public long getTotalSpace(String path) {
		StatFs stat = new StatFs(path);
		return stat.getTotalBytes();
	}

	public long getUsedSpace(String path) {
		StatFs stat = new StatFs(path);
		return stat.getTotalBytes() - stat.getAvailableBytes();
	}

	/**
	 * Largest allowed gap, in milliseconds, between one tap and the next in a run.
	 */
	private static int durationInMilliseconds = 400;

	// Ten quick taps on the server URL toggle sync log storage.
	public void handleHiddenLogTap() {
		long clickTime = System.currentTimeMillis();
		// The gap is measured from the previous tap, not from the first one. Example: taps at 0,
		// 300 and 600 ms continue a run, but a tap at 1100 ms starts a new one.
		if ((clickTime - lastTapTime) <= durationInMilliseconds) {
			tapCount = tapCount + 1;
			lastTapTime = System.currentTimeMillis();

			// On the tenth tap the counter resets. Turning logs off happens at once, while turning
			// them on first asks for confirmation.
			if (tapCount == 10) {
				tapCount = 0;
				lastTapTime = System.currentTimeMillis();
				if (Axonator.storeLogs)
				{
					Axonator.storeLogs = false;
					ToastHelper.showToast(this, "Logs have been disabled.");
					setLogButtonVisible(Axonator.storeLogs);
				}
				else {
					AppUtils.showTwoButtonDialog(this, "Confirmation",
							"Are you sure you want to enable logs?", R.string.ok,
							R.string.alert_dialog_cancel, false, (dialog, which) -> enableLogs(dialog, which),
							(dialog, which) -> {
								// Cancelling only closes the dialog and leaves storeLogs
								// unchanged.
								dismissDialog(dialog, which);
							});
				}
			}
		} else {
			// This tap starts a new run, so it is the first of the ten.
			tapCount = 1;
			lastTapTime = System.currentTimeMillis();
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupViews looks up its views.
		setContentView(R.layout.activity_settings);
		setupViews();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {

		switch (button.getId()) {
		case R.id.toggleSwitchAutoSyncSettingsAct:
			settingsStore.setAutoSync(isChecked);
			break;
		case R.id.toggleSwitchFullImageViewSettingsAct:
			settingsStore.setFullImage(isChecked);
			break;
		case R.id.toggleSwitchOfflineModeSettingsAct:
			// The switch shows offline, so the stored online mode is its inverse.
			settingsStore.setOnlineMode(!isChecked);
			autoSyncSwitch.setEnabled(!isChecked);
			if (isChecked) {
				// This setChecked(false) also runs onCheckedChanged for the auto-sync switch,
				// which stores false. The explicit setAutoSync call stores false as well.
				autoSyncSwitch.setChecked(false);
				settingsStore.setAutoSync(false);
				autoSyncSwitch.setEnabled(false);
			}
			// isPressed separates a user's touch from setChecked in code, so the online-mode
			// dialog appears only when the user switches back online.
			if (!isChecked && button.isPressed()) {
				ErrorDialogs.showOnlineModeDialog(this);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_hard_refresh:
			// Network is checked before the confirmation dialog. Only the positive button discards
			// data and starts the sync.
			if (!AppUtils.isNetworkAvailable())
				AppUtils.showNoInternetDialog(this);
			else
				AppUtils.showAppCompatDialog(this,
						getString(R.string.dialog_draft_present_title),
						ReminderTexts.getHardRefreshMessage(),
						R.string.dialog_title_gis_discard_alert_yes,
						R.string.dialog_title_gis_discard_alert_no, true,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								discardDraftsAndSync();
							}
						}, null);
			break;

		case R.id.btn_share_log:
			ArrayList<File> exception = new ArrayList<>();

			// Shares the single sync log file from the directory given by
			// Axonator.getSyncDirectory.
			String filePath= Axonator.getSyncDirectory() + "/sync_logs.txt";
			exception.add(new File(filePath));
			shareLogFiles(this, exception);
			break;

		case R.id.test_version:
			startActivity(new Intent(this, ActReleaseNotes.class));
			// Finishing here means Back from the release notes does not return to this screen.
			finish();
			break;

		case R.id.server_url:
			handleHiddenLogTap();
			break;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_act_setting, menu);

		syncMenuItem = menu.findItem(R.id.actionSyncActSetting);

		// The item's custom action view takes the clicks itself, so this listener sends them
		// through performIdentifierAction, which reaches onOptionsItemSelected.
		syncMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.performIdentifierAction(syncMenuItem.getItemId(), 0);
			}
		});

		// The icon exists only from here on. updateSyncIcon then makes it match a sync that is
		// already running.
		syncIcon = new RotationAnimator(syncMenuItem.getActionView()
				.findViewById(R.id.imgsync));
		updateSyncIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// There is no early return, so a home press still falls through to the sync-id check and
		// to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		if (item.getItemId() == R.id.actionSyncActSetting) {
			AnalyticsTracker.getInstance().trackSyncStep(
					AnalyticsKeys.clicked);

			startSyncFromMenu();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, no sync events arrive. onResume re-registers the receiver and rebuilds the
		// icon state from SyncService.
		unregisterSyncReceiver();
		stopSyncAnimation();
	}

	@Override
	protected void onResume() {
		// The receiver is registered before updateSyncIcon checks the service.
		registerSyncReceiver();
		updateSyncIcon();
		super.onResume();
	}


	private String decimalFormat(double value){
		return String.format(Locale.US,"%.2f", value);
	}


	private void unregisterSyncReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}


	public void setLogButtonVisible(boolean visible) {
		// GONE removes the button from the layout rather than just hiding it.
		int visibility = visible ? View.VISIBLE : View.GONE;
		shareLogButton.setVisibility(visibility);
	}
}
