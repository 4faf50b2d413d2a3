/*
 * Shows a login-or-buy dialog for one issue of a publication. onCreateDialog inflates the layout
 * and hides the forgot-username, forgot-password and subscribe links whose URLs are empty. It also
 * sets the background for the current orientation and puts the price on the buy button. A login
 * click starts loginASync and dismisses the dialog at once. The task then sends the result to the
 * hosting activity, or reopens a new dialog for the same issue on failure. The issue and publish
 * are static, so every instance shares the most recently supplied pair.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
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

public class BuyDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Static so loginASync can rebuild the dialog after a failed login; each call to the
	 * three-argument constructor overwrites both values.
	 */
	private static Issue issue;
	private static Publish publish;
	private String urlForgetUsername;
	private String forgetUrl;
	private String assineUrl;
	/**
	 * Used to start activities and to build the login task; it can be null until onCreateDialog
	 * falls back to getActivity().
	 */
	private Context context;
	private MavenFlipApp App;
	private ImageView mFundo;
	private View mLLForgets;
	private EditTextMaven mEditLogin;
	private EditTextMaven mEditPassword;
	private Button mLogin;
	private View mLineView;
	private TextViewMaven mTxtForget;
	private TextViewMaven mTxtForgetPassword;	
	private TextViewMaven mTxtForgetUserName;
	private Button mBtnBuy;
	private Button mBtnAssine;
	 
	private void findViews(View rootView)
	{
        this.mFundo = (ImageView) rootView.findViewById(R.id.fundo);
        this.mEditLogin = (EditTextMaven) rootView.findViewById(R.id.editLogin);
        this.mEditPassword = (EditTextMaven) rootView.findViewById(R.id.editPassword);
        this.mLogin = (Button) rootView.findViewById(R.id.login);
        this.mLineView = rootView.findViewById(R.id.lineView);
        this.mTxtForget = (TextViewMaven) rootView.findViewById(R.id.txtForget);
        this.mLLForgets = rootView.findViewById(R.id.LLForgets);
        this.mTxtForgetPassword = (TextViewMaven) rootView.findViewById(R.id.txtForgetPassword);
        this.mTxtForgetUserName = (TextViewMaven) rootView.findViewById(R.id.txtForgetUserName);
        this.mBtnBuy = (Button) rootView.findViewById(R.id.btn_buy);
        this.mBtnAssine = (Button) rootView.findViewById(R.id.btn_assineby);

        this.mTxtForgetPassword.setOnClickListener(this);
        this.mTxtForgetUserName.setOnClickListener(this);
        this.mLogin.setOnClickListener(this);
        this.mBtnBuy.setOnClickListener(this);
        this.mBtnAssine.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == mLogin)
		{
			//login
			loginASync login = new loginASync(context, mEditLogin.getText().toString(),mEditPassword.getText().toString());
			login.execute();
			// The dialog closes while the request is still running; onPostExecute works only with
			// the captured context, not with this fragment.
			this.dismiss();
		}
		else if(v == mBtnBuy)
		{						
			// A non-empty store URL opens WebStoreActivity. Otherwise the purchase goes through
			// openIssueBuy with the issue's database id, but only when the context is a
			// MavenFlipBaseActivity. In every case the dialog is dismissed.
			if (publish.getLojaProdutoUrl() != null && !publish.getLojaProdutoUrl().isEmpty())
			{
				Intent i = new Intent(getActivity(),WebStoreActivity.class);
				this.startActivity(i);				
			}
			else
			{
				if (this.context instanceof MavenFlipBaseActivity)
				{
					MavenFlipBaseActivity act = (MavenFlipBaseActivity) this.context;
					act.openIssueBuy(issue.getDbId());
				}
			}
			
			this.dismiss();
		}
		else if (v == mTxtForgetUserName)
		{
			// The help links open GenericWebActivity with the URL in the "url" extra and leave the
			// dialog open.
			Intent browserIntent = new Intent(this.context, GenericWebActivity.class);
			browserIntent.putExtra("url", urlForgetUsername);
			this.context.startActivity(browserIntent);							
		}
		else if (v == mTxtForgetPassword)
		{
			Intent browserIntent = new Intent(this.context, GenericWebActivity.class);
			browserIntent.putExtra("url", forgetUrl);
			this.context.startActivity(browserIntent);							
		}
		else if(v == mBtnAssine)
		{							
			Intent i = new Intent(this.context, GenericWebActivity.class);
			i.putExtra("url", assineUrl);
			this.context.startActivity(i);				
		}
	}


	public BuyDialog() {
		// No-argument form used when the fragment is recreated; the context and App are then
		// filled in by onCreateDialog, and issue/publish keep their last static values.
		this.context = this.getActivity();
	}

	@SuppressLint("ValidFragment")
	public BuyDialog(Context ctx, Issue issue, Publish publish) {
		this.context = ctx;
		this.App = (MavenFlipApp)ctx.getApplicationContext();
		BuyDialog.issue = issue;
		BuyDialog.publish = publish;
		this.App.actualPublish = publish;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;

		// Recovers the context when the no-argument constructor was used.
		if (this.context == null)
		{
			this.context = this.getActivity();
			this.App = (MavenFlipApp)this.context.getApplicationContext();
		}

		// With no context the method returns null and no dialog is built.
		if (this.context != null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			View npView = inflater.inflate(R.layout.fragment_buy, null);

            findViews(npView);

			urlForgetUsername = ((MavenFlipApp) getActivity()
					.getApplication()).getDatasourcereadonly().getConfig(
					"urlForgetUsername");
			forgetUrl = ((MavenFlipApp) getActivity()
					.getApplication()).getDatasourcereadonly().getConfig(
					"forgetUrl");

			// Both URLs empty removes the whole forgot row (GONE). If only one is empty, that link
			// is INVISIBLE and keeps its space, so the other link stays in place; an empty
			// username URL with a set password URL shows only "forgot password".
			if(urlForgetUsername.isEmpty() && forgetUrl.isEmpty()) {
                this.mLLForgets.setVisibility(View.GONE);
			} else if (urlForgetUsername.isEmpty()) {
                this.mTxtForgetUserName.setVisibility(View.INVISIBLE);
			} else if (forgetUrl.isEmpty()) {
                this.mTxtForgetPassword.setVisibility(View.INVISIBLE);
			}

			assineUrl = getResources().getString(R.string.urlWebserviceAssine);
			
			if (assineUrl == null || assineUrl.isEmpty())
			{
				this.mBtnAssine.setVisibility(View.GONE);
			}
						
			boolean landscape = false;
			int orientation = this.getResources().getConfiguration().orientation;
			this.getResources().getConfiguration();
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				landscape = true;
			}

			// The stored background images are applied only above API 15, choosing backgroundLand
			// when the device is in landscape.
			if (Build.VERSION.SDK_INT > 15) {
				if (!landscape) {
					if (App.background != null) {
						ImageView viewBack =(ImageView) npView.findViewById(R.id.fundo);
						viewBack.setImageDrawable(App.background);
					}
				} else {
					if (App.backgroundLand != null) {
						ImageView viewBack =(ImageView) npView.findViewById(R.id.fundo);
						viewBack.setImageDrawable(App.backgroundLand);
					}
				}
			}

			if (App != null && App.mavenTheme != null
					&& App.mavenTheme.hasColorLineColor()) {
				this.mLineView
						.setBackgroundColor(App.mavenTheme.getColorLineColor());
			}
				
			// A non-empty price string, such as "9.90", is shown as the button label; otherwise
			// the localized "buy" text is used.
			if (issue.getPrice() != null && !issue.getPrice().isEmpty())
			{
				mBtnBuy.setText(issue.getPrice());
			}
			else
			{
				mBtnBuy.setText(this.getString(R.string.buy));
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity()).setView(npView);
			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * Credentials come in through the constructor; the varargs params of doInBackground are
	 * ignored.
	 */
	private class loginASync extends AsyncTask<String, Void, Boolean> {
		ProgressDialog progressDialog;
		Context context;
		String password;
		String user;
		public loginASync(Context context, String pUser, String pPassword){
			this.context = context;
			this.password = pPassword;
			this.user = pUser;
		}

		@Override
		protected void   onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.processing);
			progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		protected Boolean doInBackground(String... params) {			
		
			try {
			
				boolean isLogged = false;
			
					// Builds a GET URL from the loginWebservice resource, with the user and
					// password URL-encoded in UTF-8; a user "a b" becomes "username=a+b". The
					// install id is appended only when App.mavenID is set.
					String URLwebservice = context.getResources().getString(
							R.string.loginWebservice)
							+ "username="
							+ URLEncoder.encode(this.user, "UTF-8")
							+ "&password="
							+ URLEncoder.encode(password, "UTF-8");
					if (App.mavenID != null && !App.mavenID.isEmpty()) {
						URLwebservice += "&mavenidinstall=" + App.mavenID;
					}
					URL url = new URL(URLwebservice);
					URLConnection conn = url.openConnection();
					conn.setReadTimeout(10 * 1000); // milliseconds
					conn.setConnectTimeout(15 * 1000); // milliseconds
					conn.connect();

					InputStream is = url.openStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line;
					try {
						// The body is read line by line and joined with newlines, then trimmed
						// below before it is checked.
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

					String reponse = sb.toString().trim();
					// Login counts as successful if the trimmed body contains "1" or, in any
					// letter case, "true". For example, "True" and "1" both succeed, and "0" or
					// "false" fail.
					if (reponse.contains("1")
							|| reponse.contains("True")
							|| reponse.toLowerCase().contains("true")) {
						isLogged = true;
					}
					return isLogged;				
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Reached when building the URL, connecting or reading throws, so any network error
			// counts as a failed login.
			return false;

		}

		/**
		 * Runs on the UI thread. A failure shows a fresh BuyDialog through the IssueDetailActivity
		 * fragment manager. A success records the login via MavenFlipBaseActivity.Login and also
		 * refreshes an IssueDetailActivity with update().
		 */
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			if (!result)
			{				
				DialogFragment newFragment = new BuyDialog(context,BuyDialog.issue, BuyDialog.publish);
				newFragment.show(((IssueDetailActivity)context).getFragmentManager(), "loginbuy");
		
			}
			else
			{				
				if (context instanceof IssueDetailActivity)
				{
					((MavenFlipBaseActivity)context).Login(result, user, password);
					((IssueDetailActivity)context).update();
				}
				else
				{
					if (context instanceof MavenFlipBaseActivity)
					{
						((MavenFlipBaseActivity)context).Login(result, user, password);
					}
				}
			
			}	
		}

	}
}
