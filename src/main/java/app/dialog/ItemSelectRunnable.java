/*
 * Reports the tapped row's key to the menu's callback, then dismisses the popup; a callback that
 * throws ends the run before the dismissal.
 */
package app.dialog;

import app.callback.IoRunnable;

class ItemSelectRunnable implements IoRunnable {
	final ItemClickListener listener;
	
	ItemSelectRunnable(ItemClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {	
		listener.callback.onResult(listener.menu.items.get(listener.position));
        listener.menu.popupWindow.dismiss();
	}
}
