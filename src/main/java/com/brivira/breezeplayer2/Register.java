/*
 * Shows a registration form in an overlay container, checks that its four fields are filled in,
 * and sends them with a freshly generated random system key to a registration endpoint on the
 * subdomain the user typed. A button click on the UI thread copies the field text into plain
 * string fields and submits the single requestRegister task to a one-thread executor, which makes
 * the blocking HTTP call. Server errors become TextView errors posted back to the UI thread, while
 * success marks the Observable changed and notifies observers on the UI thread. Callers add
 * observers before registering and call release to stop the executor and drop observers.
 */
package com.brivira.breezeplayer2;

import android.graphics.Color;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class Register extends Observable {
    public final String TAG = "Breeze2.R";

    private MainActivity context;

    private LinearLayout registerView;
    private Button registerButton;
    private TextView nameField;
    private TextView usernameField;
    private TextView passwordField;
    private TextView subdomainField;
    private String name = "";
    private String account = "";
    private String password = "";
    private String subdomain = "";
    private String key = "";
    private String localIp = "";
    /**
     * Future of the last submitted request; a new click is ignored while it is neither null nor
     * done, so at most one registration runs at a time.
     */
    private Future<?> requestHandler = null;

    private ScheduledExecutorService scheduleTaskExecutor;
    private SecureRandom random;

    @UiThread
    Register(MainActivity context, FrameLayout overlayContainer, DrawableRelativeLayout overlay) {
        this.context = context;
        random = new SecureRandom();
        registerView = (LinearLayout) context.getLayoutInflater().inflate(R.layout.registration, null);
        show(overlayContainer, overlay); //Set view to registration page.
        // These lookups go through the activity's view hierarchy, so they only find the form's
        // widgets because show has just attached registerView to it.
        registerButton = context.findViewById(R.id.registerButton);
        nameField = context.findViewById(R.id.nameEdit);
        usernameField = context.findViewById(R.id.usernameEdit);
        passwordField = context.findViewById(R.id.passwordEdit);
        subdomainField = context.findViewById(R.id.subdomainEdit);
        // With a single thread, submitted registration requests run one after another and never
        // concurrently.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        attachRegisterHandler();
    }

    /**
     * With terminateRequest true, shutdownNow interrupts a running request and drops queued ones;
     * otherwise shutdown lets a submitted request finish. Clearing the observers means a request
     * that still completes afterwards notifies no one.
     */
    public void release(boolean terminateRequest) {
        if (scheduleTaskExecutor != null) {
            if (terminateRequest)
                scheduleTaskExecutor.shutdownNow();
            else
                scheduleTaskExecutor.shutdown();
            scheduleTaskExecutor = null;
        }
        this.deleteObservers();
    }

    public String getName() {
        return name;
    }
    public String getAccount() {
        return account;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public String getKey() {
        return key;
    }

    @UiThread
    public void show(FrameLayout overlayContainer, DrawableRelativeLayout overlay) {
        // Adding overlay after registerView places it later in the FrameLayout's child order, so
        // it is drawn on top of the form.
        overlayContainer.removeAllViews();
        overlayContainer.addView(registerView);
        overlayContainer.addView(overlay);
        overlayContainer.setBackgroundColor(Color.parseColor("#1b75bb"));
    }

    /**
     * Runs on the executor thread and reads the strings captured by the click handler rather than
     * the views, since the views belong to the UI thread.
     */
    final Runnable requestRegister = new Runnable() {
        @Override
        public void run() {
            OkHttpClient client = BreezeHttps.getClient();
            FormBody postData = new FormBody.Builder()
                    .add("username", account)
                    .add("password", password)
                    .add("playername", name)
                    .add("systemid", key)
                    .add("localip", localIp)
                    .build();

            //Execute the request.
            Request request = new Request.Builder()
                    .url("https://" + subdomain + ".signage-service.example/rest/registerplayer.php")
                    .post(postData)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                String responseBody = "";
                // try-with-resources closes the body; if reading fails, responseBody stays empty,
                // so the JSONObject parse below throws and the outer catch only logs it.
                try (ResponseBody body = response.body()) {
                    if (body != null)
                        responseBody = body.string();
                }
                catch (Exception e) {
                    Log.e(TAG, "Unhandled excpetion thrown while reading response: ", e);
                }
                Log.d(TAG, "Registration response body: " + responseBody);

                // Any non-2xx status is reported on the subdomain field, because the request's
                // host is built from that field.
                if (response.isSuccessful()) {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    //Make sure the returned json is valid.
                    if (jsonResponse.has("success")) {
                        if (!jsonResponse.getBoolean("success")) {
                            String error = jsonResponse.getString("error");

                            //Based on the error, set up error notifications to the relevant UI fields.
                            if (error.equalsIgnoreCase("The username supplied is invalid.") ||
                                    error.equalsIgnoreCase("Invalid Login")) {
                                setTextViewError(usernameField, "Invalid username or login.");
                            }
                            if (error.equalsIgnoreCase("The password supplied is invalid.")) {
                                setTextViewError(passwordField, "Invalid password or login.");
                            }
                            if (error.equalsIgnoreCase("The player name supplied is invalid.")) {
                                setTextViewError(nameField, "Invalid player name.");
                            }
                            if (error.equalsIgnoreCase("The system id supplied is invalid.")) {
                                Log.d(TAG, "Invalid system id.");
                            }
                            if (error.equalsIgnoreCase("Could not connect to user database")) {
                                Log.d(TAG, "Unable to connect to user database.");
                            }
                        } else {
                            //We have successfully registered. Notify the program that registration successful,
                            //and proceed to the next screen.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // setChanged must run before notifyObservers, otherwise
                                    // Observable skips the notification; both run on the UI thread
                                    // so observers may update views.
                                    setChanged();
                                    notifyObservers();
                                }
                            });
                        }
                    }
                    else {
                        Log.d(TAG, "jsonResponse was invalid.");
                    }
                }
                else {
                    setTextViewError(subdomainField, "Connection to domain was unsuccessful");
                }
            } catch (Exception e) {
                Log.d(TAG, "Unhandled exception when attempting to register player: ", e);
            }
        }
    };

    @UiThread
    public void attachRegisterHandler() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override @UiThread
            public void onClick(View v) {
                //Make sure everything is valid and the input fields are correct before making
                //a registration request. Then, generate a random string that will be used as our
                //system key and set off the registration on a worker thread.
                if (validateRegistrationInputs()) {
                    if (requestHandler == null || requestHandler.isDone()) {
                        // A 130-bit random number printed in base 32 gives at most 26 digits,
                        // since each digit holds 5 bits; leading zero digits are dropped, so the
                        // key can be shorter. A new key is made for every attempt.
                        key = new BigInteger(130, random).toString(32);
                        // The field texts are copied here on the UI thread so the worker never
                        // reads the views; submitting the task afterwards makes these writes
                        // visible to it.
                        name = nameField.getText().toString();
                        account = usernameField.getText().toString();
                        subdomain = subdomainField.getText().toString();
                        password = passwordField.getText().toString();
                        localIp = "";
                        // A failed IP lookup is logged and the request still goes ahead with an
                        // empty localip value.
                        try {
                            localIp = Network.queryLocalIP();
                        } catch (Exception e) {
                            Log.e(TAG, "Unhandled exception while getting local IP: ", e);
                        }
                        requestHandler = scheduleTaskExecutor.submit(requestRegister);
                    }
                }
            }
        });
    }

    private void setTextViewError(final TextView dataField, final String error) {
        //Errors must be set on the UiThread. This method may be called from any thread,
        //so the update is posted through runOnUiThread.
        context.runOnUiThread(new Runnable() {
            @UiThread
            @Override
            public void run() {
                dataField.setError(error);
            }
        });
    }

    @UiThread
    private boolean validateRegistrationInputs() {
        List<TextView> textFields = new ArrayList<>();
        textFields.add(nameField);
        textFields.add(usernameField);
        textFields.add(passwordField);
        textFields.add(subdomainField);
        // Fields are checked in the order name, username, password, subdomain and the loop stops
        // at the first empty one, so only that field gets an error message.
        for (TextView registrationField : textFields) {
            if (!validateNotEmpty(registrationField))
                return false;
        }
        return true;
    }

    @UiThread
    private boolean validateNotEmpty(TextView dataField) {
        // Only zero-length text fails; a field holding just spaces passes.
        if (dataField.getText().length() == 0) {
            dataField.setError("Field cannot be left blank!");
            return false;
        }
        return true;
    }
}
