package app.camera.stubs;

/** The innermost element of a stub chain. */
public final class StubElement {
	public final int depth;

	public StubElement(int depth) {
		this.depth = depth;
	}
}
