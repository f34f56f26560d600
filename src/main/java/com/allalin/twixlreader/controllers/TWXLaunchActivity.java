/*
 * Startup screen with no layout of its own. Each time it resumes, it reloads the configured
 * project behind a progress HUD, then opens that project's root collection and finishes. A
 * reviewer app reloads the reviewer's projects first. One shared completion ends every path: it
 * stamps the next reload time on success, and when no root collection can be found it shows an
 * error and finishes once the error is dismissed.
 */
package com.allalin.twixlreader.controllers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationAPITask;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationsAPITask;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXProgressHUD;

import io.realm.Realm;

/**
 * Loads the project the settings name and opens its root collection. A reviewer app first
 * loads the reviewer's projects, which asks for the reviewer sign-in.
 */
public class TWXLaunchActivity extends AppCompatActivity {

    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, then used by onResume and the completion callbacks.
        projectId = TWXReaderSettings.applicationId(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again whenever the screen returns, for example from the sign-in screen;
        // while the activity is closing, this check stops another reload from starting.
        if (isFinishing()) {
            return;
        }
        final TWXCallbackCompletion completion = new TWXCallbackCompletion() {
            @Override
            public void complete(String errorMessage) {
                TWXProgressHUD.dismiss();
                // Only a successful reload stamps the project, and the project must then be in the
                // store, since it is dereferenced.
                if (errorMessage == null) {
                    // Sets the next reload date, so the root collection does not load it again
                    Realm realm = Realm.getDefaultInstance();
                    TWXProject project = TWXContentRepository.projectById(projectId, TWXLaunchActivity.this, realm);
                    // Realm only allows changes to stored objects inside a write transaction.
                    realm.beginTransaction();
                    project.setNextFullReload(TWXLaunchActivity.this);
                    realm.commitTransaction();
                    TWXContentRepository.closeRealm(realm);
                }
                // This runs even after a failed reload, so a project already stored by an earlier
                // run still opens.
                if (!openRootCollection()) {
                    // An empty error means the reload worked but no root collection was stored, so
                    // the message names the project id instead.
                    TWXAlerter.showError(TextUtils.isEmpty(errorMessage) ? projectId + " has no root collection" : errorMessage, TWXLaunchActivity.this, new TWXCallback() {
                        @Override
                        public void callback() {
                            // Finishing waits for the dialog to be dismissed, so the user can read
                            // the message first.
                            finish();
                        }
                    });
                }
            }
        };
        if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
            TWXUserSession.TWXUser user = TWXUserSession.user;
            // With nobody signed in, the owner passed is null.
            TWXApplicationsAPITask.reloadProjects(user == null ? null : user.getOwner(), this, new TWXCallbackCompletion() {
                @Override
                public void complete(String errorMessage) {
                    // Any error from the projects reload is dropped; the project reload always
                    // follows.
                    reloadProject(completion);
                }
            });
        } else {
            reloadProject(completion);
        }
    }

    private void reloadProject(TWXCallbackCompletion completion) {
        // The HUD stays up until the shared completion dismisses it.
        TWXProgressHUD.showMessage(R.string.loading, this);
        TWXApplicationAPITask.reloadProject(projectId, this, completion);
    }

    // false when the project is not in the store yet
    private boolean openRootCollection() {
        if (isFinishing()) {
            // Reporting true while the activity is closing keeps the error dialog from opening on
            // it.
            return true;
        }
        Realm realm = Realm.getDefaultInstance();
        TWXCollection root = TWXContentRepository.rootCollectionForProjectId(projectId, this, realm);
        // The id and open mode are copied out before the Realm closes, because Realm objects
        // cannot be read after their Realm is closed.
        String rootId = root == null ? null : root.getId();
        String openAs = root == null ? null : root.getOpenCollectionAs();
        TWXContentRepository.closeRealm(realm);
        if (rootId == null) {
            return false;
        }
        // The root opens with no item, no back button and page 0.
        TWXNavigator.navigateToViewControllerForCollection(rootId, null, this, openAs, false, 0);
        // Finishing takes this screen out of the back stack, so pressing back on the root
        // collection leaves the app instead of reloading.
        finish();
        return true;
    }
}
