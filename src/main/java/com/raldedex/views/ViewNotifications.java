/*
 * A banner 70 dp high that shows queued text messages one at a time. A Timer fires first after 100
 * ms and then every 5 seconds on its own thread, and it posts all view work to a Handler bound to
 * the constructing thread. Each tick takes the head of the queue, shows it in a reused TextView
 * that slides in and back out, and removes it from the queue. The canAnimate flag blocks further
 * messages until the animation's end callback detaches the TextView. With the queue empty, the
 * timer is cancelled and the view is hidden, and adding messages makes it visible and restarts the
 * timer.
 */
package com.raldedex.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldedex.utils.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ViewNotifications extends FrameLayout {
	
	/**
	 * The fixed id lets animateView and animateOut use findViewById to test whether the TextView
	 * is currently attached.
	 */
	private static final int ID_TEXTVIEW = 99;
	private static final long TIMER_PERIOD = 5000;
	/**
	 * Within one set, the text slides in from 500 to 1000 ms and out from 4000 to 4500 ms, so it
	 * finishes 500 ms before the next 5000 ms tick.
	 */
	private static final long ANIM_OFFSET_OUT = 4000;
	private static final long ANIM_OFFSET_IN = 500;
	private static final long ANIM_IN = 500;
	private static final long ANIM_OUT = 500;

    /**
     * The head at index 0 is shown next; the first constructor keeps the caller's list itself, so
     * the caller's later changes reach the queue.
     */
    private ArrayList<InfoMessage> mInfoMessages;
	private int heightParent;
	private TextView tvMessage;
	private Handler mHandler;
	private Timer timer;
	/**
	 * Set false when a message is shown and true again only when its animation ends, so ticks in
	 * between do nothing.
	 */
	private boolean canAnimate;



    public ViewNotifications(Context context, ArrayList<InfoMessage> infoMessages) {
        super(context);
        mInfoMessages = infoMessages;

        // The same pixel height is used as the slide distance in animateView.
        heightParent = Util.convertDpToPixel(70, context);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, heightParent);
		setLayoutParams(params);

        // The Handler is created on the constructing thread, and the timer thread hands every view
        // change to it.
        mHandler = new Handler();
        canAnimate = true;

        startTimer();
    }
   
	public ViewNotifications(Context context, InfoMessage infoMessage) {
		super(context);
        mInfoMessages = new ArrayList<InfoMessage>();
        mInfoMessages.add(infoMessage);

		heightParent = Util.convertDpToPixel(70, context);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, heightParent);
		setLayoutParams(params);
		
        mHandler = new Handler();
        canAnimate = true;
		startTimer();
	}

    /**
     * A null queue, possible only through the list constructor, makes this do nothing; startTimer
     * is a no-op while a timer already exists.
     */
    public void addMessage(InfoMessage infoMessage) {
        if (mInfoMessages != null) {
            mInfoMessages.add(infoMessage);

            setVisibility(VISIBLE);
            startTimer();
        }
    }

    public void addMessages(ArrayList<InfoMessage> infoMessages) {
        // Null or empty input is ignored, so the view is never made visible with nothing queued.
        if (mInfoMessages != null && infoMessages != null && infoMessages.size() > 0) {
            mInfoMessages.addAll(infoMessages);

            setVisibility(VISIBLE);
            startTimer();
        }
    }
	
	private synchronized void startTimer() {
		// The null check keeps a single Timer; calls while one exists return without scheduling
		// anything.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (canAnimate) {
                        if (mInfoMessages != null && mInfoMessages.size() > 0) {
                            // The head is only read here on the timer thread and is removed later
                            // on the Handler thread, after it is displayed.
                            final InfoMessage currentInfo = mInfoMessages.get(0);

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    // The TextView is built once and reused; it is added for each
                                    // message and removed when that message's animation ends.
                                    if (tvMessage == null) {
                                        tvMessage = new TextView(getContext());
                                        tvMessage.setTextColor(Color.WHITE);
                                        tvMessage.setGravity(Gravity.CENTER);
                                        tvMessage.setId(ID_TEXTVIEW);
                                        tvMessage.setMaxLines(2);
                                        int padding = Util.convertDpToPixel(10, getContext());
                                        tvMessage.setPadding(padding, padding, padding, padding);
                                    }

                                    tvMessage.setText(currentInfo.message);
                                    tvMessage.setBackgroundColor(currentInfo.background);

                                    addView(tvMessage);
                                    animateView();

                                    // Removing the head and clearing canAnimate happen together,
                                    // so the next tick cannot show the same message again.
                                    mInfoMessages.remove(0);
                                    canAnimate = false;
                                }
                            });
                        }
                        else {
                            // With the queue empty the timer stops and the view goes GONE.
                            // addMessage or addMessages starts it again. A message added before
                            // this job runs keeps the timer going.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The queue is checked again because a message may have been
                                    // added between the tick and this job.
                                    if (timer != null && (mInfoMessages == null || mInfoMessages.isEmpty())) {
                                        timer.cancel();
                                        timer = null;

                                        animateOut();
                                        setVisibility(GONE);
                                    }
                                }
                            });
                        }
					}
				}
			}, 100, TIMER_PERIOD);
		}
	}
	
	private void animateView() {
		if (findViewById(ID_TEXTVIEW) != null) {
		    tvMessage.clearAnimation();
		    AnimationSet animSet = new AnimationSet(true);

            // The first step starts one full banner height above its resting place and slides down
            // to zero.
            TranslateAnimation translate = new TranslateAnimation(0, 0, -heightParent, 0);
		    translate.setDuration(ANIM_IN);
		    translate.setStartOffset(ANIM_OFFSET_IN);
		    translate.setFillAfter(true);
		    animSet.addAnimation(translate);

		    // The second step runs on the already shown text and moves it back up by the banner
		    // height.
		    translate = new TranslateAnimation(0, 0, 0, -heightParent);
		    translate.setDuration(ANIM_OUT);
		    translate.setFillAfter(true);
		    translate.setStartOffset(ANIM_OFFSET_OUT);
		    animSet.addAnimation(translate);

		    tvMessage.startAnimation(animSet);
		    animSet.setAnimationListener(new Animation.AnimationListener() {
		    	
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Detaching the view and resetting the flag on the Handler thread is what lets
					// a later tick show the next message.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							removeView(tvMessage);
							canAnimate = true;
						}
					});
				}
			});
		}
	}
	
	private void animateOut() {
		if (findViewById(ID_TEXTVIEW) != null) {
			tvMessage.clearAnimation();
			// This runs only if the TextView is still attached; it shifts 100 px right and up over
			// 500 ms with no fill, while the caller hides the whole view at once.
			TranslateAnimation translate = new TranslateAnimation(0, 100, 0, -100);
			translate.setDuration(ANIM_OUT);
			tvMessage.startAnimation(translate);

            Util.loge("ULTIMA ANIMACION OUT");
		}
	}

	/**
	 * This stops ticks without hiding the view, and the Timer thread runs until it is cancelled; a
	 * later addMessage starts a new timer.
	 */
	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}


    /**
     * An immutable pair of text and background color int, which the tick reads directly through
     * outer class access.
     */
    public static final class InfoMessage {
        private final String message;
        private final int background;


        public InfoMessage(String message, int background) {
            this.message = message;
            this.background = background;
        }
    }
}
