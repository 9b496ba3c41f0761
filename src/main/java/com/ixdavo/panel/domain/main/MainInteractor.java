/*
 * Declares what the caller can ask for: mode queries, auto-call settings, an admin password check,
 * a debug-block toggle, a one-shot debug text and a stream of configuration-change signals. The
 * static create method builds the package-private MainInteractorImpl from three collaborators.
 */
package com.ixdavo.panel.domain.main;

import com.basip.intercom.core.ipc.IpcInteractor;
import com.basip.panel.facerecognition.domain.FaceRecognitionManager;
import com.ixdavo.panel.domain.ConfigManager;

import io.reactivex.Observable;
import io.reactivex.Single;

public interface MainInteractor {
    /**
     * Callers outside the package get an instance here without seeing MainInteractorImpl, whose
     * class and constructor are both package-private.
     */
    static MainInteractor create(final IpcInteractor ipcInteractor,
                                 final ConfigManager configManager,
                                 final FaceRecognitionManager faceRecognitionManager) {
        return new MainInteractorImpl(ipcInteractor, configManager, faceRecognitionManager);
    }

    boolean isUnitMode();
    boolean isWallMode();
    boolean isNoUnitInWallMode();

    boolean isAdminPassCorrect(String password);

    void toggleDebugBlockStatus();

    Single<String> getDebugInfo();

    /**
     * Each item is a bare Object used only as a signal, so subscribers re-read the state they need
     * rather than inspect the item.
     */
    Observable<Object> onConfigurationChanged();

    int getAutoCallTimeout();
    int getAutoCallDigitNumber();
    boolean isAutoCallAfterDigitCountEnabled();

    void close();
}
