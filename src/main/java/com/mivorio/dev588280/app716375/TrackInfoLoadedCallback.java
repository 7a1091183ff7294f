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
			// Dialog 3 is removed before dialog 2 is shown with the new fields.
			activity.removeDialog(3);
			activity.recycleTrackInfoImage();
			activity.trackInfoTitle = item.title;
			if (trackData != null) {
				activity.trackInfoArtist = trackData.artist;
				activity.trackInfoAlbum = trackData.album;
				activity.trackInfoYear = trackData.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.fetchAndResizeImageForDialog();
			activity.showingTrackInfo = true;
			activity.fillInTrackTypes();
			activity.showDialog(2);
		}

		@Override
		public final void onMetadataFailed() {
			activity.onTrackInfoFailed();
		}
		
	}
