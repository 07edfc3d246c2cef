/*
 * Checks the rules under the old remote's commands without opening its page. VoiceAgent.plan turns
 * a phrase into steps. RemoteCommands.refusal and execute gate those steps on what the AtvRemote
 * prefs hold. Ecp and BoxLan talk HTTP to one-connection servers that serve starts on loopback
 * addresses. The living room TV's blocked flag in OldRemoteStubs is static and shared by every
 * test, so it is cleared both before and after each one.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.oldremote.OldRemoteStubs;

/** The rules the old remote's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OldRemoteRulesTest {
    Application app;

    @Before public void start() throws Exception {
        app = Host.start();
        // commandGates sets this flag to true, so it must start false here whatever ran before.
        OldRemoteStubs.living.blocked = false;
    }

    @After public void unblock() {
        Host.stop();
        OldRemoteStubs.living.blocked = false;
    }

    /**
     * Renders each planned step as cmd, then arg in parentheses if there is one, then ×times when
     * times isn't 1, all joined by spaces. For example, "down twice then OK" gives box_down with
     * times 2 and box_ok with times 1, so "box_down×2 box_ok". A phrase with no steps gives "".
     */
    static String plan(String said) {
        // Only these four names can be opened; a name outside the list, such as "Spotify" in the
        // cases, plans nothing.
        List<VoiceAgent.App> apps = Arrays.asList(new VoiceAgent.App("HeatVod", "com.google.heatvod"),
            new VoiceAgent.App("HeatVod Ultra", "com.google.heatvodultra"),
            new VoiceAgent.App("Heat Netflix", "com.clap.netflix"), new VoiceAgent.App("Live Ultra+", "com.google.liveultraplus"));
        List<String> out = new ArrayList<>();
        for (VoiceAgent.Step s : VoiceAgent.plan(said, apps))
            out.add(s.cmd + (s.arg == null ? "" : "(" + s.arg + ")") + (s.times == 1 ? "" : "×" + s.times));
        return String.join(" ", out);
    }

    @Test public void voicePlans() {
        // Every tag's first element in RemoteCommands.TAGS must be a key of the 16-entry COMMANDS
        // map, so the voice side can name each command the page has.
        assertEquals(16, VoiceAgent.COMMANDS.size());
        for (String[] tag : RemoteCommands.TAGS) assertTrue(VoiceAgent.COMMANDS.containsKey(tag[0]));
        // Each pair is a phrase and its rendered plan. Counts in words or digits multiply one
        // step, and "then" or "and" chain steps. Room words become room(index), with 0 for the
        // living room and 1 for the bedroom.
        String[][] cases = {
            {"Volume up", "tv_volume_up"}, {"turn it down three times", "tv_volume_down×3"},
            {"louder 5 times", "tv_volume_up×5"}, {"mute", "tv_mute"}, {"turn off the TV", "tv_power"},
            {"Switch to the box", "tv_show_box"}, {"show me the box", "tv_show_box"},
            {"turn the box off", "box_power"}, {"go home", "box_home"}, {"go back", "box_back"},
            {"down twice then OK", "box_down×2 box_ok"}, {"left and right", "box_left box_right"},
            {"open HeatVod", "box_open(com.google.heatvod)"}, {"open heatvod ultra", "box_open(com.google.heatvodultra)"},
            {"launch the netflix app", "box_open(com.clap.netflix)"}, {"open live ultra plus", "box_open(com.google.liveultraplus)"},
            {"open Spotify", ""}, {"bedroom volume up", "room(1) tv_volume_up"},
            {"switch to the living room", "room(0)"},
            {"open heatvod and type Tom and Jerry", "box_open(com.google.heatvod) box_type(Tom and Jerry)"},
            {"search for The News", "box_type(The News)"}, {"make me a sandwich", ""}, {"", ""},
        };
        // The phrase is the assertion message, so a failure names the case that broke.
        for (String[] c : cases) assertEquals(c[0], c[1], plan(c[0]));
        // With an empty app list, the same phrase that opened HeatVod above plans nothing, because
        // app names resolve only from the list passed in.
        assertTrue(VoiceAgent.plan("open HeatVod", new ArrayList<>()).isEmpty());
    }

    static VoiceAgent.Step step(String cmd, String arg) {
        return new VoiceAgent.Step(cmd, arg, 1);
    }

    /**
     * refusal returns null to allow a step, or else the message to show. Room changes, TV volume
     * and show-the-box pass at once. TV mute waits for its proof. Box commands first need pairing,
     * then the proof for that key.
     */
    @Test public void commandGates() {
        assertEquals("That isn't a command the remote has.", RemoteCommands.refusal(app, step("tv_dance", null)));
        assertNull(RemoteCommands.refusal(app, step("room", "1")));
        assertNull(RemoteCommands.refusal(app, step("tv_volume_up", null)));
        assertNull(RemoteCommands.refusal(app, step("tv_show_box", null)));
        assertEquals("TV mute isn't tested yet - tap it once on the page first.", RemoteCommands.refusal(app, step("tv_mute", null)));
        for (String box : new String[] {"box_ok", "box_open", "box_type"})
            assertEquals("The box isn't paired yet - tap Pair the box on the page first.", RemoteCommands.refusal(app, step(box, "x")));
        // Storing a "token" is what makes the box count as paired here. Storing "proven:tv-mute"
        // with any value lets mute through, while box_up still lacks its own proof.
        AtvRemote.prefs(app).edit().putString("token", "t").putString("proven:tv-mute", "2025").commit();
        assertNull(RemoteCommands.refusal(app, step("tv_mute", null)));
        assertEquals("Up isn't tested yet - tap it once on the page first.", RemoteCommands.refusal(app, step("box_up", null)));
        assertTrue(RemoteCommands.refusal(app, step("box_open", "p")).startsWith("Opening apps isn't tested yet"));
        assertTrue(RemoteCommands.refusal(app, step("box_type", "p")).startsWith("Typing isn't tested yet"));
        // Once "menu-proof" and "proven:box-ok" are both stored, opening apps and typing are let
        // through.
        AtvRemote.prefs(app).edit().putString("menu-proof", "x").putString("proven:box-ok", "2025").commit();
        assertNull(RemoteCommands.refusal(app, step("box_open", "p")));
        assertNull(RemoteCommands.refusal(app, step("box_type", "p")));

        // The first refusal or failure ends the run, a TV's own refusal included.
        assertEquals(Arrays.asList("Room: Living room", "Up isn't tested yet - tap it once on the page first."),
            RemoteCommands.execute(app, Arrays.asList(step("room", "0"), step("box_up", null), step("room", "1"))));
        // Room 7 doesn't exist, so the run stops at its message and the following room(1) never
        // runs.
        assertEquals(Arrays.asList("No such room"), RemoteCommands.execute(app, Arrays.asList(step("room", "7"), step("room", "1"))));
        // With the TV blocked, volume up fails, which ends the run. The room step after it is
        // skipped, so the room stays 0.
        OldRemoteStubs.living.blocked = true;
        List<String> out = RemoteCommands.execute(app, Arrays.asList(step("tv_volume_up", null), step("room", "1")));
        assertEquals(1, out.size());
        assertTrue(out.get(0), out.get(0).startsWith("Living room TV refused TV volume up."));
        assertEquals(0, RemoteCommands.room(app));
    }

    /** One connection on the port at a free loopback address, answered with the reply; the address. */
    static String serve(int port, String reply) throws IOException {
        // The server picks a random loopback address because each address can hold the port only
        // once. That lets several serve calls on the same port, such as 8060 here, coexist.
        Random random = new Random();
        // A taken address is closed and retried. After the 21st failure, at i == 20, the
        // BindException is thrown.
        for (int i = 0; ; i++) {
            // The last octet is kept in the range 2 to 251.
            String address = "127.0." + random.nextInt(256) + "." + (2 + random.nextInt(250));
            ServerSocket server = new ServerSocket();
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
            } catch (BindException taken) {
                server.close();
                if (i == 20) throw taken;
                continue;
            }
            Thread t = new Thread(() -> {
                // Try-with-resources closes both the accepted socket and the server after this one
                // exchange, so each address answers exactly one connection.
                try (ServerSocket s = server; Socket c = s.accept()) {
                    // A single read of up to 4096 bytes takes in the request before replying; the
                    // request's content is not checked.
                    c.getInputStream().read(new byte[4096]);
                    OutputStream out = c.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) { }
            });
            // As a daemon, a server that never gets a connection cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
            return address;
        }
    }

    @Test public void ecpRepliesAndLanCheck() throws Exception {
        // The accepted set covers 10.x, 127.x, 192.168.x and both ends of 172.16 to 172.31.
        // Addresses just outside those ranges, ones with three or five parts, and host names are
        // refused.
        for (String ip : new String[] {"10.0.0.1", "127.0.0.2", "192.168.1.135", "172.16.0.1", "172.31.255.1"})
            assertTrue(ip, Ecp.lan(ip));
        for (String ip : new String[] {"8.8.8.8", "172.32.0.1", "172.15.0.1", "192.169.0.1", "10.0.0", "localhost", "10.0.0.1.5"})
            assertFalse(ip, Ecp.lan(ip));
        // A public address fails with this message from Ecp.http itself.
        try { Ecp.http("8.8.8.8", "GET", "/query/device-info"); fail(); }
        catch (IOException e) { assertEquals("Not a home-network address", e.getMessage()); }

        // Ecp.field returns the text between the named opening and closing tags.
        Ecp.Reply r = Ecp.http(serve(8060, "HTTP/1.1 200 OK\r\nContent-Length: 43\r\n\r\n<x><serial-number>AB1</serial-number></x>"), "GET", "/query/device-info");
        assertEquals(200, r.code);
        assertEquals("AB1", Ecp.field(r.body, "serial-number"));
        // An HTTP error status comes back as the reply's code, not as an exception.
        assertEquals(403, Ecp.http(serve(8060, "HTTP/1.1 403 Forbidden\r\n\r\n"), "POST", "/keypress/Power").code);
        // A bare status line with no headers or body gives an empty body.
        assertEquals("", Ecp.http(serve(8060, "HTTP/1.1 200 OK"), "POST", "/keypress/Home").body);
        // A reply that isn't an HTTP status line is thrown as "Not an ECP reply".
        try { Ecp.http(serve(8060, "SSH-2.0-OpenSSH\r\n"), "GET", "/"); fail(); }
        catch (IOException e) { assertEquals("Not an ECP reply", e.getMessage()); }
        // field gives "" when the closing tag comes before the opening one, and also when the tag
        // is absent.
        assertEquals("", Ecp.field("</a><a>x", "a"));
        assertEquals("", Ecp.field("<b>x</b>", "a"));
        // Only a 403 on TV power adds the FAST_START hint. Other 403s leave it out, and other
        // codes read "didn't accept".
        assertTrue(Ecp.refused("Bedroom TV", "TV power", 403).contains(Ecp.FAST_START));
        assertFalse(Ecp.refused("Bedroom TV", "TV mute", 403).contains(Ecp.FAST_START));
        assertTrue(Ecp.refused("Bedroom TV", "TV mute", 500).startsWith("Bedroom TV didn't accept TV mute"));
    }

    @Test public void boxLanReplies() throws Exception {
        // BoxLan.http returns the body on 200. The third argument is null for /hello and a key for
        // /menu.
        assertEquals("{\"keyed\":true}", BoxLan.http(serve(BoxLan.PORT, "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n{\"keyed\":true}"), "/hello", null));
        // A 401 asks for pairing again, other statuses report their code, and a non-HTTP reply is
        // refused.
        String[][] errors = {
            {"HTTP/1.1 401 Unauthorized\r\n\r\n", "The box doesn't know this phone: tap Pair again"},
            {"HTTP/1.1 500 Oops\r\n\r\n", "The box answered 500"},
            {"<html>", "Not the box's server"},
        };
        for (String[] e : errors) {
            try { BoxLan.http(serve(BoxLan.PORT, e[0]), "/menu", "k"); fail(e[1]); }
            catch (IOException x) { assertEquals(e[1], x.getMessage()); }
        }
        // A public address is refused with the same message Ecp uses.
        try { BoxLan.http("93.184.216.34", "/hello", null); fail(); }
        catch (IOException x) { assertEquals("Not a home-network address", x.getMessage()); }
        // Nothing is stored in the prefs yet, so call fails before any request.
        try { BoxLan.call(app, "/menu"); fail(); }
        catch (IOException x) { assertEquals("Pair the box first", x.getMessage()); }
        // With null as the first argument, the link is the open scheme with the package as its
        // query.
        assertEquals("brandonhome://open?package=a.b", BoxLan.link(null, "a.b"));
    }
}
