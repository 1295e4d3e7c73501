/*
 * Runs the forward half of the transition loop again, using the owning TransitionRunnable's view,
 * handler and stop flag.
 */
package app.util;

class TransitionRestartTask implements Runnable {
    final TransitionRunnable owner;

    TransitionRestartTask(TransitionRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MessengerUtils.animateTransition(this.owner.buttonBar, this.owner.handler, this.owner.stopped);
    }
}
