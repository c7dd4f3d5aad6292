package com.jalnotra.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnotra.obj.AdData;
import com.jalnotra.obj.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds SpreadAdView layouts directly and checks view ids, parents and RelativeLayout rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadAdViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final RelativeLayout root = new RelativeLayout(activity);
	private final int width = AdUtil.getScreenSize(activity, true)[0];

	/**
	 * Stores the notify type the layout is built with before the view is made; every build adds to
	 * the same root.
	 */
	private void build(int position, int format, boolean banner, int notifyType) {
		activity.getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE).edit().putInt("notify_type", notifyType).commit();
		SpreadAdView builder = new SpreadAdView(activity);
		AdData ad = new AdData();
		ad.setAdTargetUrl("http://landing");
		builder.bindAd(ad, new DeviceInfo(), null);
		builder.buildLayout(root, activity, position, width, 400, banner, format, "", "");
	}

	/**
	 * Returns the anchor id or RelativeLayout.TRUE for the rule, or 0 when the rule is unset.
	 */
	private int rule(int id, int verb) {
		return ((RelativeLayout.LayoutParams) root.findViewById(id).getLayoutParams()).getRules()[verb];
	}

	/**
	 * The layouts the spread manager tests do not reach: position 3 and -1 with a banner, the centred
	 * position 4, and position 2 (html).
	 */
	@Test
	public void layoutPerPositionAndFormat() {
		build(3, 5, true, 1);
		assertEquals(70004, rule(70003, RelativeLayout.ABOVE));
		assertEquals(View.VISIBLE, root.findViewById(70008).getVisibility());

		build(-1, 5, true, 3);
		assertEquals(0, ((ViewGroup) root.findViewById(70009)).getChildCount());
		assertSame(root, root.findViewById(70006).getParent());
		assertEquals(70004, rule(70006, RelativeLayout.ABOVE));

		build(4, 5, true, 0);
		View center = (View) root.findViewById(70003).getParent();
		assertSame(center, root.findViewById(70004).getParent());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) center.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);

		build(2, 4, true, 0);
		assertTrue(root.findViewById(70007) instanceof AdWebView && root.findViewById(70001) == null);
		// The html web view takes the full screen width.
		assertEquals(width, root.findViewById(70007).getLayoutParams().width);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) root.findViewById(70003)).getOrientation());
	}
}
