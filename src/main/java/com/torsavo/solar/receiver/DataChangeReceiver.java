package com.torsavo.solar.receiver;

import android.content.BroadcastReceiver;

/**
 * Receiver for the broadcasts that a Device sends when its data changes. Screens subclass it and
 * register it for the actions they need.
 */
public abstract class DataChangeReceiver extends BroadcastReceiver {
    public static final String ACTION_DATA_CHANGE = "com.digimax.converter.datachange";
}
