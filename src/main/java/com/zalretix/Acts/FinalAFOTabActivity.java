/*
 * Resolves an app and one of its workflows from the local DataStore in onCreate, and closes with a
 * message when either can't be found; everything after that relies on both being set. setupViews
 * then wires the pager of list fragments, the search box and the add button. The two fragments
 * find this activity through the AssetListHost and HostActivity interfaces and register themselves
 * with setDataCallback and registerCallback under their keys. From then on the activity pushes the
 * shared searchText, tab changes and activity results to whichever of them has registered.
 * refreshTabs reruns on resume, after results and after deletes to keep the tasks tab title
 * current.
 */
package com.zalretix.Acts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zalretix.digitalclipboard.R;

import app.afo.AssetListFragment;
import app.afo.TaskListFragment;
import app.db2.DataStore;
import app.model.AppSettings;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.UserSession;
import app.onboarding.OnboardingFlow;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.ReferenceManager;
import contracts.AssetListDataCallback;
import contracts.AssetListHost;
import host.HostActivity;
import host.HostListener;

import java.util.List;

/**
 * The screen of one workflow of an app, in two tabs: its records (AssetListFragment) and the
 * tasks assigned to the user (TaskListFragment). The toolbar's search filters both lists; the
 * button adds a new record of a start-form workflow (type "A"). Opened from the app home with
 * currentAFOID, or from a push notification with PUSH_NOTIFICATION_TrackingFOID, whose record is
 * then opened as soon as the list is set up; that screen adds no records.
 */
public class FinalAFOTabActivity extends AppCompatActivity implements AssetListHost, HostActivity {

    /**
     * Intent extra keys shared with callers; createIntent fills the app id, the tracking foid and
     * the create flag.
     */
    public static final String EXTRA_AFO_ID = "currentAFOID";
    public static final String EXTRA_APP_ID = "currentAppID";
    public static final String EXTRA_CAN_CREATE = "canCreateNewAFO";
    public static final String EXTRA_TRACKING_FOID = "PUSH_NOTIFICATION_TrackingFOID";

    /** Key the record list registers its callback under. */
    static final int RECORDS_KEY = 0;
    /** Key the task list registers its listener under. */
    static final int TASKS_KEY = 1;

    /**
     * The workflow's field id is appended to the prefix, so each workflow keeps its own last
     * submitted search, e.g. "last_used_task_42" for field id 42.
     */
    private static final String PREFS_NAME = "final_afo_tab";
    private static final String PREF_LAST_USED_TASK = "last_used_task_";

    /**
     * Set in onCreate, which finishes before setupViews when app or workflow is null, so the view
     * and host methods read them without null checks.
     */
    private FormSummary app;
    private FormField workflow;
    private AppSettings settings;
    private String trackingFoid;
    private boolean canCreateNew;
    /**
     * Never null: applySearch turns a null query into "", and the empty string means no filter.
     */
    private String searchText = "";

    /**
     * Null until the matching fragment registers itself, which is why every use of these two is
     * guarded.
     */
    private AssetListDataCallback recordsCallback;
    private HostListener tasksListener;

    private TabLayout tabLayout;
    private ViewPager pager;
    private ProgressBar progressBar;

    /**
     * The screen for the workflow of the record foid in app appId, opened on that record; new
     * records can't be added from it.
     */
    public static Intent createIntent(Context context, int appId, String foid) {
        Intent intent = new Intent(context, FinalAFOTabActivity.class);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_TRACKING_FOID, foid);
        // onCreate works out canCreateNew on its own, and a non-blank tracking foid already turns
        // it off.
        intent.putExtra(EXTRA_CAN_CREATE, false);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_afo_tab);
        Intent intent = getIntent();
        // 0 stands for "not given"; an afoId of 0 with a tracking foid starts the lookup below.
        int appId = intent.getIntExtra(EXTRA_APP_ID, 0);
        int afoId = intent.getIntExtra(EXTRA_AFO_ID, 0);
        trackingFoid = intent.getStringExtra(EXTRA_TRACKING_FOID);

        // The store is opened for these lookups and released by reset before the not-found check,
        // so the early finish path releases it too.
        DataStore store = new DataStore(this);
        store.useHelper();
        app = store.findForm(appId);
        // From a notification only the record is known: its form is the workflow. A record not
        // on the device yet belongs to the app's tracking workflow when the app has just one.
        if (afoId == 0 && !AppUtils2.isBlank(trackingFoid)) {
            FormRecord record = store.findItemByName(trackingFoid);
            if (record != null) {
                afoId = (int) record.getFormId();
            } else {
                // With zero or several "T" workflows afoId stays 0, workflow stays null and the
                // screen closes with the not-found message.
                List<FormField> trackingForms = store.findTaskList(appId, "T");
                if (trackingForms.size() == 1) {
                    afoId = trackingForms.get(0).getFieldId();
                }
            }
        }
        workflow = afoId != 0 ? store.findTaskByValue(afoId) : null;
        store.reset();
        if (app == null || workflow == null) {
            Toast.makeText(this, R.string.msg_workflow_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Built from the workflow's markup; it decides whether the tasks tab exists and is handed
        // to the task list as its search config.
        settings = new AppSettings(workflow.getFormMarkup());
        // For example, a type "A" workflow opened from the app home gives true, while the same
        // workflow opened with a tracking foid gives false.
        canCreateNew = "A".equals(workflow.getFieldType()) && AppUtils2.isBlank(trackingFoid);
        setupViews();
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar_final_afo_tab);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(workflow.getDisplayTitle());
        }
        progressBar = findViewById(R.id.progress_final_afo_tab);
        tabLayout = findViewById(R.id.tabs_final_afo_tab);
        pager = findViewById(R.id.pager_final_afo_tab);
        // The adapter is set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(pager);
        // The adapter's getCount also drops to 1 in this case, so there is no tasks page to swipe
        // to.
        if (!settings.isTaskTabVisible()) {
            tabLayout.setVisibility(View.GONE);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A selection started in one list ends when the other one is shown, and the shown
                // list catches up with the search text.
                if (recordsCallback != null) recordsCallback.onClearSelection();
                if (tasksListener != null) tasksListener.onClearSelection();
                // Page positions equal the registration keys: page 0 is the record list and page 1
                // is the task list.
                if (position == RECORDS_KEY && recordsCallback != null) {
                    recordsCallback.onRefresh();
                } else if (position == TASKS_KEY && tasksListener != null) {
                    tasksListener.onRefreshRequested();
                }
            }
        });

        SearchView searchView = findViewById(R.id.search_final_afo_tab);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only submitted queries are remembered; typing alone only filters.
                rememberLastUsedTask(query);
                applySearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearch(newText);
                return true;
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab_new_afo);
        if (canCreateNew) {
            fab.setOnClickListener(v -> ReferenceManager.getInstance().openTask(this, app, workflow));
            OnboardingFlow.showFormPrompt(this, fab);
        } else {
            fab.hide();
        }
        refreshTabs();
    }

    private void applySearch(String text) {
        String value = text == null ? "" : text;
        // A submit right after typing the same text is a no-op. Typing "pump" already applied
        // "pump" through onQueryTextChange, so submitting "pump" returns here and neither list
        // reloads.
        if (value.equals(searchText)) return;
        searchText = value;
        if (recordsCallback != null) recordsCallback.onFilterChanged(searchText);
        if (tasksListener != null) tasksListener.onSearchTextChanged(searchText);
    }

    private void rememberLastUsedTask(String text) {
        // A blank submit keeps the previously saved value instead of overwriting it.
        if (AppUtils2.isBlank(text)) return;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(PREF_LAST_USED_TASK + workflow.getFieldId(), text).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the task count catches up after another screen changed stored
        // tasks.
        refreshTabs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both lists get every result whatever the requestCode, and each one decides whether the
        // result concerns it.
        if (recordsCallback != null) recordsCallback.onResult(resultCode, data);
        if (tasksListener != null) tasksListener.onResult(resultCode, data);
        refreshTabs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region AssetListHost
    @Override
    public FormSummary getApp() {
        return app;
    }

    @Override
    public FormField getWorkflow() {
        return workflow;
    }

    @Override
    public String getAssetKey() {
        return searchText;
    }

    @Override
    public Network getNetwork() {
        // The method reference implements the single method of Network.
        return AppUtils::isNetworkAvailable;
    }

    @Override
    public User getListUser() {
        // The session is fetched once per call, but the user id and name are read from it each
        // time they are asked for. The role is the workflow's field type, e.g. "A".
        final UserSession session = UserSession.getInstance(this);
        final String role = workflow.getFieldType();
        return new User() {
            @Override
            public String getRole() {
                return role;
            }

            @Override
            public long getUserId() {
                return session.getUserId();
            }

            @Override
            public String getUserName() {
                return session.getUsername();
            }
        };
    }

    @Override
    public void hideProgress() {
        // progressBar is only set in setupViews, so a call that comes before it does nothing.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void notifyListenersReady() {
        // A search typed before the list was ready is handed over now.
        if (recordsCallback != null && !searchText.isEmpty()) {
            recordsCallback.onFilterChanged(searchText);
        }
    }

    @Override
    public void onPermissionDenied() {
        Toast.makeText(this, R.string.msg_storage_permission_needed, Toast.LENGTH_LONG).show();
        // Uses request code 0; reportFileError takes this same path, so each file error shows the
        // message and asks again.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    public void setDataCallback(AssetListDataCallback callback, int key) {
        // A callback under any other key is dropped and never receives search, refresh or result
        // calls.
        if (key == RECORDS_KEY) recordsCallback = callback;
    }

    @Override
    public void refreshData() {
        refreshTabs();
    }
    //endregion

    //region HostActivity
    @Override
    public String getSearchText() {
        return searchText;
    }

    @Override
    public AppSettings getSearchConfig() {
        return settings;
    }

    @Override
    public FormField getSelectedWorkOrder() {
        return workflow;
    }

    @Override
    public FormField getCurrentForm() {
        return workflow;
    }

    @Override
    public String getLastUsedTask() {
        // Same key as rememberLastUsedTask; gives "" when nothing was submitted for this workflow
        // yet.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(PREF_LAST_USED_TASK + workflow.getFieldId(), "");
    }

    @Override
    public int getCallbackKey() {
        // The task list registers under this key, and registerCallback only keeps a listener given
        // with TASKS_KEY.
        return TASKS_KEY;
    }

    @Override
    public void registerCallback(HostListener listener, int key) {
        if (key == TASKS_KEY) tasksListener = listener;
    }

    @Override
    public void notifyListChanged() {
        // A change in a list only ends the loading indicator; the tab count is updated by
        // refreshTabs elsewhere.
        hideProgress();
    }

    @Override
    public void reportFileError() {
        onPermissionDenied();
    }

    @Override
    public void onDeleted() {
        refreshTabs();
    }

    /** Shows the stored task count of the workflow in the tasks tab's title. */
    @Override
    public void refreshTabs() {
        // Guards calls that come before setupViews has run or after onCreate ended early.
        if (tabLayout == null || workflow == null) return;
        DataStore store = new DataStore(this);
        store.useHelper();
        // The value getHash returns for the workflow's field id is used as the count; 0 or below
        // shows the plain title.
        int taskCount = store.getHash(workflow.getFieldId());
        store.reset();
        // Null when the tasks tab is hidden, since the adapter then has a single page.
        TabLayout.Tab tasksTab = tabLayout.getTabAt(TASKS_KEY);
        if (tasksTab != null) {
            tasksTab.setText(taskCount > 0
                    ? getString(R.string.tab_my_tasks_count, taskCount)
                    : getString(R.string.tab_my_tasks));
        }
    }
    //endregion

    /** Records first, then tasks when the workflow shows a tasks tab. */
    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            // Only the fragment on screen is moved to the resumed state; the other one stays
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == RECORDS_KEY) {
                AssetListFragment fragment = new AssetListFragment();
                Bundle args = new Bundle();
                args.putString("com.axonator.args.FORM.ASSET_NAME", workflow.getDisplayTitle());
                // The tracking args are only set when the screen was opened for a record, and they
                // name that record for the list.
                if (!AppUtils2.isBlank(trackingFoid)) {
                    args.putInt("trackingFormId", workflow.getFieldId());
                    args.putString("assetFormObjectId", trackingFoid);
                }
                // Pre-filled data and the finish-after-create flag are passed on unchanged from
                // the launching intent.
                Intent intent = getIntent();
                args.putString("com.axonator.extras.PREPOPULATE_DATA",
                        intent.getStringExtra("com.axonator.extras.PREPOPULATE_DATA"));
                args.putBoolean("com.axonator.extras.EXTRA_FINISH_AFTER_FO_CREATED",
                        intent.getBooleanExtra("com.axonator.extras.EXTRA_FINISH_AFTER_FO_CREATED", false));
                fragment.setArguments(args);
                return fragment;
            }
            // Any position other than 0 is the task list; getCount limits positions to 0, or to 0
            // and 1.
            return new TaskListFragment();
        }

        @Override
        public int getCount() {
            return settings.isTaskTabVisible() ? 2 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == RECORDS_KEY ? getString(R.string.tab_records) : getString(R.string.tab_my_tasks);
        }
    }
}
