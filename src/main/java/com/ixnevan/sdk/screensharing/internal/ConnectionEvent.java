/*
 * Lists the event types that can be reported while a connection runs, from setup through master
 * contact, version negotiation, licensing and authentication to session activity and its end.
 * Prefixes group them: ERROR_ marks a failure, SUCCESS_ a completed step and ACTION_ a state
 * change, while UNDEFINED belongs to none of these groups. SessionController reports several of
 * these to SessionManager.
 */
package com.ixnevan.sdk.screensharing.internal;

/**
 * Contains all event types that may occur when running a connection.
 */
public class ConnectionEvent
{
    /**
     * Implementing EnumValue.EnumValueType lets these values be handled through that shared
     * enum-value interface.
     */
    public enum ConnectionEventType implements EnumValue.EnumValueType
    {
        UNDEFINED,

        ERROR_CONNECT_PENDING,
        ERROR_INVALID_INPUT,

        ACTION_CONNECT_ABORT,
        ACTION_CONNECT_MASTER,
        ERROR_MASTER_RESPONSE,

        ACTION_START_SESSIONCONTROLLER,
        ERROR_ROUTER_RESULT,

        SUCCESS_NEGOTIATE_VERSION,
        ERROR_NEGOTIATE_VERSION,

        ERROR_UNSUPPORTED_CONNECTION_TYPE,

        ERROR_LICENSE_MISSING,

        SUCCESS_INFO_BEFORE_AUTH,
        SUCCESS_AUTHENTICATION,

        ERROR_AUTHENTICATION,
        ERROR_AUTHENTICATION_DENIED,

        ACTION_SESSION_STARTED,

        SUCCESS_RECEIVED_DISPLAY_DATA,
        ACTION_START_MEETING,
        ACTION_SESSION_ACTIVITY_STARTED,

        ACTION_SESSION_ACTIVITY_CLOSED,

        ACTION_FILETRANSFER_SESSION_STARTED,
        ACTION_FILETRANSFER_CONNECTION_ESTABLISHED,
        ACTION_SESSION_ENDED,

        ERROR_EXCEPTION_CAUGHT,
        ERROR_CONNECT_TIMEOUT,
        ERROR_LOADING_NATIVE_LIBRARY,

        ACTION_RECEIVED_ENDSESSION,
        ACTION_SESSION_TIMEDOUT
    }
}
