import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 3, 4 and 6: an exhibition match, the tournament's chain of opponents, and the pause.
 */
public class FightTest {

    @Test
    public void exhibitionIsBestOfThreeRoundsThenBackToTheMenu() throws Exception
    {
        Phone.fight("Exhibition", 1);
        assertFalse(GameCanvas.tournamentMode);
        // The opponent is never the player's own character.
        assertNotEquals(1, GameCanvas.rightCharacter);
        Phone.knockOut(GameCanvas.rightFighter);
        assertTrue(GameCanvas.playerWon);
        assertEquals(1, GameCanvas.playerWins);
        Phone.nextRound();
        assertEquals(2, GameCanvas.roundCount);
        Phone.knockOut(GameCanvas.rightFighter);
        assertEquals(2, GameCanvas.playerWins);
        // A second won round ends the match and returns to the menu, screen 12.
        Phone.await(() -> Phone.canvas.screenId == 12);
    }

    @Test
    public void tournamentWinMeetsTheNextOtherOpponentAndALossEndsOnTheScores() throws Exception
    {
        Phone.fight("Tournament", 3);
        // A tournament starts against character 1.
        assertEquals(1, GameCanvas.rightCharacter);
        // As if the first match were won and this were the second, against character 2, one
        // round from the end: the next opponent skips the player's own character 3.
        GameCanvas.rightCharacter = 2;
        GameCanvas.playerWins = 1;
        Phone.knockOut(GameCanvas.rightFighter);
        Phone.nextRound();
        assertEquals(2, GameCanvas.matchCount);
        // Character 3 is the player's, so the opponent after 2 is 4.
        assertEquals(4, GameCanvas.rightCharacter);
        // A new match starts again from round 1.
        assertEquals(1, GameCanvas.roundCount);
        int total = GameCanvas.totalScore;
        assertTrue(total > 0);
        GameCanvas.opponentWins = 1;
        Phone.knockOut(GameCanvas.leftFighter);
        assertFalse(GameCanvas.playerWon);
        // Screen 50 is the score screen, and the player's own score is the tournament total.
        Phone.await(() -> Phone.canvas.screenId == 50);
        assertEquals(total, Phone.canvas.scores.highScores[1]);
        // Leaves the score screen so the next test finds the menu.
        Phone.press(Phone.HASH);
    }

    @Test
    public void pauseResumesAndQuitsToTheMenu() throws Exception
    {
        Phone.fight("Exhibition", 1);
        GameCanvas canvas = Phone.canvas;
        Phone.press(Phone.STAR);
        assertTrue(canvas.paused);
        int frame = GameCanvas.frameCounter;
        Thread.sleep(200);
        // The frame counter stands still while the game is paused.
        assertEquals(frame, GameCanvas.frameCounter);
        Phone.press(Phone.STAR);
        Phone.await(() -> GameCanvas.frameCounter > frame);
        // the phone hides the game
        canvas.hideNotify();
        // Being hidden pauses the game just like the star key.
        assertTrue(canvas.paused);
        Phone.press(Phone.HASH);
        Phone.await(() -> canvas.screenId == 12);
    }
}
