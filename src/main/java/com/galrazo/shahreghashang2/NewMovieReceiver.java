/*
 * Starts NewMovieService each time the alarm broadcast arrives, using the receiving context.
 */
package com.galrazo.shahreghashang2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NewMovieReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent _service = new Intent(context, NewMovieService.class);
        context.startService(_service);
    }
}
