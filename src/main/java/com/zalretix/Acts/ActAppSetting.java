/*
 * Shows a settings screen for one app passed in as a serialized FormSummary extra. openSettings
 * builds the intent, onCreate finishes when the extra is missing or of another type, and
 * setupViews then fills the toolbar, a version label and a RecyclerView of setting rows.
 */
package com.zalretix.Acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FormSummary;
import app.settings.SettingItem;
import app.settings.SettingsAdapter;

import com.zalretix.digitalclipboard.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActAppSetting extends AppCompatActivity {
    private FormSummary app;

    /**
     * Rows go in display order: each TYPE_TEXT heading is followed by a TYPE_TEXT row holding its
     * value, then come label-value rows; the fixed version string matches the one in
     * setupVersionText, so both must change together.
     */
    private List<SettingItem> buildSettingItems() {
        List<SettingItem> list = new ArrayList<>();
        list.add(new SettingItem(getString(R.string.settings_description), "", SettingItem.TYPE_TEXT));
        list.add(new SettingItem(this.app.getDescription(), "", SettingItem.TYPE_TEXT));
        list.add(new SettingItem(getString(R.string.settings_organization), "", SettingItem.TYPE_TEXT));
        list.add(new SettingItem(this.app.getAccountName(), "", SettingItem.TYPE_TEXT));
        list.add(new SettingItem(getString(R.string.settings_about), "", SettingItem.TYPE_TEXT));
        list.add(new SettingItem(getString(R.string.settings_version), this.app.getVersion(), SettingItem.TYPE_LABEL_VALUE));
        list.add(new SettingItem(getString(R.string.settings_owner), this.app.getOwner(), SettingItem.TYPE_LABEL_VALUE));
        list.add(new SettingItem(getString(R.string.labelDigitalClipboardFragAppInfo), "2.0.0.8293", SettingItem.TYPE_LABEL_VALUE));
        return list;
    }

    private void setupSettingsList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.setting_list);
        SettingsAdapter myAdapter = new SettingsAdapter(buildSettingItems());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(myAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBarActSettings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon is set from a raw resource id rather than an R constant.
        toolbar.setNavigationIcon(2131230829);
    }

    private void setupVersionText() {
        ((TextView) findViewById(R.id.appVersion)).setText("2.0.0.8293");
    }

    private void setupViews() {
        setupToolbar();
        setupVersionText();
        setupSettingsList();
    }

    /**
     * formSummary goes in as a Serializable extra, which is what the instanceof check in onCreate
     * expects.
     */
    public static void openSettings(Context context, FormSummary formSummary) {
        Intent intent = new Intent(context, ActAppSetting.class);
        intent.putExtra("currentApp", formSummary);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.frag_app_home_app_setting);
        // Anything other than a FormSummary, including a missing extra, finishes and returns
        // before setupViews, so buildSettingItems never sees a null app.
        Serializable serializableExtra = getIntent().getSerializableExtra("currentApp");
        if (serializableExtra instanceof FormSummary) {
            this.app = (FormSummary) serializableExtra;
        } else {
            finish();
            return;
        }
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up navigation only closes this screen; the item is still passed to super.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
