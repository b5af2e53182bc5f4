/*
 * J29: away from home, with the stand-in connector program in the GarsaTec folder.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AwayTest {

    /**
     * Returns false when no process with that pid exists.
     */
    private static boolean alive(long pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    @Test
    void theConnectorRunsWhileLanIsOnAndTheAwayPortNeedsOnlyTheKey() throws Exception {
        // The program is copied in before the test and deleted in finally.
        File program = new File(Harness.HOME, "GarsaTec/garsatec-connect");
        File dir = new File(Harness.HOME, "GarsaTec/away");
        File log = new File(dir, "connect.log");
        File allowed = new File(dir, "allowed.txt");
        Files.copy(Paths.get("stubs/garsatec-connect"), program.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            // The program is looked for when the server binds.
            Harness.call("GarsaTec_setLan", false);
            // Turning LAN off and back on rebinds the server, which launches the program.
            Harness.call("GarsaTec_setLan", true);
            assertEquals(true, Harness.status().rawget("away"));
            Harness.waitFor("connector started", () -> log.isFile() && Files.readString(log.toPath()).contains("serving"));
            // The first log line is split on spaces and colons. Field 0 is read as the pid and
            // field 3 as the away port.
            String[] line = Files.readAllLines(log.toPath()).get(0).split("[ :]");
            long pid = Long.parseLong(line[0]);
            int awayPort = Integer.parseInt(line[3]);
            assertTrue(alive(pid));
            String id = Files.readString(new File(dir, "id.txt").toPath()).trim();
            assertTrue(id.matches("[A-Za-z0-9]{32}"));

            String pin = (String) Harness.status().rawget("pin");
            // A device in another network namespace pairs with the pin. Its hello reply carries
            // the id from id.txt as "away", and its away request writes the device id into
            // allowed.txt.
            try (Harness.Peer remote = Harness.Peer.raw(Harness.ns(1))) {
                remote.send("{\"t\":\"hello\",\"pin\":\"" + pin + "\"}");
                assertEquals(id, remote.next(m -> "hello".equals(m.get("t"))).get("away"));
                remote.send("{\"t\":\"away\",\"id\":\"PhoneAway0123456789abcdefghijklmn\"}");
                Harness.waitFor("device allowed", () -> allowed.isFile() && Files.readString(allowed.toPath()).contains("PhoneAway"));
            }
            String key;
            // On the away port, a hello without a pin is accepted but marked non-local, and it
            // hands back a key.
            try (Harness.Peer away = Harness.Peer.raw(awayPort)) {
                away.send("{\"t\":\"hello\"}");
                Map<String, Object> h = away.next(m -> "hello".equals(m.get("t")));
                assertEquals(true, h.get("ok"));
                assertEquals(false, h.get("local"));
                key = (String) h.get("key");
            }
            // The same API call is refused with 403 without k and served with the key.
            assertEquals(403, Harness.request(awayPort, "GET", "/api/trail?id=hiker").code);
            assertEquals(200, Harness.request(awayPort, "GET", "/api/trail?id=hiker&k=" + key).code);

            Harness.call("GarsaTec_newPin");
            // A new pin empties the allowed-device list.
            assertEquals(0, allowed.length());

            Harness.call("GarsaTec_setLan", false);
            assertEquals(false, Harness.status().rawget("away"));
            // Turning LAN off also ends the program.
            Harness.waitFor("connector stopped", () -> !alive(pid));
            // A stop while the program is being launched still ends it.
            for (int i = 0; i < 20; i++) { Away.start(Harness.port()); Thread.sleep(i % 4); Away.stop(); }
            Thread.sleep(1000);
            // Every pid that reached the log must be dead a second later, including those from the
            // start-stop loop.
            for (String l : Files.readAllLines(log.toPath())) assertFalse(alive(Long.parseLong(l.split(" ")[0])), l);
        } finally {
            program.delete();
            Harness.call("GarsaTec_setLan", true);
        }
    }
}
