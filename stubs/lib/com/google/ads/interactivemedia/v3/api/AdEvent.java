package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad event (the SDK's own dependencies are not served); a type only. */
public interface AdEvent {
    String getType();
}
