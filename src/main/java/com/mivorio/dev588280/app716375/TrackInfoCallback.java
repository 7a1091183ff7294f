/*
 * Forwards track info results for one audio item to the Audio233982 activity. Success passes the
 * item and the info on. Codes -1 and -3 store the failed URL in lastFailedHtml, and other codes
 * are ignored.
 */
package com.mivorio.dev588280.app716375;

	final class TrackInfoCallback implements TrackInfoListener {
		final Audio233982 activity;
		final AudioItem item;
		
		TrackInfoCallback(Audio233982 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(ShoutcastInfo info) {
			activity.onTrackInfoLoaded(item, info);
		}

		@Override
		public final void onTrackInfoFailed(String url, int responseCode) {
			switch (responseCode) {
				case -3:
				case -1:
					activity.lastFailedHtml = url;
					break;
				default:
					break;
			}
		}
		
	}
