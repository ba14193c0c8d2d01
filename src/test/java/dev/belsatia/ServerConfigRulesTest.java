package dev.belsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on, on the JVM alone. */
public class ServerConfigRulesTest {

    @Test
    public void cleanNormalizesUsableAddressesAndRefusesTheRest() {
        assertEquals("http://forge.example:18080", ServerConfig.clean(" forge.example/ "));
        assertEquals("https://Forge.example", ServerConfig.clean("HTTPS://Forge.example//"));
        assertEquals("http://forge.example:1", ServerConfig.clean("http://forge.example:1"));
        assertEquals("http://[::1]:18080", ServerConfig.clean("[::1]"));
        assertEquals("https://[::1]:9000", ServerConfig.clean("https://[::1]:9000"));
        for (String bad : new String[] {null, "", "ftp://forge.example", "forge.example:0",
                "forge.example:65536", "forge.example:", "forge.example:8o", "bad host", "-forge.example",
                "forge.example/path"})
            assertNull(bad, ServerConfig.clean(bad));
    }

    @Test
    public void inviteCodesAreGroupedLettersAndDigits() {
        assertEquals("", ServerConfig.cleanInvite(null));
        assertEquals("", ServerConfig.cleanInvite(" - "));
        assertEquals("ABCDEFGH12", ServerConfig.cleanInvite("abcd-efgh 12"));
        assertNull(ServerConfig.cleanInvite("ABCDEFG"));
        assertNull(ServerConfig.cleanInvite("ABCDEFG!"));
        assertNull(ServerConfig.cleanInvite("A".repeat(41)));
    }

    @Test
    public void theStoredListAndInvitesRoundTripCleanAndCapped() {
        List<ServerConfig.Entry> list = new ArrayList<>();
        list.add(new ServerConfig.Entry("Ho\tme\n", "forge.example"));
        List<ServerConfig.Entry> back = ServerConfig.decode(ServerConfig.encode(list)
                + "no tab\n\thttp://forge.example:18080\nX\tnot a host\n");
        assertEquals(1, back.size());
        assertEquals("Ho me", back.get(0).name);
        assertEquals("http://forge.example:18080", back.get(0).url);
        StringBuilder many = new StringBuilder(), codes = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            many.append("\tforge.example:").append(i).append('\n');
            codes.append("forge.example:").append(i).append("\tK7QW2MZP9HXA\n");
        }
        assertEquals(ServerConfig.MAX_SERVERS, ServerConfig.decode(many.toString()).size());
        assertEquals(ServerConfig.MAX_SERVERS, ServerConfig.decodeInvites(codes.toString()).size());

        Map<String, String> invites = ServerConfig.decodeInvites(
                "forge.example\tabcd-efgh-12\nother.example\tbad\nno tab\nkept.example\tK7QW2MZP9HXA\n");
        assertEquals(List.of("http://forge.example:18080", "http://kept.example:18080"),
                new ArrayList<>(invites.keySet()));
        assertEquals("ABCDEFGH12", invites.get("http://forge.example:18080"));
        assertEquals(invites, ServerConfig.decodeInvites(ServerConfig.encodeInvites(invites)));
        Map<String, String> pruned = ServerConfig.pruneInvites(invites, back);
        assertEquals(Map.of("http://forge.example:18080", "ABCDEFGH12"), pruned);
    }

    @Test
    public void parkedStatesComeFromA503AndHidePlayAnyway() {
        assertEquals("asleep", ServerConfig.stateOf(503, " asleep ", null));
        assertNull(ServerConfig.stateOf(503, "napping", "{\"online\": false, \"state\": \"asleep\"}"));
        assertEquals("error", ServerConfig.stateOf(503, null, "{\"online\": false, \"state\": \"error\"}"));
        assertNull(ServerConfig.stateOf(503, null, "{\"state\": \"error\"}"));
        assertNull(ServerConfig.stateOf(200, "asleep", null));
        assertNull(ServerConfig.stateOf(503, "Asleep", null));
        for (String state : new String[] {"asleep", "starting", "suspended", "provisioning", "error"})
            assertFalse(state, ServerConfig.offersAnyway(ServerConfig.stateMessage(state)));
        assertTrue(ServerConfig.offersAnyway(ServerConfig.problem("http://[::1", 100)));
        assertTrue(ServerConfig.offersAnyway(null));
    }

    @Test
    public void jsonStringReadsFlatStringsWithEscapes() {
        String json = "{\"title\": \"name\", \"name\" : \"A \\\"B\\\"\\n\\u0043\\\\\", \"n\": 5, \"u\": \"x";
        assertEquals("A \"B\"\nC\\", ServerConfig.jsonString(json, "name"));
        assertNull(ServerConfig.jsonString(json, "n"));
        assertNull(ServerConfig.jsonString(json, "u"));
        assertNull(ServerConfig.jsonString(json, "missing"));
        assertNull(ServerConfig.jsonString("{\"a\": \"\\uZZZZ\"}", "a"));
    }

    @Test
    public void playerCountsAndBattleSpeedsOutsideTheirRangeAreDropped() {
        assertEquals(12, ServerConfig.playersOnline("{\"players_online\" : 12}"));
        assertEquals(-1, ServerConfig.playersOnline("{\"players_online\": 12.5}"));
        assertEquals(-1, ServerConfig.playersOnline("{\"players_online\": 1234567890}"));
        assertEquals(-1, ServerConfig.playersOnline("{\"online\": true}"));
        assertEquals(2.5f, ServerConfig.battleSpeed(ServerConfig.jsonNumber("{\"battle_speed\": 2.5}", "battle_speed")), 0);
        assertEquals("1.5", ServerConfig.jsonNumber("{\"battle_speed\": 1.5e2}", "battle_speed"));
        for (String speed : new String[] {"0.5", "3"})
            assertEquals(Float.parseFloat(speed), ServerConfig.battleSpeed(speed), 0);
        for (String speed : new String[] {null, "0.49", "3.01", "fast", "NaN"})
            assertEquals(1f, ServerConfig.battleSpeed(speed), 0);
    }

    @Test
    public void theGateOpensForPlaceholdersUntilPassedAndNotWithinTheGap() {
        String url = ServerConfig.PLACEHOLDER + "/api";
        assertTrue(ServerConfig.needsGate(url, false, 5000, 0));
        assertFalse(ServerConfig.needsGate(url, false, 5999, 3000));
        assertTrue(ServerConfig.needsGate(url, false, 6000, 3000));
        assertFalse(ServerConfig.needsGate(url, true, 6000, 0));
        assertFalse(ServerConfig.needsGate("https://example.com/api", false, 6000, 0));
        assertFalse(ServerConfig.needsGate(null, false, 6000, 0));
    }

    @Test
    public void toServerMatchesTheOriginOnly() {
        String server = "http://forge.example:18080";
        for (String url : new String[] {server, server + "/a", server + "?q=1"})
            assertTrue(url, ServerConfig.toServer(url, server));
        for (String url : new String[] {server + "0/a", "http://forge.example:1808", server + ".evil/a", null})
            assertFalse(url, ServerConfig.toServer(url, server));
        assertFalse(ServerConfig.toServer(server, null));
    }

    @Test
    public void displayTextDropsControlCharactersAndIsCapped() {
        assertEquals("a b\nc", ServerConfig.motd(" a\u0007b\nc\u007f"));
        assertEquals(200, ServerConfig.motd("m".repeat(300)).length());
        assertEquals("a b", ServerConfig.cleanName("a\tb"));
        assertEquals(ServerConfig.MAX_NAME, ServerConfig.cleanName("n".repeat(50)).length());
    }

    @Test
    public void problemAndInfoTellAForgeServerFromSomethingElse() throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            answers.put("/forge/health", "hello");
            assertEquals("Something answered at 127.0.0.1:" + server.getAddress().getPort()
                    + ", but it is not a Blazing Forge server.", ServerConfig.problem(url, 2000));
            assertNull(ServerConfig.info(url, 2000));
            answers.put("/forge/health", "Blazing Forge");
            answers.put("/forge/info", "{\"name\": \"no online key\"}");
            ServerConfig.Info info = ServerConfig.info(url, 2000);
            assertEquals("", info.name);
            assertEquals(-1, info.online);
        } finally {
            server.stop(0);
        }
    }
}
