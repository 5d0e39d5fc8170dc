/*
 * Builds the three Store instances, named events, logs and snapshots, from one SdkConfig, the
 * executor parameter and a session subtype. Each store receives its name and subtype, several b_2
 * instances with distinct int codes, config-backed accessors, its spec singleton and a final size
 * or option. The int codes passed to ConfigAccessor, ConfigCallback and b_2 differ per store, so
 * no two stores share a code.
 */
package app.support;

import androidx.camera.video.internal.config.b_2;

import callbacks.ConfigCallback;

import com.google.firebase.messaging.z;

import callbacks.CallbackDispatcher;

import options.StoreOption;

import app.analytics.android.SdkConfig;
import sdk.SdkConfigProvider;

import store.ConfigAccessor;
import store.EventStoreSpec;
import store.ExecutorAccessor;
import store.LogStoreSpec;
import store.SnapshotStoreSpec;
import store.Store;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class StoreFactory {
  /**
   * The events store passes b_2(17) in the slot after its spec and uses 4096 as its final value.
   */
  public static Store createEventStore(SdkConfig c, z executor, String sessionSubtype) {
    return new Store("events", sessionSubtype,
            new b_2(11), new b_2(13),
            new b_2(14), new b_2(15),
            new ConfigAccessor(c, 1),
            new ConfigCallback(c, 5),
            new b_2(16), new ExecutorAccessor(executor, 1),
            EventStoreSpec.INSTANCE, new b_2(17), 4096);
  }

  public static Store createLogStore(SdkConfig c, z executor, String sessionSubtype) {
    // The config lookup is wrapped in a Lazy, so SdkConfigProvider runs at most once, when it is
    // first needed. That lazy value is handed to the CallbackDispatcher below.
    Lazy lazyConfig = LazyKt.lazy(new SdkConfigProvider(c, 1));
    // The logs store passes null in the slot after its spec, where the other two stores pass a
    // b_2, and uses 6144 as its final value.
    return new Store("logs", sessionSubtype,
            new b_2(12), new b_2(18),
            new b_2(19), new b_2(20),
            new ConfigAccessor(c, 2),
            new ConfigCallback(c, 6),
            new b_2(21),
            new CallbackDispatcher(12, executor, lazyConfig),
            LogStoreSpec.INSTANCE, null, 6144);
  }

  public static Store createSnapshotStore(SdkConfig c, z executor, String sessionSubtype) {
    // The snapshots store ends with a StoreOption(21) object, where the events and logs stores
    // pass a plain int.
    return new Store("snapshots", sessionSubtype,
            new b_2(22), new b_2(6),
            new b_2(7), new b_2(8),
            new ConfigAccessor(c, 0),
            new ConfigCallback(c, 4),
            new b_2(9),
            new ExecutorAccessor(executor, 0),
            SnapshotStoreSpec.INSTANCE, new b_2(10), new StoreOption(21));
  }
}
