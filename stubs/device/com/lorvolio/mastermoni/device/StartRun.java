/*
 * The start run: plays the Dart side against SplashActivity and the device stand-in.
 * -Dpackets=FILE gives the device's packets; -Dcalls=FILE the calls, one a line: a method of
 * com.skyme.antiSnore.bleInvokeChannel and its key=value arguments (quoted values are strings,
 * others numbers), or `device FILE` to give the device new stored packets.
 * Not a *Test class, so `mvn test` doesn't run it; the README's start command does.
 */
package com.lorvolio.mastermoni.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private static final Pattern ARGUMENT = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)");

    @Test
    public void run() throws Exception {
        DartSide dart = new DartSide(Paths.get(System.getProperty("packets")), System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("device")) {
                dart.device.load(Path.of(rest));
                continue;
            }
            Map<String, Object> arguments = new LinkedHashMap<>();
            Matcher argument = ARGUMENT.matcher(rest);
            while (argument.find()) {
                String value = argument.group(2);
                arguments.put(argument.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1)
                        : value.matches("-?\\d+") ? (Object) Long.valueOf(value) : Double.valueOf(value));
            }
            dart.call(words[0], arguments.isEmpty() ? null : arguments);
        }
        System.out.println("device received: " + dart.device.commands);
        dart.finish();
    }
}
