/*
 * Binds to the execution agent's service and hands it a Messenger backed by a private
 * HandlerThread. For each MSG_JSON message, handleCommand reads the command JSON from the named
 * cache file and finds the descriptor class registered for it. It checks the required parameters,
 * then builds and runs the descriptor. sendResult writes the reply to the response cache file and
 * announces it the same way. The looper handles one message at a time, so handleCommand for one
 * command returns before the next is read.
 */
package com.fenrato.testingextension;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.executionagent.provider.CacheFileHelper;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testingextension.automation.Descriptor;
import com.fenrato.testingextension.automation.descriptors.GestureDescriptor;
import com.fenrato.testingextension.automation.descriptors.HighlightElementDescriptor;
import com.fenrato.testingextension.automation.descriptors.PressHardwareKeyDescriptor;
import com.fenrato.testingextension.automation.descriptors.SelectRowDescriptor;
import com.fenrato.testingextension.automation.descriptors.SetDateDescriptor;
import com.fenrato.testingextension.automation.descriptors.SetTextDescriptor;
import com.fenrato.testingextension.automation.descriptors.SetValueDescriptor;
import com.fenrato.testingextension.automation.descriptors.TapDescriptor;
import com.fenrato.testingextension.automation.descriptors.ToggleDescriptor;
import com.fenrato.testingextension.automation.descriptors.ZoomDescriptor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Connects to the execution agent, runs the commands it sends through their descriptors and sends
 * back each result. Commands run one at a time on a thread of their own, off the main thread.
 */
public class AutomationManager {
    private static final String TAG = "TestStudioExtension";

    /**
     * Every descriptor of the extension; each is found by its {@link HandlesCommand} value.
     */
    private static final Class<?>[] COMMANDS = {
            TapDescriptor.class,
            HighlightElementDescriptor.class,
            PressHardwareKeyDescriptor.class,
            SelectRowDescriptor.class,
            SetDateDescriptor.class,
            SetValueDescriptor.class,
            SetTextDescriptor.class,
            ToggleDescriptor.class,
            ZoomDescriptor.class,
            GestureDescriptor.class,
    };

    private final DependencyProvider mDependencyProvider;
    /**
     * Maps each command name to its descriptor class and is filled once in the constructor; if two
     * classes share a name, the later one in COMMANDS wins.
     */
    private final HashMap<String, Class<?>> mCommands = new HashMap<String, Class<?>>();
    private final Messenger mMessenger;
    /**
     * Volatile because the service callbacks set it on the main thread while other threads read it
     * in sendRemoteMessage.
     */
    private volatile Messenger mRemoteMessenger;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Connected to the execution agent");
            mRemoteMessenger = new Messenger(service);
            Message message = Message.obtain(null, ExecutionAgentProtocol.MSG_CONNECT);
            // replyTo carries this manager's Messenger, whose handler receives the agent's
            // MSG_JSON messages.
            message.replyTo = mMessenger;
            sendRemoteMessage(message);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From now until a new connection sets the field again, sends are dropped and logged.
            mRemoteMessenger = null;
        }
    };

    public AutomationManager(DependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
        for (Class<?> command : COMMANDS) {
            // Every class in COMMANDS must carry HandlesCommand, or getAnnotation returns null
            // here.
            mCommands.put(command.getAnnotation(HandlesCommand.class).value(), command);
        }

        // Commands run on this thread rather than the main thread, so a descriptor can block, as
        // QueryDescriptor does while polling, without stalling the app's UI.
        HandlerThread thread = new HandlerThread("AutomationManager");
        thread.start();
        mMessenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ExecutionAgentProtocol.MSG_JSON) {
                    // arg2 names the cache file that holds the command; any other message code is
                    // ignored.
                    handleCommand(CacheFileHelper.CacheId.fromInt(msg.arg2));
                }
            }
        });
    }

    public MobileTestingInstrumentation getInstrumentation() {
        // The Instrumentation mapping must return a MobileTestingInstrumentation, or this cast
        // fails.
        return (MobileTestingInstrumentation) mDependencyProvider.getSingleton(Instrumentation.class);
    }

    /**
     * Binds to the agent's service; once bound, the connect message tells the agent where to send
     * its commands.
     */
    public void connect() {
        Intent intent = new Intent().setComponent(ExecutionAgentProtocol.INSTANCE.getServiceComponentName());
        getInstrumentation().getTargetContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void sendRemoteMessage(Message message) {
        // Reading the field once keeps the null check and the send on the same Messenger, even if
        // a disconnect clears the field in between.
        Messenger remote = mRemoteMessenger;
        if (remote == null) {
            Log.i(TAG, "Not connected to the execution agent; message " + message.what + " dropped");
            return;
        }
        try {
            remote.send(message);
        } catch (RemoteException ex) {
            Log.i(TAG, "Unable to send message to the execution agent " + ex);
        }
    }

    private ContentResolver getContentResolver() {
        return getInstrumentation().getContext().getContentResolver();
    }

    private void handleCommand(CacheFileHelper.CacheId cacheId) {
        AutomationMessage msg;
        try {
            msg = new AutomationMessage(new JSONObject(CacheFileHelper.read(getContentResolver(), cacheId)));
        } catch (Exception ex) {
            Log.i(TAG, "Unable to read command " + ex);
            return;
        }

        try {
            Class<?> descriptorClass = mCommands.get(msg.getCommand());
            // Failures before execution are thrown, so the catch below reports them as a failed
            // Result.
            if (descriptorClass == null) {
                throw new IllegalArgumentException("Unknown command: " + msg.getCommand());
            }
            // Only presence is checked, so a required key that holds JSON null or the wrong type
            // passes.
            for (String param : descriptorClass.getAnnotation(HandlesCommand.class).requiredParams()) {
                if (!msg.getParams().has(param)) {
                    throw new IllegalArgumentException("Missing required parameter: " + param);
                }
            }

            // Each command gets a fresh descriptor built through a public constructor taking a
            // DependencyProvider; a class without one fails with NoSuchMethodException, reported
            // as a failure.
            Descriptor descriptor = (Descriptor) descriptorClass.getConstructor(DependencyProvider.class).newInstance(mDependencyProvider);
            descriptor.initWithJsonCoder(new JSONCoder(msg.getParams()));
            final AutomationMessage command = msg;
            descriptor.executeCommandAsync(msg, new Descriptor.Callback() {
                @Override
                public void reportResult(Result result) {
                    sendResult(command, result);
                }
            });
        } catch (Exception ex) {
            Log.i(TAG, "Command " + msg.getCommand() + " failed " + ex);
            // An exception without a message falls back to toString, so the reason is never null.
            sendResult(msg, new Result(false, ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
    }

    /**
     * Writes {"id": .., "toId": .., "data": {"result": ..}} to the response cache file and tells
     * the agent.
     */
    private void sendResult(AutomationMessage msg, Result result) {
        try {
            JSONObject data = new JSONObject();
            data.put("result", result.toJSONObject());
            JSONObject response = new JSONObject();
            // id echoes the command's id and toId its sender, pairing the reply with its request;
            // a null id leaves the key out, because JSONObject.put removes a key given null.
            response.put("id", msg.getId());
            response.put("toId", msg.getFromId());
            response.put("data", data);

            CacheFileHelper.CacheId cacheId = ExecutionAgentProtocol.INSTANCE.getResponseCacheFileId();
            // The file is written before the message is sent, so the agent is told only once the
            // reply is complete.
            CacheFileHelper.write(getContentResolver(), response.toString(), cacheId);

            Message message = Message.obtain();
            message.what = ExecutionAgentProtocol.MSG_JSON;
            message.arg1 = 1;
            message.arg2 = CacheFileHelper.CacheId.toInt(cacheId);
            sendRemoteMessage(message);
        } catch (Exception ex) {
            // A failed write or send is only logged, and the agent gets no result for that
            // command.
            Log.i(TAG, "Unable to send result " + ex);
        }
    }
}
