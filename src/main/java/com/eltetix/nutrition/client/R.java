package com.eltetix.nutrition.client;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_twj = 2131165211;
    public static int twj_logo_icon = 2131165225;

    private drawable() {}
  }
}
