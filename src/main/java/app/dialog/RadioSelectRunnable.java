/*
 * Moves the menu's single check mark to the tapped row. It unchecks the previous button, reports
 * the item, checks and records the new button, then dismisses the popup.
 */
package app.dialog;

import app.callback.IoRunnable;

class RadioSelectRunnable<T> implements IoRunnable {
	final RadioClickListener<T> listener;
	
	RadioSelectRunnable(RadioClickListener<T> listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {	
		if (listener.menu.checkedButton != null) {
			listener.menu.checkedButton.setChecked(false);
		}
		listener.callback.onResult(listener.items.get(listener.position));
		listener.button.setChecked(true);
		listener.menu.checkedButton = listener.button;
        listener.menu.popupWindow.dismiss();
	}
}
