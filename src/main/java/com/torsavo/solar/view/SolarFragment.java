/*
 * Base for the three mode screens, each of which receives device data through updateView and
 * reports its visibility through isShow. getFragment lazily creates one instance per position (0
 * simple, 1 advanced, 2 output), keeps it in a static field and returns that same instance on
 * later calls. Any other position returns null.
 */
package com.torsavo.solar.view;

import android.support.v4.app.Fragment;

import com.torsavo.solar.module.Device;

public abstract class SolarFragment extends Fragment{
	public abstract void updateView(Device device);
	public abstract boolean isShow();
	private static SolarFragment simpleFragment = null;
	private static SolarFragment advanceFragment = null;
	private static SolarFragment outputFragment = null;
	
	public static SolarFragment getFragment(int position) {
		SolarFragment fragment = null;
		switch(position) {
		case 0:
			if(simpleFragment == null) simpleFragment = new SampleModeFragment();
			fragment = simpleFragment;
			break;
		case 1:
			if(advanceFragment == null) advanceFragment = new AdvanceModeFragment();
			fragment = advanceFragment;
			break;
		case 2:
			if(outputFragment == null) outputFragment = new OutputModeFragment();
			fragment = outputFragment;
			break;
		}
		return fragment;
	}
}
