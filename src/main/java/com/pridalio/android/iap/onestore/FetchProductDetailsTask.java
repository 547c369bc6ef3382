/*
 * Checks a purchase's preconditions in a fixed order: user first, then the registered product,
 * then its type, and only then asks the store for details via OneStoreClient.queryProductDetails.
 * Each failed check of this task is logged through PurchaseLogger under the FETCH_PRODUCT_DETAILS
 * stage before it is thrown. Failures raised inside queryProduct and queryProductDetails pass
 * through unlogged.
 */
package com.pridalio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.util.StringUtils;

import lombok.SneakyThrows;

/**
 * Prepares a purchase: the user must be set and the product registered, active and of a supported
 * type. The product is joined with the store's details of it. A failure is logged and thrown as
 * an {@link IapException}, which this task does not declare.
 */
class FetchProductDetailsTask implements PurchaseTask<ProductDetails> {

    private final OneStoreClient service;

    @NonNull
    private final String productId;

    @Nullable
    private final String userId;

    FetchProductDetailsTask(@NonNull OneStoreClient service, @NonNull String productId,
                            @Nullable String userId) {
        this.service = service;
        this.productId = productId;
        this.userId = userId;
    }

    @NonNull
    @Override
    @SneakyThrows(IapException.class)
    public ProductDetails execute() {
        // Checked before any server call, so a missing or empty user costs no network traffic; no
        // product is known yet, hence the null.
        if (StringUtils.isNullOrEmpty(userId)) {
            throw logged(new IapException(IapResult.CODE_SERVICE_USER_NOT_SET,
                    "User ID is not registered."), null);
        }
        // Inactive products are fetched too (activeOnly false), so a deactivated product gets the
        // specific message below instead of being reported as unregistered.
        final Purchase product = service.queryProduct(productId, false);
        if (!product.isActive()) {
            throw logged(new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                    String.format("Product(\"%s\") is deactivated.", productId)), product);
        }
        // E.g. a CONSUMABLE_AUTO_RENEWABLE product is registered but not supported, and fails here
        // with CODE_PRODUCT_NOT_AVAILABLE.
        if (!OneStoreClient.isSupportedProductType(product.getType())) {
            throw logged(new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                    String.format("Product type(\"%s\") is not supported.",
                            product.getType())), product);
        }
        return service.queryProductDetails(product);
    }

    @NonNull
    private IapException logged(@NonNull IapException e, @Nullable Purchase product) {
        PurchaseLogger.log(service, "FETCH_PRODUCT_DETAILS", e.getMessage(), userId,
                e.getResult(), product);
        return e;
    }

}
