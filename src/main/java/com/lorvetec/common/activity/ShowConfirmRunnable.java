/*
 * Posted by SingleDeleteCallback to open the activity's single-delete confirmation on the main
 * thread, using that callback's items.
 */
package com.lorvetec.common.activity;

class ShowConfirmRunnable implements Runnable {
    final SingleDeleteCallback owner;

    ShowConfirmRunnable(SingleDeleteCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.parent.owner.confirmDelete(owner.items);
    }
}
