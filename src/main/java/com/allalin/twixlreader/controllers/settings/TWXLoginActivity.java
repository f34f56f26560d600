/*
 * Builds a username and password form in code. Tapping "Sign in" shows a HUD and passes the
 * entered text to TWXLoginAPITask.login. Its completion closes the screen on success, and
 * otherwise shows the error and keeps the form open so the user can try again.
 */
package com.allalin.twixlreader.controllers.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.controllers.base.TWXBaseFormActivity;
import com.allalin.twixlreader.shared.distributionplatform.TWXLoginAPITask;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.form.TWXFormEditText;

/**
 * The reviewer sign-in; closes once the user session holds the reviewer.
 */
public class TWXLoginActivity extends TWXBaseFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBarTitle("Sign in");

        final TWXFormEditText username = new TWXFormEditText(this, "");
        username.setHint("Username");
        addView(username);
        final TWXFormEditText password = new TWXFormEditText(this, "");
        password.setHint("Password");
        // The password variation hides the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(password);

        Button signin = new Button(this);
        signin.setText("Sign in");
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TWXProgressHUD.showMessage("Signing in", context);
                // The fields are read when the button is tapped, and empty text is sent as it is.
                TWXLoginAPITask.login(username.getText().toString(), password.getText().toString(), context, new TWXCallbackCompletion() {
                    @Override
                    public void complete(String errorMessage) {
                        TWXProgressHUD.dismiss();
                        // isEmpty counts both null and "" as success.
                        if (TextUtils.isEmpty(errorMessage)) {
                            finish();
                        } else {
                            // The screen stays open with the entered text, so the user can correct
                            // it and tap again.
                            TWXAlerter.showError(errorMessage, context);
                        }
                    }
                });
            }
        });
        addView(signin);
        // The username field gets focus first.
        username.focus();
    }
}
