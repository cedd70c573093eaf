// Stand-in for the spinerdialog library (in.galaxyofandroid.spinerdialog), which no reachable
// registry serves. Only the members the app calls are here.
package in.galaxyofandroid.spinerdialog;

/**
 * Told of the item picked in a SpinnerDialog and of its index in the list the dialog was given.
 */
public interface OnSpinerItemClick {
    void onClick(String item, int position);
}
