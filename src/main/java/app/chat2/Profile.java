/*
 * Plain data for one user as shown in lists; every field is public and mutable.
 */
package app.chat2;

import java.util.Date;

public class Profile {
    public String id = null;
    public String nick = null;
    public String avatarUrl = null;
    public Date birthDate = null;
    public boolean online = false;
    public boolean visible = true;
}
