package com.dalviza.dynamite.Fuazan;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final com.dalviza.dynamite.Fuazan.AudioplayerActivity activity;
	
	AudioplayerActivity$19(com.dalviza.dynamite.Fuazan.AudioplayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        // Only dialog 3 is removed and a long toast is shown. No track fields or flags are
        // changed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
