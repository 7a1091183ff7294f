package com.mivorio.dev588280.app716375;

	final class TrackInfoFallbackRunnable implements Runnable {
		final Audio233982 activity;
		final AudioItem item;
		
		TrackInfoFallbackRunnable(Audio233982 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Shows the info dialog with only the item's title and description; metadata fields
			// are cleared first so earlier values don't show.
			activity.removeDialog(Audio233982.DIALOG_GET_TRACK_INFO);
			activity.recycleTrackInfoImage();
			activity.fillInTrackTypes();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.fetchAndResizeImageForDialog();
			activity.showingTrackInfo = true;
			activity.showDialog(Audio233982.DIALOG_TRACK_INFO);
		}
		
	}
