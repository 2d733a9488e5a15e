package com.quadator.push.msg;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the account sign-in screen, which is not rebuilt here: it signs nobody in, so no
 * access token comes back to PushDemoActivity, and it closes at once.
 */
public class LoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing in onCreate sends the activity straight to onDestroy, so it never resumes or
		// shows.
		finish();
	}
}
