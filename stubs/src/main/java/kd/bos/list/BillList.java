/* Stand-in for the kd.bos platform: a bill list control; with no list shown, clearing and refreshing do nothing. */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    public void clearSelection() {
    }

    public void refresh() {
    }
}
