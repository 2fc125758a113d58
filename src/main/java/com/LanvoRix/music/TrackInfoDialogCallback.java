package com.LanvoRix.music;

/**
 * Fills the track info fields from a lookup result and opens the track info dialog, first closing
 * the wait dialog.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Audio586617 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio586617 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // Every field is set below, so nothing from an earlier track is left showing.
        owner.removeDialog(Audio586617.DIALOG_WAIT_TRACK_INFO);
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
        // Looked-up tracks have no SHOUTcast data, so that field stays blank.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio586617.updateTrackInfoViews(owner);
        // Prepared after the views are updated, unlike ShowPlainTrackInfo, which prepares before
        // setting the fields.
        owner.showingTrackInfo = true;
        Audio586617.prepareTrackInfoDialog(owner);
        owner.showDialog(Audio586617.DIALOG_TRACK_INFO);
    }
}
