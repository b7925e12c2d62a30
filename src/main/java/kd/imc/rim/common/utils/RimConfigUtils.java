package kd.imc.rim.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings of the application, read through {@link ImcConfigUtil}; the default group is rim_config.
 */
public class RimConfigUtils {

    private static final String RIM_CONFIG = "rim_config";

    /** Setting key of imc_config group rim_config, or null when absent. */
    public static String getConfig(String key) {
        return ImcConfigUtil.getValue(RIM_CONFIG, key);
    }

    /** Setting key of imc_config group, or null when absent. */
    public static String getConfig(String group, String key) {
        return ImcConfigUtil.getValue(group, key);
    }

    /** Integer setting key of imc_config group rim_config; the default unless a positive number. */
    public static int getPageSizeFromConfig(int defaultSize, String key) {
        return getPageSizeFromConfig(defaultSize, RIM_CONFIG, key);
    }

    /** Integer setting key of imc_config group; the default unless a positive number. */
    public static int getPageSizeFromConfig(int defaultSize, String group, String key) {
        String value = StringUtils.trim(getConfig(group, key));
        if (StringUtils.isNumeric(value)) {
            try {
                int size = Integer.parseInt(value);
                if (size > 0) {
                    return size;
                }
            } catch (NumberFormatException e) {
                return defaultSize;
            }
        }
        return defaultSize;
    }

    /** Setting unit_test of imc_config group rim_config: "1" or "true" turns the unit-test mode on. */
    public static boolean isUnitTest() {
        String value = getConfig("unit_test");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
