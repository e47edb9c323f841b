package expo.modules.zagrostriptracker;

public final class R {
  private R() {}
}
