/*
 * Shows a full-screen video ad. It reads the clip URI, JSON options and click URL from the intent,
 * stacks a VideoAdsUI overlay above a VideoView, and hands the overlay its skip, link and tap
 * actions. Timers start once the clip is prepared. On completion, skip is enabled, and the
 * activity finishes itself if the ad still cannot be skipped.
 */
package com.cydevan.beacon.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a video ad with VideoAdsUI over it.
 */
public class VideoAdsActivity extends Activity
{
	public static final String EXTRA_VIDEO_URI = "videoUri";
	/** JSON options that VideoAdsUI parses: userClosable, minViewTimeSeconds, linkDisabled, rewardable. */
	public static final String EXTRA_OPTIONS = "options";
	public static final String EXTRA_CLICK_URL = "clickUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final VideoView videoView = new VideoView(this);
		final VideoAdsUI adsUI = new VideoAdsUI(this, videoView, intent.getStringExtra(EXTRA_OPTIONS));

		FrameLayout layout = new FrameLayout(this);
		layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the VideoView, so it draws on top and gets touches first; the example's
		// findVideoView relies on the VideoView being child 0.
		layout.addView(adsUI, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		adsUI.setOnSkipRunnable(this::finish);
		adsUI.setOnLinkRunnable(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra(EXTRA_CLICK_URL)))));
		adsUI.setOnClickListener(v -> adsUI.changeVisibility());

		videoView.setOnPreparedListener(player -> adsUI.startTimers());
		videoView.setOnCompletionListener(player ->
		{
			adsUI.enableSkip();
			// An ad that the user may never close ends with its clip.
			if (!adsUI.canSkip())
			{
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_VIDEO_URI)));
		videoView.start();
	}
}
