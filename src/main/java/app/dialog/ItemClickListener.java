/*
 * Click handler for one ImageMenu row; it hands the selection to ItemSelectRunnable and runs it
 * through AppUtils.runSafely.
 */
package app.dialog;

import android.view.View;

import app.callback.Callback;
import app.util.AppUtils;

class ItemClickListener implements View.OnClickListener {
	final ImageMenu menu;
	final Callback callback;
	final int position;
	
	ItemClickListener(ImageMenu menu, Callback callback, int position) {
		this.menu = menu;
		this.callback = callback;
		this.position = position;
	}
	
	@Override
	public void onClick(View v) {
		AppUtils.runSafely(new ItemSelectRunnable(this));
	}
}
