/*
 * Starts this package's MainActivity in a new task on any broadcast it receives; the action is
 * only logged, not checked, and the new-task flag is required outside an activity.
 */
package za.co.brireria.vac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Config.TAG, "BootReceiver: android.intent.action.BOOT_COMPLETED");
        Intent i = new Intent();
        i.setClassName("za.co.brireria.vac", "za.co.brireria.vac.MainActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
