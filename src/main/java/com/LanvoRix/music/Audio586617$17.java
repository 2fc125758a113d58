package com.LanvoRix.music;

/**
 * Fills the track info fields from a lookup result and opens dialog 2, first closing dialog 3.
 */
final class Audio586617$17 implements TrackInfoCallback
{
    final Audio586617 owner;
    final AudioItem item;

    Audio586617$17(Audio586617 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        owner.removeDialog(3);
        Audio586617.resetTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if(track != null)
        {
            owner.trackArtist = track.artist;
            owner.trackAlbum = track.album;
            owner.trackYear = track.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio586617.updateTrackInfoViews(owner);
        // Prepared after the views are updated, unlike the Runnable variant, which prepares before
        // setting the fields.
        owner.showingTrackInfo = true;
        Audio586617.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
