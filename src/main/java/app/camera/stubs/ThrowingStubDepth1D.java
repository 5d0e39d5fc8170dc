/*
 * Stateless SaveSession that always throws from accept; loading the class builds a two-level a_2
 * chain handed to CommonUtils.consume.
 */
package app.camera.stubs;

import androidx.camera.camera2.pipe.compat.a_2;
import session.SaveSession;
import app.util.CommonUtils;

public final class ThrowingStubDepth1D implements SaveSession {
	public static final ThrowingStubDepth1D INSTANCE = new ThrowingStubDepth1D();

	// Builds the nested a_2 chain once when the class loads.
	static {
		Class<StubMarker> classAt2 = StubMarker.class;
		// Counting outward, StubElement carries 1 and f carries 2.
		CommonUtils.consume(a_2.u(StubMarker.class,
				a_2.f(2, a_2.u(classAt2, new StubElement(1)))));
	}

	@Override public final void accept(Object first, Object second) {
		throw CommonUtils.castError(first);
	}
}
