/*
 * Builds an Android ad view in code, filling a caller-supplied RelativeLayout rather than this
 * view's own child list. bindAd stores the ad data, device info and touch listener; buildLayout
 * then clears the target layout and stacks a poster image, web content or a mixed text panel
 * together with a banner, a title strip, a badge overlay and optional corner images. Almost every
 * size is a fraction of the screen width from AdUtil.getScreenSize. The position argument picks
 * the vertical arrangement, the format argument picks the main content, and a SharedPreferences
 * int decides whether the badge overlay appears. createMixedPanel is called from buildLayout for
 * format 2 and writes the panel size back into the bound DeviceInfo.
 */
package com.jalnotra.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.obj.AdData;
import com.jalnotra.obj.DeviceInfo;

/**
 * buildLayout and createMixedPanel cast getContext() to Activity, so this view must be constructed
 * with an Activity context or those casts throw ClassCastException.
 */
public final class SpreadAdView extends RelativeLayout{

	/**
	 * These view fields hold the views of the most recent build; each buildLayout call replaces
	 * them with new instances.
	 */
	private ImageView posterImage = null;
	private AdWebView adContent = null;
	private ImageView bannerImage = null;
	private ImageView iconImage = null;
	private TextView titleView = null;
	private TextView badgeText = null;
	
    /**
     * Default used only until the constructor overwrites it; addImageView scales corner images by
     * this value.
     */
    private double density = 2.0;
	private AdData adInfo = null;
	private DeviceInfo adRequest = null;
	
	/**
	 * The one listener is shared by the title strip, the poster image, the mixed panel and its
	 * detail button.
	 */
	private View.OnTouchListener touchListener;
	
    public SpreadAdView(Context context) {
		super(context);
		// Density is read once here for addImageView, while buildLayout and createMixedPanel each
		// read their own local copy.
		density = AdUtil.getDensity(getContext());
	}

	/**
	 * Only stores references; nothing on screen changes until buildLayout runs again.
	 */
	public final void bindAd(AdData adInfo, DeviceInfo adRequest, View.OnTouchListener touchListener) {
		this.adInfo = adInfo;
		this.adRequest = adRequest;
		this.touchListener = touchListener;
	}

    /**
     * Clears adLayout and rebuilds the whole spread view from scratch, so calling it again
     * replaces earlier children. position picks the vertical arrangement (-3, -2/-1, 1 to 4,
     * anything else shows only the banner); format 2 shows the mixed text panel, 4 the web
     * content, others the poster image. Needs bindAd first, since adInfo and adRequest are read
     * during the build.
     */
    public final ViewGroup buildLayout(RelativeLayout adLayout, Context context, int position, int templateWidth, int templateHeight, boolean hasBanner, int format, String sUrl, String eUrl) {
		// Index 0 is the screen width, the base for nearly every size below; with width 1080, the
		// padding 1080/48 truncates to 22 pixels.
		int[] playWidthAndHeight = AdUtil.getScreenSize(context, true);
		// Removing old children first keeps repeated builds from stacking views on top of the
		// previous ones.
		adLayout.removeAllViews();
		// Read near the end of the build for the notify_type value that controls the badge
		// overlay.
		SharedPreferences prefs = context.getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE);
		posterImage = new ImageView(context);
		adContent = new AdWebView(context);
		
		bannerImage =new ImageView(context);
		titleView=new TextView(context);
		badgeText = new TextView(context);
		
		ImageView imgWeb = new ImageView(context);
		RelativeLayout badgeLayout=new RelativeLayout(context);
		LinearLayout posterLayout = new LinearLayout(context);
		LinearLayout bannerPanel = new LinearLayout(context);
		LinearLayout titleStrip = new LinearLayout(context);

		// The icon is loaded as a classpath resource, so the image must be packaged under /assets
		// on the classpath for getResourceAsStream to find it.
		imgWeb.setImageDrawable(new BitmapDrawable( this.getClass().getResourceAsStream("/assets/icon_web.png")));
		imgWeb.setPadding(playWidthAndHeight[0]/48, playWidthAndHeight[0]/48, playWidthAndHeight[0]/48, playWidthAndHeight[0]/48);

		posterImage.setScaleType(ImageView.ScaleType.MATRIX);
		
		RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The title strip is a quarter of the template height, e.g. 800 gives 200 pixels.
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				templateHeight * 1/4);
		RelativeLayout.LayoutParams badgeLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The badge is a square one eighth of the screen width, e.g. 135 x 135 on a 1080-wide
		// screen.
		RelativeLayout.LayoutParams badgeTextLp = new RelativeLayout.LayoutParams(
				playWidthAndHeight[0]/8,
				playWidthAndHeight[0]/8);
		badgeTextLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		badgeTextLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		badgeText.setPadding(playWidthAndHeight[0]/48, playWidthAndHeight[0]/48, playWidthAndHeight[0]/48, playWidthAndHeight[0]/48);
		badgeTextLp.rightMargin = playWidthAndHeight[0]/48;
		badgeTextLp.topMargin = playWidthAndHeight[0]/48;
		
		// A zero banner height lets the banner panel be added in some positions while taking no
		// vertical space.
		int bannerHeight=0;
		if(hasBanner)bannerHeight = playWidthAndHeight[0]/4;
		// Caps the title strip height; e.g. templateHeight 1600 gives 400, which is cut to 1080/3
		// = 360 on a 1080-wide screen.
		int limitHeight = playWidthAndHeight[0]/3;

		LinearLayout.LayoutParams ivLp = null;
		RelativeLayout.LayoutParams banLp =null;
		RelativeLayout.LayoutParams mixedLp = null;
		// Format 2 gives the title strip zero height because the mixed panel replaces it; format 4
		// sizes the strip to the template width and limits the content params to the screen width.
		switch (format) 
		{
			case 2:
				ivLp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						0);
				banLp = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						bannerHeight);
				mixedLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				break;
			case 4:
				ivLp = new LinearLayout.LayoutParams(
				templateWidth,
				templateHeight * 1/4 > limitHeight ? limitHeight : templateHeight * 1/4);
					banLp = new RelativeLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							bannerHeight);
					mixedLp = new RelativeLayout.LayoutParams(playWidthAndHeight[0], RelativeLayout.LayoutParams.FILL_PARENT);
					break;
			default:
				ivLp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						templateHeight * 1/4 > limitHeight ? limitHeight : templateHeight * 1/4);
					banLp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							bannerHeight);
					mixedLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		}

		// Title and web icon share the strip by layout weights 1 and 5; the left margin is 1/24 of
		// the width, 45 pixels at 1080.
		LinearLayout.LayoutParams titleViewLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,1);
		titleViewLp.leftMargin = playWidthAndHeight[0]/24;
		LinearLayout.LayoutParams imgWebLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,5);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setMaxLines(2);
		bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		
		titleStrip.addView(titleView,titleViewLp);
		titleStrip.addView(imgWeb,imgWebLp);
		
		// Fixed ids let RelativeLayout rules refer to siblings, as the ABOVE rules do with
		// bannerPanel's id; they must stay distinct within adLayout.
		posterLayout.setId(70003);
		bannerPanel.setId(70004); 
		titleStrip.setId(70006);
		adContent.setId(70007);
		posterImage.setId(70001);
		bannerImage.setId(70002);
		titleView.setId(70005);
		badgeText.setId(70008);
		badgeLayout.setId(70009);
		adLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		adLayout.setLayoutParams(rlLp);
		bannerPanel.setGravity(Gravity.CENTER);
		badgeText.setGravity(Gravity.CENTER);
		// This local density shadows the field; it only chooses the badge text size.
		double density = AdUtil.getDensity((Activity)getContext());
		// Density 3.0 or more gives 15sp, 1.5 or less gives 10sp, anything between (e.g. 2.0)
		// gives 12sp.
		if(density>=3.0){
			badgeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); //xxhdpi
		}else if (density<=1.5){
			badgeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}else{
			badgeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		badgeText.setTextColor(Color.BLACK);

		switch (position)
		{
		// Position -3 puts the content at the top and the title strip at the bottom, with no
		// banner panel even when hasBanner is true.
		case -3:
		{
			mixedLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	
			
			switch(format){
				case 2:
					posterLayout.addView(createMixedPanel());
					break;
				case 4:
					// mixedLp is passed again to adLayout.addView below, so the CENTER_HORIZONTAL
					// rule added after this call still applies to posterLayout inside adLayout.
					posterLayout.addView(adContent, mixedLp);
					mixedLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
				default:
					posterLayout.addView(posterImage);
					break;
			}
			adLayout.addView(posterLayout,mixedLp);
			
			// The title strip is shown only for the plain poster image; the mixed panel and web
			// content carry their own text.
			if(format != 2 && format != 4)
				adLayout.addView(titleStrip,titleLp);
			break;
		}
		// Positions -2 and -1 pin the banner to the bottom; the title strip sits above the banner
		// when there is one, otherwise at the very bottom.
		case -2:
		case -1:
		{
			mixedLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			banLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			if (hasBanner)
				titleLp.addRule(RelativeLayout.ABOVE, bannerPanel.getId());
			else
				titleLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	

			switch(format){
			case 2:
				posterLayout.addView(createMixedPanel());
				break;
			case 4:
				posterLayout.addView(adContent, mixedLp);
				mixedLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			default:
				posterLayout.addView(posterImage);
				break;
			}
			bannerPanel.addView(bannerImage);
			
			adLayout.addView(posterLayout,mixedLp);
			if(format != 2 && format != 4)
				adLayout.addView(titleStrip,titleLp);
			// The banner panel is added even without a banner, but then has height 0 from
			// bannerHeight.
			adLayout.addView(bannerPanel,banLp);
						
			break;
		}
		// Position 1 stacks poster and title strip inside a top-aligned vertical posterLayout,
		// with the banner pinned to the bottom.
		case 1:
		{
			posterLayout.setGravity(Gravity.TOP);
			mixedLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			banLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			posterLayout.setOrientation(LinearLayout.VERTICAL);	
			
			switch(format){
			case 2:
				posterLayout.addView(createMixedPanel());
				break;
			case 4:
				posterLayout.addView(adContent, mixedLp);
				mixedLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			default:
				// Index -1 appends the poster at the end of posterLayout, so the title strip added
				// next follows it.
				posterLayout.addView(posterImage, -1);
				posterLayout.addView(titleStrip,ivLp);
				break;
			}

			bannerPanel.addView(bannerImage);
			adLayout.addView(posterLayout,mixedLp);
			adLayout.addView(bannerPanel,banLp);
			break;
		}
		// Position 2 matches position 1 except that the content of posterLayout is centred instead
		// of top-aligned.
		case 2:
		{
			posterLayout.setGravity(Gravity.CENTER);
			mixedLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			banLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			posterLayout.setOrientation(LinearLayout.VERTICAL);	
			
			switch(format){
			case 2:
				posterLayout.addView(createMixedPanel());
				break;
			case 4:
				posterLayout.addView(adContent, mixedLp);
				mixedLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			default:
				posterLayout.addView(posterImage);
				posterLayout.addView(titleStrip,ivLp);
				break;
			}

			bannerPanel.addView(bannerImage);
			adLayout.addView(posterLayout,mixedLp);
			adLayout.addView(bannerPanel,banLp);
			break;
		}
		// Position 3 anchors the content above the banner when hasBanner is true, otherwise to the
		// bottom edge; the banner panel is attached only when hasBanner is true.
		case 3:
		{
			posterLayout.setGravity(Gravity.BOTTOM);
			if (hasBanner)
				mixedLp.addRule(RelativeLayout.ABOVE, bannerPanel.getId());
			else
				mixedLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			banLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			posterLayout.setOrientation(LinearLayout.VERTICAL);	
			
			switch(format){
			case 2:
				posterLayout.addView(createMixedPanel());
				break;
			case 4:
				posterLayout.addView(adContent, mixedLp);
				mixedLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			default:
				posterLayout.addView(posterImage);
				posterLayout.addView(titleStrip,ivLp);
				break;
			}

			bannerPanel.addView(bannerImage);
			adLayout.addView(posterLayout,mixedLp);
			if(hasBanner) adLayout.addView(bannerPanel,banLp);
			break;
		}						
		case 4:
		{
			// poster and banner stacked vertically in the middle of the screen
			LinearLayout centerLayout = new LinearLayout(context);
			// centerLp centres the whole poster-plus-banner column both ways inside adLayout, with
			// the height wrapping its content.
			RelativeLayout.LayoutParams centerLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			centerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			posterLayout.setOrientation(LinearLayout.VERTICAL);	
			
			switch(format){
			case 2:
				posterLayout.addView(createMixedPanel());
				break;
			case 4:
				posterLayout.addView(adContent, mixedLp);
				// Here mixedLp is not passed to adLayout, so centring is done through
				// posterLayout's gravity instead of a RelativeLayout rule.
				posterLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			default:
				posterLayout.addView(posterImage);
				posterLayout.addView(titleStrip,ivLp);
				break;
			}

			bannerPanel.addView(bannerImage);
			centerLayout.setOrientation(LinearLayout.VERTICAL);
			centerLayout.addView(posterLayout);
			centerLayout.addView(bannerPanel);
			adLayout.addView(centerLayout,centerLp);	
			break;
		}					
		// Any other position shows only the banner at the bottom; the poster and title views are
		// built but never attached.
		default:
		{
			bannerPanel.addView(bannerImage);
			banLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adLayout.addView(bannerPanel,banLp);
			break;
		}
		}
		
		//notify_type：1显示通知栏，2显示通知栏但隐藏文字，3只显示空的通知栏
		badgeLayout.addView(badgeText, badgeTextLp);
		// Missing or unknown values leave the badge overlay out entirely; it is added after the
		// content so it draws on top of it.
		switch(prefs.getInt("notify_type", 0)){
			case 1:
				adLayout.addView(badgeLayout, badgeLp);
				break;
			case 2:
				adLayout.addView(badgeLayout, badgeLp);
				badgeText.setVisibility(View.GONE);
				break;
			case 3:
				badgeLayout.removeAllViews();  //由于layout先前已经添加了badgetext了，需要移除，不再显示
				adLayout.addView(badgeLayout, badgeLp);
				break;
			default:
				break;
		}


		//根据上下边条是否为空来加上边条
		if (!TextUtils.isEmpty(eUrl))
			addImageView(adLayout, 0, eUrl);

		// sUrl goes to the top-right corner (location 1) and eUrl to the top-left (location 0);
		// both are added last, so they draw above everything else.
		if (!TextUtils.isEmpty(sUrl))
			addImageView(adLayout, 1, sUrl);
    	
		// Touches are wired only when the ad has a non-empty target URL, while createMixedPanel
		// attaches the listener to its panel and button unconditionally.
		if (adInfo != null && adInfo.getAdTargetUrl()!= null && adInfo.getAdTargetUrl().length()>0) {
			if (titleStrip!= null)
				titleStrip.setOnTouchListener(touchListener);
			if (posterImage!= null)
				posterImage.setOnTouchListener(touchListener);
		}
		
		// Returns the same layout object that was passed in, now filled.
		return adLayout;
    }
    
    
    /**
     * A path starting with /assets is read as a classpath resource; anything else goes to
     * BitmapDrawable's file-path constructor. Any exception, such as a bitmap that fails to load
     * or an unbound adInfo, is caught and printed, and the corner image is skipped.
     */
    private void addImageView(ViewGroup adLayout, int location, String urlStr) {
		try {
			BitmapDrawable drawable = null;
			if (urlStr.startsWith("/assets")) {
				drawable = new BitmapDrawable(
						this.getClass().getResourceAsStream(urlStr));
			} else {
				drawable = new BitmapDrawable(urlStr);
			}

			ImageView advertising = new ImageView(getContext());
			advertising.setBackgroundDrawable(drawable);
			
			RelativeLayout.LayoutParams imgLp = null;
			// Density 2.0 keeps the bitmap size, above 2.0 up to 3.0 scales by 1.5, above 3.0 by
			// 3.0, and below 2.0 uses three quarters; e.g. a 100 x 40 bitmap becomes 75 x 30.
			if (this.density == 2.0) {
				imgLp = new RelativeLayout.LayoutParams(drawable.getBitmap().getWidth(),drawable.getBitmap().getHeight());
			} else if (this.density > 2.0 && this.density <= 3.0) {
				imgLp = new RelativeLayout.LayoutParams((int)(drawable.getBitmap().getWidth()*1.5),(int)(drawable.getBitmap().getHeight()*1.5));
			} else if (this.density > 3.0) {
				imgLp = new RelativeLayout.LayoutParams((int)(drawable.getBitmap().getWidth()*3.0),(int)(drawable.getBitmap().getHeight()*3.0));
			} else {
			  imgLp = new RelativeLayout.LayoutParams((drawable.getBitmap().getWidth()/4)*3,(drawable.getBitmap().getHeight()/4)*3);
			}

			// Either branch puts the image at the top edge, on the left for location 0 and on the
			// right for any other value.
			if(null!=adInfo.getAdWebContent()&&adInfo.getAdWebContent().length()>0){
				if (location == 0)
					imgLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				else
					imgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imgLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else{
				imgLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				if (location == 0)
					imgLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				else
					imgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			
			
			adLayout.addView(advertising, imgLp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
    /**
     * Builds the format-2 panel: a header row with icon, title and optional preview address, then
     * the description with a centred detail button. It stores the panel size into adRequest and
     * requires adInfo and adRequest to be bound.
     */
    private LinearLayout createMixedPanel()
	{
		// All panel sizes below are fractions of this screen width; the examples assume 1080
		// pixels.
		int[] playWidthAndHeight = AdUtil.getScreenSize(getContext(), true);
		
		LinearLayout mixedPanel = new LinearLayout(getContext()); //母panel
		RelativeLayout textLayout = new RelativeLayout(getContext());
		LinearLayout adTextLayout = new LinearLayout(getContext());
		LinearLayout titlePanel = new LinearLayout(getContext());
		RelativeLayout adText = new RelativeLayout(getContext());
		TextView adDesc = new TextView(getContext());
		Button adDetail = new Button(getContext());
		
		iconImage = new ImageView(getContext());
		TextView adTitle = new TextView(getContext());
		TextView adAddr = new TextView(getContext());
				
		
		// The panel spans the full width and 5/6 of it in height, 1080 x 900.
		LinearLayout.LayoutParams mpLp = new LinearLayout.LayoutParams(
				playWidthAndHeight[0],
				playWidthAndHeight[0]*5/6);
		// The header row is 140/600 of the width, 252 pixels at 1080.
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, playWidthAndHeight[0]*140/600);


		// The header content takes 9/10 of the width, 1080/10*9 = 972, centred.
		RelativeLayout.LayoutParams atLp = new RelativeLayout.LayoutParams(
				playWidthAndHeight[0]/10*9,
				LayoutParams.FILL_PARENT);
		atLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
				playWidthAndHeight[0]/8,
				playWidthAndHeight[0]/8);
		// The title column is two thirds of the width minus a twentieth, 720 - 54 = 666, with a
		// 30-pixel left margin.
		LinearLayout.LayoutParams titpLp = new LinearLayout.LayoutParams(
				playWidthAndHeight[0]/3 * 2 -playWidthAndHeight[0]/20,
				LayoutParams.FILL_PARENT);
		titpLp.setMargins(playWidthAndHeight[0]/36, 0, 0, 0);
		LinearLayout.LayoutParams atpLp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams pdtpLp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams adtextLp = new LinearLayout.LayoutParams(
				playWidthAndHeight[0]/10*9,
				LayoutParams.FILL_PARENT);
		adtextLp.gravity=Gravity.CENTER_HORIZONTAL;
		
		// The description height is the panel height minus the header, 1/12 and 1/15 of the width:
		// 900 - 252 - 90 - 72 = 486.
		RelativeLayout.LayoutParams descLp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				playWidthAndHeight[0]*5/6-playWidthAndHeight[0]*140/600-playWidthAndHeight[0]/12 - playWidthAndHeight[0]/15);
		// The detail button is 2/5 by 1/9 of the width, 432 x 120, centred at the bottom with a
		// 72-pixel margin.
		RelativeLayout.LayoutParams detLp =  new RelativeLayout.LayoutParams(
				playWidthAndHeight[0]/5 * 2,
				playWidthAndHeight[0]/9);
		detLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		detLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		detLp.bottomMargin = playWidthAndHeight[0]/15;
			
		mixedPanel.setId(20001);
		adDetail.setId(20005);
		// The button and the whole panel share the listener bound in bindAd.
		adDetail.setOnTouchListener(touchListener);
		mixedPanel.setOrientation(LinearLayout.VERTICAL);
		
		adTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		titlePanel.setOrientation(LinearLayout.VERTICAL);
		titlePanel.setGravity(Gravity.CENTER_VERTICAL);
		adTextLayout.setGravity(Gravity.CENTER_VERTICAL);
		iconImage.setId(70010);
		
		titlePanel.addView(adTitle, atpLp);
		
		// The address row is added only when a non-empty preview URL exists; its text is set under
		// the same check further down.
		if(null!=adInfo.getAdPreviewUrl()&&adInfo.getAdPreviewUrl().length()>0){
			titlePanel.addView(adAddr, pdtpLp);
		}
		adTextLayout.addView(iconImage, iconLp);
		adTextLayout.addView(titlePanel, titpLp);
		textLayout.addView(adTextLayout, atLp);
		adText.addView(adDesc, descLp);
		adText.addView(adDetail, detLp);
		mixedPanel.addView(textLayout, textLp);
		mixedPanel.addView(adText, adtextLp);
		
		mixedPanel.setLayoutParams(mpLp);
		
		textLayout.setBackgroundDrawable(new BitmapDrawable( this.getClass().getResourceAsStream("/assets/mixed_bg.jpg")));
		
		double density = AdUtil.getDensity((Activity)getContext());
		// Exactly 1.5 gets the middle sizes, above 1.5 (e.g. 2.0, title 22sp) the largest, below
		// 1.5 the smallest.
		if (density==1.5){
			adTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			adAddr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			adDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			adDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		}else if(density>1.5){
			adTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			adAddr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			adDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			adDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}else{
			adTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			adAddr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			adDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			adDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		adTitle.setMaxLines(1);
		adAddr.setMaxLines(1);
		adTitle.setEllipsize(TextUtils.TruncateAt.END);
		adAddr.setEllipsize(TextUtils.TruncateAt.END);
		adDesc.setGravity(Gravity.CENTER_VERTICAL);
		adTitle.setTextColor(Color.WHITE);
		adAddr.setTextColor(Color.WHITE);
		adDetail.setTextColor(Color.WHITE);
		adDesc.setTextColor(Color.parseColor("#3e3d3d"));
		mixedPanel.setBackgroundColor(Color.parseColor("#ebe8e5"));//ffebe8e5
		
		adTitle.setText(adInfo.getAdTitle());
		if(null!=adInfo.getAdPreviewUrl()&&adInfo.getAdPreviewUrl().length()>0){
			adAddr.setText(adInfo.getAdPreviewUrl());
		}
		adDesc.setText(adInfo.getAdText());
		// Duration 2 selects the download label; 1 and every other value select the view label.
		switch(adInfo.getAdDuration()){
			case 1:
				adDetail.setText("免费查看");
				break;
			case 2: 
				adDetail.setText("免费下载");
				break;
			default:
				adDetail.setText("免费查看");
				break;
		}
		adDetail.setBackgroundDrawable(AdUtil.createButtonBackground(getContext(), "#2c91a6"));
		// Reports the panel's pixel width and height back through adRequest's reserved fields.
		this.adRequest.setReserved3(mpLp.width);
		this.adRequest.setReserved2(mpLp.height);
		mixedPanel.setOnTouchListener(touchListener);
		return mixedPanel;
	}


}
