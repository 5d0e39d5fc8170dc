/*
 * Wraps an int version as a value whose equality and hash depend only on that int. For example,
 * two instances made with 3 are equal and share a hash code.
 */
package app.lifecycle2;

import com.google.android.gms.common.internal.Objects;

public final class ModuleVersion {
  public final int version;

  public ModuleVersion(int version) {
    this.version = version;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ModuleVersion)) {
      return false;
    }
    ModuleVersion other = (ModuleVersion)obj;
    // Both Objects.equal(null, null) terms are true, so the result depends only on the two version
    // ints.
    return this.version == other.version && Objects.equal(null, null) && Objects.equal(null, null);
  }

  @Override
  public final int hashCode() {
    // The other three inputs are constants, so equal versions always give equal hashes, which
    // keeps hashCode consistent with equals.
    return Objects.hashCode(this.version, false, null, null);
  }
}
