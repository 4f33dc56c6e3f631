/*
 * Serves remote-support requests that read, add, change or remove the device's saved Wi-Fi
 * configurations. handleRsCommand first offers each command to the base class. An unhandled
 * configuration command goes to discoverFeatures, which reads the operation, uuid and optional
 * data fields. It checks the operation's feature against the supported list and calls the matching
 * handler. Every path ends in sendResponse, which sends the reply on the stream type set in
 * onInitialize. Between onStart and onStop, monitorListener pushes the full configuration list on
 * each monitoring event, keyed by instanceId.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ErrorCodeParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ResultCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class WifiConfigurationModule extends RemoteSupportModule
{
    private static final ModuleType TYPE = ModuleType.WifiConfiguration;
    private static final String TAG = "ModuleWifiConfiguration";

    /**
     * The same key is used to add and to remove the observer, so onStop removes exactly what
     * onStart registered.
     */
    private final int instanceId = this.hashCode();
    /**
     * Ignores the session, type and arguments of each event. It sends the whole current list, with
     * the feature's name in place of a request uuid.
     */
    private final SessionEventListener monitorListener = new SessionEventListener() {

        @Override
        public void onMonitorData(int sessionId, SystemInfoType type, TypedValue args)
        {
            replyWithConfigurations(FeatureCode.MWC_MONITOR_CONFIGURATIONS.name());
        }
    };


    public WifiConfigurationModule()
    {
        super(TYPE, 3L, supportedFeatures());
    }

    @Override
    protected boolean onInitialize()
    {
        // getStreamType reads this value back in sendResponse, so it must be set before any reply
        // is sent.
        setStreamType(ScreenSharingTypes.StreamType.StreamType_RS_Configuration);
        return true;
    }

    @Override
    protected boolean onStart()
    {
        // Registers only when monitoring is supported, and the start result is addObserver's
        // result. Without the feature, start succeeds with no subscription.
        if (supportsFeature(FeatureCode.MWC_MONITOR_CONFIGURATIONS))
        {
            return SubscriptionCleaner.getInstance().addObserver(SystemInfoType.WifiConfigs, instanceId, monitorListener);
        }
        return true;
    }

    @Override
    protected boolean onStop()
    {
        // Removal runs unconditionally, including when onStart registered nothing.
        SubscriptionCleaner.getInstance().removeObserver(SystemInfoType.WifiConfigs, instanceId);
        return true;
    }

    @Override
    public boolean handleTvCommand(StreamCommand command)
    {
        // There are no module-specific TV commands; the base class decides alone.
        boolean handled = super.handleTvCommand(command);
        return handled;
    }

    @Override
    public boolean handleRsCommand(RemoteSupportMessage command)
    {
        // Only commands the base class leaves unhandled reach the switch. Any type other than the
        // configuration operation returns false.
        boolean handled = super.handleRsCommand(command);
        if (!handled)
        {
            switch (command.getRemoteType())
            {
                case RSCmdWifiConfigurationOperation:
                    this.discoverFeatures(command);
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    private void discoverFeatures(RemoteSupportMessage command)
    {
        // A positive type marks the field as present. Otherwise the reply carries operation
        // Unknown, no uuid, and missingParameter.
        IntField operationField = command.getIntField(RSCommandType.OperationParam.operation);
        if (operationField.type > 0)
        {
            // fromValue maps an unmatched number to Unknown, which reaches the default branch
            // below and gets invalidParameter with the uuid echoed.
            final WifiOperation operation = WifiOperation.fromValue(operationField.value);
            EmptyStringParam uuidParam = command.getStringField(RSCommandType.OperationParam.uuid);
            if (uuidParam.code > 0)
            {
                final String uuid = uuidParam.payload;
                String json = null;
                EmptyStringParam jsonParam = command.getStringField(RSCommandType.OperationParam.data);
                // Data is optional at this stage. Get ignores it, and the three changing handlers
                // reject null with missingParameter.
                if (jsonParam.code > 0)
                {
                    json = jsonParam.payload;
                }
                switch (operation)
                {
                    case Get:
                        // Each operation is gated by its own feature. An operation whose feature
                        // is absent gets failure with invalidParameter, not missingParameter.
                        if (supportsFeature(FeatureCode.MWC_GET_WIFI_CONFIGURATIONS))
                        {
                            replyWithConfigurations(uuid);
                        }
                        else
                        {
                            Logging.warning(TAG, "Feature GET is not provided!");
                            sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);
                        }
                        break;
                    case Add:
                        if (supportsFeature(FeatureCode.MWC_ADD_WIFI_CONFIGURATION))
                        {
                            handleAdd(uuid, json);
                        }
                        else
                        {
                            Logging.warning(TAG, "Feature ADD is not provided!");
                            sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);
                        }
                        break;
                    case Change:
                        if (supportsFeature(FeatureCode.MWC_CHANGE_WIFI_CONFIGURATION))
                        {
                            handleChange(uuid, json);
                        }
                        else
                        {
                            Logging.warning(TAG, "Feature CHANGE is not provided!");
                            sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);
                        }
                        break;
                    case Remove:
                        if (supportsFeature(FeatureCode.MWC_REMOVE_WIFI_CONFIGURATION))
                        {
                            handleRemove(uuid, json);
                        }
                        else
                        {
                            Logging.warning(TAG, "Feature REMOVE is not provided!");
                            sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);
                        }
                        break;
                    default:
                        Logging.warning(TAG, "Unknown operation!");
                        sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);
                        break;
                }
            }
            else
            {
                Logging.warning(TAG, "Parameter uuid is missing");
                // The reply still goes out; sendResponse replaces the null uuid with an empty
                // string.
                sendResponse(ResultCode.failure, ErrorCodeParam.missingParameter, null, null, operation, null);
            }
        }
        else
        {
            Logging.warning(TAG, "Parameter operation is missing");
            sendResponse(ResultCode.failure, ErrorCodeParam.missingParameter, null, null, WifiOperation.Unknown, null);
        }
    }

    private void replyWithConfigurations(final String uuid)
    {
        // A null list gives failure with no data. Any non-null list, even an empty one, gives
        // success; an empty list yields "[]". The reply is always labelled Get, also when
        // triggered by monitorListener.
        final List<WifiNetwork> configurations = WifiConfigurationHelper.getConfigurations();

        String json = null;
        ResultCode result = ResultCode.failure;
        if (configurations != null)
        {
            List<JSONObject> list = new ArrayList<JSONObject>(configurations.size());
            // An entry that cannot be converted is logged and skipped, so a success reply can hold
            // fewer entries than the device has.
            for (WifiNetwork config : configurations)
            {
                JSONObject jsonConfiguration = JSONFactory.createWifiConfigJson(config);
                if (jsonConfiguration != null)
                {
                    list.add(jsonConfiguration);
                }
                else
                {
                    Logging.warning(TAG, "Could not create JSONWifiConfiguration");
                }
            }
            json = JSONFactory.toJsonArray(list).toString();
            result = ResultCode.success;
        }
        else
        {
            Logging.warning(TAG, "Could not get wifi configurations");
        }
        sendResponse(result, null, null, uuid, WifiOperation.Get, json);
    }

    private void handleAdd(final String uuid, final String json)
    {
        final WifiOperation operation = WifiOperation.Add;
        // Missing data is reported as missingParameter. Data that is unparseable or an empty array
        // is reported as invalidParameter below.
        if (json == null)
        {
            Logging.warning(TAG, "received ADD command without data!");
            sendResponse(ResultCode.failure, ErrorCodeParam.missingParameter, null, uuid, operation, null);
        }
        else
        {
            List<JSONObject> jsonConfigurations = JsonObjectParser.parseJsonObjects(json);
            if ((jsonConfigurations != null) && (jsonConfigurations.size() > 0))
            {
                // Entries are applied one by one, and a failure does not stop later entries. The
                // result turns to failure if any entry fails, and errorCode keeps the last
                // failure's code. Example: with three entries where the first fails to parse and
                // the third fails to add, the second is still added and announced, and the reply
                // is failure with unknown.
                ResultCode result = ResultCode.success;
                ErrorCodeParam errorCode = null;
                for (JSONObject jsonObject : jsonConfigurations)
                {
                    WifiNetwork config = JsonObjectParser.parseWifiConfiguration(jsonObject);
                    if (config != null)
                    {
                        if (WifiConfigurationHelper.addConfiguration(config))
                        {
                            // One info event per added network, naming its SSID.
                            triggerInfo(InfoLevel.Info, R.string.tv_rs_event_wifi_added, config.getSsid());
                        }
                        else
                        {
                            Logging.warning(TAG, "Could not add WifiConfiguration!");
                            result = ResultCode.failure;
                            errorCode = ErrorCodeParam.unknown;
                        }
                    }
                    else
                    {
                        Logging.error(TAG, "Could not parse WifiConfiguration!");
                        result = ResultCode.failure;
                        errorCode = ErrorCodeParam.invalidParameter;
                    }
                }
                sendResponse(result, errorCode, null, uuid, operation, null);
            }
            else
            {
                Logging.error(TAG, "Could not parse JSONArray!");
                sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);
            }
        }
    }

    private void handleChange(final String uuid, final String json)
    {
        final WifiOperation operation = WifiOperation.Change;
        if (json == null)
        {
            Logging.warning(TAG, "received CHANGE command without data!");
            sendResponse(ResultCode.failure, ErrorCodeParam.missingParameter, null, uuid, operation, null);
        }
        else
        {
            List<JSONObject> jsonConfigurations = JsonObjectParser.parseJsonObjects(json);
            if ((jsonConfigurations != null) && (jsonConfigurations.size() > 0))
            {
                // Same per-entry aggregation as handleAdd: one failure makes the whole result
                // failure, earlier and later changes still apply, and the last error code wins.
                ResultCode result = ResultCode.success;
                ErrorCodeParam errorCode = null;
                for (JSONObject jsonObject : jsonConfigurations)
                {
                    WifiNetwork config = JsonObjectParser.parseWifiConfiguration(jsonObject);
                    if (config != null)
                    {
                        if (WifiConfigurationHelper.changeConfiguration(config))
                        {
                            // One info event per changed network, naming its SSID.
                            triggerInfo(InfoLevel.Info, R.string.tv_rs_event_wifi_changed, config.getSsid());
                        }
                        else
                        {
                            Logging.warning(TAG, "Could not change WifiConfiguration!");
                            result = ResultCode.failure;
                            errorCode = ErrorCodeParam.unknown;
                        }
                    }
                    else
                    {
                        Logging.error(TAG, "Could not parse WifiConfiguration!");
                        result = ResultCode.failure;
                        errorCode = ErrorCodeParam.invalidParameter;
                    }
                }
                sendResponse(result, errorCode, null, uuid, operation, null);
            }
            else
            {
                Logging.error(TAG, "Could not parse JSONArray!");
                sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);

            }
        }
    }

    private void handleRemove(final String uuid, final String json)
    {
        final WifiOperation operation = WifiOperation.Remove;
        if (json == null)
        {
            Logging.warning(TAG, "received REMOVE command without data!");
            sendResponse(ResultCode.failure, ErrorCodeParam.missingParameter, null, uuid, operation, null);
        }
        else
        {
            List<JSONObject> jsonConfigurations = JsonObjectParser.parseJsonObjects(json);
            if ((jsonConfigurations != null) && (jsonConfigurations.size() > 0))
            {
                // Entries are processed independently. Any refused, unparseable or failed entry
                // makes the result failure, with the code of the last such entry.
                ResultCode result = ResultCode.success;
                ErrorCodeParam errorCode = null;
                for (JSONObject jsonObject : jsonConfigurations)
                {
                    WifiNetwork config = JsonObjectParser.parseWifiConfiguration(jsonObject);
                    if (config != null)
                    {
                        // Only the network id of the parsed entry is used to find the
                        // configuration to remove.
                        int networkId = config.getNetworkId();
                        // The SSID is fetched before removal for the info event; null falls back
                        // to an empty string.
                        String ssid = WifiConfigurationHelper.getSSID(networkId);
                        // The network the device is connected to is never removed. That entry is
                        // refused with deniedBySelfProtection, while the other entries are still
                        // processed.
                        if (!WifiConfigurationHelper.isConnectedTo(networkId))
                        {
                            if (WifiConfigurationHelper.removeConfiguration(networkId))
                            {
                                triggerInfo(InfoLevel.Info, R.string.tv_rs_event_wifi_removed, (ssid != null) ? ssid : "");
                            }
                            else
                            {
                                Logging.warning(TAG, "Could not remove WifiConfiguration!");
                                result = ResultCode.failure;
                                errorCode = ErrorCodeParam.unknown;
                            }
                        }
                        else
                        {
                            Logging.error(TAG, "Prevented removing the active wifi config");
                            result = ResultCode.failure;
                            errorCode = ErrorCodeParam.deniedBySelfProtection;
                        }
                    }
                    else
                    {
                        Logging.error(TAG, "Could not parse WifiConfiguration!");
                        result = ResultCode.failure;
                        errorCode = ErrorCodeParam.invalidParameter;
                    }
                }
                sendResponse(result, errorCode, null, uuid, operation, null);
            }
            else
            {
                Logging.error(TAG, "Could not parse JSONArray!");
                sendResponse(ResultCode.failure, ErrorCodeParam.invalidParameter, null, uuid, operation, null);
            }
        }
    }

    /**
     * Builds and sends one response message. A null result becomes failure and a null uuid becomes
     * an empty string, so both fields are always present. Error code, description and data are
     * added only when non-null. Operation must be non-null, because its value is read
     * unconditionally.
     */
    private void sendResponse(ResultCode result, ErrorCodeParam errorCode, String description, String uuid, WifiOperation operation, String data)
    {
        if (result == null)
        {
            Logging.error(TAG, "sendResponse(): Result is mandatory!");
            result = ResultCode.failure;
        }
        if (uuid == null)
        {
            Logging.error(TAG, "sendResponse(): uuid is mandatory!");
            uuid = "";
        }
        RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdWifiConfigurationOperationResponse);
        response.put(RSCommandType.ResponseParam.result, result.getValue());
        if (errorCode != null)
        {
            response.put(RSCommandType.ResponseParam.resultCode, errorCode.getValue());
        }
        if (description != null)
        {
            response.put(RSCommandType.ResponseParam.resultDescription, description);
        }
        response.put(RSCommandType.ResponseParam.uuid, uuid);
        response.put(RSCommandType.ResponseParam.operation, operation.getValue());
        if (data != null)
        {
            response.put(RSCommandType.ResponseParam.data, data);
        }
        sendRsCommand(response, getStreamType());
    }

    /**
     * List of all features that are supported by this module.
     * 
     * @return supported features
     */
    private static ArrayList<FeatureCode> supportedFeatures()
    {
        ArrayList<FeatureCode> features = new ArrayList<FeatureCode>(12);

        features.add(FeatureCode.MWC_SSID);
        features.add(FeatureCode.MWC_ENCRYPTION_TYPE);
        features.add(FeatureCode.MWC_PASSWORD);
        features.add(FeatureCode.MWC_IDENTIFIER);
        features.add(FeatureCode.MWC_ANY);
        features.add(FeatureCode.MWC_OPEN);
        features.add(FeatureCode.MWC_WEP);
        features.add(FeatureCode.MWC_WPA_WPA2_PSK);
        features.add(FeatureCode.MWC_GET_WIFI_CONFIGURATIONS);
        features.add(FeatureCode.MWC_ADD_WIFI_CONFIGURATION);
        features.add(FeatureCode.MWC_CHANGE_WIFI_CONFIGURATION);
        features.add(FeatureCode.MWC_REMOVE_WIFI_CONFIGURATION);
        features.add(FeatureCode.MWC_MONITOR_CONFIGURATIONS);

        return features;
    }

    /**
     * Each operation's wire value is the code of the feature that gates it, so the operation
     * number in requests and replies equals that feature code. Unknown carries the code of
     * MODULE_ALL_NO_FEATURES.
     */
    enum WifiOperation
    {
        Unknown(FeatureCode.MODULE_ALL_NO_FEATURES),
        Get(FeatureCode.MWC_GET_WIFI_CONFIGURATIONS),
        Add(FeatureCode.MWC_ADD_WIFI_CONFIGURATION),
        Change(FeatureCode.MWC_CHANGE_WIFI_CONFIGURATION),
        Remove(FeatureCode.MWC_REMOVE_WIFI_CONFIGURATION);

        private final int value;

        WifiOperation(FeatureCode featureCode)
        {
            value = featureCode.getCode();
        }

        public final int getValue()
        {
            return value;
        }

        /**
         * Linear search in declaration order, so if two codes were equal the earlier constant
         * would win. No match gives Unknown.
         */
        public static final WifiOperation fromValue(int value)
        {
            for (WifiOperation operation : values())
            {
                if (operation.getValue() == value)
                {
                    return operation;
                }
            }
            return Unknown;
        }
    }
}
