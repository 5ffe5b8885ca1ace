package com.dalbeno.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner = 2130771968;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130837504;
  }
}
