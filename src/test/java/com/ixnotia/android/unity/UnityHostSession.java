/*
 * Drives the real launcher activity from a text script under Robolectric. run points the config
 * property at a local ConfigServer, marks the device online and starts the activity. Each script
 * line then either lets time pass or is resolved by reflection through call and convert. After
 * every line, printMessages prints the messages UnityPlayer has collected since the last print,
 * with printed as its cursor.
 */
package com.ixnotia.android.unity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixnotia.admediation.common.DGAdConfigServer;
import com.unity3d.player.UnityPlayer;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, played as Unity plays it: starts the launcher activity and runs a script of the
 * game's calls from the file named by -Dscript, one a line, printing each result and every message
 * sent to Unity.
 * <pre>
 * wait 500                                          let 500 ms pass
 * pkg.Class.method ["text", 1, true]                static call, arguments as a JSON array
 * pkg.Class.getInstance().method [...]              call on the singleton the static getter gives
 * </pre>
 * "$activity" as an argument stands for the running activity (Unity's currentActivity).
 * Config fetches go to the config-server stand-in, serving examples/config on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostSession {
    private Activity activity;
    /**
     * Counts the UnityPlayer.messages already printed, so each message is printed once while the
     * list keeps growing.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "examples/session.txt");
        ConfigServer server = ConfigServer.start(new File("examples/config"));
        // Set before the activity starts, so the start's own config fetches already use this
        // server.
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
        // The device is online: its active network is the config server on 127.0.0.1.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // setup() takes the activity through create, start and resume, so the messages from the
        // start are printed before the script's first line.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName());
        printMessages();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("wait ")) {
                // "wait 250" passes 250 ms; an amount that is not a number throws
                // NumberFormatException and ends the run.
                pass(Long.parseLong(line.substring(5).trim()));
            } else {
                System.out.println("= " + call(line));
                // Runs what the call posted to the main looper, without moving its clock, before
                // the messages are printed.
                ShadowLooper.idleMainLooper();
            }
            printMessages();
        }
        System.out.println("script ended");
        server.stop();
    }

    private void pass(long ms) throws InterruptedException {
        // Time passes in steps of at most 10 ms, each taken both on the looper clock and as a real
        // sleep, so work on other threads gets real time alongside the looper; 25 ms runs as 10,
        // 10, 5.
        for (long left = ms; left > 0; left -= 10) {
            ShadowLooper.idleMainLooper(Math.min(10, left), TimeUnit.MILLISECONDS);
            Thread.sleep(Math.min(10, left));
        }
    }

    private void printMessages() {
        List<String> messages = UnityPlayer.messages;
        for (; printed < messages.size(); printed++) {
            System.out.println("  unity <- " + messages.get(printed));
        }
    }

    private Object call(String line) throws Exception {
        // Everything before the first space is the target and the rest must be a JSON array; with
        // no space, the call has no arguments.
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        JsonArray args = space < 0 ? new JsonArray() : JsonParser.parseString(line.substring(space + 1)).getAsJsonArray();
        Object receiver = null;
        // A target such as pkg.Cls.getInstance().show is split at "().": the static no-argument
        // getter is invoked, and the method is then looked up on the runtime class of what it
        // returns.
        int singleton = target.indexOf("().");
        String name;
        Class<?> cls;
        if (singleton >= 0) {
            String getter = target.substring(0, singleton);
            int dot = getter.lastIndexOf('.');
            cls = Class.forName(getter.substring(0, dot));
            receiver = cls.getMethod(getter.substring(dot + 1)).invoke(null);
            cls = receiver.getClass();
            name = target.substring(singleton + 3);
        } else {
            int dot = target.lastIndexOf('.');
            cls = Class.forName(target.substring(0, dot));
            name = target.substring(dot + 1);
        }
        // Overloads are tried in getMethods order, which is unspecified. The first one whose name
        // and argument count match, that is static when there is no receiver, and whose arguments
        // all convert, is invoked.
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()
                    && (receiver != null || Modifier.isStatic(method.getModifiers()))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        values[i] = convert(args.get(i), types[i]);
                    }
                } catch (RuntimeException e) {
                    continue; // the arguments don't fit this overload: try the next
                }
                return method.invoke(receiver, values);
            }
        }
        throw new NoSuchMethodException(target + " for " + args);
    }

    private Object convert(JsonElement value, Class<?> type) {
        if (value.isJsonNull()) {
            return null;
        }
        // "$activity" becomes the activity only for Activity, Context or a type the activity is an
        // instance of; for a String parameter it stays the literal text.
        if (value.isJsonPrimitive() && "$activity".equals(value.getAsString())
                && (type == Activity.class || type == Context.class || type.isInstance(activity))) {
            return activity;
        }
        // Gson's getAsInt and similar calls throw on values that don't fit, and that
        // RuntimeException makes call move on to the next overload.
        if (type == int.class || type == Integer.class) return value.getAsInt();
        if (type == long.class || type == Long.class) return value.getAsLong();
        if (type == float.class || type == Float.class) return value.getAsFloat();
        if (type == double.class || type == Double.class) return value.getAsDouble();
        if (type == boolean.class || type == Boolean.class) return value.getAsBoolean();
        // An object or array given for a String parameter is passed as its JSON text.
        if (type == String.class) return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        throw new IllegalArgumentException("no argument of type " + type.getName() + " from " + value);
    }
}
