/*
 * Collects start-up options into final public enum fields, built through the nested Builder. The
 * Builder starts with every option null; build first runs initEmptyParmars to give each still-null
 * option its default, then passes itself to the private constructor, which copies the values. Two
 * settings act globally rather than per object. setSupportHtml writes AdViewBase.supportHtml as
 * soon as it is called, and the static setServiceMode switches the shared server URLs and hosts in
 * AdUtil and AdViewUtil between test and normal targets. The background color methods store a
 * string in the sp_instl_info shared preferences through the kept application context.
 */
package com.galribex;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnotra.AdViewBase;
import com.jalnotra.util.AdUtil;
import com.galribex.util.AdViewUtil;

/**
 * 初始化参数
 */
public class InitConfiguration {

	/**
	 * 应用运行状态的枚举
	 *@ClassName: RunMode
	 */
	public enum RunMode {
		NORMAL, TEST
	}

	/**
	 * 定义接口服务地址的枚举
	 *@ClassName: ServiceMode
	 */
	public enum ServiceMode {
		NORMAL, TEST
	}

	/**
	 * 应用渠道的枚举
	 *@ClassName: Channel
	 */
	public enum Channel {
		ADVIEW, EOE, GOOGLEMARKET, APPCHINA, HIAPK, GFAN, GOAPK, NDUOA, OTHER
	}

	/**
	 * 版本更新方式的枚举
	 *@ClassName: UpdateMode
	 */
	public enum UpdateMode {
		DEFAULT, EVERYTIME
	}

	/**
	 * 是否支持html广告的枚举
	 *@ClassName: Html5Switcher
	 */
	public enum Html5Switcher {
		SUPPORT, NONSUPPORT
	}

	/**
	 * 普通幅广告是否可以关闭的枚举
	 *@ClassName: BannerSwitcher
	 */
	public enum BannerSwitcher {
		/**
		 * A builder that leaves this unset gets CANCLOSED, not DEFAULT.
		 */
		DEFAULT, CANCLOSED
	}

	/**
	 * 插屏广告是否可以关闭的枚举
	 *@ClassName: InstlSwitcher
	 */
	public enum InstlSwitcher {
		/**
		 * As with banners, an unset value becomes CANCLOSED in build.
		 */
		DEFAULT, CANCLOSED
	}

	/**
	 * 是否启用自定义插屏广告界面的枚举
	 *@ClassName: InstlControlMode
	 */
	public enum InstlControlMode {
		UNSPECIFIED, USERCONTROL
	}

	/**
	 * 提供插屏广告界面显示风格的枚举
	 *@ClassName: InstlDisplayType
	 */
	public enum InstlDisplayType {
		/**
		 * DIALOG_MODE is what build uses when no display type is set.
		 */
		DIALOG_MODE, POPUPWINDOW_MODE
	}

	/**
	 * 提供开屏广告结算类型的枚举
	 *@ClassName: AdSpreadSettleType
	 */
	public enum AdSpreadSettleType {
		SPREAD_CPM, SPREAD_CPC
	}

	/**
	 * 提供adMob广告尺寸的枚举
	 *@ClassName: AdMobSize
	 */
	public enum AdMobSize {
		/**
		 * Defaults to SMART_BANNER when the builder leaves it unset.
		 */
		BANNER, LARGE_BANNER, MEDIUM_RECTANGLE, FULL_BANNER, LEADERBOARD, SMART_BANNER
	}

	/**
	 * 提供O2omobi广告尺寸的枚举
	 *@ClassName: AdO2omobiSize
	 */
	public enum AdO2omobiSize {
		AD_SMART_BANNER, AD_SIZE_728x90, AD_SIZE_468x60, AD_SIZE_320x50
	}

	/**
	 * 提供Inmobi广告尺寸的枚举
	 *@ClassName: AdInMobiSize
	 */
	public enum AdInMobiSize {
		INMOBI_AD_UNIT_728x90, INMOBI_AD_UNIT_468x60, INMOBI_AD_UNIT_320x50
	}

	/**
	 * 提供Youmi广告尺寸的枚举
	 *@ClassName: AdYoumiSize
	 */
	public enum AdYoumiSize {
		SIZE_320x50, SIZE_468x60, SIZE_728x90, FIT_SCREEN
	}

	/**
	 * 提供GDT广告尺寸的枚举
	 *@ClassName: AdGdtSize
	 */
	public enum AdGdtSize {
		BANNER, BANNER_SMALL, SMART_BANNER
	}

	/**
	 * 提供SmartAd广告尺寸的枚举
	 *@ClassName: AdSmartAdSize
	 */
	public enum AdSmartAdSize {
		/**
		 * An unset value becomes TABLET_AD_MEASURE_468X60, not AUTO_AD_MEASURE.
		 */
		AUTO_AD_MEASURE, TABLET_AD_MEASURE_728X90, TABLET_AD_MEASURE_468X60
	}

	/**
	 * 提供adView广告尺寸的枚举
	 *@ClassName: AdSize
	 */
	public enum AdSize {
		/**
		 * Defaults to BANNER_SMART when unset.
		 */
		BANNER_AUTO_FILL, BANNER_SMART, BANNER_480X75, BANNER_728X90
	}

	/**
	 * The application context taken from the builder; in this class it is used only by the
	 * background color setters to open shared preferences.
	 */
	private final Context context;

	public final RunMode runMode;
	public final UpdateMode updateMode;
	public final BannerSwitcher bannerSwitcher;
	public final InstlSwitcher instlSwitcher;
	public final InstlControlMode instlControlMode;
	public final InstlDisplayType instlDisplayType;
	public final Channel channel;
	public final AdSpreadSettleType adSpreadSettleType;

	public final AdMobSize adMobSize;
	public final AdO2omobiSize adO2omobiSize;
	public final AdInMobiSize adInMobiSize;
	public final AdYoumiSize adYoumiSize;
	public final AdGdtSize adGdtSize;
	public final AdSmartAdSize adSmartAdSize;
	public final AdSize adSize;

	public final Html5Switcher html5Switcher;
	/**
	 * The Class passed to Builder.setYoumiIntent. It is the only field that build does not
	 * default, so it is null when that setter was not called.
	 */
	public final Class cls;

	/**
	 * Static, so it is shared by every configuration; setServiceMode writes it, and the
	 * constructor only when the builder carries a mode.
	 */
	private static ServiceMode serviceMode;

	/**
	 * Stores the int as its decimal string under instal_custom_bg, which is the same file and key
	 * the String overload uses, so whichever call comes last wins. For example, 0xFFFF0000 is
	 * stored as "-65536".
	 */
	public void setCustomBackgroundColor(int color) {
		SharedPreferences sp = context.getSharedPreferences("sp_instl_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("instal_custom_bg", new StringBuilder().append(color)
				.toString());
		// apply writes in the background and reports no failure.
		editor.apply();
	}

	public void setCustomBackgroundColor(String color) {
		// A null color returns early and leaves any previously stored value in place.
		if (color == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences("sp_instl_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("instal_custom_bg", color);
		editor.apply();
	}

	/**
	 * Only build calls this, after initEmptyParmars has run, so every enum field copied here is
	 * non-null. The builder's serviceMode is never set, so updateMode is always defaulted too.
	 */
	private InitConfiguration(final Builder builder) {
		super();
		context = builder.context;
		cls = builder.cls;
		this.runMode = builder.runMode;
		// The builder has no setter for the service mode, so the shared mode that setServiceMode
		// chose is kept unless the builder carries one.
		if (builder.serviceMode != null) {
			// Writes the static field through this. It therefore changes the mode seen by
			// getServiceMode, but it does not rerun the URL switching that setServiceMode
			// performs.
			this.serviceMode = builder.serviceMode;
		}
		this.updateMode = builder.updateMode;
		this.bannerSwitcher = builder.bannerSwitcher;
		this.instlSwitcher = builder.instlSwitcher;
		this.instlControlMode = builder.instlControlMode;
		this.instlDisplayType = builder.instlDisplayType;
		this.adSpreadSettleType = builder.adSpreadSettleType;
		this.channel = builder.channel;
		this.adMobSize = builder.adMobSize;
		this.adO2omobiSize = builder.adO2omobiSize;
		this.adInMobiSize = builder.adInMobiSize;
		this.adYoumiSize = builder.adYoumiSize;
		this.adGdtSize = builder.adGdtSize;
		this.adSmartAdSize = builder.adSmartAdSize;
		this.adSize = builder.adSize;
		this.html5Switcher = builder.html5Switcher;
	}

	/**
	 * Same as a Builder with no setters called, so every option takes its default. html5Switcher
	 * becomes NONSUPPORT, but AdViewBase.supportHtml is left as it was, because only
	 * setSupportHtml writes it.
	 */
	public static InitConfiguration createDefault(Context context) {
		return new Builder(context).build();
	}

	/**
	 * Null is treated as NORMAL. Any other mode (the enum has only TEST besides NORMAL) points the
	 * bid, fill and RTB URLs at AdUtil.testServerUrl and both hosts at the test host; NORMAL sets
	 * fixed production URLs and hosts instead.
	 */
	public static void setServiceMode(ServiceMode mode) {
		if(mode == null){
			mode = ServiceMode.NORMAL;
		}
		InitConfiguration.serviceMode = mode;

		if(!ServiceMode.NORMAL.equals(mode)){
			AdUtil.bidUrl = AdUtil.testServerUrl;
			AdUtil.adFillUrl = AdUtil.testServerUrl;
			AdUtil.rtbUrl = AdUtil.testServerUrl;
			AdViewUtil.SERVER_HOST = AdViewUtil.TESTSERVER_HOST;
			AdViewUtil.CONFIG_HOST = AdViewUtil.TESTSERVER_HOST;
		}else{
			AdUtil.adFillUrl = "https://adfill.mediation.example/agent/getAd";
			AdUtil.bidUrl = "https://bid.mediation.example/agent/getAd";
			AdUtil.rtbUrl = "https://rtb.mediation.example/agent/getAd";
			AdViewUtil.SERVER_HOST = "report.mediation.example";
			AdViewUtil.CONFIG_HOST = "config.mediation.example";
		}

		// Runs after the hosts are assigned, so the report header and the config URLs are derived
		// from the host that was just chosen.
		AdViewUtil.setReportHeader(AdViewUtil.SERVER_HOST);
		AdViewUtil.initConfigUrls();
	}

	/**
	 * Returns null until setServiceMode is called, because the static field has no initializer and
	 * the builder never supplies a mode.
	 */
	public static ServiceMode getServiceMode() {
		return serviceMode;
	}

	/**
	 * Every field starts null, which lets initEmptyParmars tell which options the caller left
	 * unset.
	 */
	public static class Builder {
		private Context context;
		private Class cls = null;
		private RunMode runMode = null;
		/**
		 * No setter writes this field, so it stays null. As a result the constructor keeps the
		 * static mode, and build defaults updateMode whenever it is unset.
		 */
		private ServiceMode serviceMode = null;
		private UpdateMode updateMode = null;
		private BannerSwitcher bannerSwitcher = null;
		private InstlSwitcher instlSwitcher = null;
		private InstlControlMode instlControlMode = null;
		private InstlDisplayType instlDisplayType = null;
		private AdSpreadSettleType adSpreadSettleType = null;
		private Channel channel = null;
		private AdMobSize adMobSize = null;
		private AdO2omobiSize adO2omobiSize = null;
		private AdInMobiSize adInMobiSize = null;
		private AdYoumiSize adYoumiSize = null;
		private AdGdtSize adGdtSize = null;
		private AdSmartAdSize adSmartAdSize = null;
		private AdSize adSize = null;
		private Html5Switcher html5Switcher = null;

		/**
		 * Keeps only the application context, so the stored context lives as long as the
		 * application rather than a passed-in Activity.
		 */
		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public Builder setRunMode(RunMode runMode) {
			this.runMode = runMode;
			return this;
		}

		public Builder setUpdateMode(UpdateMode updateMode) {
			this.updateMode = updateMode;
			return this;
		}

		public Builder setBannerCloseble(BannerSwitcher bannerSwitcher) {
			this.bannerSwitcher = bannerSwitcher;
			return this;
		}

		public Builder setInstlCloseble(InstlSwitcher instlSwitcher) {
			this.instlSwitcher = instlSwitcher;
			return this;
		}

		public Builder setChannel(Channel channel) {
			this.channel = channel;
			return this;
		}

		public Builder setInstlControlMode(InstlControlMode instlControlMode) {
			this.instlControlMode = instlControlMode;
			return this;
		}

		public Builder setInstlDisplayType(InstlDisplayType instlDisplayType) {
			this.instlDisplayType = instlDisplayType;
			return this;
		}

		public Builder setAdSpreadSettleType(AdSpreadSettleType adSpreadSettleType) {
			this.adSpreadSettleType = adSpreadSettleType;
			return this;
		}

		public Builder setAdMobSize(AdMobSize admob) {
			this.adMobSize = admob;
			return this;
		}

		public Builder setAdO2omobiSize(AdO2omobiSize o2o) {
			this.adO2omobiSize = o2o;
			return this;
		}

		public Builder setAdInMobiSize(AdInMobiSize inmobi) {
			this.adInMobiSize = inmobi;
			return this;
		}

		public Builder setAdYoumiSize(AdYoumiSize youmi) {
			this.adYoumiSize = youmi;
			return this;
		}

		/**
		 * Stores the class in cls, which build passes through unchanged and never defaults.
		 */
		public Builder setYoumiIntent(Class cls) {
			this.cls = cls;
			return this;
		}

		public Builder setAdGdtSize(AdGdtSize gdt) {
			this.adGdtSize = gdt;
			return this;
		}

		public Builder setAdSmartAdSize(AdSmartAdSize smartad) {
			this.adSmartAdSize = smartad;
			return this;
		}

		public Builder setAdSize(AdSize adviewsize) {
			this.adSize = adviewsize;
			return this;
		}

		/**
		 * 设置是否支持html广告
		 * @param supportHtml 是否支持html广告
		 * @return 当前Builder
		 */
		public Builder setSupportHtml(Html5Switcher supportHtml) {
			// Takes effect immediately on the global AdViewBase.supportHtml, before build, and a
			// later call with a different value on another builder overwrites it. Null sets the
			// flag to 1, while build then records NONSUPPORT in html5Switcher.
			if (supportHtml == Html5Switcher.NONSUPPORT) {
				AdViewBase.supportHtml = 0;
			} else {
				AdViewBase.supportHtml = 1;
			}
			this.html5Switcher = supportHtml;
			return this;
		}

		public InitConfiguration build() {
			// Defaults must be filled before construction because the constructor copies these
			// fields straight into final ones.
			initEmptyParmars();
			return new InitConfiguration(this);
		}

		/**
		 * Initialize empty or null parameters to default values.
		 */
		private void initEmptyParmars() {
			if (runMode == null) {
				runMode = RunMode.NORMAL;
			}

			// Since serviceMode is never set on the builder, this condition reduces to updateMode
			// being null.
			if (serviceMode == null && updateMode == null) {
				updateMode = UpdateMode.DEFAULT;
			}

			if (bannerSwitcher == null) {
				bannerSwitcher = BannerSwitcher.CANCLOSED;
			}
			if (instlSwitcher == null) {
				instlSwitcher = InstlSwitcher.CANCLOSED;
			}
			if (instlControlMode == null) {
				instlControlMode = InstlControlMode.UNSPECIFIED;
			}
			if (instlDisplayType == null) {
				instlDisplayType = InstlDisplayType.DIALOG_MODE;
			}
			if (adSpreadSettleType == null) {
				adSpreadSettleType = AdSpreadSettleType.SPREAD_CPM;
			}
			if (channel == null) {
				channel = Channel.ADVIEW;
			}
			if (adMobSize == null) {
				adMobSize = AdMobSize.SMART_BANNER;
			}
			if (adO2omobiSize == null) {
				adO2omobiSize = AdO2omobiSize.AD_SMART_BANNER;
			}
			if (adInMobiSize == null) {
				adInMobiSize = AdInMobiSize.INMOBI_AD_UNIT_320x50;
			}
			if (adYoumiSize == null) {
				adYoumiSize = AdYoumiSize.FIT_SCREEN;
			}
			if (adGdtSize == null) {
				adGdtSize = AdGdtSize.SMART_BANNER;
			}
			if (adSmartAdSize == null) {
				adSmartAdSize = AdSmartAdSize.TABLET_AD_MEASURE_468X60;
			}
			if (adSize == null) {
				adSize = AdSize.BANNER_SMART;
			}
			if (html5Switcher == null) {
				html5Switcher = Html5Switcher.NONSUPPORT;
			}

		}
	}

}
