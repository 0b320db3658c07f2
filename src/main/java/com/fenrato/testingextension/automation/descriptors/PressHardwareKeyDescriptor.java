/*
 * Sends one hardware key press, given by a decoded key code, through Android instrumentation and
 * reports success. The recorder is paused around the press. On the UI thread the press is posted
 * to a background thread, because sendKeyDownUpSync cannot be called from the main thread. On any
 * other thread it runs inline.
 */
package com.fenrato.testingextension.automation.descriptors;

import android.app.Instrumentation;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.Descriptor;
import com.fenrato.testingrecorder.Recorder;

@HandlesCommand(value = "android.pressHardwareKey", requiredParams = "keyCode")
public class PressHardwareKeyDescriptor extends Descriptor {
    private static final String kKEYCODE = "keyCode";

    private int keyCode;

    public PressHardwareKeyDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void executeCommandAsync(AutomationMessage msg, final Callback callback) {
        Recorder recorder = mDependencyProvider.getSingleton(Recorder.class);
        // Pausing makes the recorder's window sniffer pass events through without translating
        // them, so this key press does not end up in a recording.
        recorder.pause();

        final Instrumentation instrumentation = mDependencyProvider.getSingleton(Instrumentation.class);
        ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
        // sendKeyDownUpSync waits for the app to process the event, so calling it from the UI
        // thread would block the thread that must handle it.
        if (threadUtils.executingOnUIThread()) {
            threadUtils.postToBackgroundThread(new Runnable() {
                public void run() {
                    pressKey(keyCode, instrumentation, callback);
                }
            });
        } else {
            pressKey(this.keyCode, instrumentation, callback);
        }

        recorder.resume();
    }

    /**
     * Static, with the key code passed in, so the posted Runnable only needs the values it was
     * given; success is reported only after the synchronous key down and up return.
     */
    private static void pressKey(int keyCode, Instrumentation instrumentation, Callback callback) {
        instrumentation.sendKeyDownUpSync(keyCode);
        callback.reportResult(Result.SuccessfulResult());
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        // Uses the overload with no default, so the command's required "keyCode" param is expected
        // to be present.
        this.keyCode = jsonCoder.decodeIntForKey(kKEYCODE);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kKEYCODE, this.keyCode);
    }
}
