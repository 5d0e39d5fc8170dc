/*
 * Combines Closeable, a lifecycle observer and an optional module API. close() is bound to
 * ON_DESTROY, so an implementation registered with a lifecycle is closed when its owner is
 * destroyed.
 */
package app.lifecycle2;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.io.Closeable;

public interface CloseableModule extends Closeable, LifecycleObserver, OptionalModuleApi {
  /**
   * The redeclaration drops the IOException from Closeable's signature, so callers need no catch.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  @Override
  void close();
}
