/*
 * A screen that offers to share the app on Facebook. The share button signs in and then posts the
 * share_content text to the wall; every outcome ends in a toast and closes the screen. The other
 * button closes the screen with nothing posted.
 */
package com.ixbebex.social.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.Facebook;
import com.ixbebex.R;

/**
 * Asks to share the app on the user's Facebook wall, signs in and posts share_content.
 */
public class ShareOnFacebook extends Activity {

	private static final String APP_ID = "000000000000000";

	private Facebook facebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_dialog);
		facebook = new Facebook(APP_ID);

		findViewById(R.id.FacebookShareButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				facebook.signIn(ShareOnFacebook.this, new Facebook.SignInListener() {
					public void onSignedIn() {
						// The post is made only after a granted sign-in; if postOnWall returns
						// false, the failure toast is shown instead.
						if (facebook.postOnWall(getString(R.string.share_content)))
							showToast(R.string.alert_posted_on_wall);
						else
							showToast(R.string.alert_post_fb_failed);
					}

					public void onCancel() {
						showToast(R.string.alert_auth_fb_canc);
					}

					public void onError(String reason) {
						showToast(R.string.alert_auth_fb_failed);
					}
				});
			}
		});

		findViewById(R.id.FacebookShareNotButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * This also finishes the screen, so each of the three sign-in outcomes ends it.
	 */
	private void showToast(int message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		finish();
	}
}
