// Stand-in for the sign-in library's credential provider (outside code, not served): its lambda
// statics forward what they are given to the callback or handler they are given.
package androidx.credentials.playservices;

import app.listeners.ExecutorCallback;
import credentials.CredentialCompletionHandler;
import credentials.CredentialResultHandler;
import credentials.CredentialSuccessHandler;
import kotlin.jvm.internal.Ref;

public final class CredentialProviderPlayServicesImpl {
    private CredentialProviderPlayServicesImpl() {}

    public static void $r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I(ExecutorCallback callback, Exception error) {
        callback.onError(error);
    }

    /** The error is the value the reference holds. */
    public static void $r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o(ExecutorCallback callback, Ref.ObjectRef<?> error) {
        callback.onError(error.element);
    }

    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(CredentialSuccessHandler handler, Object value) {
        handler.onSuccess(value);
    }

    public static void $r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8(CredentialResultHandler handler, Object value) {
        handler.onResult(value);
    }

    public static void $r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y(CredentialCompletionHandler handler, Object value) {
        handler.onComplete(value);
    }
}
