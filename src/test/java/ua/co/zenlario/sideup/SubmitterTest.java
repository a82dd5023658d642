/*
 * Checks that Submitter uploads each finished game session to a collector and deletes its events
 * only when the reply is OK. setUp starts a local HTTP server that decodes each posted form into a
 * map and answers with `answer`, then seeds the Events table and the saved session number. submit
 * runs one Submitter thread until it has posted the expected number of forms and sleeps, stops it,
 * and returns how many Events rows remain. Each test sets `answer` before calling submit.
 */
package ua.co.zenlario.sideup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Submitter posts to http://collector.example, which the test JVM's hosts file (src/test/hosts) sends here. */
@RunWith(RobolectricTestRunner.class)
public class SubmitterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The server's dispatch thread adds forms while the test thread polls the size, so the list is
     * synchronized.
     */
    private final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private HttpServer collector;
    /**
     * Read on every request, so it must be set before submit starts the thread.
     */
    private String answer;

    @Before
    public void setUp() throws Exception {
        // The collector stand-in: records each form and answers with `answer`.
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        collector.createContext("/", exchange -> {
            final Map<String, String> form = new HashMap<String, String>();
            // Splitting each pair at the first "=" only keeps any "=" inside an encoded value
            // intact.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                final String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
            forms.add(form);
            // The length passed to sendResponseHeaders must match the bytes written; "OK" gives 2.
            final byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        collector.start();

        final SQLiteDatabase events = new Events(app).getWritableDatabase();
        // Session 1 has two events and sessions 2 and 3 one each, so a full round should yield two
        // forms and keep one row.
        final Object[][] rows = { { "start", "boston01", 1 }, { "move", "boston01", 1 }, { "start", "boston02", 2 }, { "start", "boston03", 3 } };
        for (Object[] row : rows) {
            final ContentValues values = new ContentValues();
            values.put("Event", (String) row[0]);
            values.put("Map", (String) row[1]);
            values.put("Session", (Integer) row[2]);
            events.insert("Events", null, values);
        }
        events.close();
        // Saving 3 as the game session marks session 3 as the one in progress, which the tests
        // expect to be left unposted.
        app.getSharedPreferences("SideUpPrefs", 0).edit().putInt("gameSession", 3).commit();
    }

    @After
    public void tearDown() {
        collector.stop(0);
    }

    /** Runs one upload round: waits until the thread sleeps after `posts` forms, then stops it. */
    private long submit(int posts) throws Exception {
        final Submitter submitter = new Submitter("user-7", app);
        submitter.start();
        // Polls for up to 1000 × 10 ms, about 10 s, until `posts` forms have arrived and the
        // thread is in a timed wait between rounds.
        for (int i = 0; i < 1000 && (forms.size() < posts || submitter.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(10);
        }
        submitter.doStop();
        submitter.join(10000);
        assertEquals(Thread.State.TERMINATED, submitter.getState());
        final SQLiteDatabase events = new Events(app).getReadableDatabase();
        final long left = DatabaseUtils.queryNumEntries(events, "Events");
        events.close();
        return left;
    }

    @Test
    public void finishedSessionsArePostedAndDeleted() throws Exception {
        answer = "OK";
        // 4 rows minus the 3 from sessions 1 and 2 leaves 1.
        assertEquals("the current session stays", 1, submit(2));
        assertEquals(2, forms.size());
        final Map<String, String> first = forms.get(0), second = forms.get(1);
        assertEquals("user-7", first.get("user"));
        assertEquals("boston01", first.get("map"));
        assertEquals("1", first.get("session"));
        // Event names are joined in row order, each followed by a comma.
        assertEquals("start,move,", first.get("events"));
        assertTrue(first.get("timestamps"), first.get("timestamps").matches("\\d{9,},\\d{9,},"));
        assertEquals("boston02", second.get("map"));
        assertEquals("2", second.get("session"));
        assertEquals("start,", second.get("events"));
    }

    @Test
    public void nothingIsDeletedUnlessTheCollectorAnswersOk() throws Exception {
        answer = "FAIL";
        // All 4 rows survive, and the second form repeats session 1 instead of moving on to
        // session 2.
        assertEquals(4, submit(2));
        assertEquals("the failed session is tried once more", "1", forms.get(1).get("session"));
    }
}
