package app.camera.stubs;

/** The type every stub chain level is keyed by. */
public final class StubMarker {
	private StubMarker() {
	}
}
