package com.jalnotra.ad;

import android.content.Context;
import android.os.Message;
import android.view.MotionEvent;

import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApiResponse;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.util.AdWebView.AdWebViewTouchHandler;

final class AdCallback extends AdWebViewTouchHandler {
    private BannerAdView owner;
    private Message message;
    private BannerAdView.UiHandler host;

    AdCallback(BannerAdView.UiHandler host, Context context, AdData adData, ApiResponse adResponse, DeviceInfo deviceInfo, BannerAdView owner, Message message) {
        super(context, adData, adResponse, deviceInfo);
        this.host = host;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void onAdTouch(MotionEvent event) {
        super.onAdTouch(event);
        this.owner.adData.setAdUpX(Integer.valueOf((int) event.getX()));
        this.owner.adData.setAdUpY(Integer.valueOf((int) event.getY()));
        this.owner.adData.setAdDownX(Integer.valueOf((int) event.getX()));
        this.owner.adData.setAdDownY(Integer.valueOf((int) event.getY()));
    }

    @Override
    public final void onAdClick(MotionEvent event) {
        super.onAdClick(event);
        this.host.onAdDisplayed(this.message);
    }
}
