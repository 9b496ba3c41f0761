/*
 * Implements MainInteractor mostly by forwarding reads and writes to ConfigManager. The
 * constructor merges ConfigManager's change events and FaceRecognitionManager's change callbacks
 * into one PublishSubject, which onConfigurationChanged returns. Writes to that subject go through
 * a serialized view, so the two sources can emit from different threads. getDebugInfo asks for the
 * firmware version over IPC only when its Single is subscribed, then joins it with network and UI
 * version data into one line.
 */
package com.ixdavo.panel.domain.main;

import com.basip.intercom.core.ipc.IpcInteractor;
import com.basip.intercom.core.ipc.Response;
import com.basip.intercom.core.xml.XmlParser;
import com.basip.panel.facerecognition.domain.FaceRecognitionManager;
import com.ixdavo.panel.App;
import com.ixdavo.panel.domain.ConfigManager;
import com.ixdavo.panel.util.NetworkUtil;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.net.HttpURLConnection;

import javax.inject.Inject;

class MainInteractorImpl implements MainInteractor {
    private final static String TAG = MainInteractorImpl.class.getSimpleName();

    /**
     * Both change sources feed this subject. As a PublishSubject it keeps no history, so an
     * observer sees only changes that happen after it subscribes.
     */
    private final PublishSubject<Object> configurationChangedPublisher = PublishSubject.create();

    private final IpcInteractor ipcInteractor;
    private final ConfigManager configManager;
    private final FaceRecognitionManager faceRecognitionManager;

    @Inject
    MainInteractorImpl(final IpcInteractor ipcInteractor,
                       final ConfigManager configManager,
                       final FaceRecognitionManager faceRecognitionManager) {
        this.ipcInteractor = ipcInteractor;
        this.configManager = configManager;
        this.faceRecognitionManager = faceRecognitionManager;

        // Runs after all three fields are assigned, since initialize reads configManager and
        // faceRecognitionManager.
        initialize();
    }

    private void initialize() {
        // toSerialized wraps the subject so that onNext calls arriving on the computation
        // scheduler and on whatever thread the face-recognition callback uses cannot overlap,
        // which a bare Subject does not permit.
        final Subject<Object> serializedPublisher = configurationChangedPublisher.toSerialized();
        // Config events are handed to subscribers on the computation scheduler, so observers of
        // onConfigurationChanged should not assume the main thread; each event value is forwarded
        // unchanged.
        configManager.onConfigChanges()
                .observeOn(Schedulers.computation())
                .subscribe(serializedPublisher::onNext);
        // Face-recognition changes carry no payload, so a new Object is emitted as the signal.
        faceRecognitionManager.subscribeOnChanges(() -> serializedPublisher.onNext(new Object()));
    }

    @Override
    public Single<String> getDebugInfo() {
        // fromCallable defers the IPC post until subscription and runs it on the subscriber's
        // scheduler. Any exception thrown by post or by the XML parsing reaches the subscriber as
        // onError.
        return Single.fromCallable(() -> {
            // Stays "ERR" for any result code other than 200 (HTTP_OK); for example a 404 response
            // yields "FW: ERR" in the text.
            String firmarwe = "ERR";
            Response response = ipcInteractor.post("/talk/version", null);
            if (response.getResultCode() == HttpURLConnection.HTTP_OK) {
                XmlParser xmlParser = XmlParser.create(response.getBody());
                firmarwe = xmlParser.getText("/params/version");
            }

            // Produces text shaped like "IP: <ip> MAC: <mac> FW: <version> UI:<ui version>", with
            // no space after "UI:".
            return "IP: " + NetworkUtil.getLocalIp()
                    + " MAC: " + NetworkUtil.getLocalMac()
                    + " FW: " + firmarwe
                    + " UI:" + App.VERSION;
        });
    }

    @Override
    public Observable<Object> onConfigurationChanged() {
        return configurationChangedPublisher;
    }

    @Override
    public boolean isUnitMode() {
        return configManager.isUnitMode();
    }

    @Override
    public boolean isWallMode() {
        return configManager.isWallMode();
    }

    @Override
    public boolean isNoUnitInWallMode() {
        return configManager.isNoUnitInWallMode();
    }

    @Override
    public boolean isAdminPassCorrect(final String password) {
        // Calling equals on the stored password means a null argument gives false instead of
        // throwing, provided getAdminPassword returns a non-null value.
        return configManager.getAdminPassword().equals(password);
    }

    @Override
    public void toggleDebugBlockStatus() {
        // Reads the stored flag and writes back its negation, so false becomes true and two calls
        // in a row restore the original value.
        configManager.setDebugBlockStatus(!configManager.isDebugBlockStatus());
    }

    @Override
    public int getAutoCallTimeout() {
        return configManager.getAutoCallTimeout();
    }

    @Override
    public int getAutoCallDigitNumber() {
        // Forwards ConfigManager's digit count under the interface's DigitNumber name.
        return configManager.getAutoCallDigitCount();
    }

    @Override
    public boolean isAutoCallAfterDigitCountEnabled() {
        return configManager.isAutoCallAfterDigitCountEnabled();
    }

    @Override
    public void close() {
    }
}
