package com.LanvoRix.music;

/**
 * Playlist callback that shows track info for one item; on error it records only codes -3 and -1.
 */
final class Audio586617$16 implements StreamInfoFetcher.PlaylistListener
{
    final Audio586617 owner;
    final AudioItem item;

    Audio586617$16(Audio586617 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo playlist)
    {
        owner.showTrackInfo(item, playlist);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // For these codes s is kept as lastBadHtml; every other code is ignored.
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
