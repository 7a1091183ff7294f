/*
 * Receives track metadata for one audio item and fills the Audio233982 activity's track info
 * fields. The title and description come from the item, while artist, album and year come from the
 * metadata, or are empty when none arrives. It then shows the info dialog, and a failure is passed
 * on to the activity's onTrackInfoFailed.
 */
package com.mivorio.dev588280.app716375;

	final class TrackInfoLoadedCallback implements TrackMetadataListener {
		final Audio233982 activity;
		final AudioItem item;
		
		TrackInfoLoadedCallback(Audio233982 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadata(TrackMetadata trackData) {
			// The progress dialog is removed before the info dialog is shown with the new fields.
			activity.removeDialog(Audio233982.DIALOG_GET_TRACK_INFO);
			activity.recycleTrackInfoImage();
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with the metadata fields blank.
			if (trackData != null) {
				activity.trackInfoArtist = trackData.artist;
				activity.trackInfoAlbum = trackData.album;
				activity.trackInfoYear = trackData.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// The Shoutcast field is always cleared here, so a value left from an earlier lookup
			// does not show.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.fetchAndResizeImageForDialog();
			activity.showingTrackInfo = true;
			activity.fillInTrackTypes();
			activity.showDialog(Audio233982.DIALOG_TRACK_INFO);
		}

		@Override
		public final void onMetadataFailed() {
			activity.onTrackInfoFailed();
		}
		
	}
