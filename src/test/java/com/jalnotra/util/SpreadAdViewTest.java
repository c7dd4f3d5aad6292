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

@RunWith(RobolectricTestRunner.class)
public class SpreadAdViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final RelativeLayout root = new RelativeLayout(activity);
	private final int width = AdUtil.getScreenSize(activity, true)[0];

	private void build(int position, int format, boolean banner, int notifyType) {
		activity.getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE).edit().putInt("notify_type", notifyType).commit();
		SpreadAdView builder = new SpreadAdView(activity);
		AdData ad = new AdData();
		ad.setAdMainImage("http://landing");
		builder.bindAd(ad, new DeviceInfo(), null);
		builder.buildLayout(root, activity, position, width, 400, banner, format, "", "");
	}

	private int rule(int id, int verb) {
		return ((RelativeLayout.LayoutParams) root.findViewById(id).getLayoutParams()).getRules()[verb];
	}

	/**
	 * Where poster (70003), title strip (70006) and banner (70004) go for each position and format, and
	 * the badge per notify_type (1 shown, 3 empty layout).
	 */
	@Test
	public void layoutPerPositionAndFormat() {
		build(1, 5, true, 0);
		assertEquals(RelativeLayout.TRUE, rule(70003, RelativeLayout.ALIGN_PARENT_TOP));
		assertEquals(RelativeLayout.TRUE, rule(70004, RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals(width / 4, root.findViewById(70004).getLayoutParams().height);
		assertSame(root.findViewById(70003), root.findViewById(70001).getParent());
		assertSame(root.findViewById(70003), root.findViewById(70006).getParent());
		assertEquals(100, root.findViewById(70006).getLayoutParams().height);
		assertNull(root.findViewById(70008));

		build(3, 5, true, 1);
		assertEquals(70004, rule(70003, RelativeLayout.ABOVE));
		assertEquals(View.VISIBLE, root.findViewById(70008).getVisibility());
		build(3, 5, false, 0);
		assertEquals(RelativeLayout.TRUE, rule(70003, RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertNull(root.findViewById(70004));

		build(-1, 5, true, 3);
		assertEquals(0, ((ViewGroup) root.findViewById(70009)).getChildCount());
		assertSame(root, root.findViewById(70006).getParent());
		assertEquals(70004, rule(70006, RelativeLayout.ABOVE));

		build(4, 5, true, 0);
		View center = (View) root.findViewById(70003).getParent();
		assertSame(center, root.findViewById(70004).getParent());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) center.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);

		build(0, 5, true, 0);
		assertNull(root.findViewById(70001));
		assertNotNull(root.findViewById(70004));

		build(2, 2, true, 0);
		View mixed = root.findViewById(20001);
		assertTrue(mixed != null && root.findViewById(70001) == null && root.findViewById(70006) == null);
		assertEquals(width * 5 / 6, mixed.getLayoutParams().height);
		assertNotNull(root.findViewById(20005));

		build(2, 4, true, 0);
		assertTrue(root.findViewById(70007) instanceof AdWebView && root.findViewById(70001) == null);
		assertEquals(width, root.findViewById(70007).getLayoutParams().width);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) root.findViewById(70003)).getOrientation());
	}
}
