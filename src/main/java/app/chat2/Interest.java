/*
 * Plain holder for one interest or one category entry, with its ids and names; the Context
 * argument is not used.
 */
package app.chat2;

import android.content.Context;

public class Interest {
    public Interest(Context context) {
    }

    public String categoryName;
    public String categoryId;
    public String interestName;
    public String interestId;
    public String note = null;

    @Override
    public String toString() {
        return this.categoryId + " ("+this.categoryName+") : "+this.interestId + " ("+this.interestName+")";
    }
}
