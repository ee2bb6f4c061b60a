package com.dalviza.dynamite.Fuazan;

final class AudioplayerActivity$18 implements Runnable {
	final com.dalviza.dynamite.Fuazan.AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$18(com.dalviza.dynamite.Fuazan.AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
        // This fills in the track details without looking up any info. Only the title and path
        // come from the item, and every other field is empty.
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        AudioplayerActivity.access$5100(activity);
        // The flag is set before dialog 2 is shown.
        activity.trackInfoShown = true;
        activity.showDialog(2);
	}
}
