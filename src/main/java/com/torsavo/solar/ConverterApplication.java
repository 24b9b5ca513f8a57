/*
 * Installs the shared activity lifecycle tracker once, when the application process starts.
 */
package com.torsavo.solar;

import android.app.Application;

public class ConverterApplication extends Application {
	@Override
	public void onCreate(){
		super.onCreate();
		LifeCycleCallbacks.init(this);
	}
}
