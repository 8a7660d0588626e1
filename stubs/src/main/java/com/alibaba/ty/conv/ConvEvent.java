// Stand-in for the native dialog engine (com.alibaba.ty.conv), kept in stubs/. Not part of the SDK.
package com.alibaba.ty.conv;

/** One event reported by the engine. The type is kept as its code and looked up on read. */
public class ConvEvent {

    private final boolean terminate;
    private final int eventType;
    private final int statusCode;
    private final String dialogId;
    private final String errorMessage;
    private final String response;
    private final String taskId;

    public ConvEvent(boolean terminate, int eventType, int statusCode, String dialogId,
                     String errorMessage, String response, String taskId) {
        this.terminate = terminate;
        this.eventType = eventType;
        this.statusCode = statusCode;
        this.dialogId = dialogId;
        this.errorMessage = errorMessage;
        this.response = response;
        this.taskId = taskId;
    }

    /** Returns the event type, or null when the code matches no type. */
    public ConvConstants.ConvEventType getEventType() {
        return ConvConstants.ConvEventType.fromInt(eventType);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResponse() {
        return response;
    }

    public boolean getTerminate() {
        return terminate;
    }
}
