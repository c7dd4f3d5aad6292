package com.galribex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galribex.manager.AdViewBannerManager;
import com.galribex.manager.AdViewInstlManager;
import com.galribex.manager.AdViewNativeManager;
import com.galribex.manager.AdViewSpreadManager;
import com.galribex.stub.StubAdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** What the tests share. */
public final class TestSupport {

	/** The managers and AdConfigManager are singletons that keep their first context (and scheduler): each test starts afresh. */
	public static void dropSingletons() throws Exception {
		// Only static fields typed as the class itself are cleared, so other static state stays as
		// it is; setting null on a static field needs no instance.
		for (Class<?> c : new Class<?>[] { AdConfigManager.class, AdViewBannerManager.class, AdViewInstlManager.class,
				AdViewSpreadManager.class, AdViewNativeManager.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	/** Runs the main looper until events holds text or the stand-in received a request holding it (20 s at most). */
	public static boolean await(StubAdServer server, List<String> events, String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (events.contains(text) || server.requests().toString().contains(text))
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return false;
	}
}
