/*
 * Callbacks for saving a timer at a list index, or cancelling that item.
 */
package com.torsavo.solar.view;

import com.torsavo.solar.module.Timer;

public interface TimerListItemClickListener {
	public void onSave(int index, Timer timer);
	public void onCancel(int index);
}
