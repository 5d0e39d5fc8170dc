// Stand-in for Kotlin's internal class-token factory (outside code, not served).
package kotlin.jvm.internal;

import types.TypeToken;

public final class t_2 {
  private t_2() {}

  /** The token for {@code type}. */
  public static <T> TypeToken<T> a(Class<T> type) {
    return new TypeToken<>(type);
  }
}
