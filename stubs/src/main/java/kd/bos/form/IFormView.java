/* Stand-in for the kd.bos platform: a form view. */
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {
    void showTipNotification(String message);

    /** Shows a short notice that an operation succeeded. */
    void showSuccessNotification(String message);

    IPageCache getPageCache();

    Control getControl(String key);
}
