// Stand-in for the services library's OptionalModuleApi marker (outside code, not served).
package com.google.android.gms.common.api;

/** Marks an API served by a module that may be installed on demand. */
public interface OptionalModuleApi {}
