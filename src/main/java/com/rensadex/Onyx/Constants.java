package com.rensadex.Onyx;

import android.content.Context;

import com.mitenia.aaml.AylaSystemUtils;

import java.lang.ref.WeakReference;

/**
 * String-resource accessors for service configuration. init must run before any accessor is
 * called. A context that has since been collected also makes every accessor throw
 * NullPointerException.
 */
public class Constants {
    private static WeakReference<Context> sContextReference;

    public static void init(Context context) {
        // Held weakly, so this class does not keep the passed context alive.
        sContextReference = new WeakReference<>(context);
    }

    public static String ayla_supported_oem_model_list() {
        // serviceType 1 selects the FIELD list; every other value selects the DEV list.
        return sContextReference.get().getString(
        		AylaSystemUtils.serviceType == 1 
                        ? R.string.AYLA_SUPPORTED_OEM_MODEL_LIST_FIELD
                        : R.string.AYLA_SUPPORTED_OEM_MODEL_LIST_DEV);
    }

    /**
     * @return the appID you received from Ayla to identify the app with
     * the Ayla service.
     */
    public static String ayla_app_id() {
        // Each call reads the resource again; nothing is cached here.
        return sContextReference.get().getString(R.string.AYLA_APP_ID);
    }

    /**
     * @return the China appID you received from Ayla to identify the app with
     * the Ayla service.
     */
    public static String ayla_app_id_cn() {
        return sContextReference.get().getString(R.string.AYLA_APP_ID_CN);
    }

    /**
     * @return the appSecret you received from Ayla to identify the app with
     * the Ayla service.
     */
    public static String ayla_app_secret() {
        return sContextReference.get().getString(R.string.AYLA_APP_SECRET);
    }

    /**
     * @return Accept any Ayla device SSID matching this RegEx as valid.
     */
    public static String ayla_device_ssid_reg_exp() {
        return sContextReference.get().getString(R.string.AYLA_DEVICE_SSID_REG_EXP);
    }

    /**
     * @return Accept any device SSID that matches this RegEx as valid, and pull out the data
     * between the quotes as the PUBKEY.
     */
    public static String ayla_device_ssid_reg_exp_quotes() {
        return sContextReference.get().getString(R.string.AYLA_DEVICE_SSID_REG_EXP_QUOTES);
    }

    /**
     * @return the template-id of the email template for email registration contained in your
     * ayla service account.
     */
    public static String ayla_email_template_id() {
        return sContextReference.get().getString(R.string.AYLA_EMAIL_TEMPLATE_ID);
    }

    /**
     * @return The subject line for new user registration email.
     */
    public static String ayla_email_subject() {
        return sContextReference.get().getString(R.string.AYLA_EMAIL_SUBJECT);
    }

    /**
     * @return id of template of email sent for reset password.
     */
    public static String ayla_email_template_id_password() {
        return sContextReference.get().getString(R.string.AYLA_EMAIL_TEMPLATE_ID_PASSWORD);
    }

    /**
     * @return the subject line for reset password email.
     */
    public static String ayla_email_subject_password() {
        return sContextReference.get().getString(R.string.AYLA_EMAIL_SUBJECT_PASSWORD);
    }

    /**
     * @return id of template of emails sent for alert notification.
     */
    public static String ayla_email_template_id_alert() {
        return sContextReference.get().getString(R.string.AYLA_EMAIL_TEMPLATE_ID_ALERT);
    }

    /**
     * @return the subject line for alert notification email.
     */
    public static String ayla_email_subject_alert() {
        return sContextReference.get().getString(R.string.AYLA_EMAIL_SUBJECT_ALERT);
    }

    /**
     * @return SMS message resource for alert notifications.
     */
    public static String ayla_sms_message() {
        return sContextReference.get().getString(R.string.AYLA_SMS_MESSAGE);
    }

    /**
     * @return id for development tracking with Google Analytics.
     */
    public static String ga_dev_id() {
        return sContextReference.get().getString(R.string.GA_DEV_ID);
    }

    /**
     * @return id for production tracking with Google Analytics.
     */
    public static String ga_prod_id() {
        return sContextReference.get().getString(R.string.GA_PROD_ID);
    }
}
