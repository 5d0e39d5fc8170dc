// Stand-in for the crash reporter's view hierarchy node (outside code, not served).
package io.sentry.android.replay.viewhierarchy

/** One node of a captured view hierarchy. */
class ViewHierarchyNode
