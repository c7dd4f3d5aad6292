package com.jalnotra.ad;

import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.AdViewBase;
import com.jalnotra.obj.AdData;
import com.jalnotra.util.AdUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

final class AdWebViewClient extends WebViewClient {
    private AdData ad;
    private AdView adView;

    AdWebViewClient(AdView adView, AdData ad) {
        this.adView = adView;
        this.ad = ad;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        if (url.startsWith("https://") || url.startsWith("http://")) {
            return AdView.loadResource(url, this.ad, this.adView.adRequest);
        }
        return super.shouldInterceptRequest(webView, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mraid")) {
            try {
                url = URLDecoder.decode(url.replace("mraid://openDeeplink?url=", ""), "UTF-8");
                // The decoded link may carry a second part after the {:d:} marker; only an exact
                // two-part split is used, and the second part becomes the ad image URL.
                String[] split = url.split("\\{:d:\\}");
                if (split.length == 2) {
                    url = split[0];
                    this.ad.setAdImageUrl(split[1]);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (this.ad.getAdRating().intValue() == 4) {
            try {
                // For rating 4, everything after the first ?url= is encoded again as UTF-8,
                // keeping a nested URL as one query value.
                if (url.contains("?url=")) {
                    url = url.substring(0, url.indexOf("?url=")) + "?url=" + URLEncoder.encode(url.substring(url.indexOf("?url=") + 5), "utf-8");
                }
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
        // With a view count of zero or less the WebView loads the link itself; otherwise the link
        // is always consumed, even when nothing opens.
        if (this.ad.getAdViewCount().intValue() > 0) {
            // Unlike the banner and interstitial clients, this passes true to canClickAd and to
            // clickAdDirectly.
            if (AdUtil.isComponentAvailable(this.adView.getContext(), "com.galribex.DownloadService", PackageManager.GET_SERVICES) && AdUtil.isComponentAvailable(this.adView.getContext(), "com.galribex.AdviewWebView", PackageManager.GET_ACTIVITIES) && AdUtil.checkClickLimit(this.adView.getContext(), this.ad.getAdClickCount().intValue(), this.ad.getAdId()) && AdUtil.canClickAd(this.ad, true)) {
                url = AdView.appendParams(url, "0", AdViewBase.buildTouchPoint(this.ad, this.ad.getAdAreaWidth().intValue(), this.ad.getAdAreaHeight().intValue(), true), AdViewBase.buildTouchPoint(this.ad, this.ad.getAdAreaWidth().intValue(), this.ad.getAdAreaHeight().intValue(), false), this.adView.adRequest.getBrand(), this.adView.adRequest.getImsi(), this.adView.adRequest.getUuid());
                if (this.adView.adConfig.getTotal() == 1) {
                    this.adView.clickAdDirectly(this.adView.getContext(), this.ad, url, true);
                } else {
                    this.adView.handleClick(null, -2, -2, url);
                }
            }
            return true;
        }
        return false;
    }
}
