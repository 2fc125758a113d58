package com.LanvoRix.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info can't be fetched.
 */
final class Audio586617$19 implements Runnable
{
    final Audio586617 owner;

    Audio586617$19(Audio586617 audio586617)
    {
        owner = audio586617;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
