/*
 * Converts chat text between wire and display forms: Base64 encoding and detection, bbcode and
 * file or image tags rewritten as HTML, and HTML turned into Spanned text. Display methods rewrite
 * tags first and finish in toSpannedWithImageGetter, which binds a UrlImageParser to the target
 * TextView for every img tag. The only shared state is the lazily built bbcode rule map.
 */
package app.chat2;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import app.net.UrlImageParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helper functions
*
 */
public class HtmlHelper {
	
	private static Map<String,String> bbcodeRules;


    /**
	 * Decodes base64 strings
	 */
	private static String decodeBase64(String str) {

		// Invalid Base64 makes decode throw IllegalArgumentException, and the input then comes
		// back unchanged, so callers cannot tell a failed decode from plain text.
		try {
			return new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {}

		try {
			return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e("StringHelper",e.getMessage());
			return str;
		}
	}


    /**
	 * Encodes a string into base64
	 */
	private static String encodeBase64(String str) {

		try {
			// Base64.DEFAULT output wraps long lines and ends with a newline, so any comparison
			// against it must remove line breaks first, as isBase64 does.
			return Base64.encodeToString(str.getBytes("UTF-8"),Base64.DEFAULT);
		} catch (Exception e) {}

		try {
			return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);
		} catch (Exception e) {
			Log.e("StringHelper",e.getMessage());
			return str;
		}
	}
	  
	/**
	 * Converts bbcode (tags in rectangular brackets) to html codes
	 */
	private static String convertBbCode(String str) {
	
		// A YouTube embed iframe becomes a thumbnail link plus a text link built from the video id
		// in its src; since .*? does not cross line breaks, the whole iframe must sit on one line.
		str = str.replaceAll("<iframe\\s+.*?\\s+src=\\\"https:\\/\\/www.youtube.com\\/embed\\/(.*?)\\\".*?<\\/iframe>","<a href=\"https://www.youtube.com/embed/$1\"><img src=\"https://img.youtube.com/vi/$1/0.jpg\" /></a><br /><a href=\"https://www.youtube.com/embed/$1\">[Video ansehen]</a>");
		
		if (bbcodeRules == null) {
			
			bbcodeRules = new HashMap<String,String>();			
			bbcodeRules.put("(\r\n|\r|\n|\n\r)", "<br/>");
			bbcodeRules.put("\\[b\\](.*?)\\[/b\\]", "<strong>$1</strong>");
			bbcodeRules.put("\\[i\\](.*?)\\[/i\\]", "<span style='font-style:italic;'>$1</span>");
			bbcodeRules.put("\\[u\\](.*?)\\[/u\\]", "<span style='text-decoration:underline;'>$1</span>");				
			bbcodeRules.put("\\[h1\\](.*?)\\[/h1\\]", "<h1>$1</h1>");
			bbcodeRules.put("\\[h2\\](.*?)\\[/h2\\]", "<h2>$1</h2>");
			bbcodeRules.put("\\[h3\\](.*?)\\[/h3\\]", "<h3>$1</h3>");
			bbcodeRules.put("\\[h4\\](.*?)\\[/h4\\]", "<h4>$1</h4>");
			bbcodeRules.put("\\[h5\\](.*?)\\[/h5\\]", "<h5>$1</h5>");
			bbcodeRules.put("\\[h6\\](.*?)\\[/h6\\]", "<h6>$1</h6>");
			bbcodeRules.put("\\[quote\\](.*?)\\[/quote\\]","<blockquote>$1</blockquote>");
	        bbcodeRules.put("\\[p\\](.*?)\\[/p\\]", "<p>$1</p>");
	        bbcodeRules.put("\\[p=(.+?),(.+?)\\](.*?)\\[/p\\]", "<p style='text-indent:$1px;line-height:$2%;'>$3</p>");
	        bbcodeRules.put("\\[center\\](.*?)\\[/center\\]", "<div align='center'>$1");	        
	        bbcodeRules.put("\\[align=(.+?)\\](.*?)\\[/align\\]", "<div align='$1'>$2");
	        bbcodeRules.put("\\[color=(.+?)\\](.*?)\\[/color\\]", "<span style='color:$1;'>$2</span>");
	        bbcodeRules.put("\\[size=(.+?)\\](.*?)\\[/size\\]", "<span style='font-size:$1;'>$2</span>");
	        bbcodeRules.put("\\[img\\](.*?)\\[/img\\]", "<img src='$1' />");        
	        bbcodeRules.put("\\[img=(.+?),(.+?)\\](.*?)\\[/img\\]", "<img width='$1' height='$2' src='$3' />");
	        bbcodeRules.put("\\[email\\](.*?)\\[/email\\]", "<a href='mailto:$1'>$1</a>");
	        bbcodeRules.put("\\[email=(.+?)\\](.*?)\\[/email\\]", "<a href='mailto:$1'>$2</a>");
	        bbcodeRules.put("\\[url\\](.*?)\\[/url\\]", "<a href='$1'>$1</a>");
	        bbcodeRules.put("\\[url=(.+?)\\](.*?)\\[/url\\]", "<a href='$1'>$2</a>");
	        bbcodeRules.put("\\[youtube\\](.*?)\\[/youtube\\]","<a href=\"https://www.youtube.com/embed/$1\"><img src=\"https://img.youtube.com/vi/$1/0.jpg\" /></a><br /><a href=\"https://www.youtube.com/embed/$1\">[Video ansehen]</a>");
	        bbcodeRules.put("\\[video\\](.*?)\\[/video\\]", "<video src='$1' />");
	        
		}

		// Rules run in HashMap iteration order, which is unspecified; each pattern is non-greedy
		// and its . stops at line terminators, so a tag pair spanning lines converts only if the
		// line-break rule has already run. Example: [b]hi[/b] becomes <strong>hi</strong>.
		for (Map.Entry<String, String> entry : bbcodeRules.entrySet()) {	
			str = str.replaceAll(entry.getKey().toString(), entry.getValue().toString());
		}
				
		return str;
		
	}
  
	/**
	 * Decodes a base64 encoded string
	 */
	public static String decodeBase64Payload(String str) {			
		
		// String.replace is literal, so "\\n" removes a backslash-n pair, not a newline; every '='
		// and its percent-encoded form %3D go too, stripping padding before decoding.
		str = str.replace("<br />", "")
			.replace("\\n", "")
			.replace("%3D", "")			
			.replace("%3d", "")
			.replace("=", "");
			
		byte[] decoded = null;
		
		try {
		
			decoded = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
		
		} catch (UnsupportedEncodingException e) {
			
			return str;
		
		} catch (IllegalArgumentException e) {

			return str;
			
		}
		
		// Bytes become text in the platform default charset, UTF-8 on Android; on undecodable
		// input the method returns the stripped string, not the original.
		return new String(decoded);
	}
  
	/**
	 * Converts phone numbers into bbcode tel links.
	 */
	public static String linkifyPhones(String str) {		  		  	
		  
		str = " " + str + " ";
		
		Pattern pattern = Pattern.compile("(\\s*)([\\d\\+\\(]{1}[\\d\\-\\s\\/\\(\\)]+[\\d\\+\\(]{1})(\\s*)");
		Matcher matcher = pattern.matcher(str);		
		return matcher.replaceAll("$1[url=tel://$2]$2[/url]$3");
				  
	}
  
	/**
	 * Format a message time
	 */
	public static String formatMessageTime(Date date) {

		Date today = new Date();

		SimpleDateFormat dateformat;
		// isToday compares calendar days and ignores argument order; a time on the current day
		// prints as hours:minutes, any other as day.month.two-digit year, and a null date throws
		// IllegalArgumentException.
		if (isToday(today, date)) {
			dateformat = new SimpleDateFormat("HH:mm");
		} else {			
			dateformat = new SimpleDateFormat("dd.MM.yy");
		}

		return dateformat.format(date);

	}
	
	/**
	 * Encode with base64 after trimming the string
	 */
	public static String encodeBase64Trimmed(String str) {
		
		return encodeBase64(str.trim());
		
	}
	
	public static Spanned parseFileTags(String text, TextView view, Context ctx) {

		// The file= value becomes the link text and the tag body becomes the file id in the
		// download path; the greedy type part reaches the last /type] on the line.
		text = text.replaceAll("\\[type.*/type\\]\\[file=(.+?)\\](.+?)\\[/file\\]", "<a href=\"https://www.datingapp.example/chat/getfile/$2\">$1</a>");
		return toSpannedWithImageGetter(text, view, ctx);

	}

	public static Spanned fromBbCode(String html, TextView view, Context ctx) {

		return toSpannedWithImageGetter(convertBbCode(html), view, ctx);

	}
	
	public static Spanned htmlToSpanned(String html) {

		if (html == null || html.length() == 0) {
			return new SpannedString("");
		}
		
		// Real newlines would collapse to spaces in HTML, so they become <br /> first.
		html = html.replaceAll("\\n", "<br />") ;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
        
	}
	
	public static Spanned toSpannedWithImageGetter(String html, TextView view, Context ctx) {
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           
        	// A new UrlImageParser per call supplies images for this view; the null tag handler
        	// leaves unknown tags unhandled.
        	return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, new UrlImageParser(view, ctx), null);
            
        } else {
                
        	return Html.fromHtml(html, new UrlImageParser(view, ctx), null);
            
        }
        
	}

	public static Spanned parseImageTags(String text, TextView view, Context ctx) {

		// The tag body is a file id, used both for the full-file link and for the full-width
		// preview image.
		text = text.replaceAll("\\[image\\](.+?)\\[/image\\]", "<a href=\"https://www.datingapp.example/chat/getfile/$1\"><img style=\"width:100%\" src=\"https://www.datingapp.example/chat/imagepreview/$1\" /></a>");
		return toSpannedWithImageGetter(text, view, ctx);

	}
	
	public static String decodeIfBase64(String str) {
		
		if(isBase64(str)) {		
			return decodeBase64(str);
		} else {
			return str;
		}
		
	}
		
	public static boolean isBase64(String str) {
        	    	    	
	    // Pass one checks shape after trimming: whole four-character groups with standard padding,
	    // so inner spaces fail. The empty string passes and round-trips, so it counts as Base64.
	    if(!str.trim().matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$")) {
	      return false;	      
	    } else {	    	

	    	// Pass two decodes, re-encodes and compares with line breaks removed; a plain word can
	    	// fit the pattern, but if its decoded bytes are not valid UTF-8 they re-encode
	    	// differently and the check fails.
	    	if (encodeBase64(decodeBase64(str)).replace("\n", "").equals(str.trim())) {
	    		return true;
	    	} else {
	    		return false;
	    	}		    	
	    	
	    }
		
	}
	
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Era and year are needed because day-of-year numbers repeat every year.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                          cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                          cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));

    }

    public static boolean isToday(Date date, Date today) {

    	 if (date == null || today == null) {
	            throw new IllegalArgumentException("The dates must not be null");
	        }

	      // Both calendars come from Calendar.getInstance, so the day boundary is that of the
	      // default time zone.
	      Calendar cal1 = Calendar.getInstance();
	      cal1.setTime(date);
	      Calendar cal2 = Calendar.getInstance();
	      cal2.setTime(today);
	      return isSameDay(cal1, cal2);

    }
    

	public static String profileImageUrl(int userId, int sex) {
		
		// Integer division runs before ceil, so the folder index is (userId - 100000) / 1000
		// truncated toward zero; userId 123456 gives 23 and folder 00024, and with sex 1 the path
		// ends 00024/tn/123456.jpg.
		int offset1000 = (int) java.lang.Math.ceil((userId - 100000)/1000);
			
		String URL;		
		URL = "https://static.datingapp.example/images/user/profile/"+String.format("%05d", offset1000+1);
		
		// Sex 1 adds a /tn folder, -1 adds /ttn, and any other value adds none.
		if (sex == 1) {
			URL += "/tn";
		} else if (sex == -1) {
			URL += "/ttn";
		}
		
		URL += "/"+userId+".jpg";
		
		return URL;
				
	}

	public static String stripControlCharacters(String str) {

		// Line breaks, tabs and each bracketed tag each become one space, in HashMap order, with
		// no trimming: [b]Hi[/b] followed by a newline yields a space, Hi, then two spaces.
		Map<String, String> preReplaces = new HashMap<String, String>();
		    preReplaces.put("\\r", " ");
		    preReplaces.put("\\n", " ");
		    preReplaces.put("\\t", " ");
		    preReplaces.put("\\[(.+?)\\]", " ");
		for (Map.Entry<String, String> preRepl : preReplaces.entrySet()) {
	      str = str.replaceAll(preRepl.getKey(), preRepl.getValue());
	    }
	 return str;
	}

  
}
