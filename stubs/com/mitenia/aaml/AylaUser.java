// Stand-in for the cloud SDK's account class (com.mitenia.aaml.AylaUser): written from the app's calls only.
package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Sign-in, sign-up, confirmation and password reset against the user service. Only login's result
 * is parsed by the app: the user with its tokens, kept by setCurrent for every later call.
 */
public class AylaUser {
    public String email;
    public String accessToken;
    public String refreshToken;

    private static AylaUser sCurrent;

    public AylaUser() {
    }

    public static synchronized AylaUser setCurrent(AylaUser user) {
        sCurrent = user;
        return user;
    }

    static synchronized String currentAuthToken() {
        return sCurrent == null ? null : sCurrent.accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public static void login(Handler handler, final String email, String password, String appId, String appSecret) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.add("application", application(appId, appSecret));
        new AylaCall("POST", AylaSystemUtils.userServiceBaseURL() + "/sign_in.json", envelope("user", user),
                new AylaCall.Converter() {
                    @Override
                    public String convert(String body) {
                        AylaUser user = AylaSystemUtils.gson.fromJson(body, AylaUser.class);
                        if (user.email == null) {
                            user.email = email;
                        }
                        return AylaSystemUtils.gson.toJson(user);
                    }
                }).send(handler);
    }

    public static void signUp(Handler handler, Map<String, String> params, String appId, String appSecret) {
        JsonObject user = new JsonObject();
        JsonObject body = new JsonObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equals("emailTemplateId")) {
                body.addProperty("email_template_id", entry.getValue());
            } else if (entry.getKey().equals("emailSubject")) {
                body.addProperty("email_subject", entry.getValue());
            } else {
                user.addProperty(entry.getKey(), entry.getValue());
            }
        }
        user.add("application", application(appId, appSecret));
        body.add("user", user);
        new AylaCall("POST", AylaSystemUtils.userServiceBaseURL() + ".json", body.toString(), null).send(handler);
    }

    public static void signUpConfirmation(Handler handler, Map<String, String> params) {
        JsonObject body = new JsonObject();
        body.addProperty("confirmation_token", params.get("confirmation_token"));
        new AylaCall("PUT", AylaSystemUtils.userServiceBaseURL() + "/confirmation.json", body.toString(), null)
                .send(handler);
    }

    public static void resendConfirmation(Handler handler, String email, String appId, String appSecret,
                                          Map<String, String> params) {
        new AylaCall("POST", AylaSystemUtils.userServiceBaseURL() + "/confirmation.json",
                emailBody(email, appId, appSecret, params), null).send(handler);
    }

    public static void resetPassword(Handler handler, String email, String appId, String appSecret,
                                     Map<String, String> params) {
        new AylaCall("POST", AylaSystemUtils.userServiceBaseURL() + "/password.json",
                emailBody(email, appId, appSecret, params), null).send(handler);
    }

    public static void resetPasswordWithToken(Handler handler, Map<String, String> params) {
        JsonObject user = new JsonObject();
        user.addProperty("reset_password_token", params.get("reset_password_token"));
        user.addProperty("password", params.get("password"));
        user.addProperty("password_confirmation", params.get("password_confirmation"));
        new AylaCall("PUT", AylaSystemUtils.userServiceBaseURL() + "/password.json", envelope("user", user), null)
                .send(handler);
    }

    private static String emailBody(String email, String appId, String appSecret, Map<String, String> params) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.add("application", application(appId, appSecret));
        JsonObject body = new JsonObject();
        body.add("user", user);
        if (params != null) {
            if (params.get("emailTemplateId") != null) {
                body.addProperty("email_template_id", params.get("emailTemplateId"));
            }
            if (params.get("emailSubject") != null) {
                body.addProperty("email_subject", params.get("emailSubject"));
            }
        }
        return body.toString();
    }

    private static JsonObject application(String appId, String appSecret) {
        JsonObject application = new JsonObject();
        application.addProperty("app_id", appId);
        application.addProperty("app_secret", appSecret);
        return application;
    }

    private static String envelope(String name, JsonObject value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object.toString();
    }
}
