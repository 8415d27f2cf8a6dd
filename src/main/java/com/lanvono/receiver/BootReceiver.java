/*
 * Re-arms the periodic refresh when this broadcast arrives: it reads the stored interval in hours
 * and registers a repeating, device-waking alarm that starts NotificationService once per
 * interval, with the first run one full interval from now.
 */
package com.lanvono.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanvono.service.NotificationService;
import com.lanvono.utility.SharedPreferencesManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        int refreshInterval = SharedPreferencesManager.getRefreshInterval(context);
        
        //A non-positive interval means no refresh alarm is scheduled.
        if(refreshInterval>0) {
            AlarmManager refreshAlarm= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent startService = new Intent(context, NotificationService.class);
            PendingIntent pendingService = PendingIntent.getService(context, 0, startService, 0);
            // Any alarm already registered with an equivalent PendingIntent (same service, request
            // code 0) is cleared before the new schedule is set.
            refreshAlarm.cancel(pendingService);
            // INTERVAL_HOUR is a long, so the product is computed in long and cannot overflow int;
            // an interval of 3 gives 3 × 3,600,000 = 10,800,000 ms.
            refreshAlarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                     SystemClock.elapsedRealtime()+refreshInterval*AlarmManager.INTERVAL_HOUR,
                                     refreshInterval*AlarmManager.INTERVAL_HOUR, pendingService);

        }
    }
}
