/*
 * Holds one feed entry's public fields and its raw JSON payload, and turns the entry into an
 * Android row view. getOutput picks the builder by source: 2 goes to the stream builder, and any
 * other value goes to the pinwall builder. A stream "pin" entry is handed back to the pinwall
 * builder under its pin_type. Each builder inflates a layout, fills its text and image views from
 * data, and stores a target in linkUrl; the one shared click listener reads linkUrl when a view is
 * tapped and opens WebActivity. Unknown types or missing JSON keys yield a null or partly filled
 * view rather than an exception.
 */
package app.chat2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.net.ImageLoader;

import de.valvodex.app.R;
import de.valvodex.app.WebActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamItem {
	
	public int userId;
	public String nick;
	public String avatarUrl;
	public int likeCount;
	public String type;
	public int commentCount;
	public double id;
	public boolean liked;
	public Date created;
	public String text;
	public String caption;
	/**
	 * Raw JSON payload whose type-specific keys the builders read; buildStreamView needs it
	 * non-null because it always logs data.toString().
	 */
	public JSONObject data;
	/**
	 * Selects the builder in getOutput: 2 means stream, and every other value, including the
	 * default 1, means pinwall.
	 */
	public int source = 1;
	
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Set by whichever builder ran last and read only at click time, so building this item again
	 * changes where already-built views lead.
	 */
	private String linkUrl;
	/**
	 * One listener shared by every clickable view of the item; it starts WebActivity with linkUrl,
	 * a fixed title and backaction "finish" as extras.
	 */
	private View.OnClickListener linkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.e("StreamItemObject", "URLClick: "+linkUrl);
			Intent iIntent = new Intent(context, WebActivity.class);
			iIntent.putExtra("uri", linkUrl);
			iIntent.putExtra("title", "Externer Inhalt");
			iIntent.putExtra("backaction", "finish");
    		context.startActivity(iIntent);
			
		}
	};

	public StreamItem(Context context, LayoutInflater inflater){
		this.inflater = inflater;
		this.context = context;
	}
	
	/**
	 * type must be non-null, since both builders call equals on it; the result may be null when
	 * the type is unknown or the payload lacks keys.
	 */
	public View getOutput( ViewGroup container ){
		Log.e("StreamItemObject", "getOutput( ViewGroup )");
		Log.e("StreamItemObject", "source: "+source);
		if (source==2)return buildStreamView( container );
		return buildPinwallView( container, type );
	}
	
	private View buildPinwallView( ViewGroup container, String type ){
		View entry = null;

		Log.e("StreamItemObject", "SIO: getOutputPinwall() type: "+type);
		
		if (type.equals("external")){
				JSONObject ed = null;
					try {
						ed = data.getJSONObject("extData");
					} catch (JSONException e) {
						// extData may also arrive as a JSON string
						try {
							ed = new JSONObject(data.getString("extData"));
						} catch (JSONException e1) {
							e1.printStackTrace();
							Log.e("StreamItemObject", "Cannot Convert Data: "+e1.getMessage());
						}
					}
				// Neither form of extData parsed, so no view is built and null is returned.
				if (ed == null){
					return entry;
				}
				Log.e("StreamItemObject", ed.toString());
				String extTitle = "";
				String extDescription = "";
				String extLink = null;
				String extEmbed = null;
				String extImage = null;
				String extType = "";
				// Keys are read in order and the first missing one skips the rest. Because type is
				// read after title, description, image and url, a missing url leaves extType
				// empty; the unknown-type branch then runs and entry stays null. linkUrl is set
				// only when every key is present, and embed alone is optional.
				try {
					extTitle = ed.getString("title");
					extDescription = ed.getString("description");
					extImage = ed.getString("image");
					extLink = ed.getString("url");
					extEmbed = ed.optString("embed", null);
					extType = ed.getString("type");
					linkUrl = extLink;
				} catch (JSONException e1) {
					Log.e("StreamItemObject", e1.getMessage());
				}
								
				if (extType.equals("url")){
					entry = inflater.inflate(R.layout.item_stream_link, container, false);
					((TextView) entry.findViewById(R.id.tvExternalOutTitle)).setText("Externer Link");
					((TextView) entry.findViewById(R.id.tvExternalTitle)).setText(extTitle);
					((TextView) entry.findViewById(R.id.tvExternalTitle)).setOnClickListener(linkClickListener);
					((TextView) entry.findViewById(R.id.tvExternalDescription)).setText(extDescription);
					((TextView) entry.findViewById(R.id.tvExternalLink)).setText(extLink);
					((TextView) entry.findViewById(R.id.tvExternalLink)).setOnClickListener(linkClickListener);
					if (extImage!=null){
						new ImageLoader(context).load(extImage, (ImageView) entry.findViewById(R.id.ivExternalImage));
						((ImageView) entry.findViewById(R.id.ivExternalImage)).setOnClickListener(linkClickListener);
					}
				} else if (extType.equals("embed")){
					entry = inflater.inflate(R.layout.item_stream_embed, container, false);
					((TextView) entry.findViewById(R.id.tvExternalOutTitle)).setText("Externes Video");
					((TextView) entry.findViewById(R.id.tvExternalTitle)).setText(extTitle);
					((TextView) entry.findViewById(R.id.tvExternalTitle)).setOnClickListener(linkClickListener);
					((TextView) entry.findViewById(R.id.tvExternalDescription)).setText(extDescription);
					((TextView) entry.findViewById(R.id.tvExternalLink)).setText(extLink);
					((TextView) entry.findViewById(R.id.tvExternalLink)).setOnClickListener(linkClickListener);
					if (extEmbed!=null){
						WebView vid = entry.findViewById(R.id.vvExternalVideo);
						vid.getSettings().setJavaScriptEnabled(true);
						vid.getSettings().setPluginState(WebSettings.PluginState.ON);
						vid.loadUrl(extEmbed);
						vid.setWebChromeClient(new WebChromeClient());
					}
				} else{
					Log.w("StreamItemObject", "Unknown Type: "+extType);
					Log.w("StreamItemObject", ed.toString());
				}
		} else if (type.equals("picture")){
			// A missing imgHash leaves the layout inflated with only its heading set and linkUrl
			// unchanged.
			entry = inflater.inflate(R.layout.item_stream_image, container, false);
			((TextView) entry.findViewById(R.id.tvExternalOutTitle)).setText("Kurzzeitfoto");
			try {
				// The same URL is loaded into the image view and opened when the image is tapped.
				linkUrl = "https://media.portal.example/images/user/shorts/"+data.getString("imgHash")+".jpg"; 
				new ImageLoader(context).load( linkUrl, ((ImageView) entry.findViewById(R.id.ivExternalImage)));
				((ImageView) entry.findViewById(R.id.ivExternalImage)).setOnClickListener(linkClickListener);
			} catch (JSONException e) {}
		}
		
		return entry;
	}
	
	private View buildStreamView( ViewGroup container ){
		View entry = null;

		Log.e("StreamItemObject", "SIO: getOutputStream() type: "+type);
		if (type.equals("pin")){
			// built below from its pin_type
		} else if (type.equals("opic")){
			entry = inflater.inflate(R.layout.item_stream_image, container, false);
			((TextView) entry.findViewById(R.id.tvExternalOutTitle)).setText("Galeriebild");
			try {
				int rid = data.getInt("s_ref_id");
				// profile images lie in folders of 1000 ids, named with a zero-padded 5-digit number
				String ft = String.valueOf((int) Math.ceil((rid-100000)/1000)+1);
				while (ft.length()<5){
					ft = "0"+ft;
				}
				linkUrl = "https://media.portal.example/images/user/profile/"+ft+"/"+rid+".jpg"; 
				new ImageLoader(context).load( linkUrl, ((ImageView) entry.findViewById(R.id.ivExternalImage)));
				((ImageView) entry.findViewById(R.id.ivExternalImage)).setOnClickListener(linkClickListener);
			} catch (JSONException e) {}
		} else if (type.equals("act")){
			// Aktivität
			Log.e("StreamItemObject", data.toString());
			// Activity entries hide the link text and image and keep only title and description;
			// tapping the title opens the activity page.
			entry = inflater.inflate(R.layout.item_stream_link, container, false);
			try {
				((TextView) entry.findViewById(R.id.tvExternalOutTitle)).setText("Aktivität");
				((TextView) entry.findViewById(R.id.tvExternalTitle)).setText(data.getString("ua_title"));
				((TextView) entry.findViewById(R.id.tvExternalTitle)).setOnClickListener(linkClickListener);
				((TextView) entry.findViewById(R.id.tvExternalDescription)).setText(data.getString("ua_desc"));
				// linkUrl is set only after ua_title and ua_desc were read, so if either is
				// missing, the previous linkUrl stays in place.
				linkUrl = "https://portal.example/activities/show/"+data.getString("ua_id")+"?nocontrol=1";
				entry.findViewById(R.id.tvExternalLink).setVisibility(View.GONE);
				entry.findViewById(R.id.ivExternalImage).setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type.equals("markt")){
			// Kleinanzeigen
			Log.e("StreamItemObject", data.toString());
			entry = inflater.inflate(R.layout.item_stream_link, container, false);
			try {
				((TextView) entry.findViewById(R.id.tvExternalOutTitle)).setText("Kleinanzeige");
				((TextView) entry.findViewById(R.id.tvExternalTitle)).setOnClickListener(linkClickListener);
				String ttl = data.getString("maTitle");
				// maType "S" shows the plain title; any other value gets the prefix "Suche: ".
				if (!data.getString("maType").equals("S")){
					ttl = "Suche: "+ttl;
				}
				((TextView) entry.findViewById(R.id.tvExternalTitle)).setText(ttl );
				// The price type codes V and P become "VB" and "Festpreis"; any other code is
				// shown unchanged.
				String ptype = data.getString("maPType");
				if (ptype.equals("V")){
					ptype = "VB";
				} else if (ptype.equals("P")){
					ptype = "Festpreis";
				}
				// Built as HTML so that HtmlHelper renders the price in bold green ahead of the
				// description text.
				String dsc = "<b><span style=\"color:#009900\">"+data.getString("maPrice")+"</span> "+ptype+"</b> "+data.getString("maDesc");
				((TextView) entry.findViewById(R.id.tvExternalDescription)).setText(HtmlHelper.toSpannedWithImageGetter(dsc, (TextView)entry.findViewById(R.id.tvExternalDescription), context));
				linkUrl = "https://portal.example/kleinanzeigen/show/"+data.getString("maArticle")+"?nocontrol=1";
				String mimg = null;
				// isNull is checked first, so a JSON null or an empty string hides the image view
				// instead of producing an image URL.
				if (!data.isNull("maImg") && !data.getString("maImg").equals("")){
					mimg = "https://media.portal.example/images/user/market/"+data.getString("maImg")+".jpg";
				}
				// The link row shows the article page URL, the same target the title and image
				// open.
				entry.findViewById(R.id.tvExternalLink).setVisibility(View.VISIBLE);
				((TextView) entry.findViewById(R.id.tvExternalLink)).setText(linkUrl);
				if (mimg!=null){
					new ImageLoader(context).load( mimg, ((ImageView) entry.findViewById(R.id.ivExternalImage)));
					((ImageView) entry.findViewById(R.id.ivExternalImage)).setOnClickListener(linkClickListener);
				} else {
					entry.findViewById(R.id.ivExternalImage).setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("StreamItemObject", "Unbekannter Typ: "+type);
		}
		// Runs for every type, unknown ones included, so data must not be null at this point.
		Log.i("StreamItemObject", data.toString());
		
		// pinboard entries are rendered like pinwall items of their own type
		if (type.equals("pin")){
			try {
				return buildPinwallView( container, data.getString("pin_type") );
			} catch (JSONException e1) {
				Log.e("StreamItemObject", e1.getMessage());
			}
		}
		
		return entry;
	}
	
	
	@Override
	public String toString(){
		String inh;
		inh = "UID: "+userId+" - Nick: "+nick+" - Type: "+type+" - Text: "+text;
		try {
			if (data!=null){
				inh+="- EXT: Url:"+data.getString("url");
				inh+="- Title:"+data.getString("title");
				inh+="- Desc:"+data.getString("description");
			}
		} catch (JSONException e) {
			inh += " --- Exception: "+e.getMessage();
		} catch (NullPointerException ex){
			inh += " --- NPException: "+ex.getMessage();
		}
		return inh;
	}

}
