import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a fight rests on, checked in a running exhibition with the player as Hallie (type 2)
 * and the fight's ticks stopped while a case is set up.
 */
public class FightRulesTest {
    static GameCanvas canvas;
    static Fighter left;
    static Fighter right;

    @BeforeClass
    public static void fight() throws Exception
    {
        Phone.fight("Exhibition", 2);
        canvas = Phone.canvas;
        left = GameCanvas.leftFighter;
        right = GameCanvas.rightFighter;
        // With the ticks stopped, the game cannot change the fighters while a case is set up.
        Phone.freeze();
    }

    /** Both fighters standing apart, full of health, with empty meters. */
    static void standApart()
    {
        left.setState(6);
        right.setState(6);
        left.setPosition(10, GameCanvas.groundY);
        right.setPosition(80, GameCanvas.groundY);
        left.health = right.health = GameCanvas.maxHealth;
        left.meter = right.meter = 0;
        // The first four entries are the body box and the last four the attack box, all 0 here, so
        // there is no attack.
        left.hitBox = new int[] { 5, 2, 27, 36, 0, 0, 0, 0 };
        right.hitBox = new int[] { 5, 2, 27, 36, 0, 0, 0, 0 };
        GameCanvas.cooldown = 0;
    }

    /** Lets the fight run for one tick, then stops it again. */
    static void tick() throws Exception
    {
        int frame = GameCanvas.frameCounter;
        // Unpausing lets ticks run; the fight is stopped again as soon as the frame counter moves.
        canvas.paused = false;
        Phone.await(() -> GameCanvas.frameCounter != frame);
        Phone.freeze();
    }

    /** Scores a round the player won with the clock and health given; returns the bonuses. */
    static int[] bonuses(int countdown, int health) throws Exception
    {
        standApart();
        left.health = health;
        // The opponent is one point lower, so the player wins the round on health.
        right.health = health - 1;
        GameCanvas.countdown = countdown;
        GameCanvas.roundOver = true;
        // roundOver with endTimer 0 makes the next tick score the round.
        GameCanvas.endTimer = 0;
        GameCanvas.playerWins = 0;
        tick();
        GameCanvas.roundOver = false;
        return new int[] { canvas.roundStats[0], canvas.roundStats[1], canvas.roundStats[2] };
    }

    @Test
    public void timeAndLifeBonusesFollowTheClockAndPerfectNeedsFullHealth() throws Exception
    {
        // Clock 75 pays 25 a second and 35 a health point, 74 to 70 pays 18 and 28, and 69 pays 10
        // and 20. The 1000 perfect bonus comes only at 70 health, the full amount.
        assertArrayEquals(new int[] { 75 * 25, 50 * 35, 0 }, bonuses(75, 50));
        assertArrayEquals(new int[] { 74 * 18, 50 * 28, 0 }, bonuses(74, 50));
        assertArrayEquals(new int[] { 70 * 18, 50 * 28, 0 }, bonuses(70, 50));
        assertArrayEquals(new int[] { 69 * 10, 70 * 20, 1000 }, bonuses(69, 70));
    }

    @Test
    public void knockOutEndsTheRoundAtOnce() throws Exception
    {
        standApart();
        GameCanvas.countdown = 50;
        GameCanvas.playerWins = 0;
        right.health = 0;
        tick();
        assertTrue(GameCanvas.roundOver);
        // The clock stops on the tick of the knock-out.
        assertEquals(50, GameCanvas.countdown);
        GameCanvas.roundOver = false;
    }

    @Test
    public void meleeHitTakesHealthAndFillsTheAttackersMeterUnlessGuarded()
    {
        standApart();
        // the player's fist reaches the opponent's body
        left.hitBox[4] = 75;
        left.hitBox[5] = 5;
        left.hitBox[6] = 12;
        left.hitBox[7] = 12;
        canvas.resolveCollisions();
        // State 3 is the state a hit fighter takes.
        assertEquals(3, right.state);
        // a type 2 attacker takes one point, any other two
        assertEquals(GameCanvas.maxHealth - 1, right.health);
        assertEquals(1, left.meter);

        standApart();
        // An opponent in state 1 guards, so neither health nor the attacker's meter changes.
        right.setState(1);
        left.hitBox[4] = 75;
        left.hitBox[6] = 12;
        left.hitBox[7] = 12;
        canvas.resolveCollisions();
        assertEquals(1, right.state);
        assertEquals(GameCanvas.maxHealth, right.health);
        assertEquals(0, left.meter);
    }

    /** Puts the shooter's projectile on the target's body and applies the hits. */
    static void shoot(Fighter shooter, Fighter target)
    {
        standApart();
        shooter.effectActive = 1;
        shooter.drawX = target.posX + 10;
        shooter.drawY = target.posY + 10;
        canvas.resolveCollisions();
    }

    @Test
    public void fireballTakesHealthAndGoesButType2sFliesOn()
    {
        shoot(right, left);
        assertEquals(3, left.state);
        // The hit costs 2, or 1 from a type 2 shooter, plus 7 for the projectile. Only a type 2
        // shooter's projectile stays active.
        assertEquals(GameCanvas.maxHealth - 2 - 7, left.health);
        assertEquals(0, right.effectActive);

        shoot(left, right);
        assertEquals(3, right.state);
        assertEquals(GameCanvas.maxHealth - 1 - 7, right.health);
        assertEquals(1, left.effectActive);
    }

    @Test
    public void specialMoveNeedsAFullMeter()
    {
        standApart();
        // 34 is one short of a full meter, so '0' leaves the fighter in state 6.
        left.meter = 34;
        Phone.press('0');
        assertEquals(6, left.state);
        left.meter = 35;
        Phone.press('0');
        assertEquals(7, left.state);
        // the special empties the meter
        assertEquals(0, left.meter);
    }
}
