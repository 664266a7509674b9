// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): loads nothing.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
