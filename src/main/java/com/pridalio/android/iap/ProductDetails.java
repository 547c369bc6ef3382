/*
 * Joins a product that the IAP server registers with the store's details of it. Because it extends
 * Purchase, the product ID, sequence, type and active state come through Purchase's getters.
 * Instances are made only by Builder, which starts from a Purchase such as ProductDetailsConverter
 * gives. The Purchase supplies the sequence, type and state, while the product ID can be replaced.
 * The price is kept three ways: as the display string, as a float and as micros.
 */
package com.pridalio.android.iap;

/**
 * A registered product joined with the store's details of it.
 */
public class ProductDetails extends Purchase {


  private final String title;
  private final String price;
  private final float priceValue;
  /**
   * Kept apart from priceValue; nothing here checks that the two agree.
   */
  private final long priceAmountMicros;
  private final String priceCurrencyCode;
  private final String description;
  private final String subscriptionPeriod;
  private final String introductoryPrice;


  private ProductDetails(final Builder builder) {
    // Only the product ID comes from the builder, so setProductId can change it while the
    // sequence, type and state stay those of the product.
    super(builder.productId, builder.product.getProductSeq(), builder.product.getType(),
        builder.product.isActive());
    this.title = builder.title;
    this.price = builder.price;
    this.priceValue = builder.priceValue;
    this.priceAmountMicros = builder.priceAmountMicros;
    this.priceCurrencyCode = builder.priceCurrencyCode;
    this.description = builder.description;
    this.subscriptionPeriod = builder.subscriptionPeriod;
    this.introductoryPrice = builder.introductoryPrice;
  }


  public String getTitle() {
    return title;
  }

  /**
   * @return the price as the store shows it
   */
  public String getPrice() {
    return price;
  }

  public float getPriceValue() {
    return priceValue;
  }

  public long getPriceAmountMicros() {
    return priceAmountMicros;
  }

  public String getPriceCurrencyCode() {
    return priceCurrencyCode;
  }

  public String getDescription() {
    return description;
  }

  public String getSubscriptionPeriod() {
    return subscriptionPeriod;
  }

  public String getIntroductoryPrice() {
    return introductoryPrice;
  }


  @Override
  public String toString() {
    // Nests Purchase's toString, which has no braces of its own.
    return "ProductDetails{" + super.toString() + ", title=" + title + ", price=" + price
        + ", priceAmountMicros=" + priceAmountMicros + ", priceCurrencyCode=" + priceCurrencyCode
        + ", description=" + description + ", subscriptionPeriod=" + subscriptionPeriod
        + ", introductoryPrice=" + introductoryPrice + "}";
  }



  public static class Builder {


    private final Purchase product;
    private String productId;
    private String title;
    private String price;
    private float priceValue;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String description;
    private String subscriptionPeriod;
    private String introductoryPrice;


    /**
     * @param product the registered product whose sequence, type and state the details keep
     */
    public Builder(final Purchase product) {
      // The product must not be null: this constructor reads its ID, and the ProductDetails
      // constructor reads its sequence, type and state.
      this.product = product;
      // The ID defaults to the product's own; setProductId before build replaces it. Fields never
      // set stay null, or 0 for priceValue and priceAmountMicros.
      this.productId = product.getProductId();
    }


    public Builder setProductId(final String productId) {
      this.productId = productId;
      return this;
    }

    public Builder setTitle(final String title) {
      this.title = title;
      return this;
    }

    public Builder setPrice(final String price) {
      this.price = price;
      return this;
    }

    public Builder setPriceValue(final float priceValue) {
      this.priceValue = priceValue;
      return this;
    }

    public Builder setPriceAmountMicros(final long priceAmountMicros) {
      this.priceAmountMicros = priceAmountMicros;
      return this;
    }

    public Builder setPriceCurrencyCode(final String priceCurrencyCode) {
      this.priceCurrencyCode = priceCurrencyCode;
      return this;
    }

    public Builder setDescription(final String description) {
      this.description = description;
      return this;
    }

    public Builder setSubscriptionPeriod(final String subscriptionPeriod) {
      this.subscriptionPeriod = subscriptionPeriod;
      return this;
    }

    public Builder setIntroductoryPrice(final String introductoryPrice) {
      this.introductoryPrice = introductoryPrice;
      return this;
    }


    public ProductDetails build() {
      // Each call makes a new object from the builder's current values. Setters called later do
      // not change details already built.
      return new ProductDetails(this);
    }

  }

}
