package de.gardalio.ggblocker;

/**
 *<p>
 *Automatically generated file. DO NOT MODIFY
 *</p>
 */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
