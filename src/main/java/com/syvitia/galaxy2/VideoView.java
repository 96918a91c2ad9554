/*
 * A VideoView that, once constructed, is pointed at the app's raw resource "opening" through an
 * android.resource URI; starting playback is left to its user.
 */
package com.syvitia.galaxy2;

import android.content.Context;
import android.net.Uri;

/**
 * Plays the opening video, res/raw/opening.
 */
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
		setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + com.syvitia.android.galaxyonline3_beta.R.raw.opening));
	}
}
