/*
 * Robolectric tests for the video ad activity's controls: skip countdown, skip button, back key,
 * click-through link, close image and tap-to-show toolbar. Each test starts the ad with a JSON
 * options string through startVideoAd and finds views by tag in the window's decor view. It then
 * advances playback with play to move the countdown and progress, and reads a skip or close as the
 * activity finishing.
 */
package com.cydevan.beacon.ads;

import static com.cydevan.beacon.example.UnityHostExample.findVideoView;
import static com.cydevan.beacon.example.UnityHostExample.play;
import static com.cydevan.beacon.example.UnityHostExample.startVideoAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsActivityTest
{
    private VideoAdsActivity activity;

    private void start(String options)
    {
        // Every ad here is started with 30000; the toolbar test's 0:24 left after 6000 ms played
        // fits a 30-second video.
        activity = startVideoAd(options, 30000).get();
    }

    private View find(String tag)
    {
        // The search covers the whole window, so a view that was removed gives null, which several
        // tests assert.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void pressBack()
    {
        // Only ACTION_DOWN is sent, so back must be handled on the down event alone for it to
        // close the ad.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void closableAdCountsDownThenSkips()
    {
        start("{\"userClosable\": true, \"minViewTimeSeconds\": 5}");
        assertEquals("5", ((TextView) find("skip_timer")).getText().toString());

        play(findVideoView(activity), 2000);
        // Countdown trace: minViewTimeSeconds 5 minus 2000 ms played leaves 3.
        assertEquals("3", ((TextView) find("skip_timer")).getText().toString());
        assertFalse(find("skip_btn").getVisibility() == View.VISIBLE);
        // Back is ignored while the countdown is still running.
        pressBack();
        assertFalse(activity.isFinishing());

        play(findVideoView(activity), 3000);
        // After 2000 + 3000 = 5000 ms the timer view is gone and the skip button is visible.
        assertNull(find("skip_timer"));
        assertEquals(View.VISIBLE, find("skip_btn").getVisibility());
        find("skip_btn").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backSkipsOnceSkippingIsAllowed()
    {
        // A minimum view time of 0 lets skipping start at once, so the first back press finishes
        // the activity.
        start("{\"userClosable\": true, \"minViewTimeSeconds\": 0}");
        pressBack();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonClosableAdCannotBeSkipped()
    {
        start("{\"userClosable\": false}");
        assertNull(find("skip_timer"));

        // Even after the full 30000 ms, back does not close a non-closable ad.
        play(findVideoView(activity), 30000);
        pressBack();
        assertFalse(activity.isFinishing());

        // Calling the VideoView's completion listener directly simulates playback ending, and only
        // that finishes this ad.
        shadowOf(findVideoView(activity)).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkOpensTheClickUrlUnlessDisabled()
    {
        start("{\"userClosable\": true, \"linkDisabled\": true}");
        assertNull(find("goto_btn"));

        // Calling start again replaces the activity field, so this half works on a new activity;
        // the landing URL is not in the options, so it comes from startVideoAd's setup.
        start("{\"userClosable\": true}");
        find("goto_btn").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.example/landing", opened.getDataString());
    }

    @Test
    public void rewardableAdShowsTheCloseImage()
    {
        start("{\"userClosable\": true, \"rewardable\": true}");
        ImageButton skip = (ImageButton) find("skip_btn");

        // The expected drawable is looked up by name at run time and compared with the resource
        // the skip button's image was created from.
        int close = activity.getResources().getIdentifier("cydevan_ads_close_btn_selector", "drawable", activity.getPackageName());
        assertEquals(close, shadowOf(skip.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapShowsTheToolbarWithTimeLeftAndProgress()
    {
        start("{\"userClosable\": true}");
        play(findVideoView(activity), 6000);
        // The tap goes to the second child of the content root's first child, so this depends on
        // the activity's view order.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();

        assertEquals(View.VISIBLE, find("progress_toolbar").getVisibility());
        // 30000 − 6000 = 24000 ms left shows as 0:24; 6000 of 30000 is one fifth, giving progress
        // 200.
        assertEquals("0:24", ((TextView) find("progress_timer")).getText().toString());
        assertEquals(200, ((ProgressBar) find("progress_bar")).getProgress());
    }
}
