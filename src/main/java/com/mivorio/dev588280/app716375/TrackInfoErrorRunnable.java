package com.mivorio.dev588280.app716375;

import android.widget.Toast;

	final class TrackInfoErrorRunnable implements Runnable {
		final Audio233982 activity;

		TrackInfoErrorRunnable(Audio233982 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// The progress dialog is closed before the toast reports that the lookup failed.
			activity.removeDialog(Audio233982.DIALOG_GET_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
	}
