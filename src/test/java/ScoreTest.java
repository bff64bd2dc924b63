/*
 * Drives the game through Phone to check the High Score board, the submitting of a score and the
 * sending of a name. Tests that talk to the network launch stubs/ScoreServer.java on the port
 * taken from the JAD's "server" URL and wait until it accepts connections. The @After method
 * destroys that process after each test, and the tests open the board through highScores.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 7, 8 and 9: the High Score board, submitting the score and sending a name, against the
 * score-server stand-in at the JAD's "server" URL.
 */
public class ScoreTest {
    /**
     * Null until startServer runs, so tests that never start a server leave stopServer nothing to
     * destroy.
     */
    Process server;

    static String serverUrl() throws Exception
    {
        // Reads the "server" property straight from app.jad, so the tests aim at the same URL the
        // game uses.
        Matcher server = Pattern.compile("server: (\\S+)").matcher(new String(Files.readAllBytes(Paths.get("app.jad")), StandardCharsets.UTF_8));
        assertTrue(server.find());
        return server.group(1);
    }

    void startServer() throws Exception
    {
        // The URL needs an explicit port, because getPort returns -1 when it has none.
        int port = new URL(serverUrl()).getPort();
        // Runs the server as a single source file with the launcher of the JVM running the tests.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ScoreServer.java", String.valueOf(port)).start();
        // Polls until a socket connects, so no request reaches the port before the server listens.
        Phone.await(() -> {
            try(Socket socket = new Socket("localhost", port))
            {
                return true;
            }
            catch(Exception e)
            {
                return false;
            }
        });
    }

    @After
    public void stopServer()
    {
        // Destroys the server after every test, so the next test's startServer can bind the port
        // again.
        if(server != null)
            server.destroy();
    }

    /** Sends the score server a request of another player. */
    static void post(String body) throws Exception
    {
        // Each call opens its own connection to the JAD's server URL.
        HttpURLConnection connection = (HttpURLConnection)new URL(serverUrl()).openConnection();
        connection.setDoOutput(true);
        try(OutputStream out = connection.getOutputStream())
        {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply to its end means the server has stored the request before the test
        // goes on.
        try(InputStream in = connection.getInputStream())
        {
            while(in.read() != -1);
        }
    }

    static GameCanvas highScores() throws Exception
    {
        Phone.menu();
        Phone.choose("High Score");
        // Screen 50 alone is not enough, because keys pressed before input is enabled could be
        // dropped.
        Phone.await(() -> Phone.canvas.screenId == 50 && GameCanvas.inputEnabled);
        return Phone.canvas;
    }

    @Test
    public void quittingATournamentKeepsItsTotalAcrossRestarts() throws Exception
    {
        Phone.fight("Tournament", 1);
        Phone.knockOut(GameCanvas.rightFighter);
        int total = GameCanvas.totalScore;
        assertTrue(total > 0);
        Phone.press(Phone.STAR);
        Phone.press(Phone.HASH);
        GameCanvas canvas = highScores();
        assertTrue(canvas.scores.highScores[0] >= total);
        assertEquals(total, canvas.scores.highScores[1]);
        // A fresh ScoreBoard for the same gid and uid reads what was stored, which stands for a
        // restart.
        ScoreBoard restarted = new ScoreBoard(GameCanvas.midlet.getAppProperty("gid"), GameCanvas.midlet.getAppProperty("uid"));
        assertEquals(canvas.scores.highScores[0], restarted.highScores[0]);
        assertEquals(total, restarted.highScores[1]);
        assertEquals(total, restarted.score);
    }

    @Test
    public void submitKeepsTheLeaderboardAndItsBestScore() throws Exception
    {
        startServer();
        // The server trims each value, so this rival is stored under gid "arena" with a best of
        // 99999.
        post("gid=arena\nuid=rival\nscore=99999\nname=Rival\n");
        GameCanvas canvas = highScores();
        // a tournament's total still to submit
        canvas.scores.score = 1200;
        Phone.press(Phone.STAR);
        Phone.await(() -> canvas.screenId == 50 && GameCanvas.inputEnabled);
        assertFalse(canvas.hasServerError);
        // The server sorts by best, highest first, so Rival's 99999 comes before the player's
        // 1200.
        assertArrayEquals(new String[] { "Rival", "99999" }, canvas.scores.records[2]);
        assertArrayEquals(new String[] { "Player", "1200" }, canvas.scores.records[3]);
        assertArrayEquals(new String[] { "Player", "0" }, canvas.scores.records[4]);
        assertEquals(99999, canvas.scores.highScores[0]);
        // Once a submit succeeds, the score still to submit goes back to 0.
        assertEquals(0, canvas.scores.score);
    }

    @Test
    public void failedSubmitLosesNothingAndTheNextKeyClearsTheError() throws Exception
    {
        GameCanvas canvas = highScores();
        canvas.scores.score = 1200;
        // Kept so that assertSame can show that a failed submit does not replace the list.
        String records[][] = canvas.scores.records;
        // no server answering
        Phone.press(Phone.STAR);
        Phone.await(() -> canvas.screenId == 50 && GameCanvas.inputEnabled);
        assertTrue(canvas.hasServerError);
        assertEquals("Connection error...", canvas.serverMessage);
        assertSame(records, canvas.scores.records);
        assertEquals(1200, canvas.scores.score);
        // Any key clears the error and leaves the board on screen 50.
        Phone.press('1');
        assertFalse(canvas.hasServerError);
        assertEquals(50, canvas.screenId);
        // a server that refuses a score of 0
        startServer();
        canvas.scores.score = 0;
        // The left soft key submits as STAR does, and the server refuses a score of 0 or less.
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> canvas.screenId == 50 && GameCanvas.inputEnabled);
        assertTrue(canvas.hasServerError);
        assertEquals("Only a score above 0 can be submitted", canvas.serverMessage);
        assertSame(records, canvas.scores.records);
    }

    @Test
    public void nameSentShowsTheServersAnswer() throws Exception
    {
        startServer();
        // The server trims " " to an empty name, which it refuses.
        for(String name : new String[] { "Ana", " " })
        {
            GameCanvas canvas = highScores();
            Phone.press(Phone.fire());
            Phone.await(() -> GameCanvas.midlet.display.getCurrent() instanceof TextBox);
            TextBox nameBox = (TextBox)GameCanvas.midlet.display.getCurrent();
            nameBox.setString(name);
            // Sends OK straight to the midlet, as if the command had been chosen on the phone.
            GameCanvas.midlet.commandAction(new Command("OK", Command.OK, 1), nameBox);
            Phone.await(() -> canvas.screenId == 94);
            if(name.equals("Ana"))
            {
                assertFalse(canvas.hasServerError);
                assertEquals("Name saved", canvas.serverMessage);
            } else
            {
                assertTrue(canvas.hasServerError);
                assertEquals("Your name was blank, so it was not saved", canvas.serverMessage);
            }
            Phone.await(() -> GameCanvas.inputEnabled);
            // Pressing '1' leaves the answer screen 94 for screen 12.
            Phone.press('1');
            Phone.await(() -> canvas.screenId == 12);
        }
    }
}
