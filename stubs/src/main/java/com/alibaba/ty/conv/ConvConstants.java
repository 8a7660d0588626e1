// Stand-in for the native dialog engine (com.alibaba.ty.conv), kept in stubs/. Not part of the SDK.
package com.alibaba.ty.conv;

/** Enums shared by the stand-in engine and its callers. */
public final class ConvConstants {

    private ConvConstants() {
    }

    public enum DialogState {
        DIALOG_IDLE(0),
        DIALOG_LISTENING(1),
        DIALOG_THINKING(2),
        DIALOG_RESPONDING(3);

        private final int code;

        DialogState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** Returns the state with this code, or null when no state has it. */
        public static DialogState fromInt(int code) {
            for (DialogState state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            return null;
        }
    }

    public enum ConnectionState {
        DIALOG_DISCONNECTED(0),
        DIALOG_CONNECTING(1),
        DIALOG_CONNECTED(2);

        private final int code;

        ConnectionState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** Returns the state with this code, or null when no state has it. */
        public static ConnectionState fromInt(int code) {
            for (ConnectionState state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            return null;
        }
    }

    public enum ConvStateType {
        CONNECTION_STATE,
        DIALOG_STATE
    }

    public enum ConvAppAction {
        START_HUMAN_SPEECH,
        STOP_HUMAN_SPEECH,
        CANCEL_HUMAN_SPEECH,
        PLAYER_STARTED,
        PLAYER_STOPPED,
        CONTINUE,
        ENABLE_MONOLOGUE_MODE,
        DISABLE_MONOLOGUE_MODE
    }

    public enum ConvEventType {
        EVENT_CONVERSATION_CONNECTED(0),
        EVENT_CONVERSATION_STARTED(1),
        EVENT_CONVERSATION_FAILED(2),
        EVENT_INTERRUPT_ACCEPTED(3),
        EVENT_INTERRUPT_DENIED(4),
        EVENT_VOICE_INTERRUPT_ACCEPTED(5),
        EVENT_VOICE_INTERRUPT_DENIED(6),
        EVENT_DATA_OUTPUT_STARTED(7),
        EVENT_SENTENCE_BEGIN(8),
        EVENT_SENTENCE_END(9),
        EVENT_DATA_OUTPUT_COMPLETED(10),
        EVENT_KEYWORD_SPOTTED(11),
        EVENT_RESPONDING_DETAIL(12),
        EVENT_OTHER_MESSAGE(13);

        private final int code;

        ConvEventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** Returns the event type with this code, or null when no type has it. */
        public static ConvEventType fromInt(int code) {
            for (ConvEventType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }
}
