package com.pridalio.android.iap.onestore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.ServiceConfiguration;
import com.pridalio.android.util.Preconditions;

/**
 * IAP에 있는 모든 기능을 사용하기 위한 서비스입니다.
 *
 */
public abstract class OneStoreIapService implements IapService {

    /**
     * Copies the app key, listener and zone from the config into a builder. Validation happens in
     * build.
     */
    public static OneStoreIapService newService(ServiceConfiguration config) {
        final Builder builder = new Builder(config.getContext());

        builder.setAppKey(config.getAppKey());
        builder.setListener(config.getListener());
        builder.setZone(config.getServiceZone());

        return builder.build();
    }

    /**
     * {@link OneStoreIapService}를 만들기 위한 빌더 클래스입니다.
     *
     */
    public static class Builder {

        private final Context context;

        @Nullable
        private String appKey;

        @Nullable
        private PurchaseListener listener;

        @Nullable
        private ServiceZone zone;

        /**
         * 생성자
         *
         * @param context 어플리케이션 컨텍스트
         */
        public Builder(@NonNull Context context) {
            this.context = context;

            // The zone defaults to DEFAULT, so callers that never call setZone still pass the zone
            // check in build.
            this.zone = ServiceZone.DEFAULT;
        }

        /**
         * 서비스에서 사용할 앱 키를 지정합니다.
         *
         * @param appKey      앱 키
         * @return 빌더
         */
        @NonNull
        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * 구매 완료 후 업데이트된 정보를 수신하기 위해 사용하는 {@link PurchaseListener}
         *      객체를 설정합니다.
         *
         * @param listener 구매 업데이트를 수신받을 객체
         * @return 빌더
         */
        @NonNull
        public Builder setListener(PurchaseListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 상품을 결제할 서비스 환경을 설정합니다.
         *
         * @param zone 서비스의 동작 환경
         * @return 빌더
         */
        @NonNull
        public Builder setZone(ServiceZone zone) {
            // Passing null here replaces the default, and build then rejects it.
            this.zone = zone;
            return this;
        }

        /**
         * 서비스 객체를 생성하고, 생성된 {@link IapService} 객체를 리턴합니다.
         *
         * @return {@link IapService} 객체
         */
        public OneStoreIapService build() {
            // All three values are checked before the implementation is created, so a missing
            // value fails here rather than during a purchase.
            Preconditions.checkNotNullOrEmpty(appKey, "App key cannot be null or empty.");
            Preconditions.checkNotNullOrEmpty(listener, "Purchases updated listener cannot be null.");
            Preconditions.checkNotNullOrEmpty(zone, "Service zone cannot be null.");

            return new OneStoreIapServiceImpl(context, appKey, listener, zone);
        }

    }

}
