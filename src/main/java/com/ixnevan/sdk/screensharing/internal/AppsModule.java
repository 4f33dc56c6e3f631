package com.ixnevan.sdk.screensharing.internal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Lists the apps the user installed, with the negotiated fields, sends their icons, and hands
 * install and remove requests to the system package installer, which asks the user.
 */
class AppsModule extends RemoteSupportModule
{
  public AppsModule()
  {
    // Module version 3 with every feature it can offer; only the features negotiated with the
    // partner are acted on.
    super(ModuleType.Apps, 3L, getFeatureList());
  }

  @Override
  protected boolean onInitialize()
  {
    setStreamType(ScreenSharingTypes.StreamType.StreamType_RS_Apps);
    return true;
  }

  @Override
  protected boolean onStart()
  {
    return true;
  }

  @Override
  protected boolean onStop()
  {
    return true;
  }

  @Override
  public boolean handleRsCommand(RemoteSupportMessage cmd)
  {
    // The base class handles the commands shared by all modules first; only the rest reach this
    // switch.
    if (super.handleRsCommand(cmd))
      return true;

    switch (cmd.getRemoteType())
    {
    case RSCmdGetInstalledApps:
      // The list is built on its own thread, because reading every package can be slow.
      new Thread()
      {
        @Override
        public void run()
        {
          // The response is sent from this worker thread, not the caller's.
          AppsModule.this.sendInstalledApps();
        }
      }
      .start();
      break;
    case RSCmdGetIcon:
      sendAppIcon(cmd);
      break;
    case RSCmdInstallApp:
      installApp(cmd);
      break;
    case RSCmdRemoveApp:
      removeApp(cmd);
      break;
    default:
      // Unknown commands are reported as not handled, so they can go elsewhere.
      return false;
    }
    return true;
  }

  private static ArrayList<FeatureCode> getFeatureList()
  {
    // Capacity 8 matches the eight features added below.
    ArrayList<FeatureCode> list = new ArrayList<FeatureCode>(8);

    list.add(FeatureCode.MA_NAME);
    list.add(FeatureCode.MA_INSTALL_DATE);
    list.add(FeatureCode.MA_UPDATE_DATE);
    list.add(FeatureCode.MA_VERSION_CODE);
    list.add(FeatureCode.MA_VERSION_NAME);
    list.add(FeatureCode.MA_FUNC_GETICON);
    list.add(FeatureCode.MA_FUNC_INSTALL_APP);
    list.add(FeatureCode.MA_FUNC_REMOVE_APPS);

    return list;
  }

  /**
   * The JSON object is keyed by package name; system apps are left out.
   */
  private void sendInstalledApps()
  {
    PackageManager pm = ContextHelper.getContext().getPackageManager();
    EntryStore apps = new EntryStore();

    for (PackageInfo info : pm.getInstalledPackages(0)) {
      // Any package with FLAG_SYSTEM is skipped, including updated system apps, which keep that
      // flag.
      if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
        continue;

      // Each entry is keyed by package name and sized for the negotiated features; only negotiated
      // fields are filled in.
      StoreEntry entry = new StoreEntry(info.packageName, getActiveFeatures().size());
      if (supportsFeature(FeatureCode.MA_NAME))
        entry.put(FeatureCode.MA_NAME, pm.getApplicationLabel(info.applicationInfo).toString());
      if (supportsFeature(FeatureCode.MA_INSTALL_DATE))
        entry.put(FeatureCode.MA_INSTALL_DATE, Long.valueOf(info.firstInstallTime));
      if (supportsFeature(FeatureCode.MA_UPDATE_DATE))
        entry.put(FeatureCode.MA_UPDATE_DATE, Long.valueOf(info.lastUpdateTime));
      if (supportsFeature(FeatureCode.MA_VERSION_CODE))
        entry.put(FeatureCode.MA_VERSION_CODE, Integer.valueOf(info.versionCode));
      if (supportsFeature(FeatureCode.MA_VERSION_NAME))
        entry.put(FeatureCode.MA_VERSION_NAME, info.versionName);
      apps.add(entry);
    }

    try {
      // The whole list goes as one JSON string in the data field.
      sendInstalledAppsResponse(RSCommandType.ResultCode.success, null, null, apps.toJson().toString());
    } catch (JSONException e) {
      Logging.error("ModuleApps", "handleRSCmdGetInstalledApps: could not create JSON");
      // On a JSON failure only the failure result is sent, with no error code, description or
      // data.
      sendInstalledAppsResponse(RSCommandType.ResultCode.failure, null, null, null);
    }
  }

  private void sendInstalledAppsResponse(RSCommandType.ResultCode result, RSCommandType.ErrorCodeParam errorCode, String description, String data)
  {
    RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdGetInstalledAppsResponse);

    msg.put(RSCommandType.ResultDataParam.result, result.getValue());
    // Optional fields are left out of the message when null rather than sent empty.
    if (errorCode != null)
      msg.put(RSCommandType.ResultDataParam.resultCode, errorCode.getValue());
    if (description != null)
      msg.put(RSCommandType.ResultDataParam.resultDescription, description);
    if (data != null)
      msg.put(RSCommandType.ResultDataParam.data, data);

    sendRsCommand(msg, getStreamType());
  }

  private void sendAppIcon(RemoteSupportMessage cmd)
  {
    // Checked before any parameter is read, so an unnegotiated request always gets
    // invalidParameter.
    if (!supportsFeature(FeatureCode.MA_FUNC_GETICON)) {
      Logging.error("ModuleApps", "handleRSCmdGetIcon(): received command but feature not negotiated");
      sendIconResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.invalidParameter, "feature not negotiated", null, null);
      return;
    }
    EmptyStringParam keyParam = cmd.getStringField(RSCommandType.KeyOnlyParam.key);
    // A code of zero or below means the key field is absent.
    if (keyParam.code <= 0) {
      Logging.error("ModuleApps", "handleRSCmdGetIcon(): key param missing");
      sendIconResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.missingParameter, "missing parameter", null, null);
      return;
    }
    String packageName = keyParam.payload;
    // The icon is loaded at 36 by 36 pixels, as for processes.
    IconUtils.IconData icon = IconUtils.getAppIcon(ContextHelper.getContext().getPackageManager(), packageName, 36, 36);
    if (icon == null)
      sendIconResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.packageNotFound, null, packageName, null);
    else
      sendIconResponse(RSCommandType.ResultCode.success, null, null, packageName, icon);
  }

  private void sendIconResponse(RSCommandType.ResultCode result, RSCommandType.ErrorCodeParam errorCode, String description, String key, IconUtils.IconData icon)
  {
    RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdGetIconResponse);

    msg.put(RSCommandType.ImageResponseParam.result, result.getValue());
    if (errorCode != null)
      msg.put(RSCommandType.ImageResponseParam.resultCode, errorCode.getValue());
    if (description != null)
      msg.put(RSCommandType.ImageResponseParam.resultDescription, description);
    if (key != null)
      msg.put(RSCommandType.ImageResponseParam.key, key);
    if (icon != null) {
      // The icon always goes as PNG, with its actual width and height.
      msg.put(RSCommandType.ImageResponseParam.format, RSCommandType.ImageFormat.png.getValue());
      msg.put(RSCommandType.ImageResponseParam.data, icon.data);
      msg.put(RSCommandType.ImageResponseParam.width, icon.width);
      msg.put(RSCommandType.ImageResponseParam.height, icon.height);
    }

    sendRsCommand(msg, getStreamType());
  }

  /**
   * Success means the installer was opened for the package at the uri; the user decides there.
   */
  private void installApp(RemoteSupportMessage cmd)
  {
    // The uuid is read before any check, so every reply, failures included, can carry it back.
    EmptyStringParam uuid = cmd.getStringField(RSCommandType.UriParam.uuid);
    String sUUID = uuid.code > 0 ? uuid.payload : null;
    if (!supportsFeature(FeatureCode.MA_FUNC_INSTALL_APP)) {
      Logging.error("ModuleApps", "handleRSCmdInstallApp(): received command but feature not negotiated");
      sendOperationResponse(RSCommandType.RSCmdInstallAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.invalidParameter, "feature not negotiated", null, sUUID);
      return;
    }
    EmptyStringParam uri = cmd.getStringField(RSCommandType.UriParam.uri);
    if (uri.code <= 0) {
      Logging.error("ModuleApps", "handleRSCmdInstallApp(): uri param missing");
      sendOperationResponse(RSCommandType.RSCmdInstallAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.missingParameter, "missing parameter", null, sUUID);
      return;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The APK MIME type hands the uri to the package installer; nothing is downloaded or checked
    // here.
    intent.setDataAndType(Uri.parse(uri.payload), "application/vnd.android.package-archive");
    // NEW_TASK is needed to start an activity from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (startActivity(intent))
      sendOperationResponse(RSCommandType.RSCmdInstallAppResponse, RSCommandType.ResultCode.success, null, null, uri.payload, sUUID);
    else
      sendOperationResponse(RSCommandType.RSCmdInstallAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.fileNotFound, null, uri.payload, sUUID);
  }

  /**
   * Success means the uninstall dialog was opened for the package; the host app itself is never
   * offered for removal.
   */
  private void removeApp(RemoteSupportMessage cmd)
  {
    EmptyStringParam uuid = cmd.getStringField(RSCommandType.KeyUuidParam.uuid);
    String sUUID = uuid.code > 0 ? uuid.payload : null;
    if (!supportsFeature(FeatureCode.MA_FUNC_REMOVE_APPS)) {
      Logging.error("ModuleApps", "handleRSCmdRemoveApp(): received command but feature not negotiated");
      sendOperationResponse(RSCommandType.RSCmdRemoveAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.invalidParameter, "feature not negotiated", null, sUUID);
      return;
    }
    EmptyStringParam key = cmd.getStringField(RSCommandType.KeyUuidParam.key);
    if (key.code <= 0) {
      Logging.error("ModuleApps", "handleRSCmdRemoveApp(): key param missing");
      sendOperationResponse(RSCommandType.RSCmdRemoveAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.missingParameter, "missing parameter", null, sUUID);
      return;
    }
    String packageName = key.payload;

    // The host app's own package is refused before any other check.
    if (packageName.equals(ContextHelper.getContext().getPackageName())) {
      Logging.warning("ModuleApps", "We don't want to remove ourselves...");
      sendOperationResponse(RSCommandType.RSCmdRemoveAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.deniedBySelfProtection, null, packageName, sUUID);
      return;
    }
    try {
      // Only confirms that the package is installed; the returned info is discarded.
      ContextHelper.getContext().getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      sendOperationResponse(RSCommandType.RSCmdRemoveAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.packageNotFound, null, packageName, sUUID);
      return;
    }

    // ACTION_DELETE with a package: uri opens the system uninstall dialog for that package.
    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (startActivity(intent))
      sendOperationResponse(RSCommandType.RSCmdRemoveAppResponse, RSCommandType.ResultCode.success, null, null, packageName, sUUID);
    else
      sendOperationResponse(RSCommandType.RSCmdRemoveAppResponse, RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.unknown, null, packageName, sUUID);
  }

  /**
   * Only ActivityNotFoundException becomes false; any other exception from starting reaches the
   * caller.
   */
  private boolean startActivity(Intent intent)
  {
    try {
      ContextHelper.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      Logging.error("ModuleApps", "no activity for " + intent.getAction());
      return false;
    }
  }

  /**
   * One reply shape for install and remove: data carries the uri or package name, and uuid echoes
   * the request.
   */
  private void sendOperationResponse(RSCommandType type, RSCommandType.ResultCode result, RSCommandType.ErrorCodeParam errorCode, String description, String data, String uuid)
  {
    RemoteSupportMessage msg = new RemoteSupportMessage(type);

    msg.put(RSCommandType.DataUuidResultParam.result, result.getValue());
    if (errorCode != null)
      msg.put(RSCommandType.DataUuidResultParam.resultCode, errorCode.getValue());
    if (description != null)
      msg.put(RSCommandType.DataUuidResultParam.resultDescription, description);
    if (data != null)
      msg.put(RSCommandType.DataUuidResultParam.data, data);
    if (uuid != null)
      msg.put(RSCommandType.DataUuidResultParam.uuid, uuid);

    sendRsCommand(msg, getStreamType());
  }
}
