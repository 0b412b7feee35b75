/*
 * Forwards calls to a native Crashlytics component that a DeferredProvider may deliver later. The
 * constructor registers a whenAvailable callback that stores the delivered component in an
 * AtomicReference. The query methods read that reference once. While it is empty, getFiles returns
 * a shared object whose getters all return null, and the boolean checks return false. openSession
 * never reads the reference; it hands the call to whenAvailable instead, so it does not depend on
 * whether the component has been stored yet.
 */
package app.crashlytics;

import app.provider.DeferredProvider;
import app.provider.ProviderValue;
import app.session.SessionData;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards calls to the {@link NativeCrashlyticsApi} once it becomes available. Until then it
 * reports no native support and hands out session files that are all null.
 */
public final class NativeCrashlyticsController implements NativeCrashlyticsApi {

  /**
   * This object holds no state, so one static instance serves every fallback getFiles call.
   */
  private static final NativeSessionFiles nullFiles = new NullSessionFiles();

  private final DeferredProvider<NativeCrashlyticsApi> deferredNative;
  private final AtomicReference<NativeCrashlyticsApi> nativeHandle = new AtomicReference<>(null);

  public NativeCrashlyticsController(final DeferredProvider<NativeCrashlyticsApi> nativeApi) {
    deferredNative = nativeApi;

    // Registered in the constructor, so the reference can only be filled after construction,
    // through this callback.
    nativeApi.whenAvailable(controller -> onNativeAvailable(controller));
  }

  private void onNativeAvailable(ProviderValue<NativeCrashlyticsApi> providerValue) {
    CrashlyticsLogger.getLogger().debug("Crashlytics native component now available.");
    nativeHandle.set(providerValue.get());
  }

  @Override
  public NativeSessionFiles getFiles(String sessionId) {
    // Reading the reference once into a local keeps the null check and the forwarded call on the
    // same value, even if another thread sets it between them.
    final NativeCrashlyticsApi controller = nativeHandle.get();
    return controller == null ? nullFiles : controller.getFiles(sessionId);
  }

  @Override
  public boolean isNativeAvailable() {
    final NativeCrashlyticsApi controller = nativeHandle.get();
    // Both conditions must hold: the component must be present and it must report support itself;
    // before delivery the result is false.
    return controller != null && controller.isNativeAvailable();
  }

  @Override
  public boolean hasNativeSession(String sessionId){
    final NativeCrashlyticsApi controller = nativeHandle.get();
    return controller != null && controller.hasNativeSession(sessionId);
  }

  @Override
  public void openSession(
      String sessionId, String generator, long startedAtSeconds, SessionData sessionData) {
    CrashlyticsLogger.getLogger().verbose("Deferring native open session: " + sessionId);

    // The session arguments are captured in the lambda and passed unchanged to the delivered
    // component's openSession.
    deferredNative.whenAvailable(
        (ProviderValue<NativeCrashlyticsApi> deferred) -> {
          deferred.get().openSession(sessionId, generator, startedAtSeconds, sessionData);
        });
  }

  private static final class NullSessionFiles implements NativeSessionFiles {

    @Override
    public File getMetadataFile() {
      return null;
    }

    @Override
    public File getMinidumpFile() {
      return null;
    }

    @Override
    public File getSessionFile() {
      return null;
    }

    @Override
    public File getBinaryImagesFile() {
      return null;
    }

    @Override
    public File getAnrFile() {
      return null;
    }

    @Override
    public File getOtherFile() {
      return null;
    }
  }
}
