package com.LanvoRix.music;

/**
 * Stream info callback that shows track info for one item; on error it records only codes -3 and -1.
 */
final class StreamTrackInfoListener implements StreamInfoFetcher.Listener
{
    final Audio586617 owner;
    final AudioItem item;

    StreamTrackInfoListener(Audio586617 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int code)
    {
        switch(code)
        {
        default:
            return;

        // For these codes uri is kept as lastBadHtml; every other code is ignored.
        case -3: 
        case -1: 
            // Only the latest such URI is kept; each one overwrites the one before.
            owner.lastBadHtml = uri;
            break;
        }
    }
}
