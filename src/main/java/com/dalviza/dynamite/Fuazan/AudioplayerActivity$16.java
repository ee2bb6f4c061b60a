package com.dalviza.dynamite.Fuazan;

final class AudioplayerActivity$16 implements StreamResolver.Callback {
	final com.dalviza.dynamite.Fuazan.AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$16(com.dalviza.dynamite.Fuazan.AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResolved(StreamInfo response) {
		// The resolved stream is passed on together with the item it was requested for.
		AudioplayerActivity.access$3300(activity, item, response);
    }
	
	@Override
	public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 record the failing url in errorUrl. Every other code is ignored.
        switch (errorCode) {
        case -1:
        case -3:
        	activity.errorUrl = url;
        	break;
        default:
        	break;
        }
	}
}
