/*
 * Writes text to the system clipboard through one lazily created instance that picks an
 * implementation by API level when built. ModernClipboard uses the content-package clipboard
 * service and its change callback. LegacyClipboard uses the older text-package service and
 * compares against the last text on each event. Both remember their own writes, so a change they
 * caused is not reported back to a ClipboardListener as new text.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.os.Build;
import android.text.ClipboardManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;

public class InputManager {
    private static InputManager instance = null;
    private final Clipboard clipboard;

    public static InputManager getInstance() {
        // Created on first call and then reused; creation also looks up the clipboard system
        // service.
        if (instance == null) {
            instance = new InputManager();
        }

        return instance;
    }

    private InputManager() {
        // API level 11 is where android.content.ClipboardManager and its primary-clip change
        // listener become available.
        if (Build.VERSION.SDK_INT >= 11) {
            this.clipboard = new InputManager.ModernClipboard();
        } else {
            this.clipboard = new InputManager.LegacyClipboard();
        }

    }

    public void setText(String clipboardData) {
        this.clipboard.setText(clipboardData);
    }

    public void clear() {
        // Clearing means writing null text through the same path as setText.
        this.clipboard.setText((String) null);
    }

    interface Clipboard {
        void setText(String text);
    }

    public interface ClipboardListener {
        void onTextChanged(String text);
    }

    @TargetApi(11)
    static class ModernClipboard implements Clipboard {
        private final char separator;
        private final android.content.ClipboardManager clipboardManager;
        private ClipboardListener listener;
        /**
         * Set by setText just before writing, so the change callback that the write triggers is
         * swallowed once instead of reaching the listener.
         */
        private boolean ignoreNextChange;
        private final android.content.ClipboardManager.OnPrimaryClipChangedListener primaryClipListener;

        public ModernClipboard() {
            this.separator = '\n';
            this.listener = null;
            this.ignoreNextChange = false;
            this.primaryClipListener = new android.content.ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    if (InputManager.ModernClipboard.this.ignoreNextChange) {
                        InputManager.ModernClipboard.this.ignoreNextChange = false;
                    } else if (InputManager.ModernClipboard.this.listener != null) {
                        String dataString = InputManager.ModernClipboard.this.readClipboardText();
                        InputManager.ModernClipboard.this.listener.onTextChanged(dataString);
                    }

                }
            };
            this.clipboardManager = (android.content.ClipboardManager) ContextHelper.getSystemService("clipboard");
        }

        public String readClipboardText() {
            String dataString = "";
            // Joins the items that have non-empty text, separated by newlines; a null clip gives
            // "". E.g. items "a", "" and "b" give "a\nb".
            ClipData primaryClip = this.clipboardManager.getPrimaryClip();
            if (primaryClip == null) {
                dataString = "";
            } else {
                int items = primaryClip.getItemCount();

                for (int i = 0; i < items; ++i) {
                    CharSequence cs = primaryClip.getItemAt(i).coerceToText(ContextHelper.getContext());
                    if (cs.length() > 0) {
                        dataString = dataString + (dataString.isEmpty() ? cs.toString() : '\n' + cs.toString());
                    }
                }
            }

            return dataString;
        }


        @Override
        public void setText(final String text) {
            this.ignoreNextChange = true;
            // SecurityException and IllegalStateException are caught before the general
            // RuntimeException, so those two are only logged. Any other runtime failure is logged,
            // and the write is tried once more through ExecutorType.MAIN.
            try {
                this.clipboardManager.setPrimaryClip(ClipData.newPlainText("TVClipboard", text));
            } catch (SecurityException e) {
                Logging.error("TVClipboard", "setText not allowed due to security exception.");
            } catch (IllegalStateException e) {
                Logging.error("TVClipboard", "setText not allowed due to illegal state.");
            } catch (RuntimeException e) {
                Logging.error("TVClipboard", e.getMessage());
                ExecutorType.MAIN.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A failure in the retry is only logged; no further attempt follows.
                        try {
                            InputManager.ModernClipboard.this.clipboardManager.setPrimaryClip(ClipData.newPlainText("TVClipboard", text));
                        } catch (NullPointerException e1) {
                            Logging.error("TVClipboard", "setText not possible because there's no clipboard service");
                        } catch (RuntimeException e1) {
                            Logging.error("TVClipboard", e1.getMessage());
                        }

                    }
                });
            }

        }
    }

    static class LegacyClipboard implements Clipboard {
        /**
         * On each event, the current text becomes lastText and is passed to the listener, but only
         * when isChanged says it differs from the previous lastText.
         */
        private final EventListener2 clipboardListener = new EventListener2() {
            @Override
            public void onEvent(EventHub.EventType eventMask, EventProperties properties) {
                String currentText = LegacyClipboard.this.readClipboardText();
                if (LegacyClipboard.this.isChanged(LegacyClipboard.this.lastText, currentText)) {
                    LegacyClipboard.this.lastText = currentText;
                    if (LegacyClipboard.this.listener != null) {
                        LegacyClipboard.this.listener.onTextChanged(currentText);
                    }
                }

            }
        };
        private final ClipboardManager clipboardManager;
        private ClipboardListener listener = null;
        private String lastText = null;

        public LegacyClipboard() {
            this.clipboardManager = (ClipboardManager) ContextHelper.getSystemService("clipboard");
        }

        public String readClipboardText() {
            CharSequence cs = this.clipboardManager.getText();
            return cs != null ? cs.toString() : "";
        }

        @Override
        public void setText(String text) {
            // Recorded before writing, so the event caused by this write compares equal and is not
            // reported as a change.
            this.lastText = text;
            this.clipboardManager.setText(text);
        }

        /**
         * Null or empty current text never counts as a change; otherwise it counts unless it
         * equals a non-empty lastText. E.g. last "abc" and current "abc" give false, while last
         * null and current "x" give true.
         */
        private boolean isChanged(String lastText, String currentText) {
            boolean result = true;
            if (currentText != null && currentText.length() != 0) {
                if (lastText != null && lastText.length() != 0 && lastText.equals(currentText)) {
                    result = false;
                }
            } else {
                result = false;
            }

            return result;
        }
    }
}
