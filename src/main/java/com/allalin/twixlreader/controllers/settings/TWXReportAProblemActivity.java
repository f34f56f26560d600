/*
 * Builds a problem-report form: an email field, a support ticket ID field for reviewer-type apps,
 * a multi-line description and a report button. The button collects the fields, and
 * sendProblemReport validates them, remembers the email in preferences and sends the report
 * through TWXReportAProblemAPITask behind a progress HUD. Success shows a thank-you message whose
 * callback finishes the activity; failure shows the error and keeps the form open. Email and
 * description are restored from saved instance state, and the last email used is prefilled.
 */
package com.allalin.twixlreader.controllers.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.controllers.base.TWXBaseFormActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXReportAProblemAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXMailKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.form.TWXFormButton;
import com.allalin.twixlreader.views.form.TWXFormEditText;
import com.allalin.twixlreader.views.form.TWXFormEmailEditText;

public final
        class TWXReportAProblemActivity
        extends TWXBaseFormActivity
{
    private TWXFormEmailEditText         emailAddressView;
    /**
     * Created only for reviewer apps and stays null otherwise; every use is guarded by the same
     * appType check.
     */
    private TWXFormEditText         ticketIDView;
    private TWXFormEditText         problemDescriptionView;
    /**
     * Read once in onCreate; decides both whether the ticket field exists and whether a ticket ID
     * is required.
     */
    private TWXReaderSettings.TWXAppType appType;

    @Override
    protected
    void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // Used only to configure the bar; sendProblemReport reads the extra again from the intent.
        String projectId = getIntent().getStringExtra("projectId");
        appType = TWXReaderSettings.appType(this);

        setBarTitle(R.string.report_a_problem_title);
        configureWithProjectId(projectId, true);

        addHeader(R.string.report_a_problem_your_email);
        emailAddressView = new TWXFormEmailEditText(this, "");
        addView(emailAddressView);

        if( appType == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer )
        {
            addHeader(R.string.report_a_problem_support_ticket_id);
            ticketIDView = new TWXFormEditText(this, "");
            addView(ticketIDView);
        }

        addHeader(R.string.report_a_problem_enter_problem_description);
        problemDescriptionView = new TWXFormEditText(this, "");
        // Five visible lines with the multi-line flag added to plain text input, so Enter inserts
        // a newline.
        problemDescriptionView.setSingleLine(false);
        problemDescriptionView.setLines(5);
        problemDescriptionView.setInputType( InputType.TYPE_CLASS_TEXT |
                                             InputType.TYPE_TEXT_FLAG_MULTI_LINE );
        addView(problemDescriptionView);

        addSpacer();

        // ---------------------------------------------------- Report Button
        TWXFormButton reportButton = new TWXFormButton(this, R.string.report_a_problem_report_button_title);
        reportButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public
            void onClick( View v )
            {
                String emailAddress = emailAddressView.getText().toString();
                // The ticket ID stays 0 when the field is empty or not an integer, since the parse
                // exception is swallowed. For example, "A12" gives 0, which sendProblemReport
                // rejects for reviewers.
                int ticketID = 0;
                if( appType == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer )
                {
                    try
                    {
                        ticketID = Integer.parseInt(ticketIDView.getText().toString());
                    }
                    catch( Exception ex )
                    {
                    }
                }
                String problemDescription = problemDescriptionView.getText().toString();

                sendProblemReport(emailAddress, problemDescription, ticketID);
            }
        } );

        addView(reportButton);

        addSpacer();

        // Prefilled from the email stored on the last send attempt.
        String previousEmailAddress = TWXPreferences.lastReportAProblemEmail(context);
        if( !TextUtils.isEmpty(previousEmailAddress) )
        {
            emailAddressView.setText(previousEmailAddress);
        }

        // Applied after the prefill, so restored text replaces the stored email, even when the
        // restored text is empty.
        if( savedInstanceState != null )
        {
            CharSequence savedEmailAddress = savedInstanceState.getCharSequence("emailAddress");
            emailAddressView.setText(savedEmailAddress);

            CharSequence savedProblemDescription = savedInstanceState.getCharSequence("problemDescription");
            problemDescriptionView.setText(savedProblemDescription);
        }

        // Puts focus on the email field if it is empty, otherwise on the description.
        actionResetForm();
    }

    @Override
    protected
    void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState(outState);

        // Saved under the keys onCreate reads back; the ticket ID is not saved.
        outState.putCharSequence("emailAddress", emailAddressView.getText());
        outState.putCharSequence("problemDescription", problemDescriptionView.getText());
    }

    //==========================================================================
    private
    void actionResetForm()
    {
        // ---------------------------------------------------- Form
        if( TextUtils.isEmpty(emailAddressView.getText()) )
        {
            emailAddressView.focus();
        }
        else
        {
            problemDescriptionView.focus();
        }
    }

    private
    void sendProblemReport( String emailAddress, String problemDescription, int ticketID )
    {
        // ---------------------------------------------------- Validate Form
        if( TextUtils.isEmpty(emailAddress) )
        {
            TWXAlerter.showError(R.string.report_a_problem_error_email_address_empty, context);

            return;
        }

        if( !TWXMailKit.isValidEmail(emailAddress) )
        {
            TWXAlerter.showError(R.string.report_a_problem_error_email_address_invalid, context);

            return;
        }

        if( TextUtils.isEmpty(problemDescription) )
        {
            TWXAlerter.showError(R.string.report_a_problem_error_description_empty, context);

            return;
        }

        if( appType == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer )
        {
            // 0 covers both a missing and an unparsable ticket ID.
            if( ticketID == 0 )
            {
                TWXAlerter.showError(R.string.report_a_problem_error_ticketid_empty, context);

                return;
            }
        }

        // ---------------------------------------------------- Email Address
        TWXLogger.info("Reporting a problem: " + emailAddress);
        // The email is stored before sending, so it is prefilled next time even if the send fails.
        TWXPreferences.setLastReportAProblemEmail(emailAddress, context);

        // ---------------------------------------------------- Send Report
        TWXProgressHUD.showMessage(R.string.report_a_problem_sending_report, context);
        // The project id comes straight from the intent extra and may be null.
        TWXReportAProblemAPITask.reportAProblem(emailAddress, problemDescription,
                                                getIntent().getStringExtra("projectId"), ticketID,
                                                context,
                                                new TWXCallbackCompletion()
                                                {
                                                    @Override
                                                    public
                                                    void complete( String errorMessage )
                                                    {
                                                        TWXProgressHUD.dismiss();

                                                        // A non-empty error message is shown and the form
                                                        // stays open for another try.
                                                        if( !TextUtils.isEmpty(errorMessage) )
                                                        {
                                                            // Error
                                                            TWXAlerter.showError(errorMessage, context, null);
                                                        }
                                                        else
                                                        {
                                                            TWXAlerter.showMessage(R.string.report_a_problem_thanks,
                                                                                   context,
                                                                                   new TWXCallback()
                                                                                   {
                                                                                       @Override
                                                                                       public
                                                                                       void callback()
                                                                                       {
                                                                                           // The activity closes only from the thank-you
                                                                                           // message's callback.
                                                                                           finish();
                                                                                       }
                                                                                   });
                                                        }
                                                    }
                                                });
    }

    @Override
    public
    boolean onOptionsItemSelected( MenuItem item )
    {
        // Menu handling, including home, is left entirely to TWXActivityKit.
        return TWXActivityKit.onOptionsItemSelected(this, item, null, null);
    }
}
