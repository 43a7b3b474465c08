package com.pridelix.phonehelper;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
