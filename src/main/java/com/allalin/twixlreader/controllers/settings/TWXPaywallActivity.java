/*
 * Reads the collection in onCreate to choose the explanation and whether a sign-in button shows.
 * That button opens the entitlements screen, and when it returns, onActivityResult checks access
 * again and closes with "OK" if access is now there. Every way out sets RESULT_OK with a "message"
 * extra, so the caller must read the message, not the result code, to learn the outcome.
 */
package com.allalin.twixlreader.controllers.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.controllers.base.TWXBaseFormActivity;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;

import io.realm.Realm;

/**
 * Says why a collection is locked and offers sign-in when it needs entitlements. Answers
 * "message" = "OK" once access is there, "JUSTCLOSE" when closed where that is allowed, else
 * "FINISH".
 */
public class TWXPaywallActivity extends TWXBaseFormActivity {

    private String collectionId;
    private String projectId;
    private boolean allowClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The collection must be in the store: the lookup's result is dereferenced without a
        // check.
        collectionId = getIntent().getStringExtra("collectionId");
        allowClose = getIntent().getBooleanExtra("allowClose", false);
        setBarTitle(getIntent().getStringExtra("collectionTitle"));

        Realm realm = Realm.getDefaultInstance();
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);
        // These values are copied out because the Realm is closed right after.
        projectId = collection.getProjectId();
        boolean purchased = collection.isPurchased(this);
        boolean requiresEntitlements = collection.isRequiresEntitlements();
        TWXContentRepository.closeRealm(realm);
        configureWithProjectId(projectId, true);

        TextView reason = new TextView(this);
        // A bought collection that is still locked only lacks a sign-in.
        reason.setText(purchased ? "Sign in to read this collection." : "This collection has not been bought.");
        addView(reason);
        if (requiresEntitlements) {
            Button signin = new Button(this);
            signin.setText("Sign in");
            signin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entitlements screen returns under kEntitlementsRequestCode, which
                    // onActivityResult below handles.
                    TWXNavigator.navigateToEntitlements(projectId, TWXPaywallActivity.this);
                }
            });
            addView(signin);
        }
    }

    // Access is there when the collection is bought and, if it needs them, entitlements are held
    private boolean hasAccess() {
        Realm realm = Realm.getDefaultInstance();
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);
        // A bought collection that needs entitlements, whose project holds a token, gives true;
        // the same collection with no project gives false.
        boolean access = collection.isPurchased(this) && (!collection.isRequiresEntitlements()
                || (collection.getProject() != null && collection.getProject().hasEntitlementToken()));
        TWXContentRepository.closeRealm(realm);
        return access;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen returning here triggers the check; without access the paywall stays open.
        if (hasAccess()) {
            dismiss("OK");
        }
    }

    private void dismiss(String message) {
        // RESULT_OK is set for every message, including "FINISH" and "JUSTCLOSE".
        setResult(RESULT_OK, new Intent().putExtra("message", message));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Access takes priority over allowClose: with access the answer is "OK" even when closing
        // is allowed, and without it a paywall that may not be closed answers "FINISH".
        dismiss(hasAccess() ? "OK" : allowClose ? "JUSTCLOSE" : "FINISH");
    }
}
