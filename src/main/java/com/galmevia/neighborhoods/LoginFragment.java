/*
 * Shows the Facebook and Google login buttons and drives sign-in from the UI side. A click
 * disables both buttons and shows the activity's progress spinner. They stay disabled until the
 * logged-in broadcast finishes the activity, or until the failure broadcast or a cancelled Google
 * login re-enables them. The disabled state is saved across recreation, and the two receivers are
 * registered in onCreate and removed in onDestroy.
 */
package com.galmevia.neighborhoods;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends GalmeViaFragment implements View.OnClickListener {
	private static final String STATE_BUTTONS_ENABLED = "buttons_enabled";
	private Button	facebookLogin;
	private Button	googleLogin;
	/**
	 * Saved in onSaveInstanceState and restored in onCreateView, so a rotation mid-login keeps the
	 * buttons locked.
	 */
	private boolean buttonsEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Notifications.register(loggedInReceiver, Notifications.loggedIn);
		Notifications.register(logInFailedReceiver, Notifications.logInFailed);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		facebookLogin = (Button) view.findViewById(R.id.login_button_facebook);
		facebookLogin.setOnClickListener(this);
		googleLogin = (Button) view.findViewById(R.id.login_button_google);
		googleLogin.setOnClickListener(this);

		TextView privacyAndTerms = (TextView) view.findViewById(R.id.login_privacy_and_terms);
		privacyAndTerms.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (savedInstanceState != null)
			buttonsEnabled = savedInstanceState.getBoolean(STATE_BUTTONS_ENABLED);
		// Runs after both buttons are found, since setButtonsEnabled dereferences them.
		setButtonsEnabled(buttonsEnabled);
		
		return view;
	}

	@Override
	public void onDestroy() {
		Notifications.unregister(loggedInReceiver);
		Notifications.unregister(logInFailedReceiver);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_BUTTONS_ENABLED, buttonsEnabled);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_button_facebook || v.getId() == R.id.login_button_google)
			setButtonsEnabled(false);

		switch (v.getId()) {
		case R.id.login_button_facebook:
			// The last argument tells the two providers apart: 0 for Facebook, 1 for Google.
			Analytics.sendEvent("ui_action", "button_press", "login", 0l);
			doFacebookLogin();
			break;
		case R.id.login_button_google:
			Analytics.sendEvent("ui_action", "button_press", "login", 1l);
			((LoginActivity) getActivity()).doGoogleLogin();
			break;
		}
	}

	private void doFacebookLogin() {
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		// Only the email permission is asked for; the user model receives session state changes,
		// and the login result reaches the session through LoginActivity.onActivityResult.
		Session.OpenRequest openRequest = new Session.OpenRequest(getActivity()).setPermissions(permissions).setCallback(AppModel.getSharedModel().getUserModel());
		Session session = new Session.Builder(getActivity()).build();
		// The new session is made active before opening, so the forwarding in the activity finds
		// it.
		Session.setActiveSession(session);
		session.openForRead(openRequest);
	}

	// google login is handled in the activity, but passed on here for
	// continued processing once Google has OKed the use of credentials
	public void googleLoggedIn() {
		AppModel.getSharedModel().getUserModel().doGalmeViaLogin(UserModel.LoginType.Google);
	}

	public void googleLoginCancelled() {
		setButtonsEnabled(true);
	}

	private void setButtonsEnabled(boolean enabled) {
		buttonsEnabled = enabled;
		// The spinner shows exactly while the buttons are disabled.
		getActivity().setProgressBarIndeterminateVisibility(!enabled);
		facebookLogin.setEnabled(enabled);
		googleLogin.setEnabled(enabled);
	}

	/**
	 * Success hands off to the activity, which sets the logged-in result and finishes.
	 */
	private BroadcastReceiver loggedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((LoginActivity) getActivity()).didLogIn();
		}
	};

	private BroadcastReceiver logInFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-enables the buttons before the dialog so the user can retry, and reports the
			// failure to Crashlytics as a non-fatal exception.
			setButtonsEnabled(true);
			Util.Log("Showing login failed dialog.");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.log_in_failed);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			Crashlytics.logException(new Exception("Walk Score Login failed."));
		}
	};
}
