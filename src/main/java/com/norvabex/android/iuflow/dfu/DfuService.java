package com.norvabex.android.iuflow.dfu;

import android.app.Activity;

import com.norvabex.android.iuflow.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's firmware update service; its notification opens MainActivity.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
