/*
 * Abstract class with no members; it cannot be instantiated directly.
 */
package app.camera.stubs;

public abstract class AbstractStubBaseB {
}
