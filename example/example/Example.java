/*
 * Runs a JSON script against a HostDevice inside a Robolectric test and echoes everything to
 * standard output. main starts JUnit on the single test. play reads the file named by the script
 * system property and sends each step, by its first matching key, to FlutterHost or HostDevice. It
 * then idles the main looper so replies and events print before the next step's echo. toDart turns
 * JSON arguments into the plain maps, lists and numbers that the plug-ins receive.
 */
package example;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays Dart against the three plug-ins from a script named by -Dscript, one JSON object a line,
 * and prints each step, reply, event and call to Dart on a line of its own. Steps:
 * {"call": channel, "method": m, "args": a}, {"listen": channel}, {"view": type, "id": n, "args": a},
 * {"wait": ms}, {"pen": "found", "mac", "name", "rssi"}, {"pen": "connected" | "disconnected", "mac"},
 * {"pen": "failed", "mac", "status"}, {"pen": "sends", "text"}, {"pen": "received"},
 * {"media": path, "duration": ms}, {"tap": idName}, {"png": path}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class Example {

    public static void main(String[] args) {
        // The test runs in-process under JUnitCore, so failures come back as data rather than
        // being thrown; each failure is printed with its trace, and the exit code is 1 if any test
        // failed.
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        HostDevice device = new HostDevice();
        // Set before the first step so no message is missed; every message the plug-ins send
        // toward Dart prints indented beneath the step that caused it.
        device.flutter.onDart = message -> System.out.println("  " + message);
        // System.getProperty returns null when -Dscript is absent, and the test then fails before
        // any step runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            // Keys are tried in this order, so a line carrying several keys only runs the first; a
            // line with none of them is still echoed and idled.
            if (step.has("call")) {
                device.flutter.call(step.getString("call"), step.getString("method"), toDart(step.opt("args")));
            } else if (step.has("listen")) {
                device.flutter.listen(step.getString("listen"));
            } else if (step.has("view")) {
                device.flutter.createView(step.getString("view"), step.getInt("id"), toDart(step.opt("args")));
            } else if (step.has("wait")) {
                device.pass(step.getLong("wait"));
            } else if (step.has("pen")) {
                pen(device, step);
            } else if (step.has("media")) {
                HostDevice.media(step.getString("media"), step.getInt("duration"));
            } else if (step.has("tap")) {
                device.tap(step.getString("tap"));
            } else if (step.has("png")) {
                device.png(step.getString("png"));
            }
            // Idling once after every step lets posted work, started screens and finished screens
            // settle, so output from one step never trails into the next.
            device.pass(0);
        }
    }

    private static void pen(HostDevice device, JSONObject step) throws Exception {
        switch (step.getString("pen")) {
            case "found":
                device.penFound(step.getString("mac"), step.getString("name"), step.getInt("rssi"));
                break;
            case "connected":
                device.penConnected(step.getString("mac"));
                break;
            case "disconnected":
                device.penDisconnected(step.getString("mac"));
                break;
            case "failed":
                device.penFailed(step.getString("mac"), step.getInt("status"));
                break;
            case "sends":
                device.penSends(step.getString("text"));
                break;
            case "received":
                System.out.println("  pen received " + device.penReceived());
                break;
            default:
                // An unknown pen kind stops the test rather than being skipped.
                throw new IllegalArgumentException("no pen step " + step);
        }
    }

    /** JSON to what Flutter's standard codec hands over: HashMap, ArrayList, Integer or Long, Double. */
    private static Object toDart(Object json) throws Exception {
        // Recurses into nested objects and arrays; for example {"a":[1,null]} becomes a HashMap
        // mapping a to an ArrayList holding 1 and null.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toDart(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL stands for JSON null and becomes Java null; every other scalar passes
        // through unchanged, and a missing "args" key gives opt null, which also passes through as
        // null.
        return json == JSONObject.NULL ? null : json;
    }
}
