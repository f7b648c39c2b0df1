package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoFailedRunnable implements Runnable
{
	final Audioplayer_1611630612_e517fa38aa this$0;

	AudioplayerActivity_TrackInfoFailedRunnable(Audioplayer_1611630612_e517fa38aa activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
