/*
 * Copies the four product fields of the IAP server's MobillProduct into a Purchase, the base that
 * ProductDetails.Builder builds on.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

import com.pridalio.android.iap.mobill.MobillProduct;

/**
 * Turns the IAP server's products into {@link Purchase}s.
 */
public final class ProductDetailsConverter {

  private ProductDetailsConverter() { /* do nothing. */ }


  @NonNull
  public static Purchase convert(@NonNull final MobillProduct product) {
    // The arguments must stay in the order of Purchase's constructor.
    return new Purchase(product.getProductId(), product.getProductSeq(), product.getProductType(),
        product.isActive());
  }

}
