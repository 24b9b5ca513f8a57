package com.torsavo.solar.module;

import android.content.Context;
import android.content.Intent;

import com.torsavo.solar.receiver.DataChangeReceiver;

/**
 * A module known by its address. dataChange tells the screens that its data has changed.
 */
public class BaseModule {
    protected Context mContext;
    private String mAddress;

    public BaseModule(Context context, String address) {
        mContext = context;
        mAddress = address;
    }

    protected void dataChange() {
        mContext.sendBroadcast(new Intent(DataChangeReceiver.ACTION_DATA_CHANGE));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BaseModule && mAddress.equals(((BaseModule) obj).mAddress);
    }
}
