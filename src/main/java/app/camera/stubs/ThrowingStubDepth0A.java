/*
 * Stateless SaveSession whose accept always throws; loading the class also runs one flat a_2 call,
 * passed to CommonUtils.consume.
 */
package app.camera.stubs;

import androidx.camera.camera2.pipe.compat.a_2;
import session.SaveSession;
import app.util.CommonUtils;

public final class ThrowingStubDepth0A implements SaveSession {
	public static final ThrowingStubDepth0A INSTANCE = new ThrowingStubDepth0A();

	// Builds the a_2 chain once when the class loads.
	static {
		CommonUtils.consume(a_2.u(StubMarker.class, new StubElement(1)));
	}

	/**
	 * Never returns normally, and the second argument is unused.
	 */
	@Override public final void accept(Object first, Object second) {
		throw CommonUtils.castError(first);
	}
}
