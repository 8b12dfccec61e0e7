/*
 * Plain holder for one comment as shown in a list row.
 */
package app.chat2;

import java.util.Date;

public class CommentData {
	public int id;
	public int userId;
	public String text;
	public String nick;
	public String gender;
	public boolean liked;
	public Date date;
	public int likeCount;
}
