package com.jalnotra.ad;

import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.AdViewBase;
import com.jalnotra.util.AdUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

final class AdWebClient extends WebViewClient {
    private BannerAdView adView;

    AdWebClient(BannerAdView.UiHandler handler, BannerAdView adView) {
        this.adView = adView;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        if (url.startsWith("https://") || url.startsWith("http://")) {
            return BannerAdView.loadResource(url, this.adView.adData, this.adView.adRequest);
        }
        return super.shouldInterceptRequest(webView, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mraid")) {
            try {
                url = URLDecoder.decode(url.replace("mraid://openDeeplink?url=", ""), "UTF-8");
                // The decoded link may carry a second part after the {:d:} marker; only an exact
                // two-part split is used, with the first part as the URL and the second stored as
                // the ad image URL.
                String[] split = url.split("\\{:d:\\}");
                if (split.length == 2) {
                    url = split[0];
                    this.adView.adData.setAdImageUrl(split[1]);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (this.adView.adData.getAdRating().intValue() == 4) {
            try {
                // For rating 4, everything after the first ?url= is encoded again as UTF-8, so a
                // nested URL stays a single query value.
                if (url.contains("?url=")) {
                    url = url.substring(0, url.indexOf("?url=")) + "?url=" + URLEncoder.encode(url.substring(url.indexOf("?url=") + 5), Charset.forName("UTF-8").name());
                }
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
        // With a view count of zero or less the WebView loads the link itself; otherwise the link
        // is always consumed here, even when the checks below fail and nothing opens.
        if (this.adView.adData.getAdViewCount().intValue() > 0) {
            if (AdUtil.isComponentAvailable(this.adView.getContext(), "com.galribex.DownloadService", PackageManager.GET_SERVICES) && AdUtil.isComponentAvailable(this.adView.getContext(), "com.galribex.AdviewWebView", PackageManager.GET_ACTIVITIES) && AdUtil.checkClickLimit(this.adView.getContext(), this.adView.adData.getAdClickCount().intValue(), this.adView.adData.getAdId()) && AdUtil.canClickAd(this.adView.adData, false)) {
                url = BannerAdView.appendParams(url, "0", AdViewBase.buildTouchPoint(this.adView.adData, this.adView.adData.getAdAreaWidth().intValue(), this.adView.adData.getAdAreaHeight().intValue(), true), AdViewBase.buildTouchPoint(this.adView.adData, this.adView.adData.getAdAreaWidth().intValue(), this.adView.adData.getAdAreaHeight().intValue(), false), this.adView.adRequest.getBrand(), this.adView.adRequest.getImsi(), this.adView.adRequest.getUuid());
                // Click mode 1 opens the URL directly; any other mode passes it through handleClick
                // with -2 coordinates.
                if (this.adView.adConfig.getTotal() == 1) {
                    this.adView.clickAdDirectly(this.adView.getContext(), this.adView.adData, url, false);
                } else {
                    this.adView.handleClick(null, -2, -2, url);
                }
            }
            return true;
        }
        return false;
    }
}
