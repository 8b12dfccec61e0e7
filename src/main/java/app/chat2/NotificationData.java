/*
 * Plain holder for one notification; extra starts null and read starts false.
 */
package app.chat2;

public class NotificationData  {
    public int kind;
    public String id;
    public String title;
    public String body;
    public String sender;
    public String extra = null;
    public String link;
    public boolean read = false;
}
