/*
 * Runnable that removes the owner's wait dialog, resets and prepares the track info dialog, fills
 * it only from the item's title and description with artist, album, year and shoutcast blanked,
 * then shows it.
 */
package com.LanvoRix.music;

final class ShowPlainTrackInfo implements Runnable
{
    final Audio586617 owner;
    final AudioItem item;

    ShowPlainTrackInfo(Audio586617 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio586617.DIALOG_WAIT_TRACK_INFO);
        Audio586617.resetTrackInfo(owner);
        Audio586617.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio586617.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio586617.DIALOG_TRACK_INFO);
    }
}
