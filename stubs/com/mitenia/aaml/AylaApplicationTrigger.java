// Stand-in for the cloud SDK's application trigger class (com.mitenia.aaml.AylaApplicationTrigger): written from the app's calls only.
package com.mitenia.aaml;

/**
 * What the cloud does when a property trigger fires: an e-mail, an SMS or a push ("name").
 */
public class AylaApplicationTrigger {
    Long key;
    public String name;
    public String username;
    public String message;
    public String emailAddress;
    public String emailSubject;
    public String emailTemplateId;
    public String emailBodyHtml;
    public String registrationId;
    public String pushSound;
    public String pushMdata;
    public String countryCode;
    public String phoneNumber;

    public AylaApplicationTrigger() {
    }
}
