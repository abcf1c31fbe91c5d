/*
 * An Android Service whose onBind returns null, so it accepts no bindings and defines no other
 * work.
 */
package cn.garrovan.dance_luo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MoveService extends Service {

    public MoveService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
