package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class Audioplayer_1611630153_bda2bded26_TrackInfoFailedRunnable implements Runnable
{
    final Audioplayer_1611630612_e517fa38aa this$0;
    
    Audioplayer_1611630153_bda2bded26_TrackInfoFailedRunnable(final Audioplayer_1611630612_e517fa38aa this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
