package com.LanvoRix.music;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a long toast when track info can't be fetched.
 */
final class ShowTrackInfoError implements Runnable
{
    final Audio586617 owner;

    ShowTrackInfoError(Audio586617 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The wait dialog is removed, not just dismissed, so it is built anew the next time it is
        // shown.
        owner.removeDialog(Audio586617.DIALOG_WAIT_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
