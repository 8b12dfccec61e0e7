/*
 * Holds one user profile as public fields, filled from server JSON or from a database row by
 * UserCache. Setters turn server strings into values: dates in yyyy-MM-dd or yyyy-MM-dd HH:mm:ss
 * form, and gender letters into 1 or 2. updateFlags derives complete and validId from zip, marital
 * status and userId, so it must run after those fields are set. formatLastAction picks a display
 * form for lastAction depending on how recent it is.
 */
package app.chatcache;

import app.chat2.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatUser extends ChatRecord
{
    public Date lastAction;
    public String imageSource;
    public int userId;
    public String maritalStatus;
    public String zip;
    public String city;
    public Long distance;
    public Date birthDate;
    public int gender;
    public String label;
    public String nick;

    public SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public boolean complete = false; // Has zip and marital status set
    public boolean validId = false;

    public SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("dd.MM.yyyy");
    public SimpleDateFormat dayMonthTimeFormat = new SimpleDateFormat("dd.MM. HH:mm");
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public String formatBirthDate()
    {
        return DateFormatter.ageInYears(this.birthDate);
    }

    public Long getDobMillis()
    {
        if (birthDate != null) {
            return birthDate.getTime();
        }
        return null;
    }

    public String getDistanceString() { return distance + "";}

    public String formatLastAction()
    {
        // CURRENT YEAR
        Date now = new Date();
        // lastAction must not be null. The deprecated Date getters compare in the device's default
        // time zone. Today gives only HH:mm plus " Uhr"; another day this year gives dd.MM. HH:mm
        // plus " Uhr"; another year gives dd.MM.yyyy.
        if (now.getYear() == lastAction.getYear())
        {
            // SAME MONTH AND DAY
            if (now.getMonth() == lastAction.getMonth() && now.getDate() == lastAction.getDate())
            {
                // TODAY
                String timeStamp = this.timeFormat.format(this.lastAction);
                return timeStamp + " Uhr";
            } else {
                // THIS YEAR // MULTIPLE DAYS AGO
                String timeStamp = this.dayMonthTimeFormat.format(this.lastAction);
                return timeStamp + " Uhr";
            }
        } else {
            // OTHER YEAR
            return this.dayMonthYearFormat.format(this.lastAction);
        }
    }

    public String getNick()
    {
        return nick;
    }

    public boolean isComplete()
    {
        return this.complete;
    }

    public void updateFlags()
    {
        // Have to set "complete" flag - and user-id
        if (this.zip != null && !this.zip.equals("") && !this.zip.equals("null")) {
            if (this.maritalStatus != null && !this.maritalStatus.equals(""))
                this.complete = true;
        } else {
            if (this.userId > 99 && this.userId < 1000000000)
                this.validId = true;
        }
    }

    public void setDobMillis(long milliseconds) { this.birthDate = new Date(milliseconds); }

    public void setDobString(String value) {
        if (value != null && !value.equals("null"))
        {
            try {
                this.birthDate = dateOnlyFormat.parse(value);
            } catch (ParseException p) {
                p.printStackTrace();
            }
        }
    }

    public void setGender(String genderString) {
        // genderString must not be null. Any letter other than "m" or "w" leaves gender unchanged,
        // which is 0 on a new user.
        if (genderString.equals("m")) {
            this.gender = 1;
        } else if (genderString.equals("w")) {
            this.gender = 2;
        }
    }

    public void setImageSource(String path)
    {
        this.imageSource = path;
    }

    public void setLastActionTime(String dateString)
    {
        if (dateString != null && !dateString.equals("null")) {
            try {
                this.lastAction = dateTimeFormat.parse(dateString);
            } catch (ParseException p) {
                // Falls back to reading the string as epoch milliseconds, which is how UserCache
                // stores lastAct. If both attempts fail, lastAction keeps its previous value.
                try {

                    long timeStamp = Long.parseLong(dateString);
                    this.lastAction = new Date(timeStamp);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
