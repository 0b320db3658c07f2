/*
 * Stand-in for the execution agent, another app on a real device. It binds a Messenger under the
 * agent's ComponentName and serves the cache files at the agent's content provider authority from
 * a temp folder, sends commands as JSON and prints and hands back each message it receives.
 */
package com.fenrato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.fenrato.testing.executionagent.provider.CacheFileHelper;
import com.fenrato.testingextension.ExecutionAgentProtocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

public class ExecutionAgentStub {
    public static final String AGENT_ID = "agent";
    private static final long TIMEOUT_MS = 20000;

    /** Serves each cache id as a file of the temp folder. */
    public static class CacheProvider extends ContentProvider {
        private File mFolder;

        @Override
        public boolean onCreate() {
            try {
                mFolder = Files.createTempDirectory("agent-cache").toFile();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(mFolder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application mApplication;
    private final LinkedBlockingQueue<JSONObject> mReceived = new LinkedBlockingQueue<JSONObject>();
    private volatile Messenger mExtension;

    /**
     * Messages are taken as they are sent, so each cache file is read before the next write.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (msg.what == ExecutionAgentProtocol.MSG_CONNECT) {
                mExtension = msg.replyTo;
            } else if (msg.what == ExecutionAgentProtocol.MSG_JSON) {
                try {
                    String text = CacheFileHelper.read(mApplication.getContentResolver(), CacheFileHelper.CacheId.fromInt(msg.arg2));
                    System.out.println("agent received: " + text);
                    mReceived.add(new JSONObject(text));
                } catch (IOException | JSONException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return true;
        }
    };

    /**
     * Registers the agent's service and content provider with the application.
     */
    public ExecutionAgentStub(Application application) {
        mApplication = application;
        Robolectric.setupContentProvider(CacheProvider.class, CacheFileHelper.AUTHORITY);
        shadowOf(application).setComponentNameAndServiceForBindService(
                ExecutionAgentProtocol.INSTANCE.getServiceComponentName(), new Messenger(mHandler).getBinder());
    }

    /**
     * Waits, running the main looper, until the extension has connected.
     */
    public void awaitConnected() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (mExtension == null) {
            step(end);
        }
    }

    /**
     * Sends {"id": .., "fromId": "agent", "data": {"cmd": cmd, "params": params}}.
     */
    public void send(String cmd, JSONObject params) throws JSONException, IOException, RemoteException {
        JSONObject data = new JSONObject().put("cmd", cmd).put("params", params);
        JSONObject msg = new JSONObject().put("id", UUID.randomUUID().toString()).put("fromId", AGENT_ID).put("data", data);
        CacheFileHelper.write(mApplication.getContentResolver(), msg.toString(), ExecutionAgentProtocol.INSTANCE.getCommandCacheFileId());
        mExtension.send(Message.obtain(null, ExecutionAgentProtocol.MSG_JSON, 1,
                CacheFileHelper.CacheId.toInt(ExecutionAgentProtocol.INSTANCE.getCommandCacheFileId())));
    }

    /**
     * Waits, running the main looper, for the next message from the extension.
     */
    public JSONObject receive() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        JSONObject msg;
        while ((msg = mReceived.poll()) == null) {
            step(end);
        }
        return msg;
    }

    /**
     * Sends a command and returns the "result" of its reply.
     */
    public JSONObject call(String cmd, JSONObject params) throws Exception {
        send(cmd, params);
        return receive().getJSONObject("data").getJSONObject("result");
    }

    /**
     * The messages received so far and not yet taken.
     */
    public LinkedBlockingQueue<JSONObject> received() {
        return mReceived;
    }

    private static void step(long end) {
        if (System.currentTimeMillis() > end) {
            throw new IllegalStateException("Timed out waiting for the extension");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(2);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
