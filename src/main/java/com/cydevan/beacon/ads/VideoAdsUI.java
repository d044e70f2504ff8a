/*
 * Overlays a video ad's controls on a VideoView, configured from a JSON string that sets whether
 * the ad may be closed, the minimum view time, whether a link button shows and whether the close
 * icon is the rewardable one. The constructor inflates the layout and wires the skip and link
 * buttons to runnables supplied later through the setters. startTimers must run once the player
 * knows its duration; it starts a self-reposting loop that counts down the skip label, swaps it
 * for the skip button, and refreshes the toolbar's remaining time and progress. changeVisibility
 * fades the toolbar, and detaching stops the loop.
 */
package com.cydevan.beacon.ads;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

class VideoAdsUI extends RelativeLayout
{
	private Runnable m_skipClickRunnable;
	private Runnable m_linkClickRunnable;
	private VideoView m_player;
	private View m_toolbar;
	private TextView m_timerLabel;
	private ProgressBar m_progressBar;
	private ImageButton m_skipButton;
	private TextView m_skipLabel;
	/**
	 * Milliseconds the ad must play before skipping is allowed: -1 means never closable, 0 means
	 * closable at once.
	 */
	private int m_skipInterval = 0;
	/**
	 * Remaining milliseconds until skip; the update loop only ever lowers it.
	 */
	private int m_skipTimer = 0;
	private boolean m_toolbarHidden = true;
	private AlphaAnimation m_toolbarAnimation = null;
	private Runnable m_updateRunnable;
	
	VideoAdsUI(Context context, VideoView videoView, String jsonData)
	{
		super(context);
		
		boolean userClosable = false;
		boolean rewardable = false;
		boolean linkDisabled = false;
		
		m_player = videoView;
		m_skipInterval = 0;
		
		// If parsing throws, flags read before the failure keep their values and the rest keep
		// their defaults; a failure on the whole string leaves m_skipInterval at 0, which enables
		// skipping at once.
		try
		{
			JSONObject jsonObject = new JSONObject(jsonData);
			userClosable = jsonObject.has("userClosable") ? jsonObject.getBoolean("userClosable") : false;
			linkDisabled = jsonObject.has("linkDisabled") ? jsonObject.getBoolean("linkDisabled") : false;
			
			if (userClosable)
			{
				if (jsonObject.has("minViewTimeSeconds"))
				{
					// For example, minViewTimeSeconds 5 gives 5000; userClosable without this key
					// leaves 0.
					m_skipInterval = jsonObject.getInt("minViewTimeSeconds") * 1000;
				}
			}
			else
			{
				m_skipInterval = -1;
			}
			
			rewardable = jsonObject.has("rewardable") ? jsonObject.getBoolean("rewardable") : false;
		}
		catch (JSONException e)
		{	
		}
		
		m_skipTimer = m_skipInterval;
		
		// The layout is looked up by name and its views by tag, so it must provide goto_btn,
		// progress_toolbar, progress_timer, progress_bar, skip_btn and skip_timer.
		int viewId = getContext().getResources().getIdentifier("cydevan_ads_video_layout", "layout", getContext().getPackageName());
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(viewId, this, true);
		
		final ImageButton gotoButton = findViewWithTag("goto_btn");
		if (!linkDisabled)
		{
			gotoButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (m_linkClickRunnable != null)
					{
						m_linkClickRunnable.run();
					}
				}
			});
		}
		else
		{
			// hide goto button when link is not allowed.
			// also remove the button from the UI hierarchy in order to disable touch focus on it.
			gotoButton.setVisibility(View.GONE);
			this.removeView(gotoButton);
		}
		
		m_toolbar = findViewWithTag("progress_toolbar");
		m_timerLabel = m_toolbar.findViewWithTag("progress_timer");
		m_progressBar = m_toolbar.findViewWithTag("progress_bar");
		
		m_skipButton = findViewWithTag("skip_btn");
		m_skipLabel = findViewWithTag("skip_timer");
		
		if (rewardable)
		{
			// show rewardable close button
			int closeButtonResource = this.getContext().getResources().
					getIdentifier("cydevan_ads_close_btn_selector", "drawable", getContext().getPackageName());
			
			m_skipButton.setImageResource(closeButtonResource);
		}
		
		if (m_skipInterval >= 0)
		{
			m_skipButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (m_skipClickRunnable != null)
					{
						m_skipClickRunnable.run();
					}
				}
			});
		}
		else
		{
			// hide skip layout when close is not allowed.
			// also remove the skip layout from the UI hierarchy in order to disable touch focus on it.
			m_skipLabel.setVisibility(View.GONE);
			this.removeView(m_skipLabel);
			m_skipLabel = null;
		}
		
		m_updateRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final int currentPosition = m_player.getCurrentPosition();

					if (m_skipLabel != null)
					{
						// Taking the minimum keeps the countdown from rising if the position moves
						// back; with an interval of 5000 and position 3200 the timer becomes 1800.
						m_skipTimer = Math.min(m_skipTimer, m_skipInterval - currentPosition);
						if (m_skipTimer <= 0)
						{
							enableSkip();
						}
						updateSkipLabel();
					}

					updateTimer();

					// Reposts itself every 50 ms while the toolbar is visible and every 100 ms
					// otherwise, until detached or the player throws.
					postDelayed(m_updateRunnable, getUpdateRate());
				}
				catch (IllegalStateException e)
				{
					// MediaPlayer might have been released
					setVisibility(View.GONE);
				}
			}
		};
		
		this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        requestFocus();
        
        // Before startTimers the label shows the configured delay, and a zero delay reveals the
        // skip button right away.
        if (m_skipInterval > 0)
        {
        	updateSkipLabel();
        }
        else if (m_skipInterval == 0)
        {
        	enableSkip();
        }
	}
	
	public void startTimers()
	{
		final int duration = m_player.getDuration();
		// Clamps the delay to the video length, so 30000 on a 15000 ms video becomes 15000; -1
		// stays -1 for any non-negative duration.
		m_skipInterval = Math.min(duration, m_skipInterval);
		m_skipTimer = m_skipInterval;
		
		if (m_skipInterval > 0)
        {
        	updateSkipLabel();
        }
		
		postDelayed(m_updateRunnable, getUpdateRate());
	}

	/**
	 * Enables back key to quit the video in the same manner as pressing the X.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			// Back is consumed even when skipping is not yet allowed, so it cannot dismiss the ad
			// during the minimum view time.
			if (this.canSkip() && m_skipClickRunnable != null)
			{
				m_skipClickRunnable.run();
			}
	        return true;
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Stops the update loop so it does not keep reposting after the view leaves the window.
		this.removeCallbacks(m_updateRunnable);
	}

	private void updateSkipLabel()
	{
		if (m_skipLabel != null)
		{
			if (m_skipTimer > 0)
			{
				// Rounds to the nearest second, so 2500 ms shows "3" and 1800 ms shows "2".
				m_skipLabel.setText(Long.toString(Math.round(m_skipTimer / 1000.0)));
			}
		}
	}
	
	private int getUpdateRate()
	{
		return (m_toolbar.getVisibility() == View.VISIBLE) ? 50 : 100;
	}

	private void updateTimer()
	{
		if (m_toolbar.getVisibility() != View.VISIBLE)
		{
			return;
		}
		
		int duration = m_player.getDuration();
		if (duration <= 0)
		{
			return;   // avoid division by zero
		}
		
		int currentPosition = m_player.getCurrentPosition();
		// Integer division truncates; duration 95000 and position 20000 give 75 seconds, shown as
		// "1:15".
		int timeLeft = (duration - currentPosition) / 1000;  // from milliseconds to seconds
		int minutes  = timeLeft / 60;
		int seconds  = timeLeft % 60;
		
		String timeStr = String.format("%d:%02d", minutes, seconds);
		m_timerLabel.setText(timeStr);
		
		// Position 20000 of 95000 gives 210 on the 0 to 1000 scale.
		int progress = (int)((double)currentPosition / duration * 1000);  // 0 ... 1000
		m_progressBar.setProgress(progress);
	}

	void enableSkip()
	{
		if (m_skipLabel == null)
		{
			return;
		}

		// remove the skip label from the UI hierarchy in order to disable touch focus on it.
		m_skipLabel.setVisibility(View.GONE);
		this.removeView(m_skipLabel);
		m_skipLabel = null;
		// canSkip tests this visibility, so showing the button is also what lets the back key
		// trigger the skip runnable.
		m_skipButton.setVisibility(View.VISIBLE);
	}

	void changeVisibility()
	{
		// Avoid toggling the visibility if the video stream is not available/ready.
		if (m_toolbarHidden && (m_player.getDuration() <= 0))
		{
			return;
		}

		float fAlphaStart = 0, fAlphaEnd = 0;
		if (m_toolbarHidden)
		{
			m_toolbarHidden = false;
			fAlphaStart = 0;
			fAlphaEnd = 1;
		}
		else
		{
			m_toolbarHidden = true;
			fAlphaStart = 1;
			fAlphaEnd = 0;
		}

		// A fade still running is cancelled, and the new one starts from its current alpha;
		// detaching its listener first keeps its end callback from hiding the toolbar or clearing
		// this field.
		if (m_toolbarAnimation != null)
		{
			m_toolbarAnimation.setAnimationListener(null);
			Transformation transformation = new Transformation();
			m_toolbarAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
			fAlphaStart = transformation.getAlpha();
			m_toolbarAnimation.cancel();
		}

		m_toolbarAnimation = new AlphaAnimation(fAlphaStart, fAlphaEnd);
		m_toolbarAnimation.setDuration(200);
		m_toolbarAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (m_toolbarHidden)
				{
					// Toolbar is still a touch target after fade-out!
					m_toolbar.setVisibility(View.INVISIBLE);
				}
				m_toolbarAnimation = null;
			}
		});

		if (!m_toolbarHidden)
		{
			// The toolbar must be visible before fading in, and refreshing the timer now shows
			// current values instead of stale ones; visibility also switches getUpdateRate to 50
			// ms.
			m_toolbar.setVisibility(View.VISIBLE);
			updateTimer();
		}
		m_toolbar.startAnimation(m_toolbarAnimation);
	}

	boolean canSkip()
	{
		return m_skipButton.getVisibility() == View.VISIBLE;
	}

	void setOnSkipRunnable(Runnable runnable)
	{
		m_skipClickRunnable = runnable;
	}

	void setOnLinkRunnable(Runnable runnable)
	{
		m_linkClickRunnable = runnable;
	}
}
