/*
 * A step either returns its result or fails by throwing IapException, whose IapResult a TaskResult
 * can then carry.
 */
package com.pridalio.android.iap;

/**
 * One step of a purchase job.
 *
 * @param <T> the step's result
 */
public interface PurchaseTask<T> {

  T execute() throws IapException;

}
