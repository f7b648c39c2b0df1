package com.mivorio.dev841869.app995612;

/**
 * The item is captured at creation, and the callbacks use it, not whatever item is current when
 * they run.
 */
final class Audioplayer_1611630153_bda2bded26_StreamInfoListener implements DownloadCallbacks.DownloadListener
{
    final Audioplayer_1611630612_e517fa38aa this$0;
    final AudioItem val$item;
    
    Audioplayer_1611630153_bda2bded26_StreamInfoListener(final Audioplayer_1611630612_e517fa38aa this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
