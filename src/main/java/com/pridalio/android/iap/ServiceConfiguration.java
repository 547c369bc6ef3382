/*
 * An immutable bundle of a store service's settings, made only through its builder. The builder
 * takes the context up front; the app key, store code, zone and listener are optional. They have
 * no defaults and none is checked. ServiceFactory chooses the service from the store code, and the
 * listener gets the service's purchase updates.
 */
package com.pridalio.android.iap;

import android.content.Context;

import com.pridalio.android.ServiceZone;

/**
 * The settings that {@link ServiceFactory} makes a store's {@link IapService} from.
 */
public class ServiceConfiguration {


  private final Context context;
  private final String appKey;
  private final String storeCode;
  private final ServiceZone serviceZone;
  /**
   * The listener gets every purchase update of the service as a list of TaskResult.
   */
  private final IapService.PurchaseListener listener;


  public Context getContext() {
    return context;
  }

  public String getAppKey() {
    return appKey;
  }

  public String getStoreCode() {
    return storeCode;
  }

  public ServiceZone getServiceZone() {
    return serviceZone;
  }

  public IapService.PurchaseListener getListener() {
    return listener;
  }


  private ServiceConfiguration(final ServiceConfigurationBuilder builder) {
    this.context = builder.context;
    this.appKey = builder.appKey;
    this.storeCode = builder.storeCode;
    this.serviceZone = builder.serviceZone;
    this.listener = builder.listener;
  }


  public static ServiceConfigurationBuilder builder(final Context context) {
    return new ServiceConfigurationBuilder(context);
  }



  public static class ServiceConfigurationBuilder {


    private final Context context;
    private String appKey;
    private String storeCode;
    /**
     * Stays null if serviceZone is never called.
     */
    private ServiceZone serviceZone;
    private IapService.PurchaseListener listener;


    private ServiceConfigurationBuilder(final Context context) {
      this.context = context;
    }


    public ServiceConfigurationBuilder appKey(final String appKey) {
      this.appKey = appKey;
      return this;
    }

    public ServiceConfigurationBuilder storeCode(final String storeCode) {
      this.storeCode = storeCode;
      return this;
    }

    public ServiceConfigurationBuilder serviceZone(final ServiceZone serviceZone) {
      this.serviceZone = serviceZone;
      return this;
    }

    /**
     * @param listener the listener of the service's purchase updates
     */
    public ServiceConfigurationBuilder listener(final IapService.PurchaseListener listener) {
      this.listener = listener;
      return this;
    }


    public ServiceConfiguration build() {
      // build checks nothing. A missing store code only fails later, in ServiceFactory.create,
      // where switching on a null String throws NullPointerException.
      return new ServiceConfiguration(this);
    }

  }

}
