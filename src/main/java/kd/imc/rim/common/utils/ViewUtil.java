package kd.imc.rim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Shows the outcome of batch operations (select, confirm, recorded) on a form.
 */
public class ViewUtil {

    /** Separates the lines of a message built for display. */
    public static final String LINE_SEPARATOR = "\r\n";

    public static void showMessageRecorded(AbstractFormPlugin plugin, String title, String message, Integer successNum,
            Integer failNum) {
        show(plugin.getView(), title, ResManager.loadKDString("入账", "ViewUtil_0", "imc-rim-common"), message,
                successNum, failNum, false, null);
    }

    public static void showMessageSelect(AbstractFormPlugin plugin, String title, String message, Integer successNum,
            Integer failNum) {
        show(plugin.getView(), title, ResManager.loadKDString("勾选", "ViewUtil_1", "imc-rim-common"), message,
                successNum, failNum, false, null);
    }

    public static void showMessageSelectConfirm(AbstractFormPlugin plugin, String title, String message,
            Integer successNum, Integer failNum) {
        show(plugin.getView(), title, ResManager.loadKDString("确认勾选", "ViewUtil_2", "imc-rim-common"), message,
                successNum, failNum, false, null);
    }

    /**
     * All succeeded: a success notice, successMsg when given, and message too when
     * showDetailOnSuccess. Otherwise a tip with the counts and message (the failure details).
     */
    public static void showMessage(IFormView view, String title, String message, Integer successNum, Integer failNum,
            boolean showDetailOnSuccess, String successMsg) {
        show(view, title, ResManager.loadKDString("操作", "ViewUtil_3", "imc-rim-common"), message, successNum,
                failNum, showDetailOnSuccess, successMsg);
    }

    private static void show(IFormView view, String title, String operation, String message, Integer successNum,
            Integer failNum, boolean showDetailOnSuccess, String successMsg) {
        int success = successNum == null ? 0 : successNum;
        int fail = failNum == null ? 0 : failNum;
        StringBuilder text = new StringBuilder();
        if (StringUtils.isNotBlank(title)) {
            text.append(title).append(ResManager.loadKDString("：", "ViewUtil_4", "imc-rim-common"));
        }
        if (fail == 0 && StringUtils.isNotBlank(successMsg)) {
            text.append(successMsg);
        } else {
            text.append(String.format(ResManager.loadKDString("%1$s成功%2$s张，失败%3$s张。", "ViewUtil_5",
                    "imc-rim-common"), operation, success, fail));
        }
        if (StringUtils.isNotBlank(message) && (fail > 0 || showDetailOnSuccess)) {
            text.append(LINE_SEPARATOR).append(message);
        }
        if (fail == 0) {
            view.showSuccessNotification(text.toString());
        } else {
            view.showTipNotification(text.toString());
        }
    }
}
