/*
 * A form of three controls for one project. onCreate builds them, and onResume relabels and
 * enables the sign-in button from the stored project, so the button reflects what changed on the
 * entitlements screen. The analytics checkbox writes its preference the moment it is toggled. Back
 * always returns RESULT_OK.
 */
package com.allalin.twixlreader.controllers.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.controllers.base.TWXBaseFormActivity;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

/**
 * The project's settings: sign in or out, report a problem, and the send-analytics switch.
 */
public class TWXSettingsActivity extends TWXBaseFormActivity {

    private String projectId;
    /**
     * Kept as a field so onResume can update its label and enabled state.
     */
    private Button signin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra("projectId");
        setBarTitle("Settings");
        configureWithProjectId(projectId, true);

        signin = new Button(this);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signing in and signing out both open the entitlements screen.
                TWXNavigator.navigateToEntitlements(projectId, TWXSettingsActivity.this);
            }
        });
        addView(signin);

        Button report = new Button(this);
        report.setText("Report a problem");
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started without a request code, so no result comes back here.
                startActivity(new Intent(TWXSettingsActivity.this, TWXReportAProblemActivity.class).putExtra("projectId", projectId));
            }
        });
        addView(report);

        CheckBox sendAnalytics = new CheckBox(this);
        sendAnalytics.setText("Send usage data");
        // The box is checked before the listener is attached, so setting its first state writes
        // nothing.
        sendAnalytics.setChecked(TWXPreferences.sendAnalyticsData(this));
        sendAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Each toggle is saved at once, with no confirmation.
                TWXPreferences.setSendAnalyticsData(isChecked, TWXSettingsActivity.this);
            }
        });
        addView(sendAnalytics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(projectId, this, realm);
        // A project missing from the store shows "Sign in".
        signin.setText(project != null && project.hasEntitlementToken() ? "Sign out" : "Sign in");
        // The button only works when the project has an entitlements URL, and a missing project
        // disables it.
        signin.setEnabled(project != null && project.getEntitlementsUrl() != null);
        TWXContentRepository.closeRealm(realm);
    }

    @Override
    public void onBackPressed() {
        // The empty result tells the caller, which started this screen under kSettingsRequestCode,
        // that the settings screen has closed.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
