/*
 * Click handler for one RadioMenu row. It carries the item list, the row position and that row's
 * radio button, so that RadioSelectRunnable can report the item and move the check mark.
 */
package app.dialog;

import android.view.View;
import android.widget.RadioButton;

import app.callback.Callback;
import app.util.AppUtils;

import java.util.List;

class RadioClickListener<T> implements View.OnClickListener {
	final RadioMenu menu;
	final Callback callback;
	final List<T> items;
	final int position;
	final RadioButton button;
	
	RadioClickListener(RadioMenu menu, Callback callback, List<T> items, int position, RadioButton button) {
		this.menu = menu;
		this.callback = callback;
		this.items = items;
		this.position = position;
		this.button = button;
	}
	
	@Override
	public void onClick(View v) {
		AppUtils.runSafely(new RadioSelectRunnable<T>(this));
	}
}
