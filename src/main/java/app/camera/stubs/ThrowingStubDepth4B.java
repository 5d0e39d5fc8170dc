/*
 * SaveSession that fails on every accept; its static block alternates a_2.u and a_2.f calls, with
 * f arguments 4, 3 and 2.
 */
package app.camera.stubs;

import androidx.camera.camera2.pipe.compat.a_2;
import session.SaveSession;
import app.util.CommonUtils;

public final class ThrowingStubDepth4B implements SaveSession {
	public static final ThrowingStubDepth4B INSTANCE = new ThrowingStubDepth4B();

	// Builds the nested a_2 chain once when the class loads.
	static {
		Class<StubMarker> classAt2 = StubMarker.class;
		Class<StubMarker> classAt3 = StubMarker.class;
		Class<StubMarker> classAt4 = StubMarker.class;
		// A failure here fails class initialization, and INSTANCE is then unreachable.
		CommonUtils.consume(a_2.u(StubMarker.class,
				a_2.f(4,
				a_2.u(classAt4,
				a_2.f(3,
				a_2.u(classAt3,
				a_2.f(2, a_2.u(classAt2, new StubElement(1)))))))));
	}

	/**
	 * Second argument ignored.
	 */
	@Override public final void accept(Object first, Object second) {
		throw CommonUtils.castError(first);
	}
}
