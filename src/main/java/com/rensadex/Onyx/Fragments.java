/*
 * Holds the string tags that name fragment screens when one is opened. Each constant is a distinct
 * lowercase value, so a tag identifies a single screen. Values can be compared directly as
 * strings.
 */
package com.rensadex.Onyx;

/**
 * Class Description - this contains the tags used to identify fragments
 */
public class Fragments {
    public static final String LOGIN = "login";
    public static final String REGISTER = "register";
    public static final String DEVICE_LIST = "device_list";
    public static final String DEVICE_SERVICE = "device_service";
    public static final String DEVICE_SETUP = "device_setup";
    public static final String DEVICE_SETUP_WIFI_LIST = "device_setup_wifi_list";
    public static final String DEVICE_PROGRAM = "device_program";
    public static final String DEVICE_HUMIDITY = "device_humidity";
    public static final String FORGOT_PASSWORD = "forgot_password";
    /**
     * ForgotPasswordFragment passes this tag to openFragment when it opens PasswordResetFragment
     * from the token button.
     */
    public static final String PASSWORD_RESET = "password_reset";
    public static final String RESEND_CONFIRMATION = "resend_confirmation";
    public static final String CONFIRM = "confirm";
    public static final String DEVICE_ROOT = "device_root";
    public static final String DEVICE_ABOUT = "device_about_fragment";
    public static final String LICENSE_FRAGMENT = "license_fragment";
    public static final String DEVICE_SERVICE_EDIT = "device_service_edit";
    public static final String DEVICE_SETTINGS_EDIT = "device_settings_edit";
    public static final String DEVICE_ALERTS = "device_alerts";
    public static final String DEVICE_ALERT_DETAIL = "device_alert_detail";
}
