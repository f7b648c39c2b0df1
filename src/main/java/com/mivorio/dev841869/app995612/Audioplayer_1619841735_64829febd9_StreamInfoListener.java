package com.mivorio.dev841869.app995612;

/**
 * Download listener tied to one item; it hands stream metadata for that item to the outer
 * instance.
 */
final class Audioplayer_1619841735_64829febd9_StreamInfoListener
implements DownloadCallbacks.DownloadListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1611630612_e517fa38aa this$0;

    Audioplayer_1619841735_64829febd9_StreamInfoListener(Audioplayer_1611630612_e517fa38aa audioplayer_1619841735_64829febd9, AudioItem audioItem) {
        this.this$0 = audioplayer_1619841735_64829febd9;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response text in lastBadHtml; any other error is ignored
        // here.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
