/*
 * Holds one push-notification event as four public strings; the report service posts eventName and
 * country at top level, and pushName and result inside properties.
 */
package net.calravex.unitynotification;

public class NotificationEvent {
    public String eventName;
    public String pushName;
    public String result;
    public String country;

    public NotificationEvent(String eventName, String pushName, String result, String country) {
        this.eventName = eventName;
        this.pushName = pushName;
        this.result = result;
        this.country = country;
    }
}
