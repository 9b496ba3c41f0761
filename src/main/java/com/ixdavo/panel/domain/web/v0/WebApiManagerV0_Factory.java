/*
 * Dagger Factory that assembles WebApiManagerV0 from 44 dependencies. The constructor and create
 * only store one javax.inject.Provider per dependency. Nothing is resolved until get(), which
 * calls each provider's get() once in a fixed order and passes the results to newInstance.
 * newInstance is a plain positional call to WebApiManagerV0's constructor, so the fields, the
 * constructor, get(), create and newInstance must all keep the order of that constructor's
 * parameters. Whether a dependency is shared between calls or built again is up to its provider,
 * not this class.
 */
package com.ixdavo.panel.domain.web.v0;

import android.content.Context;

import com.basip.binary.BinaryHelper;
import com.basip.freeaccess.domain.FreeAccessManager;
import com.basip.intercom.core.ipc.IpcInteractor;
import com.basip.language.LanguageManager;
import com.basip.oem.OemConfig;
import com.basip.ota.FirmwareManager;
import com.basip.panel.aa14.main.popup.data.MessagingRepository;
import com.basip.panel.aa14.main.popup.domain.MessageManager;
import com.basip.panel.access.domain.ManualLockHandler;
import com.basip.panel.access.domain.SimpleAccessGranter;
import com.basip.panel.access.remote.RemoteController;
import com.basip.panel.addressbook.domain.BookManager;
import com.basip.panel.backup.BackupManager;
import com.basip.panel.device.domain.DeviceManager;
import com.basip.panel.door.domain.DoorManager;
import com.basip.panel.exporter.domain.TableExporterManager;
import com.basip.panel.facerecognition.domain.FaceRecognitionManager;
import com.basip.panel.firelocks.domain.EmergencyLockManager;
import com.basip.panel.forward.domain.ForwardManager;
import com.basip.panel.global.access.domain.helper.AccessHelper;
import com.basip.panel.identifier.domain.IdentifierManager;
import com.basip.panel.identifier.domain.IdentifierWebInteractor;
import com.basip.panel.ir.domain.IrManager;
import com.basip.panel.lift.domain.LiftManager;
import com.basip.panel.link.domain.LinkManager;
import com.basip.panel.log.domain.LogManager;
import com.basip.panel.log.syslog.SyslogManager;
import com.basip.panel.ntp.NtpManager;
import com.basip.panel.servicetrick.mac.domain.MacManager;
import com.basip.panel.sip.SipManager;
import com.basip.panel.sound.domain.SoundManager;
import com.basip.panel.time.TimeManager;
import com.basip.panel.weather.domain.WeatherManager;
import com.basip.panel.weather.preferences.MainPreferences;
import com.basip.web.core.session.SessionManager;
import com.ixdavo.panel.data.legacy.access.wiegand.utils.NumberTypeParserUtil;
import com.ixdavo.panel.domain.ConfigManager;
import com.ixdavo.panel.domain.ResourceManager;
import com.ixdavo.panel.domain.call.CallManager;
import com.ixdavo.panel.domain.call.HybridCaller;
import com.ixdavo.panel.domain.web.v0.service.apartment.ApartmentInteractor;
import com.ixdavo.panel.domain.web.v0.service.timeprofile.TimeProfileInteractor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebApiManagerV0_Factory implements Factory<WebApiManagerV0> {
  /**
   * Slot 1 of 44 in every argument list here. Holding the Provider rather than a SessionManager
   * defers its creation until get() runs.
   */
  private final Provider<SessionManager> sessionManagerProvider;

  /**
   * Slot 2; the same ConfigManager type that MainInteractorImpl receives, and whether both get one
   * instance is up to the provider.
   */
  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<SipManager> sipManagerProvider;

  /**
   * Slot 4; IpcInteractor is another dependency this class shares with MainInteractorImpl's
   * factory.
   */
  private final Provider<IpcInteractor> ipcInteractorProvider;

  private final Provider<NtpManager> ntpManagerProvider;

  private final Provider<BackupManager> backupManagerProvider;

  /**
   * Slot 7; like every field, it is written once in the constructor and read only in get().
   */
  private final Provider<ResourceManager> resourceManagerProvider;

  private final Provider<FirmwareManager> firmwareManagerProvider;

  private final Provider<TimeManager> timeManagerProvider;

  /**
   * Slots 10 to 12 hold interactors rather than managers, but each one is still resolved once per
   * get() call like the rest.
   */
  private final Provider<ApartmentInteractor> apartmentInteractorProvider;

  private final Provider<IdentifierWebInteractor> identifierWebInteractorProvider;

  private final Provider<TimeProfileInteractor> timeProfileInteractorProvider;

  private final Provider<SoundManager> soundManagerProvider;

  /**
   * Slot 14. The full package name keeps this type apart from java.lang.SecurityManager, which
   * every Java file can see without an import.
   */
  private final Provider<com.ixdavo.panel.domain.SecurityManager> securityManagerProvider;

  private final Provider<LinkManager> linkManagerProvider;

  private final Provider<AccessHelper> accessHelperProvider;

  private final Provider<RemoteController> remoteControllerProvider;

  private final Provider<LogManager> logManagerProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  /**
   * Slot 20. The field name differs from the type TableExporterManager; only the slot position
   * links it to the matching constructor argument.
   */
  private final Provider<TableExporterManager> tableExportManagerProvider;

  private final Provider<HybridCaller> hybridCallerProvider;

  private final Provider<BookManager> bookManagerProvider;

  /**
   * Slot 23; the same FaceRecognitionManager type that MainInteractorImpl subscribes to for change
   * callbacks.
   */
  private final Provider<FaceRecognitionManager> faceRecognitionManagerProvider;

  private final Provider<IdentifierManager> identifierManagerProvider;

  private final Provider<MessagingRepository> messagingRepositoryProvider;

  /**
   * Slot 26, named mainPrefs in newInstance; its type is MainPreferences.
   */
  private final Provider<MainPreferences> mainPrefsProvider;

  /**
   * Slot 27. The android.content.Context is treated like any other dependency, and which Context
   * it is depends on the provider supplied to this factory.
   */
  private final Provider<Context> contextProvider;

  private final Provider<FreeAccessManager> freeAccessManagerProvider;

  /**
   * Slot 29; the OemConfig value is read through its provider at get() time, not at factory
   * creation.
   */
  private final Provider<OemConfig> oemConfigProvider;

  private final Provider<MacManager> macManagerProvider;

  private final Provider<DoorManager> doorManagerProvider;

  private final Provider<WeatherManager> weatherManagerProvider;

  private final Provider<SyslogManager> syslogManagerProvider;

  /**
   * Slot 34; resolved in get() after syslogManagerProvider and before callManagerProvider.
   */
  private final Provider<EmergencyLockManager> emergencyLockManagerProvider;

  private final Provider<CallManager> callManagerProvider;

  private final Provider<ForwardManager> forwardManagerProvider;

  private final Provider<LanguageManager> languageManagerProvider;

  private final Provider<MessageManager> messageManagerProvider;

  /**
   * Slot 39. Even this parser utility comes through a Provider, so a caller of create can pass in
   * any implementation of that Provider.
   */
  private final Provider<NumberTypeParserUtil> numberTypeParserUtilProvider;

  private final Provider<LiftManager> liftManagerProvider;

  private final Provider<BinaryHelper> binaryHelperProvider;

  private final Provider<IrManager> irManagerProvider;

  private final Provider<SimpleAccessGranter> simpleAccessGranterProvider;

  /**
   * Slot 44, the last argument in every list here; a new dependency added after it must be added
   * at the end of all five lists as well.
   */
  private final Provider<ManualLockHandler> manualLockHandlerProvider;

  /**
   * Only assigns fields. No provider is read here, so building the factory creates none of the 44
   * dependencies.
   */
  public WebApiManagerV0_Factory(Provider<SessionManager> sessionManagerProvider,
      Provider<ConfigManager> configManagerProvider, Provider<SipManager> sipManagerProvider,
      Provider<IpcInteractor> ipcInteractorProvider, Provider<NtpManager> ntpManagerProvider,
      Provider<BackupManager> backupManagerProvider,
      Provider<ResourceManager> resourceManagerProvider,
      Provider<FirmwareManager> firmwareManagerProvider, Provider<TimeManager> timeManagerProvider,
      Provider<ApartmentInteractor> apartmentInteractorProvider,
      Provider<IdentifierWebInteractor> identifierWebInteractorProvider,
      Provider<TimeProfileInteractor> timeProfileInteractorProvider,
      Provider<SoundManager> soundManagerProvider,
      Provider<com.ixdavo.panel.domain.SecurityManager> securityManagerProvider, Provider<LinkManager> linkManagerProvider,
      Provider<AccessHelper> accessHelperProvider, Provider<RemoteController> remoteControllerProvider,
      Provider<LogManager> logManagerProvider, Provider<DeviceManager> deviceManagerProvider,
      Provider<TableExporterManager> tableExportManagerProvider,
      Provider<HybridCaller> hybridCallerProvider, Provider<BookManager> bookManagerProvider,
      Provider<FaceRecognitionManager> faceRecognitionManagerProvider,
      Provider<IdentifierManager> identifierManagerProvider,
      Provider<MessagingRepository> messagingRepositoryProvider,
      Provider<MainPreferences> mainPrefsProvider, Provider<Context> contextProvider,
      Provider<FreeAccessManager> freeAccessManagerProvider,
      Provider<OemConfig> oemConfigProvider, Provider<MacManager> macManagerProvider,
      Provider<DoorManager> doorManagerProvider,
      Provider<WeatherManager> weatherManagerProvider, Provider<SyslogManager> syslogManagerProvider,
      Provider<EmergencyLockManager> emergencyLockManagerProvider,
      Provider<CallManager> callManagerProvider, Provider<ForwardManager> forwardManagerProvider,
      Provider<LanguageManager> languageManagerProvider,
      Provider<MessageManager> messageManagerProvider,
      Provider<NumberTypeParserUtil> numberTypeParserUtilProvider,
      Provider<LiftManager> liftManagerProvider, Provider<BinaryHelper> binaryHelperProvider,
      Provider<IrManager> irManagerProvider, Provider<SimpleAccessGranter> simpleAccessGranterProvider,
      Provider<ManualLockHandler> manualLockHandlerProvider) {
    // Every field is final, so leaving out one of these assignments fails compilation; each
    // provider is therefore set exactly once.
    this.sessionManagerProvider = sessionManagerProvider;
    this.configManagerProvider = configManagerProvider;
    this.sipManagerProvider = sipManagerProvider;
    this.ipcInteractorProvider = ipcInteractorProvider;
    this.ntpManagerProvider = ntpManagerProvider;
    this.backupManagerProvider = backupManagerProvider;
    this.resourceManagerProvider = resourceManagerProvider;
    this.firmwareManagerProvider = firmwareManagerProvider;
    this.timeManagerProvider = timeManagerProvider;
    this.apartmentInteractorProvider = apartmentInteractorProvider;
    this.identifierWebInteractorProvider = identifierWebInteractorProvider;
    this.timeProfileInteractorProvider = timeProfileInteractorProvider;
    this.soundManagerProvider = soundManagerProvider;
    this.securityManagerProvider = securityManagerProvider;
    this.linkManagerProvider = linkManagerProvider;
    this.accessHelperProvider = accessHelperProvider;
    this.remoteControllerProvider = remoteControllerProvider;
    this.logManagerProvider = logManagerProvider;
    this.deviceManagerProvider = deviceManagerProvider;
    this.tableExportManagerProvider = tableExportManagerProvider;
    this.hybridCallerProvider = hybridCallerProvider;
    this.bookManagerProvider = bookManagerProvider;
    this.faceRecognitionManagerProvider = faceRecognitionManagerProvider;
    this.identifierManagerProvider = identifierManagerProvider;
    this.messagingRepositoryProvider = messagingRepositoryProvider;
    this.mainPrefsProvider = mainPrefsProvider;
    this.contextProvider = contextProvider;
    this.freeAccessManagerProvider = freeAccessManagerProvider;
    this.oemConfigProvider = oemConfigProvider;
    this.macManagerProvider = macManagerProvider;
    this.doorManagerProvider = doorManagerProvider;
    this.weatherManagerProvider = weatherManagerProvider;
    this.syslogManagerProvider = syslogManagerProvider;
    this.emergencyLockManagerProvider = emergencyLockManagerProvider;
    this.callManagerProvider = callManagerProvider;
    this.forwardManagerProvider = forwardManagerProvider;
    this.languageManagerProvider = languageManagerProvider;
    this.messageManagerProvider = messageManagerProvider;
    this.numberTypeParserUtilProvider = numberTypeParserUtilProvider;
    this.liftManagerProvider = liftManagerProvider;
    this.binaryHelperProvider = binaryHelperProvider;
    this.irManagerProvider = irManagerProvider;
    this.simpleAccessGranterProvider = simpleAccessGranterProvider;
    this.manualLockHandlerProvider = manualLockHandlerProvider;
  }

  /**
   * Each call returns a new WebApiManagerV0, because newInstance always invokes the constructor.
   */
  @Override
  public WebApiManagerV0 get() {
    // Java evaluates arguments left to right, so providers are read from sessionManagerProvider
    // through manualLockHandlerProvider in this order. Any side effect of creating one dependency
    // happens before the next is requested. An exception from any provider aborts the call before
    // WebApiManagerV0 is constructed, and the providers already read are not rolled back.
    return newInstance(sessionManagerProvider.get(), configManagerProvider.get(), sipManagerProvider.get(), ipcInteractorProvider.get(), ntpManagerProvider.get(), backupManagerProvider.get(), resourceManagerProvider.get(), firmwareManagerProvider.get(), timeManagerProvider.get(), apartmentInteractorProvider.get(), identifierWebInteractorProvider.get(), timeProfileInteractorProvider.get(), soundManagerProvider.get(), securityManagerProvider.get(), linkManagerProvider.get(), accessHelperProvider.get(), remoteControllerProvider.get(), logManagerProvider.get(), deviceManagerProvider.get(), tableExportManagerProvider.get(), hybridCallerProvider.get(), bookManagerProvider.get(), faceRecognitionManagerProvider.get(), identifierManagerProvider.get(), messagingRepositoryProvider.get(), mainPrefsProvider.get(), contextProvider.get(), freeAccessManagerProvider.get(), oemConfigProvider.get(), macManagerProvider.get(), doorManagerProvider.get(), weatherManagerProvider.get(), syslogManagerProvider.get(), emergencyLockManagerProvider.get(), callManagerProvider.get(), forwardManagerProvider.get(), languageManagerProvider.get(), messageManagerProvider.get(), numberTypeParserUtilProvider.get(), liftManagerProvider.get(), binaryHelperProvider.get(), irManagerProvider.get(), simpleAccessGranterProvider.get(), manualLockHandlerProvider.get());
  }

  /**
   * Static counterpart of the public constructor, taking the same 44 providers in the same order.
   */
  public static WebApiManagerV0_Factory create(
      Provider<SessionManager> sessionManagerProvider,
      Provider<ConfigManager> configManagerProvider, Provider<SipManager> sipManagerProvider,
      Provider<IpcInteractor> ipcInteractorProvider, Provider<NtpManager> ntpManagerProvider,
      Provider<BackupManager> backupManagerProvider,
      Provider<ResourceManager> resourceManagerProvider,
      Provider<FirmwareManager> firmwareManagerProvider, Provider<TimeManager> timeManagerProvider,
      Provider<ApartmentInteractor> apartmentInteractorProvider,
      Provider<IdentifierWebInteractor> identifierWebInteractorProvider,
      Provider<TimeProfileInteractor> timeProfileInteractorProvider,
      Provider<SoundManager> soundManagerProvider,
      Provider<com.ixdavo.panel.domain.SecurityManager> securityManagerProvider, Provider<LinkManager> linkManagerProvider,
      Provider<AccessHelper> accessHelperProvider, Provider<RemoteController> remoteControllerProvider,
      Provider<LogManager> logManagerProvider, Provider<DeviceManager> deviceManagerProvider,
      Provider<TableExporterManager> tableExportManagerProvider,
      Provider<HybridCaller> hybridCallerProvider, Provider<BookManager> bookManagerProvider,
      Provider<FaceRecognitionManager> faceRecognitionManagerProvider,
      Provider<IdentifierManager> identifierManagerProvider,
      Provider<MessagingRepository> messagingRepositoryProvider,
      Provider<MainPreferences> mainPrefsProvider, Provider<Context> contextProvider,
      Provider<FreeAccessManager> freeAccessManagerProvider,
      Provider<OemConfig> oemConfigProvider, Provider<MacManager> macManagerProvider,
      Provider<DoorManager> doorManagerProvider,
      Provider<WeatherManager> weatherManagerProvider, Provider<SyslogManager> syslogManagerProvider,
      Provider<EmergencyLockManager> emergencyLockManagerProvider,
      Provider<CallManager> callManagerProvider, Provider<ForwardManager> forwardManagerProvider,
      Provider<LanguageManager> languageManagerProvider,
      Provider<MessageManager> messageManagerProvider,
      Provider<NumberTypeParserUtil> numberTypeParserUtilProvider,
      Provider<LiftManager> liftManagerProvider, Provider<BinaryHelper> binaryHelperProvider,
      Provider<IrManager> irManagerProvider, Provider<SimpleAccessGranter> simpleAccessGranterProvider,
      Provider<ManualLockHandler> manualLockHandlerProvider) {
    // Passes every provider through unchanged and in order; nothing is resolved yet.
    return new WebApiManagerV0_Factory(sessionManagerProvider, configManagerProvider, sipManagerProvider, ipcInteractorProvider, ntpManagerProvider, backupManagerProvider, resourceManagerProvider, firmwareManagerProvider, timeManagerProvider, apartmentInteractorProvider, identifierWebInteractorProvider, timeProfileInteractorProvider, soundManagerProvider, securityManagerProvider, linkManagerProvider, accessHelperProvider, remoteControllerProvider, logManagerProvider, deviceManagerProvider, tableExportManagerProvider, hybridCallerProvider, bookManagerProvider, faceRecognitionManagerProvider, identifierManagerProvider, messagingRepositoryProvider, mainPrefsProvider, contextProvider, freeAccessManagerProvider, oemConfigProvider, macManagerProvider, doorManagerProvider, weatherManagerProvider, syslogManagerProvider, emergencyLockManagerProvider, callManagerProvider, forwardManagerProvider, languageManagerProvider, messageManagerProvider, numberTypeParserUtilProvider, liftManagerProvider, binaryHelperProvider, irManagerProvider, simpleAccessGranterProvider, manualLockHandlerProvider);
  }

  /**
   * Builds WebApiManagerV0 straight from ready instances without going through any provider. It
   * fits callers that already hold every dependency.
   */
  public static WebApiManagerV0 newInstance(SessionManager sessionManager,
      ConfigManager configManager, SipManager sipManager, IpcInteractor ipcInteractor,
      NtpManager ntpManager, BackupManager backupManager, ResourceManager resourceManager,
      FirmwareManager firmwareManager, TimeManager timeManager,
      ApartmentInteractor apartmentInteractor, IdentifierWebInteractor identifierWebInteractor,
      TimeProfileInteractor timeProfileInteractor, SoundManager soundManager,
      com.ixdavo.panel.domain.SecurityManager securityManager, LinkManager linkManager, AccessHelper accessHelper,
      RemoteController remoteController, LogManager logManager, DeviceManager deviceManager,
      TableExporterManager tableExportManager, HybridCaller hybridCaller, BookManager bookManager,
      FaceRecognitionManager faceRecognitionManager, IdentifierManager identifierManager,
      MessagingRepository messagingRepository, MainPreferences mainPrefs, Context context,
      FreeAccessManager freeAccessManager, OemConfig oemConfig, MacManager macManager,
      DoorManager doorManager, WeatherManager weatherManager, SyslogManager syslogManager,
      EmergencyLockManager emergencyLockManager, CallManager callManager,
      ForwardManager forwardManager, LanguageManager languageManager, MessageManager messageManager,
      NumberTypeParserUtil numberTypeParserUtil, LiftManager liftManager, BinaryHelper binaryHelper,
      IrManager irManager, SimpleAccessGranter simpleAccessGranter,
      ManualLockHandler manualLockHandler) {
    // Arguments go positionally to WebApiManagerV0's constructor. Because the 44 parameter types
    // here are all different, swapping two arguments fails to compile, unless one type can be
    // assigned to the other.
    return new WebApiManagerV0(sessionManager, configManager, sipManager, ipcInteractor, ntpManager, backupManager, resourceManager, firmwareManager, timeManager, apartmentInteractor, identifierWebInteractor, timeProfileInteractor, soundManager, securityManager, linkManager, accessHelper, remoteController, logManager, deviceManager, tableExportManager, hybridCaller, bookManager, faceRecognitionManager, identifierManager, messagingRepository, mainPrefs, context, freeAccessManager, oemConfig, macManager, doorManager, weatherManager, syslogManager, emergencyLockManager, callManager, forwardManager, languageManager, messageManager, numberTypeParserUtil, liftManager, binaryHelper, irManager, simpleAccessGranter, manualLockHandler);
  }
}
