/*
 * Checks the remote-control rules of the app under Robolectric: grant checking and storage in
 * Trust, catalog parsing in RemoteCatalog, search in ShowFilter, season and episode checks in
 * EpisodePicker, sign-in by code in CodeEnroll and catalog replacement in TvDataStore. Grants are
 * built here as JSON payloads naming a device's public key, two boxes and an expiry, signed with
 * SHA256withECDSA by the issuer's private key read from a file, or by a throwaway key to show
 * rejection. Each test gets a fresh temporary folder, a fresh device key and a started Host that
 * is stopped afterwards. The network is replaced by a lambda that records each request and replays
 * a chosen answer.
 */
package com.bravonor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravonor.frontpage.tablet.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Runs under Robolectric with a 1280x800dp landscape mdpi screen, so resources resolve as they
 * would on a landscape tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RemoteRulesTest {
    /**
     * One day in milliseconds (86,400,000); the expiries and clock points below are multiples of
     * it added to now.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * TemporaryFolder gives each test an empty directory and deletes it afterwards, so trust files
     * never carry over from one test to the next.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * A new device key for each test; grants are made out to its public key.
     */
    Keys device;

    @Before public void start() throws Exception {
        Host.start();
        device = new AndroidKeys();
    }

    @After public void stop() { Host.stop(); }

    /**
     * Decodes a base64 PKCS#8 EC key from a path relative to the working directory. The text is
     * trimmed because the basic base64 decoder rejects a trailing newline. Grants signed with this
     * key are expected to pass a Trust built on Issuer.key(), so the file must hold the private
     * half of that key.
     */
    static PrivateKey issuerKey() throws Exception {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(
                Files.readString(Path.of("stubs/remote/issuer-private.b64")).trim())));
    }

    /** {"grant", "sig"} as the gateway issues them, for the key's device, signed with the key. */
    static JSONObject grant(PublicKey deviceKey, long expires, PrivateKey signer) throws Exception {
        // The device is named by the base64 of its key's X.509 encoding, and the boxes are always
        // v6-home then v6-cabin; later assertions rely on that order.
        String payload = new JSONObject().put("device", Base64.getEncoder().encodeToString(deviceKey.getEncoded()))
                .put("boxes", new JSONArray().put("v6-home").put("v6-cabin")).put("expires_ms", expires).toString();
        // The signature covers the exact UTF-8 bytes of the payload string, which travels as a
        // string and not as a nested object. Any edit to that text breaks the signature, which the
        // tampered case relies on.
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(signer);
        s.update(payload.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("grant", payload).put("sig", Base64.getEncoder().encodeToString(s.sign()));
    }

    /**
     * A fresh 256-bit EC key pair, tied to neither the issuer nor the device, used as a wrong
     * signer or as another device.
     */
    static KeyPair otherPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        return g.generateKeyPair();
    }

    /**
     * Keys for another device. Only the public key works; sign throws, so a test using these keys
     * fails loudly if the code under test tries to sign.
     */
    static Keys keysOf(KeyPair pair) {
        return new Keys() {
            @Override public PublicKey publicKey() { return pair.getPublic(); }
            @Override public byte[] sign(byte[] data) { throw new UnsupportedOperationException(); }
        };
    }

    /**
     * Splits a grant object into the two strings that Trust.accept takes.
     */
    boolean accept(Trust trust, JSONObject g, long now) throws Exception {
        return trust.accept(g.getString("grant"), g.getString("sig"), now);
    }

    @Test public void trustTakesOnlyTheIssuersGrantForThisDeviceUntilItExpires() throws Exception {
        long now = System.currentTimeMillis();
        // No file exists yet, so the first Trust starts with no grant, no boxes and nothing to
        // select.
        File file = new File(dir.getRoot(), "remote-trust.json");
        Trust trust = new Trust(file, Issuer.key(), device);
        assertNull(trust.grantInUse());
        assertTrue(trust.authorizedBoxes().isEmpty());
        assertFalse(trust.select("v6-home"));
        // There are four rejections, and none of them may leave a grant behind: a wrong signer, a
        // grant for another key, text changed after signing (v6-cabin to v6-attic), and an expiry
        // 1 ms before now.
        assertFalse("another signer", accept(trust, grant(device.publicKey(), now + DAY, otherPair().getPrivate()), now));
        assertFalse("another device", accept(trust, grant(otherPair().getPublic(), now + DAY, issuerKey()), now));
        JSONObject tampered = grant(device.publicKey(), now + DAY, issuerKey());
        tampered.put("grant", tampered.getString("grant").replace("v6-cabin", "v6-attic"));
        assertFalse("altered after signing", accept(trust, tampered, now));
        assertFalse("already expired", accept(trust, grant(device.publicKey(), now - 1, issuerKey()), now));
        assertNull(trust.grantInUse());

        // A valid 30-day grant is taken. Its boxes keep payload order, and the first box becomes
        // the selected one.
        assertTrue(accept(trust, grant(device.publicKey(), now + 30 * DAY, issuerKey()), now));
        assertEquals(Arrays.asList("v6-home", "v6-cabin"), new ArrayList<>(trust.authorizedBoxes()));
        assertEquals("v6-home", trust.selectedBox());
        assertFalse(trust.select("v6-attic"));
        assertTrue(trust.select("v6-cabin"));
        // The address is stored against the selected box, v6-cabin.
        trust.remember("127.0.0.9");
        // A second Trust over the same file restores the grant, the selected box and the address.
        // After switching to v6-home the address is null, which shows addresses are kept per box.
        Trust again = new Trust(file, Issuer.key(), device);
        assertTrue(again.grantInUse() != null);
        assertEquals("v6-cabin", again.selectedBox());
        assertEquals("127.0.0.9", again.lastGoodAddress());
        assertTrue(again.select("v6-home"));
        assertNull("no address for this box yet", again.lastGoodAddress());
        assertNull("the file's grant is bound to this device's key",
                new Trust(file, Issuer.key(), keysOf(otherPair())).grantInUse());

        // The grant ends at now + 30 days. There is no notice with 30 days left, nor with 7 days
        // and 1 ms left; the notice appears at exactly 7 days. Days round up: at 28 days + 1 ms, 2
        // days less 1 ms remain and it says 2 days. With 1 ms left it says 1 day, singular; with
        // nothing left it says ended.
        assertNull(again.expiryNotice(now));
        assertNull(again.expiryNotice(now + 23 * DAY - 1));
        assertEquals("The TV remote's sign-in ends in 7 days.", again.expiryNotice(now + 23 * DAY));
        assertEquals("The TV remote's sign-in ends in 2 days.", again.expiryNotice(now + 28 * DAY + 1));
        assertEquals("The TV remote's sign-in ends in 1 day.", again.expiryNotice(now + 30 * DAY - 1));
        assertEquals("The TV remote's sign-in has ended.", again.expiryNotice(now + 30 * DAY));

        // This grant replaces the 30-day one, although that one is still valid, and it ends 1 ms
        // after now.
        assertTrue(accept(again, grant(device.publicKey(), now + 1, issuerKey()), now));
        // grantInUse and authorizedBoxes take no time argument, so they read the real clock;
        // sleeping 5 ms moves that clock past the expiry.
        Thread.sleep(5);
        assertNull("expired", again.grantInUse());
        assertTrue(again.authorizedBoxes().isEmpty());
        assertEquals("The TV remote's sign-in has ended.", again.expiryNotice(System.currentTimeMillis()));
        assertEquals(32, Trust.id16().length());
    }

    /**
     * A catalog with seq 4: a wall of three items and a menu entry with no label, items or poster.
     * The items are a two-season show (with a poster, a season-2 copy and season-1 titles, one of
     * them empty), a one-season show, and a movie without seasons.
     */
    static final String SHOWS = "{\"seq\": 4, \"services\": [{\"a\": \"open_wall\", \"q\": \"platform:x\", \"label\": \"X\", \"items\": ["
            + "{\"a\": \"show_go\", \"q\": \"tv:one|2019\", \"label\": \"The Harbor Lights\", \"seasons\": 2, \"poster\": \"https://p/1\","
            + " \"season_copies\": {\"2\": \"Netflix\"}, \"episodes\": {\"1\": [\"Pilot\", \"\", \"End\"]}, \"match_app\": \"Netflix\"},"
            + "{\"a\": \"show_go\", \"q\": \"tv:two\", \"label\": \"Harbor Nights\", \"seasons\": 1},"
            + "{\"a\": \"show_go\", \"q\": \"movie:three|2001\", \"label\": \"Lights Out\"}]},"
            + "{\"a\": \"open_menu\", \"q\": \"live_tv\"}]}";

    static RemoteCatalog.Catalog parse(String json) {
        return RemoteCatalog.parse(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void catalogParsing() {
        RemoteCatalog.Catalog c = parse(SHOWS);
        assertEquals(4, c.seq);
        assertEquals(2, c.services.size());
        // service looks up top-level services by q only, so the nested show's q gives null.
        RemoteController.Tile wall = c.services.get(0), show = wall.items.get(0), menu = c.services.get(1);
        assertSame(wall, c.service("platform:x"));
        assertNull(c.service("tv:one|2019"));
        assertEquals("open_wall", wall.action);
        assertEquals("platform:x", wall.target);
        assertEquals("tv:one|2019", show.q);
        assertEquals(2, show.seasons);
        // JSON keys such as "2" come back as integer keys in seasonCopies and episodes; a key that
        // is not a number fails the whole parse.
        assertEquals("Netflix", show.seasonCopies.get(2));
        assertEquals(Arrays.asList("Pilot", "", "End"), show.episodes.get(1));
        assertEquals("https://p/1", show.poster);
        assertEquals("Netflix", show.matchApp);
        assertNull(show.matchCopy);
        // Missing fields get defaults: an empty label, an empty item list, and null poster and
        // matchCopy.
        assertEquals("", menu.label);
        assertTrue(menu.items.isEmpty());
        assertNull(menu.poster);
        // Malformed input returns null for the whole catalog; parse neither throws nor drops just
        // the bad entry.
        assertNull("no a", parse("{\"seq\": 1, \"services\": [{\"q\": \"x\"}]}"));
        assertNull("an item without q", parse("{\"seq\": 1, \"services\": [{\"a\": \"open_wall\", \"q\": \"x\", \"items\": [{\"a\": \"show_go\"}]}]}"));
        assertNull("no seq", parse("{\"services\": []}"));
        assertNull("no services", parse("{\"seq\": 1}"));
        assertNull("a season that is no number", parse("{\"seq\": 1, \"services\": [{\"a\": \"x\", \"q\": \"y\", \"season_copies\": {\"one\": \"z\"}}]}"));
        assertNull("not JSON", parse("<html>"));
    }

    @Test public void showFilterMatchesEveryWordOfTheQueryInAnyCase() {
        List<RemoteController.Tile> items = parse(SHOWS).services.get(0).items;
        // A blank query keeps all three items. Otherwise every word of the query must appear in
        // the title, in any case and any order, and extra spaces are ignored. Results keep input
        // order, and "harbor out" is empty because no title has both words.
        assertEquals(3, ShowFilter.filter(items, "  ").size());
        assertEquals(2, ShowFilter.filter(items, "HARBOR").size());
        assertEquals(Arrays.asList(items.get(0), items.get(2)), ShowFilter.filter(items, "lights"));
        assertEquals(Arrays.asList(items.get(0)), ShowFilter.filter(items, " lights  harbor "));
        assertTrue(ShowFilter.filter(items, "harbor out").isEmpty());
    }

    @Test public void episodePickerOffersAndChecksTheShowsSeasonsAndEpisodes() {
        List<RemoteController.Tile> items = parse(SHOWS).services.get(0).items;
        RemoteController.Tile two = items.get(0), one = items.get(1), movie = items.get(2);
        assertTrue(EpisodePicker.wantsPicker(two));
        assertFalse(EpisodePicker.wantsPicker(movie));
        assertTrue(EpisodePicker.isMovie(movie));
        assertFalse(EpisodePicker.isMovie(two));
        // Seasons run from 1 to the seasons count. An empty episode title is shown as "Episode n",
        // where n is its 1-based position.
        assertEquals(Arrays.asList(1, 2), EpisodePicker.seasons(two));
        assertEquals(Arrays.asList("Pilot", "Episode 2", "End"), EpisodePicker.episodes(two, 1));
        assertTrue(EpisodePicker.episodes(two, 2).isEmpty());
        // Episode 0 passes, as does the last known episode. A season with no known titles accepts
        // any episode number, 40 here. A season outside 1 to the count gives the range message,
        // and a one-season show gets its own wording.
        assertNull(EpisodePicker.validateError(two, 1, 0));
        assertNull(EpisodePicker.validateError(two, 1, 3));
        assertNull("no known episodes: any", EpisodePicker.validateError(two, 2, 40));
        assertEquals("Type a season from 1 to 2.", EpisodePicker.validateError(two, -1, 1));
        assertEquals("Type a season from 1 to 2.", EpisodePicker.validateError(two, 0, 0));
        assertEquals("Type a season from 1 to 2.", EpisodePicker.validateError(two, 3, 1));
        assertEquals("Season 1 has 3 episodes.", EpisodePicker.validateError(two, 1, 4));
        assertEquals("Harbor Nights has only season 1.", EpisodePicker.validateError(one, 2, 1));
    }

    @Test public void codeEnrollResults() throws Exception {
        File file = new File(dir.getRoot(), "trust.json");
        Trust trust = new Trust(file, Issuer.key(), device);
        List<String> sent = new ArrayList<>();
        long now = System.currentTimeMillis();
        JSONObject[] answer = {new JSONObject().put("error", "code_refused")};
        CodeEnroll.CodeTransport gateway = (path, body) -> {
            sent.add(path);
            sent.add(new String(body, StandardCharsets.UTF_8));
            return answer[0].toString().getBytes(StandardCharsets.UTF_8);
        };
        assertEquals(CodeEnroll.Result.CODE_REFUSED, CodeEnroll.enroll(gateway, "1111", device, trust, now));
        // The request goes to /enroll and carries the typed code and the device's base64 public
        // key.
        assertEquals("/enroll", sent.get(0));
        JSONObject request = new JSONObject(sent.get(1));
        assertEquals("1111", request.getString("code"));
        assertEquals(Base64.getEncoder().encodeToString(device.publicKey().getEncoded()), request.getString("device"));
        // A grant from the wrong signer and an empty answer both give FAILED, and neither stores a
        // grant.
        answer[0] = grant(device.publicKey(), now + DAY, otherPair().getPrivate());
        assertEquals(CodeEnroll.Result.FAILED, CodeEnroll.enroll(gateway, "2468", device, trust, now));
        answer[0] = new JSONObject();
        assertEquals(CodeEnroll.Result.FAILED, CodeEnroll.enroll(gateway, "2468", device, trust, now));
        assertNull(trust.grantInUse());
        answer[0] = grant(device.publicKey(), now + DAY, issuerKey());
        // A good grant gives ENROLLED and is written to the file, as a new Trust over that file
        // shows.
        assertEquals(CodeEnroll.Result.ENROLLED, CodeEnroll.enroll(gateway, "2468", device, trust, now));
        assertTrue(trust.grantInUse() != null);
        assertTrue(new Trust(file, Issuer.key(), device).grantInUse() != null);
        // An answer that is not JSON is not turned into FAILED; the JSONException escapes enroll.
        // The AssertionError is not a JSONException, so it passes the catch and fails the test.
        try {
            CodeEnroll.enroll((path, body) -> "<html>".getBytes(), "2468", device, trust, now);
            throw new AssertionError("an answer that isn't JSON throws");
        } catch (org.json.JSONException expected) { }
    }

    @Test public void tvDataStoreTakesOnlyANewerCatalog() throws Exception {
        // The store is built on the Robolectric application and starts with no catalog and seq -1.
        TvDataStore store = new TvDataStore(RuntimeEnvironment.getApplication());
        List<RemoteCatalog.Catalog> told = new ArrayList<>();
        store.setListener(told::add);
        assertNull(store.current());
        assertEquals(-1, store.seq());
        // offer takes only a catalog that parses and has a higher seq than the one held.
        // Unparsable bytes, a repeat of seq 4 and seq 3 are all refused without calling the
        // listener. The listener grows only on accepted offers, and it receives the same object
        // that current returns.
        assertFalse(store.offer("not a catalog".getBytes()));
        assertTrue(store.offer(SHOWS.getBytes(StandardCharsets.UTF_8)));
        assertEquals(4, store.seq());
        assertEquals(1, told.size());
        assertSame(told.get(0), store.current());
        assertFalse("same seq", store.offer(SHOWS.getBytes(StandardCharsets.UTF_8)));
        assertFalse("older", store.offer("{\"seq\": 3, \"services\": []}".getBytes()));
        assertTrue(store.offer("{\"seq\": 9, \"services\": []}".getBytes()));
        assertEquals(2, told.size());
        // A new store on the same application reads back seq 9, so an accepted catalog is
        // persisted.
        TvDataStore reopened = new TvDataStore(RuntimeEnvironment.getApplication());
        assertEquals(9, reopened.seq());
        assertTrue(reopened.current().services.isEmpty());
    }
}
