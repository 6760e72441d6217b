/*
 * Stand-in for the ads SDK, which no registry here serves: just the members listAlarms calls.
 * No ad ever loads.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
