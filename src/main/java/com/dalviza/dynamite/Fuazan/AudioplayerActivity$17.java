package com.dalviza.dynamite.Fuazan;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final com.dalviza.dynamite.Fuazan.AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$17(com.dalviza.dynamite.Fuazan.AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before any track fields change, and dialog 2 is shown only after all
		// of them are set.
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
        activity.trackTitle = item.title;
        // Missing track info gives empty strings rather than nulls for artist, album and genre.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        // Here access$5500 runs after the fields are set, while the Runnable variant calls it
        // before setting them.
        AudioplayerActivity.access$5100(activity);
        activity.trackInfoShown = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
	}
}
