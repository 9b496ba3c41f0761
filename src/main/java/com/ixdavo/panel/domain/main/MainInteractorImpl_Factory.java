/*
 * Dagger Factory for MainInteractorImpl. It stores one Provider for each constructor argument and
 * builds nothing until get(). On each get() it reads all three providers and passes their values
 * to newInstance, which calls the package-private constructor. That call compiles only because
 * this class is in the same package.
 */
package com.ixdavo.panel.domain.main;

import com.basip.intercom.core.ipc.IpcInteractor;
import com.basip.panel.facerecognition.domain.FaceRecognitionManager;
import com.ixdavo.panel.domain.ConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainInteractorImpl_Factory implements Factory<MainInteractorImpl> {
  private final Provider<IpcInteractor> ipcInteractorProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<FaceRecognitionManager> faceRecognitionManagerProvider;

  public MainInteractorImpl_Factory(Provider<IpcInteractor> ipcInteractorProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<FaceRecognitionManager> faceRecognitionManagerProvider) {
    this.ipcInteractorProvider = ipcInteractorProvider;
    this.configManagerProvider = configManagerProvider;
    this.faceRecognitionManagerProvider = faceRecognitionManagerProvider;
  }

  @Override
  public MainInteractorImpl get() {
    // Providers are read in constructor-parameter order on every call. Each get() therefore builds
    // a new MainInteractorImpl, and that instance subscribes to config and face-recognition
    // changes again.
    return newInstance(ipcInteractorProvider.get(), configManagerProvider.get(), faceRecognitionManagerProvider.get());
  }

  public static MainInteractorImpl_Factory create(
      Provider<IpcInteractor> ipcInteractorProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<FaceRecognitionManager> faceRecognitionManagerProvider) {
    // Only wraps the three providers; none of them is read until get() runs.
    return new MainInteractorImpl_Factory(ipcInteractorProvider, configManagerProvider, faceRecognitionManagerProvider);
  }

  public static MainInteractorImpl newInstance(IpcInteractor ipcInteractor,
      ConfigManager configManager, FaceRecognitionManager faceRecognitionManager) {
    // Builds the object from ready values, skipping the providers. Each call constructs and
    // subscribes a new instance.
    return new MainInteractorImpl(ipcInteractor, configManager, faceRecognitionManager);
  }
}
