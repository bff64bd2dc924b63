import static org.junit.Assert.*;
import java.util.Random;
import org.junit.Test;

public class ScratchTest {
    @Test
    public void mash() throws Exception
    {
        Random r = new Random(1);
        int[] keys = {'1','2','3','4','5','6','7','8','9','0','5','5','5'};
        for(int c = 1; c <= 5; c++) {
            Phone.fight("Exhibition", c);
            System.out.println("FIGHT " + c + " vs " + GameCanvas.rightCharacter);
            for(int n = 0; n < 150; n++) {
                if(n % 20 == 0) { GameCanvas.leftFighter.tick = 35; GameCanvas.rightFighter.tick = 35; }
                int k = keys[r.nextInt(keys.length)];
                Phone.canvas.keyPressed(k);
                Thread.sleep(40);
                Phone.canvas.keyReleased(k);
                Thread.sleep(40);
                int f = GameCanvas.frameCounter;
                if(!Phone.canvas.paused) { Thread.sleep(200); assertTrue("frozen at char " + c, GameCanvas.frameCounter != f || Phone.canvas.screenId != 90); }
                if(Phone.canvas.screenId != 90) break;
            }
            System.out.println("health " + GameCanvas.leftFighter.health + " " + GameCanvas.rightFighter.health + " screen " + Phone.canvas.screenId);
            Phone.canvas.keyPressed(Phone.STAR); Phone.canvas.keyPressed(Phone.HASH);
            Phone.await(() -> Phone.canvas.screenId == 12);
        }
    }
}
