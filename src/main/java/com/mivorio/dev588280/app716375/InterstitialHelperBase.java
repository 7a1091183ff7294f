/*
 * An abstract base for interstitial helpers. show() stores an action and runs it before the
 * interstitial, instead of it, or after it, as getState() dictates, and onClosed and onFailed run
 * it for the close states. Every path that runs the action also resets InterstitialController. The
 * static fields are shared by all subclasses: a single receiver listens for playback state
 * broadcasts and, when asked through pendingItem, records the item that was playing at a pause.
 */
package com.mivorio.dev588280.app716375;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;

	static Context context;
	static boolean paused;
	static AudioItem currentItem;
	/**
	 * While true, the next Paused broadcast stores its item in currentItem and clears this flag.
	 */
	static boolean pendingItem;

	private static AudioServiceReceiver audioReceiver;
	private Runnable pendingAction;

	protected abstract boolean isLoaded();

	protected abstract int getState();

	protected abstract boolean canShow(Activity activity);

	protected abstract boolean shouldShow(Activity activity);

	/**
	 * Only ON_CLOSE_OR_FAILURE runs the action on failure, but the controller is reset either way.
	 */
	protected final void onFailed() {
		if (getState() == InterstitialState.ON_CLOSE_OR_FAILURE)
			runPendingAction();
		InterstitialController.reset();
	}

	protected void onActivityReady(Activity activity) {
	}

	protected final void onClosed() {
		if (getState() == InterstitialState.ON_CLOSE || getState() == InterstitialState.ON_CLOSE_OR_FAILURE)
			runPendingAction();
		InterstitialController.reset();
	}

	/**
	 * Registers at most once. Later calls do nothing until unregisterReceiver clears the field.
	 */
	static void registerReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					Constants.BROADCAST_STATE_CHANGED);
			intentFilter.addCategory(Constants.BROADCAST_CAT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, intentFilter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Clearing after running means each action runs at most once, even when both show and
			// onClosed reach it.
			pendingAction = null;
		}
	}

	public final boolean show(Activity activity, Runnable pendingAction) {
		this.pendingAction = pendingAction;
		// For BEFORE_SHOW the action runs before shouldShow, so the call at 329 finds nothing left
		// to run.
		if (getState() == InterstitialState.BEFORE_SHOW) {
			runPendingAction();
			InterstitialController.reset();
		}
		boolean result = shouldShow(activity);
		// When nothing is shown, or in AFTER_SHOW, the action runs now. Otherwise it waits for
		// onClosed or onFailed.
		if (!result || getState() == InterstitialState.AFTER_SHOW) {
			runPendingAction();
			InterstitialController.reset();
		}

		return result;
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& Constants.BROADCAST_STATE_CHANGED.equals(intent
					.getAction())) {
				String currentState = intent
						.getStringExtra(Constants.EXTRA_STATE);
				// The state extra must hold the exact name of a PlaybackState constant, or valueOf
				// throws.
				switch (AudioService.PlaybackState.valueOf(currentState)) {
					case Paused:
						if (pendingItem) {
							currentItem = intent
									.getParcelableExtra(Constants.EXTRA_CURRENT_ITEM);
							pendingItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private static final class Constants {
		private Constants() {
		}

		static final String BROADCAST_CAT = "android.intent.category.DEFAULT";
		static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev588280.app716375.broadcast.STATE_CHANGED";
		static final String EXTRA_STATE = "com.mivorio.dev588280.app716375.extra.STATE";
		static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev588280.app716375.extra.CURRENT_ITEM";
	}
}
