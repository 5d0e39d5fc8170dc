/*
 * SaveSession that throws on accept; class loading runs a nested a_2 chain three levels deep over
 * StubMarker.
 */
package app.camera.stubs;

import androidx.camera.camera2.pipe.compat.a_2;
import session.SaveSession;
import app.util.CommonUtils;

public final class ThrowingStubDepth2H implements SaveSession {
	public static final ThrowingStubDepth2H INSTANCE = new ThrowingStubDepth2H();

	// Builds the nested a_2 chain once when the class loads.
	static {
		Class<StubMarker> classAt2 = StubMarker.class;
		Class<StubMarker> classAt3 = StubMarker.class;
		// Outermost f gets 3, the next 2, and StubElement gets 1.
		CommonUtils.consume(a_2.u(StubMarker.class,
				a_2.f(3,
				a_2.u(classAt3,
				a_2.f(2, a_2.u(classAt2, new StubElement(1)))))));
	}

	/**
	 * Second argument unused.
	 */
	@Override public final void accept(Object first, Object second) {
		throw CommonUtils.castError(first);
	}
}
