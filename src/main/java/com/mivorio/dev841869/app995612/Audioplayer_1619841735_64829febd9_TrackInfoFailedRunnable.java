package com.mivorio.dev841869.app995612;

import android.widget.Toast;

final class Audioplayer_1619841735_64829febd9_TrackInfoFailedRunnable
implements Runnable {
    final /* synthetic */ Audioplayer_1611630612_e517fa38aa this$0;

    Audioplayer_1619841735_64829febd9_TrackInfoFailedRunnable(Audioplayer_1611630612_e517fa38aa audioplayer_1619841735_64829febd9) {
        this.this$0 = audioplayer_1619841735_64829febd9;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
