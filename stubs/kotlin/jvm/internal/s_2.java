// Stand-in for Kotlin's internal object reference holder `s_2` (outside code, not served).
package kotlin.jvm.internal;

public final class s_2 {
  /** The value held. */
  public Object c;
}
