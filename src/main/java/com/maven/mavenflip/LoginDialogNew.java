/*
 * Shows a login dialog that offers a username and password login, Facebook and Google sign-in,
 * links for forgotten credentials and a registration entry. onCreateDialog inflates the layout and
 * wires the views through findViews. It also builds the Google client and registers the Facebook
 * callback, and clicks on the views arrive in onClick. Every sign-in path ends by running
 * loginASync, which calls the login web service on a background thread. It then reports the result
 * to the hosting activity's Login method and dismisses the dialog. Google results reach
 * myActivityResult only if the host forwards them, while Facebook results arrive through
 * onActivityResult.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.maven.mavenflip.util.DeviceUtil;
import com.maven.mavenflip.util.EditTextMaven;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TextViewMaven;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment that handles its own view clicks and listens for Google client connection
 * failures.
 */
public class LoginDialogNew extends DialogFragment implements
        View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    public static boolean signedUser = false;
    /**
     * Name to prefill into the login field; findViews writes it into the field and then sets it
     * back to null, so it is applied only once.
     */
    private String currentUser = null;
    private View mLLForgets;
    private TextViewMaven mTxtForgetPassword;
    private TextViewMaven mTxtForgetUserName;
    /**
     * Both values are read from app config in onCreateDialog; an empty one hides its link, and a
     * non-empty one is opened as the page URL when its link is clicked.
     */
    private String urlForgetUsername;
    private String forgetUrl;
    private Context context;
    private String userId;
    private String username;

    /**
     * Keeps the caller's context and a user name to prefill; ValidFragment is suppressed because
     * the system recreates fragments through the no-argument constructor instead.
     */
    @SuppressLint("ValidFragment")
    public LoginDialogNew(Context parent, String user)
    {
        super();
        context = parent;
        App = (MavenFlipApp)context.getApplicationContext();
        currentUser = user;
    }
    private EditText textUser;
    private EditText textPassword;
    private MavenFlipApp App;
    private ImageView mFundo;
    private EditTextMaven mEditLogin;
    private EditTextMaven mEditPassword;
    private Button mLogin;
    private View mLineView;
    private TextViewMaven mTxtForget;
    private Button mCadastrar;
    /**
     * Request code used both by the Google sign-in intent and by the connection resolution;
     * myActivityResult acts only on results carrying it.
     */
    private static final int RC_GOOGLE_PLUS_SIGN_IN = 100;
    /**
     * Static, so a single client is shared by all instances and is replaced each time a dialog is
     * created.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Set while a connection resolution is running and cleared again if the resolution intent
     * cannot be sent.
     */
    private static boolean mIntentInProgress;

    private SignInButton mBtnGoogle;
    private LoginButton mBtnFacebook;
    private GoogleSignInOptions gso;

    private ProfileTracker mProfileTracker;
    private Profile mFacebookUser;
    /**
     * Routes activity results to the Facebook login button; it is created in onCreateDialog, so
     * onActivityResult relies on the dialog having been built first.
     */
    private CallbackManager callbackManager;
    /**
     * Read by resolveSignInError, which needs it to be non-null.
     */
    private static ConnectionResult mConnectionResult;

    public LoginDialogNew() {
        // getActivity() returns null before the fragment is attached, so context stays null here
        // and onCreateDialog fills it in.
        this.context = this.getActivity();
    }

    @SuppressLint("ValidFragment")
    public LoginDialogNew(Context parent) {
        this.context = parent;
        App = (MavenFlipApp) context.getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Stays null when no context can be found, and then the method returns null.
        AlertDialog ad = null;

        // A fragment recreated through the no-argument constructor arrives here without a context,
        // so it is taken from the now-attached activity.
        if(this.context == null)
        {
            context = getActivity();
            App = (MavenFlipApp) context.getApplicationContext();
        }

        if (context != null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View npView = inflater.inflate(R.layout.fragment_login_new, null);

            findViews(npView);

            // Asks Google for the e-mail, profile and ID; only the e-mail is later sent to the
            // login service.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()

                    .build();

            // Boolean resources switch each social login button off per build.
            if(!this.getActivity().getResources().getBoolean(R.bool.facebookLogin))
                mBtnFacebook.setVisibility(View.GONE);

            if(!this.getActivity().getResources().getBoolean(R.bool.googleLogin))
                mBtnGoogle.setVisibility(View.GONE);

            // The client is built but not connected here; it is used to create the sign-in intent.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            // The email permission is what lets getFacebookEmail obtain an address to log in with.
            mBtnFacebook.setReadPermissions(Arrays.asList("email", "public_profile"));
            // If you are using in a fragment, call loginButton.setFragment(this);
            mBtnFacebook.setFragment(this);

            callbackManager = CallbackManager.Factory.create();

            // Callback registration
            mBtnFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                // The profile may not be loaded right after login; if it is missing, a tracker
                // waits for the first profile change, stops itself and then fetches the e-mail,
                // otherwise the e-mail is fetched at once.
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    Log.d("FACEBOOK", "login!");

                    AccessToken.refreshCurrentAccessTokenAsync();

                    if (Profile.getCurrentProfile() == null) {
                        mProfileTracker = new ProfileTracker() {
                            @Override
                            protected void onCurrentProfileChanged(Profile profile, Profile profile2) {
                                // profile2 is the new profile
                                mProfileTracker.stopTracking();
                                mFacebookUser = profile2;
                                getFacebookEmail(loginResult);
                                Log.d("FACEBOOK", "get new profile !");
                            }
                        };
                    } else {
                        mFacebookUser = Profile.getCurrentProfile();
                        getFacebookEmail(loginResult);
                        Log.d("FACEBOOK", "get profile !");
                    }

                }

                @Override
                public void onCancel() {
                    Toast.makeText(LoginDialogNew.this.getActivity(), "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.d("FACEBOOK", "login error!");
                    Toast.makeText(LoginDialogNew.this.getActivity(), "Erro ao conectar com facebook", Toast.LENGTH_LONG).show();
                }
            });


            // landscape only chooses the background image below; any orientation other than
            // landscape is treated as portrait.
            final int orientation = this.getResources().getConfiguration().orientation;
            final Configuration config = this.getResources().getConfiguration();
            boolean landscape;

            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:

                    landscape = true;
                    break;
                default:
                    landscape = false;
                    break;
            }

            // An empty URL hides its link: INVISIBLE keeps the other link in place, while GONE
            // removes the whole row when both URLs are empty.
            urlForgetUsername = ((MavenFlipApp) getActivity().getApplication()).getDatasourcereadonly().getConfig("urlForgetUsername");
            forgetUrl = ((MavenFlipApp) getActivity().getApplication()).getDatasourcereadonly().getConfig("forgetUrl");

            if (urlForgetUsername.isEmpty() && forgetUrl.isEmpty()) {
                mLLForgets.setVisibility(View.GONE);
            } else if (urlForgetUsername.isEmpty()) {
                mTxtForgetUserName.setVisibility(View.INVISIBLE);
            } else if (forgetUrl.isEmpty()) {
                mTxtForgetPassword.setVisibility(View.INVISIBLE);
            }

            // The background is replaced only on API level 16 and above, and only when the app
            // holds a drawable for the current orientation; otherwise the layout's own image
            // stays.
            if (Build.VERSION.SDK_INT > 15) {
                if (!landscape) {
                    if (App.background != null) {
                        ((ImageView) npView.findViewById(R.id.fundo)).setImageDrawable(App.background);
                    }
                } else if (App.backgroundLand != null) {
                    ((ImageView) npView.findViewById(R.id.fundo)).setImageDrawable(App.backgroundLand);
                }
            }

            // These look up the same views that findViews stored in mEditLogin and mEditPassword.
            textUser = (EditText) npView.findViewById(R.id.editLogin);
            textPassword = (EditText) npView.findViewById(R.id.editPassword);

            // /////CADASTRO//////////
            MavenFlipApp App = (MavenFlipApp) context.getApplicationContext();
            // The registration line and button are hidden unless the app allows registering.
            boolean allow_register = App.allowRegister;

            if (!allow_register) {
                mLineView.setVisibility(View.GONE);
                mCadastrar.setVisibility(View.GONE);
            }

            // The dialog is built on the host activity rather than on the stored context.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(npView);
            ad = builder.create();
        }
        return ad;
    }


    /**
     * Requests the user's fields from the Graph API; only when the reply has an email does it
     * start a Facebook login with that e-mail and an empty password, otherwise nothing happens and
     * the dialog stays open.
     */
    public void getFacebookEmail(LoginResult loginResult ){

        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if(object != null && object.has("email")){
                            try {
                                String email = object.getString("email");
                                new loginASync(context, email, "", true, false).execute();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();

    }


    /**
     * Caches the layout's views, sets up the Google button and makes this fragment the click
     * listener; the Facebook button is not given this listener because it reports through its
     * registered callback.
     */
    private void findViews(View rootView) {

        mFundo = (ImageView) rootView.findViewById(R.id.fundo);
        mEditLogin = (EditTextMaven) rootView.findViewById(R.id.editLogin);
        mEditPassword = (EditTextMaven) rootView.findViewById(R.id.editPassword);
        mLogin = (Button) rootView.findViewById(R.id.login);
        mLineView = rootView.findViewById(R.id.lineView);
        mTxtForget = (TextViewMaven) rootView.findViewById(R.id.txtForget);
        mLLForgets = rootView.findViewById(R.id.LLForgets);
        mTxtForgetPassword = (TextViewMaven) rootView.findViewById(R.id.txtForgetPassword);
        mTxtForgetUserName = (TextViewMaven) rootView.findViewById(R.id.txtForgetUserName);
        mCadastrar = (Button) rootView.findViewById(R.id.register);
        mBtnGoogle = (SignInButton) rootView.findViewById(R.id.sign_in_button);
        mBtnFacebook = (LoginButton) rootView.findViewById(R.id.login_button);

        mBtnGoogle.setSize(SignInButton.SIZE_WIDE);
        // The button requests the Plus login scope.
        mBtnGoogle.setScopes(new Scope[]{Plus.SCOPE_PLUS_LOGIN});

        mBtnGoogle.setPadding(0, 0, 0, 0);

        //popular click
        mTxtForgetPassword.setOnClickListener(this);
        mTxtForgetUserName.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mCadastrar.setOnClickListener(this);
        mBtnGoogle.setOnClickListener(this);


        // Prefills the login field once with the name passed to the constructor.
        if (currentUser != null){
            mEditLogin.setText(currentUser);
            currentUser = null;
        }
    }

    /**
     * Starts Google sign-in from the fragment itself, using the shared request code.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_GOOGLE_PLUS_SIGN_IN);
    }

    /**
     * Passes results on to the Facebook callback manager, which fires the callback registered in
     * onCreateDialog; Google results are handled in myActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // A plain login sends the typed user and password with both social flags off.
        if (v == mLogin) {
            new loginASync(context,mEditLogin.getText().toString(), mEditPassword.getText().toString(), false, false).execute();
        } else if (v == mCadastrar) {

            MavenFlipApp App = (MavenFlipApp) context.getApplicationContext();

            // A configured register URL opens WebViewActivity, while a null or empty URL shows
            // RegisterDialog instead.
            String url = App.getDatasourcereadonly().getConfig("cadastroUrl");
            if (url != null && !url.isEmpty()) {
                Log.d("TESTE", "url != null");

                Intent i = new Intent(getActivity(), WebViewActivity.class);
                startActivity(i);
            } else {
                Log.d("TESTE", "url = null");
                android.app.DialogFragment newFragment = new RegisterDialog(context);
                newFragment.show(this.getFragmentManager(), "register");
            }

        }
        else if(v == mTxtForgetUserName)
        {
            // Each forget link opens its configured URL in GenericWebActivity through the "url"
            // extra.
            Intent browserIntent = new Intent(context, GenericWebActivity.class);
            browserIntent.putExtra("url",urlForgetUsername);
            context.startActivity(browserIntent);
        }
        else if(v == mTxtForgetPassword)
        {
            Intent browserIntent = new Intent(context, GenericWebActivity.class);
            browserIntent.putExtra("url",forgetUrl);
            context.startActivity(browserIntent);
        }
        else if (v == mBtnGoogle)
        {
            googlePlusLogin();
        }

    }

    /**
     * Starts the intent from the host activity, so the result goes to the activity's
     * onActivityResult, which must hand it to myActivityResult with the same request code.
     */
    public void googlePlusLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        getActivity().startActivityForResult(signInIntent, RC_GOOGLE_PLUS_SIGN_IN);
    }

    /**
     * Signs out and closes the dialog only when the shared client is connected; otherwise it does
     * nothing.
     */
    public void googlePlusLogout() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        }
    }


    /**
     * When Google offers a resolution it is started from the host activity with the shared request
     * code; if sending fails, the flag is cleared and the client reconnects to get a fresh result,
     * and with no resolution nothing happens.
     */
    private void resolveSignInError() {

        if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(getActivity(), RC_GOOGLE_PLUS_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }


    /**
     * Results with any other request code are ignored.
     */
    public void myActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_GOOGLE_PLUS_SIGN_IN) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            handleSignInResult(result);

        }

    }

    /**
     * A failed result does nothing, so the dialog stays open.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {
            // Signed in successfully, log in with the account e-mail.
            GoogleSignInAccount acct = result.getSignInAccount();
            String personName = acct.getDisplayName();
            String personId = acct.getId();
            String personIdToken = acct.getIdToken();
            Uri personPhoto = acct.getPhotoUrl();
            String email = acct.getEmail();

            // Only the e-mail is used, sent as the user with an empty password and the Google flag
            // set.
            new loginASync(context, email, "", false, true).execute();

        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Sends the credentials to the login web service off the UI thread and hands the outcome to
     * the host activity; the facebook and google flags choose the engine, and a password login is
     * used when both are false.
     */
    private class loginASync extends AsyncTask<String, Void, Boolean> {

        ProgressDialog progressDialog;
        Context context;
        String password;
        String user;
        boolean facebook;
        boolean google;

        public loginASync(Context context, String user, String password, boolean facebook, boolean google)
        {
            this.context = context;
            this.password = password;
            this.user = user;
            this.facebook = facebook;
            this.google = google;

        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so the user waits until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage(getResources().getString(
                    R.string.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;

            try {
                String val = "";
                // Spaces are removed from the device ID and model so that both can go into the URL
                // without encoding.
                String deviceId = DeviceUtil.getDeviceId(context).replace(" ", "");
                String model = DeviceUtil.getDeviceName().replace(" ", "");
                String URLwebservice;

                // Social logins send the e-mail as the username together with the engine name; the
                // password is appended as given, and it is empty on both social paths.
                if(this.facebook) {

                    URLwebservice = context.getResources().getString(R.string.loginWebservice)
                            + "username=" + URLEncoder.encode(this.user, "utf-8")
                            + "&password=" + this.password
                            + "&engine=facebook";


                }

                else if(google)
                {
                    URLwebservice = context.getResources().getString(R.string.loginWebservice)
                            + "username=" + URLEncoder.encode(this.user, "utf-8")
                            + "&password=" + this.password
                            + "&engine=google";

                }
                else
                {
                    // URLEncoder turns spaces into '+', so each '+' is replaced with '%20'; for
                    // example "ana maria" becomes "ana%20maria", while a literal '+' has already
                    // become "%2B" and is left alone.
                    String newuser = URLEncoder.encode(this.user, "utf-8").replaceAll("\\+", "%20");
                    String newpassword = URLEncoder.encode(this.password, "utf-8").replaceAll("\\+", "%20");
                    URLwebservice = context.getResources().getString(R.string.loginWebservice)
                            + "username=" + newuser
                            + "&password=" + newpassword;
                }

                // Every request carries the device ID and model.
                URLwebservice += "&deviceId=" + deviceId +"&model="+model;

                Log.d("MAVEN", "Login em " + context.getResources().getString(R.string.loginWebservice));


                // The install ID is appended only when it is set and non-empty.
                if (App.mavenID != null && !App.mavenID.isEmpty()){
                    URLwebservice += "&mavenidinstall=" + App.mavenID;
                }


                URL url = new URL(URLwebservice);
                URLConnection conn = url.openConnection();
                // Read timeout is 10 s and connect timeout is 15 s; a timeout throws into the
                // outer catch, which gives false.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.connect();

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;
                // A read error keeps whatever was read so far, and the stream is closed in every
                // case.
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                val = sb.toString().trim();

                // Any reply that contains '1' or "true" in any case counts as success, for example
                // "1" or "True"; an empty reply counts as failure.
                if (val.contains("1") || val.contains("True")
                        || val.toLowerCase().contains("true")) {
                    result = true;
                } else {
                    result = false;
                }

            } catch (Exception e) {
                try{
                e.printStackTrace();}catch (Exception e2){e2.printStackTrace();}
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the app flags record which provider was used, and a password login leaves
            // both flags unchanged; a failed Facebook login also logs out of Facebook.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result) {

                if(this.facebook) {
                    App.facebookLogin = true;
                    App.googleLogin = false;
                }
                else if(google)
                {
                    App.googleLogin = true;
                    App.facebookLogin = false;
                }
            }
            else
            {
                if(this.facebook) {
                    LoginManager.getInstance().logOut();
                }
            }

            // IssueDetailActivity is checked first because it also receives the Login call and
            // additionally needs update(); any other context gets no callback.
            if (context instanceof IssueDetailActivity) {
                ((MavenFlipBaseActivity) context).Login(result, this.user, this.password);
                ((IssueDetailActivity) context).update();
            }else if (context instanceof MavenFlipBaseActivity){
                ((MavenFlipBaseActivity) context).Login(result, this.user, this.password);
            }

            // The dialog closes whether the login worked or not.
            dismiss();

        }
    }


    /**
     * Sends a user name to the forget-password URL and shows the raw server reply in an alert.
     */
    private class forgetASync extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        Context context;
        String user;

        public forgetASync(Context context, String user) {
            this.context = context;
            this.user = user;

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage(getResources().getString(
                    R.string.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {
                String val = "";
                // Reads forgetUrl from config again and appends the query string to it.
                String furl = ((MavenFlipApp) getActivity().getApplication()).getDatasourcereadonly().getConfig("forgetUrl");
                furl = furl + "?";
                String URLwebservice;
                Locale current = getResources().getConfiguration().locale;

                // The cd string is added when it is non-empty, otherwise the ep string when that
                // is non-empty, otherwise neither; the current locale's language code is always
                // sent.
                if (!getResources().getString(R.string.cd).equals("")) {
                    URLwebservice = furl
                            + "username=" + URLEncoder.encode(this.user, "utf-8")
                            + "&lang=" + current.getLanguage() + "&cd=" + getResources().getString(R.string.cd);
                } else if (!getResources().getString(R.string.ep).equals("")) {
                    URLwebservice = furl
                            + "username=" + URLEncoder.encode(this.user, "utf-8")
                            + "&lang=" + current.getLanguage() + "&ep=" + getResources().getString(R.string.ep);
                } else {
                    URLwebservice = furl
                            + "username=" + URLEncoder.encode(this.user, "utf-8")
                            + "&lang=" + current.getLanguage();
                }

                URL url = new URL(URLwebservice);
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.connect();

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The reply is not trimmed, so trailing newlines stay in it; any failure leaves
                // result empty, and the alert then shows an empty message.
                val = sb.toString();

                result = val;
                System.out.println("RETORNO DA SENHA: " + result);

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            // The OK button does nothing besides closing the alert.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.processing)
                    .setMessage(result)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            }).show();
        }
    }
}
