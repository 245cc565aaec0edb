/*
 * Hosts the login fragment and returns a logged-in result to its caller, handing back the
 * post-login view it was started with. It routes activity results: its own Google request goes to
 * the fragment, and any other request code is passed to the active Facebook session.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.facebook.Session;

public class LoginActivity extends SecondaryActivity {
	public static final String EXTRA_POST_VIEW = "post_view";

	public static enum PostLoginView {
		CAMERA
	};

	private static final String			LOGIN_FRAGMENT_TAG		= "login_fragment";
	private static final int			REQUEST_CODE_GOOGLE_LOGIN	= 303;
	/**
	 * Offsets from RESULT_FIRST_USER keep these codes apart from the standard OK and cancelled
	 * results.
	 */
	public static final int				RESULT_LOGGED_IN		= RESULT_FIRST_USER + 1;
	public static final int				RESULT_LOG_IN_FAILED	= RESULT_FIRST_USER + 2;

	private PostLoginView postView;
	private LoginFragment				loginFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // show progress bar
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		postView = (PostLoginView) getIntent().getSerializableExtra(EXTRA_POST_VIEW);
		
		// see if a login fragment is already added; from a previous instantiation
		loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
		
		// if not, add this one
		if (loginFragment == null) {
			// Reusing a fragment found by tag keeps a recreated activity from stacking a second
			// login fragment.
			loginFragment = new LoginFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, loginFragment, LOGIN_FRAGMENT_TAG).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_GOOGLE_LOGIN) {
			// Any result other than RESULT_LOGGED_IN, including a plain cancel, re-enables the
			// login buttons.
			if (resultCode == RESULT_LOGGED_IN) {
				loginFragment.googleLoggedIn();
			} else {
				Util.Log("Google Login cancelled.");
				loginFragment.googleLoginCancelled();
			}
		} else if (null != Session.getActiveSession()) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	public void doGoogleLogin() {
		Intent intent = new Intent(this, GoogleLoginActivity.class);
		startActivityForResult(intent, REQUEST_CODE_GOOGLE_LOGIN);
    }
	
	public void didLogIn() {
		Intent intent = new Intent();
		// postView may be null when the caller sent no extra.
		intent.putExtra(EXTRA_POST_VIEW, postView);
		setResult(RESULT_LOGGED_IN, intent);
		finish();
	}
}
